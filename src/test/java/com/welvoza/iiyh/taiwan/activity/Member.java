/*
 * Test helpers for the member flows: the shared preferences, unique e-mails, typing into fields,
 * and driving the registration and login screens by their buttons. loggedIn chains register and
 * login, waiting for each screen to finish, so a test starts from a stored member token.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.EditText;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class Member {
    static final String PWD = "pw123";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IIYH", 0);
    }

    static String email() {
        // The nanosecond clock gives a new address on each run, so registration is not refused as
        // an existing e-mail.
        return "m" + System.nanoTime() + "@test.example";
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static RegistrationScreen register(String email) {
        RegistrationScreen s = Robolectric.setupActivity(RegistrationScreen.class);
        // ids and texts are parallel: entry i of texts goes into field ids[i], so both arrays must
        // keep the same order and length.
        int[] ids = {R.id.name, R.id.place_birth, R.id.date_birth, R.id.address, R.id.ponsel, R.id.email, R.id.password, R.id.password_konfirm};
        // The password is typed twice to pass the confirm check, and the date follows the
        // dd/MM/yyyy form the date picker writes.
        String[] texts = {"Tess Member", "Tainan", "05/03/1990", "2 Test Lane", "0912345678", email, PWD, PWD};
        for (int i = 0; i < ids.length; i++) type(s, ids[i], texts[i]);
        s.findViewById(R.id.radioFemale).performClick();
        s.findViewById(R.id.button_register).performClick();
        return s;
    }

    static LoginScreen login(String email, String pwd) {
        LoginScreen s = Robolectric.setupActivity(LoginScreen.class);
        type(s, R.id.email, email);
        type(s, R.id.password, pwd);
        s.findViewById(R.id.button_login).performClick();
        return s;
    }

    // registers and logs in a fresh member through the app; returns its e-mail
    static String loggedIn() {
        String email = email();
        RegistrationScreen r = register(email);
        // Login must wait for the registration to finish, or the account may not exist yet.
        Wait.until(r::isFinishing);
        LoginScreen l = login(email, PWD);
        Wait.until(l::isFinishing);
        return email;
    }

    // waits until the AsyncTasks queued so far have delivered their results
    static void drainTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its work one item at a time in order, so this marker flips only
        // after the tasks queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        Wait.until(done::get);
    }
}
