/*
 * Polls a condition on the test thread, idling Robolectric's main looper and sleeping 20 ms
 * between checks, so main-thread callbacks posted by background request threads get run; it fails
 * after about fifteen seconds.
 */
package com.welvoza.iiyh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds; the app's requests run on real threads. */
public final class Wait {
    private Wait() {
    }

    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions from the condition become assertion failures, while runtime
            // exceptions and errors pass through unchanged.
            throw new AssertionError(e);
        }
        // One last idle runs whatever was posted as the condition turned true, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
