/*
 * Tests the registration screen's form checks and its server call. Checks run in a fixed field
 * order, and each press of the register button shows one toast for the first empty field, except
 * the birth date, which opens a date picker instead. A second registration with the same e-mail
 * must be refused while the screen stays open.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationScreenTest {
    private RegistrationScreen s;

    /**
     * Idling the main looper shows any posted toast; the returned text is the latest toast, which
     * may come from an earlier press.
     */
    private String press() {
        s.findViewById(R.id.button_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void fieldsAreCheckedInOrder() {
        s = Robolectric.setupActivity(RegistrationScreen.class);
        assertEquals("Name is required!", press());
        Member.type(s, R.id.name, "A");
        assertEquals("Please fill your place of birth!", press());
        Member.type(s, R.id.place_birth, "Taipei");
        // An empty date opens a picker and shows no toast, which the unchanged count proves.
        int shown = ShadowToast.shownToastCount();
        press();
        assertEquals(shown, ShadowToast.shownToastCount());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Months count from 0, so 2 is March: 5 March 1990 is written as "05/03/1990".
        picker.updateDate(1990, 2, 5);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("05/03/1990", ((EditText) s.findViewById(R.id.date_birth)).getText().toString());
        String[] toasts = {"Please fill your address!", "Please fill your phone number!", "Please fill your email address!", "Please fill your password"};
        int[] ids = {R.id.address, R.id.ponsel, R.id.email, R.id.password};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(toasts[i], press());
            // "p1" goes into each field, so the password is "p1" and the "p2" confirm below fails
            // the match.
            Member.type(s, ids[i], "p1");
        }
        Member.type(s, R.id.password_konfirm, "p2");
        assertEquals("Password konfirm not match", press());
    }

    @Test
    public void registersOnceThenRefusesTheSameEmail() {
        String email = Member.email();
        RegistrationScreen first = Member.register(email);
        Wait.until(first::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals("Registration succeed, please go to login page", ShadowToast.getTextOfLatestToast());
        RegistrationScreen second = Member.register(email);
        // The refusal comes from the server, so queued tasks are drained before it is checked.
        Member.drainTasks();
        assertFalse(second.isFinishing());
        assertEquals("Email already registered", ShadowToast.getTextOfLatestToast());
    }
}
