/*
 * Runs, under Robolectric, the plug-in calls an AR scene makes from the Unity activity, in order,
 * printing what each returns or shows. It stores a channel id, registers a callback, opens a
 * gallery item, pages through its dialog and closes it, reads the channel, starts the game and
 * loads markers near one point. Every step uses the one activity, and the test reads that
 * activity's dialogs and started intents through Robolectric shadows.
 */
package com.welvoza.iiyh.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.daimajia.slider.library.SliderLayout;
import com.welvoza.iiyh.Helper;
import com.welvoza.iiyh.PluginCallback;
import com.welvoza.iiyh.UnityPlayerActivity;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.arview.data.ConnectDataSource;
import com.welvoza.iiyh.arview.ui.IconMarker;
import com.welvoza.iiyh.arview.ui.Marker;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the AR scene's part: its scripts call the plug-in from the Unity activity as below.
 */
@RunWith(RobolectricTestRunner.class)
public class ArSceneExample {

    @Test
    public void scene() {
        // setupActivity takes the activity through creation and resume, so onCreate has built the
        // Unity player before any plug-in call runs.
        UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // The channel the splash screen stores when the app starts.
        unity.getSharedPreferences("IIYH", 0).edit().putString("channel_id", "YOUR_CHANNEL_ID").commit();

        new Helper().myPluginMethod(new PluginCallback() {
            public void onSuccess(String data) {
                System.out.println("Callback: onSuccess(" + data + ")");
            }

            public void onError(String errorMsg) {
                System.out.println("Callback: onError(" + errorMsg + ")");
            }
        });

        // The item has type gallery and two entries in images, each with an image, a target_url
        // and a description; the slide loop below relies on that count of two.
        Helper.openAr(unity, "{\"content\":{\"target_id\":\"t-101\",\"title\":\"Taipei 101\",\"subtitle\":\"Gallery\","
                + "\"description\":\"The tower by night\",\"type\":\"gallery\",\"icon\":\"\",\"images\":["
                + "{\"image\":\"http://content-service.example/iiyh-3.1/services/image?name=night\",\"target_url\":\"\",\"description\":\"By night\"},"
                + "{\"image\":\"http://content-service.example/iiyh-3.1/services/image?name=day\",\"target_url\":\"\",\"description\":\"By day\"}]}}");
        // The condition only asks that some dialog has been shown; the next line takes the latest
        // one as the gallery.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SliderLayout slider = (SliderLayout) dialog.findViewById(R.id.slider);
        for (int i = 0; i < 2; i++) {
            slider.setCurrentPosition(i, false);
            System.out.println("openAr slide " + i + ": " + slider.getCurrentSlider().getDescription() + " " + slider.getCurrentSlider().getUrl());
        }
        ((Button) dialog.findViewById(R.id.close_button)).performClick();
        System.out.println("Gallery closed: " + !dialog.isShowing());

        System.out.println("getChannel: " + Helper.getChannel(unity));

        Helper.playGame(unity);
        // Robolectric records started activities instead of running them, so this reads back the
        // intent that playGame started.
        Intent game = shadowOf(unity).getNextStartedActivity();
        System.out.println("playGame opened " + game.getComponent().getShortClassName());

        ConnectDataSource source = new ConnectDataSource(unity.getResources(), unity);
        System.out.println("Markers within 1.5 km of 25.0330,121.5654:");
        // The arguments are latitude, longitude, altitude 0, a radius of 1.5 km and locale en; the
        // cast below expects every returned marker to be an IconMarker.
        for (Marker marker : source.load(25.0330, 121.5654, 0, 1.5f, "en")) {
            System.out.println("  " + marker.getTitle() + " (" + marker.getLatitude() + ", " + marker.getLongitude()
                    + ") icon " + ((IconMarker) marker).getIconUrl());
        }
    }
}
