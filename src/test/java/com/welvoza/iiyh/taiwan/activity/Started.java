package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/** What a tap starts. */
final class Started {
    private Started() {
    }

    /** Runs the action and returns the one screen it started. */
    static Intent by(Runnable action) {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what was started before
        }
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing was started", started);
        assertNull("more than one screen was started", shadowOf(app).getNextStartedActivity());
        return started;
    }

    /** Checks that the intent opens the screen with these id, title and top extras (null: none). */
    static void assertDetail(Intent intent, Class<?> screen, String id, String title, String top) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("id"));
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(top, intent.getStringExtra("top"));
    }
}
