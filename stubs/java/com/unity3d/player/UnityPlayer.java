// Stand-in for Unity's UnityPlayer (not served): a plain view that shows a label
// and keeps the pause/focus/quit state the app drives, without any engine.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {

    private static final String TAG = "Unity";

    private boolean paused;
    private boolean focused;
    private boolean quit;

    public UnityPlayer(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setText("Unity player (stand-in)");
        label.setGravity(Gravity.CENTER);
        addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void pause() {
        paused = true;
        Log.i(TAG, "pause");
    }

    public void resume() {
        paused = false;
        Log.i(TAG, "resume");
    }

    public void windowFocusChanged(boolean hasFocus) {
        focused = hasFocus;
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public void quit() {
        quit = true;
        Log.i(TAG, "quit");
    }
}
