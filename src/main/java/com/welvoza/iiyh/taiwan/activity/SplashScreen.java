/*
 * Shows a splash layout, saves the channel id into the "IIYH" preferences, then moves on in two
 * timed steps. A first Timer fires after 2000 ms. It flips the ViewSwitcher to its next child on
 * the UI thread and starts a second 2000 ms Timer. That second Timer opens MainScreen and closes
 * the splash, about four seconds after creation.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ViewSwitcher;

import com.welvoza.iiyh.taiwan.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {
    ViewSwitcher sw;
    SharedPreferences prefs;

    private Runnable next = new Runnable() {
        public void run() {
            sw.showNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        prefs = getSharedPreferences("IIYH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("channel_id", "YOUR_CHANNEL_ID");
        // commit writes synchronously, so "channel_id" is stored before any later screen reads it.
        editor.commit();

        sw = (ViewSwitcher) findViewById(R.id.switcher);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The second delay starts here, so it is counted from the view switch. The switch
                // itself is posted with runOnUiThread because Timer tasks run on their own thread.
                nextAction();
                runOnUiThread(next);
                timer.cancel();
            }
        }, 2000);

    }

    private void nextAction() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                leave();
            }
        }, 2000);

    }

    private void leave() {
        // Skips launching MainScreen when the splash is already finishing, for example after back
        // was pressed during the delay.
        if (isFinishing()) return;
        Intent AppIntent = new Intent(this,
                MainScreen.class);
        startActivity(AppIntent);
        finish();
    }

}
