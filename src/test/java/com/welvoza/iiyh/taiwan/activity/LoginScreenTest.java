/*
 * Drives the login screen through its button: empty fields and a refused password must leave it
 * open with a toast, while good credentials must store a member token, drop any cached profile and
 * start the profile screen. Both tests share the "IIYH" preferences that Member.prefs() returns.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void checksFieldsThenShowsTheServerRefusal() {
        // Fields are checked email first, then password, so each press names the first empty one.
        LoginScreen s = Robolectric.setupActivity(LoginScreen.class);
        s.findViewById(R.id.button_login).performClick();
        assertEquals("Please fill your email address!", ShadowToast.getTextOfLatestToast());
        Member.type(s, R.id.email, "demo@iiyh.example");
        s.findViewById(R.id.button_login).performClick();
        assertEquals("Please fill your password", ShadowToast.getTextOfLatestToast());
        Member.type(s, R.id.password, "wrong");
        s.findViewById(R.id.button_login).performClick();
        // The refusal comes back from the server later, so the toast is polled rather than read at
        // once.
        Wait.until(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(s.isFinishing());
    }

    @Test
    public void loginStoresTokenAndOpensProfile() {
        // A cached profile is seeded so the test can see that a login discards it.
        Member.prefs().edit().putString("profile_data", "{}").commit();
        LoginScreen s = Member.login("demo@iiyh.example", "secret123");
        Wait.until(s::isFinishing);
        assertFalse(Member.prefs().getString("token_member", "").isEmpty());
        assertNull(Member.prefs().getString("profile_data", null));
        assertEquals(ProfileScreen.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
