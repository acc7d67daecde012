/*
 * Opens each push-message screen with the extras a notification would give it, runs it through its
 * lifecycle and checks what it shows. Close buttons are checked to finish the activity. The image
 * screen loads over the network, so its test waits for the progress view to go.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens a pushed message opens: AdsScreenImage, AdsScreenVideo, AdsScreenHtml, BroadcastScreen. */
@RunWith(RobolectricTestRunner.class)
public class AdsScreensTest {

    @Test
    public void imageAdShowsTheImageAndDropsTheProgress() {
        // The width=100 query asks the image service for a 100 px wide image, and the test checks
        // that the bitmap shown has that width.
        AdsScreenImage screen = open(AdsScreenImage.class, new Intent()
                .putExtra("imageUrl", "http://content-service.example/iiyh-3.1/services/image?name=promo&width=100"));
        final View progress = screen.findViewById(R.id.progress_layout);
        // The image arrives on another thread, and the progress layout goes GONE once it is set.
        Wait.until(() -> progress.getVisibility() == View.GONE);
        ImageView image = (ImageView) screen.findViewById(R.id.image_ads);
        assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void videoAdShowsItsTextAndCloses() {
        AdsScreenVideo screen = open(AdsScreenVideo.class, new Intent()
                .putExtra("url", "http://content-service.example/videos/promo.mp4").putExtra("desc", "Lantern Festival tonight"));
        assertEquals("Lantern Festival tonight", ((TextView) screen.findViewById(R.id.video_text)).getText().toString());
        screen.findViewById(R.id.ads_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void htmlAdShowsItsContent() {
        AdsScreenHtml screen = open(AdsScreenHtml.class, new Intent().putExtra("content", "<p>Half price <b>today</b></p>"));
        // The html string is handed to the WebView unchanged through loadDataWithBaseURL.
        assertEquals("<p>Half price <b>today</b></p>",
                shadowOf((WebView) screen.findViewById(R.id.html_ads)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void broadcastShowsTitleAndMessageAndCloses() {
        BroadcastScreen screen = open(BroadcastScreen.class, new Intent()
                .putExtra("title", "Typhoon warning").putExtra("message", "The MRT stops at 22:00 tonight."));
        assertEquals("Typhoon warning", ((TextView) screen.findViewById(R.id.broadcast_title)).getText().toString());
        assertEquals("The MRT stops at 22:00 tonight.", ((TextView) screen.findViewById(R.id.broadcast_message)).getText().toString());
        screen.findViewById(R.id.ads_close).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds an explicit intent for the screen, copies the given extras into it and runs create
     * through resume with setup().
     */
    private static <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
