/*
 * Creates the Unity player in onCreate and forwards each later lifecycle callback to it, so
 * mUnityPlayer must be set before pause, resume, focus or destroy arrive.
 */
package com.welvoza.iiyh;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts Unity's player view for the AR scan and hands it the activity's pause, resume, focus and
 * end.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // The player is quit before the activity's own teardown, the reverse of the super-first
        // order in the other callbacks.
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
