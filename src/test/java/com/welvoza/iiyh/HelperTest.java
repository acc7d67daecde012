/*
 * Robolectric tests of Helper against a set-up UnityPlayerActivity. AR content JSON opens a
 * gallery dialog, a plain dialog or the camera screen depending on its type, and unreadable
 * content goes to the registered PluginCallback's onError. Further tests cover placing a call,
 * reading the stored channel and starting the game. Each test reads results through shadows: the
 * latest shown dialog or the next started activity.
 */
package com.welvoza.iiyh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderLayout;
import com.unity3d.player.UnityPlayer;
import com.welvoza.iiyh.puzzle.ScrabbleActivity;
import com.welvoza.iiyh.taiwan.R;
import com.welvoza.iiyh.vfitting.CameraTextureScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private static final String IMG = "http://content-service.example/iiyh-3.1/services/image?name=";
    private final UnityPlayerActivity act = Robolectric.setupActivity(UnityPlayerActivity.class);

    /**
     * Builds the content JSON with fixed target_id, title, subtitle and description and an empty
     * icon. It splices in extra, which must start with a comma when not empty, and returns the
     * latest shown dialog, or null if none was shown.
     */
    private Dialog openAr(String type, String extra) {
        Helper.openAr(act, "{\"content\":{\"target_id\":\"vf-glasses\",\"title\":\"T\",\"subtitle\":\"S\",\"description\":\"D\","
                + "\"icon\":\"\",\"type\":\"" + type + "\"" + extra + "}}");
        Wait.until(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void galleryDialogClosesAndCallsBack() {
        List<String> got = new ArrayList<>();
        new Helper().myPluginMethod(new PluginCallback() {
            public void onSuccess(String data) {
                got.add(data);
            }

            public void onError(String errorMsg) {
            }
        });
        String slide = "{\"image\":\"" + IMG + "%d\",\"target_url\":\"\",\"description\":\"d%d\"}";
        // The slide template is filled twice, with 0 and then 1, giving images named 0 and 1 with
        // descriptions d0 and d1.
        Dialog dialog = openAr("gallery", ",\"images\":[" + String.format(slide + "," + slide, 0, 0, 1, 1) + "]");
        SliderLayout slider = (SliderLayout) dialog.findViewById(R.id.slider);
        for (int k = 0; k < 2; k++) {
            slider.setCurrentPosition(k, false);
            assertEquals(IMG + k, slider.getCurrentSlider().getUrl());
            assertEquals("d" + k, slider.getCurrentSlider().getDescription());
        }
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
        // Closing the gallery must call onSuccess exactly once with this fixed text.
        assertEquals("[beres nih ar]", got.toString());
    }

    @Test
    public void dataItCannotReadGoesToOnErrorAndShowsNothing() {
        List<String> errors = new ArrayList<>();
        new Helper().myPluginMethod(new PluginCallback() {
            public void onSuccess(String data) {
            }

            public void onError(String errorMsg) {
                errors.add(errorMsg);
            }
        });
        // The first error comes from text that is not JSON at all.
        Helper.openAr(act, "not json");
        // The second comes from an image item without an image field, and no dialog may appear for
        // it.
        assertNull(openAr("image", ""));
        assertEquals(2, errors.size());
        assertTrue(errors.get(1), errors.get(1).contains("image"));
    }

    @Test
    public void otherTypeShowsPlainDialogAndCloseArDismisses() {
        Dialog dialog = openAr("image", ",\"image\":\"" + IMG + "a\",\"target_url\":\"http://t.example\"");
        assertTrue(dialog.isShowing());
        // A plain dialog has no gallery holder view.
        assertNull(dialog.findViewById(R.id.gallery_holder));
        Helper.closeAR(act);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void virtualFittingOpensCameraScreen() {
        // No dialog is expected. Instead the camera screen starts with target_id as "id", the
        // title, the description as "desc" and the ar flag set.
        assertNull(openAr("virtual_fitting", ""));
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(CameraTextureScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("vf-glasses", next.getStringExtra("id"));
        assertEquals("T", next.getStringExtra("title"));
        assertEquals("D", next.getStringExtra("desc"));
        assertTrue(next.getBooleanExtra("ar", false));
    }

    @Test
    public void callPlacesTheCall() {
        // Granted first, since ACTION_CALL needs this permission.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Helper.call(act, "02-81018800");
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02-81018800", call.getDataString());
    }

    @Test
    public void playerViewChannelAndGame() {
        assertTrue(((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        // With nothing stored, the default channel id comes back; a value saved under channel_id
        // in the "IIYH" preferences replaces it.
        assertEquals("4c902790d5d62", Helper.getChannel(act));
        act.getSharedPreferences("IIYH", 0).edit().putString("channel_id", "ch-food").commit();
        assertEquals("ch-food", Helper.getChannel(act));
        Helper.playGame(act);
        assertEquals(ScrabbleActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
