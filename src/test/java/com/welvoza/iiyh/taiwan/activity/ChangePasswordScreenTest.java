/*
 * Fills ChangePasswordScreen's three fields and taps update, then reads the outcome from toasts or
 * from the activity's result. Local checks come first and run in a fixed order. Server-side checks
 * need a logged-in member whose token is in the preferences, set up by the Member helper.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordScreenTest {
    private ChangePasswordScreen s;

    private void submit(String old, String pwd, String konfirm) {
        Member.type(s, R.id.old_password, old);
        Member.type(s, R.id.new_password, pwd);
        Member.type(s, R.id.new_password_konfirm, konfirm);
        s.findViewById(R.id.button_update).performClick();
    }

    /**
     * Toasts after a server reply appear asynchronously, so the test polls for the exact text.
     */
    private void waitToast(String text) {
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fieldsAreCheckedInOrder() {
        s = Robolectric.setupActivity(ChangePasswordScreen.class);
        // Whitespace counts as empty. The old field is checked first, then the new one, then
        // whether the confirmation matches.
        submit(" ", "", "");
        waitToast("Please fill old password");
        submit("old", " ", "");
        waitToast("Please fill new password");
        submit("old", "new1", "new2");
        waitToast("New Password konfirm not match");
    }

    @Test
    public void oldPasswordIsCheckedThenTheNewOneWorks() {
        // Logs in first; the email is used later to log in again with the new password.
        String email = Member.loggedIn();
        s = Robolectric.setupActivity(ChangePasswordScreen.class);
        submit("wrong", "new1", "new1");
        waitToast("Old password is wrong");
        submit(Member.PWD, "new1", "new1");
        Wait.until(s::isFinishing);
        // A successful change finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Logging in with the new password succeeds when the login screen finishes.
        LoginScreen login = Member.login(email, "new1");
        Wait.until(login::isFinishing);
    }

    @Test
    public void unknownTokenIsRefused() {
        // A token unknown to the server is refused with a message asking to log in again.
        Member.prefs().edit().putString("token_member", "bad").commit();
        s = Robolectric.setupActivity(ChangePasswordScreen.class);
        submit("a", "b", "b");
        waitToast("Invalid token, please login again");
    }
}
