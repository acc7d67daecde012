/*
 * Opens the marker detail screen for a content id passed as the "id" extra and checks what it
 * loads. For a known id that means the marker's HTML in the page, an image in the backdrop and a
 * visible scan button that starts the AR activity; for an unknown id, the server's message and a
 * hidden button; and without network, an error toast.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.welvoza.iiyh.Offline;
import com.welvoza.iiyh.UnityPlayerActivity;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarkerDetailScreenTest {

    @Test
    public void showsTheMarkersHtmlAndImageAndItsScanButtonOpensTheArScan() throws Exception {
        MarkerDetailScreen screen = open("105");
        final WebView page = (WebView) screen.findViewById(R.id.content_detail);
        final ImageView image = (ImageView) screen.findViewById(R.id.backdrop);
        // The page and the image arrive on their own, so both are polled before any check.
        Wait.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null && image.getDrawable() != null);

        // The page must hold exactly the "html" field of content 105, with nothing added around
        // it.
        assertEquals(ContentData.content("105").getString("html"), shadowOf(page).getLastLoadDataWithBaseURL().data);
        View scan = screen.findViewById(R.id.scan_button);
        assertEquals(View.VISIBLE, scan.getVisibility());
        Intent ar = Started.by(scan::performClick);
        assertEquals(UnityPlayerActivity.class.getName(), ar.getComponent().getClassName());
    }

    @Test
    public void anUnknownIdShowsTheServersMessage() {
        MarkerDetailScreen screen = open("nope");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Content not found", ShadowToast.getTextOfLatestToast());
        // Without found content the scan button is left gone.
        assertEquals(View.GONE, screen.findViewById(R.id.scan_button).getVisibility());
    }

    @Test
    public void withoutNetworkItSaysSo() throws Exception {
        // try-with-resources closes offline even when the wait throws.
        try (Offline offline = new Offline()) {
            open("105");
            Wait.until(() -> "Internal Error".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    private static MarkerDetailScreen open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkerDetailScreen.class)
                .putExtra("title", "Xinyi Christmas Lights").putExtra("id", id);
        // setup() runs the activity through create, start and resume with the intent's extras.
        return Robolectric.buildActivity(MarkerDetailScreen.class, intent).setup().get();
    }
}
