/*
 * Robolectric tests that drive SettingScreen through its widgets and read back what it writes to
 * Member.prefs(). The first calls the radius seek bar's listener directly, as a touch would, and
 * then clicks both toggles. The second stores a channel id before the screen starts, waits for the
 * spinner to fill, and then selects another entry.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {

    @Test
    public void storesRadiusAndToggles() {
        SettingScreen s = Robolectric.setupActivity(SettingScreen.class);
        assertEquals("3.1 (31)", ((TextView) s.findViewById(R.id.version_text)).getText().toString());
        SeekBar bar = (SeekBar) s.findViewById(R.id.radius_seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // a touch that does not move the thumb keeps the stored radius
        l.onStartTrackingTouch(bar);
        l.onStopTrackingTouch(bar);
        assertEquals(5, Member.prefs().getInt("radius", 0));
        assertEquals("(5/20)", ((TextView) s.findViewById(R.id.seek_text)).getText().toString());
        // The value is read back only after onStopTrackingTouch, so the test holds whether the
        // screen stores on each change or only when the touch ends.
        l.onProgressChanged(bar, 12, true);
        l.onStopTrackingTouch(bar);
        assertEquals(12, Member.prefs().getInt("radius", 0));
        for (int id : new int[] {R.id.vibrate_button, R.id.sound_button}) {
            ToggleButton t = (ToggleButton) s.findViewById(id);
            assertTrue(t.isChecked());
            t.performClick();
        }
        // A default of true means a missing key fails too: only a stored false passes, since each
        // toggle starts checked and one click unchecks it.
        assertFalse(Member.prefs().getBoolean("vibration", true));
        assertFalse(Member.prefs().getBoolean("sound", true));
    }

    @Test
    public void channelSpinnerFillsAndStoresTheChoice() {
        Member.prefs().edit().putString("channel_id", "ch-food").commit();
        SettingScreen s = Robolectric.setupActivity(SettingScreen.class);
        Spinner spinner = (Spinner) s.findViewById(R.id.select_channel);
        Wait.until(() -> spinner.getAdapter() != null);
        assertEquals(3, spinner.getCount());
        // Position 2 is the ch-food id stored before setup, so the screen selects the stored
        // choice once the list arrives.
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        // The choice may be stored after setSelection returns, so the test polls the preference
        // instead of reading it once.
        Wait.until(() -> "4c902790d5d62".equals(Member.prefs().getString("channel_id", null)));
        assertEquals("IIYH Taiwan", Member.prefs().getString("channel_title", null));
    }
}
