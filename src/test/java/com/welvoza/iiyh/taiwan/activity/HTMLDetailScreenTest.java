/*
 * Opens HTMLDetailScreen and DetailWeb with the extras a list tap would give them and checks what
 * their WebViews load. HTMLDetailScreen fetches the content by id in the background, so its tests
 * wait for a load or a toast. DetailWeb loads its URL during setup, and the test checks it
 * straight away.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** HTMLDetailScreen (a content's html) and DetailWeb (a web page). */
@RunWith(RobolectricTestRunner.class)
public class HTMLDetailScreenTest {

    @Test
    public void showsTheContentsHtmlUnderItsKind() throws Exception {
        // The id picks the content to fetch; title and top go along as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTMLDetailScreen.class)
                .putExtra("title", "MRT Circular Line runs later on Fridays").putExtra("id", "103").putExtra("top", "NEWS");
        HTMLDetailScreen screen = Robolectric.buildActivity(HTMLDetailScreen.class, intent).setup().get();
        final WebView page = (WebView) screen.findViewById(R.id.content_detail);
        // The html arrives from a background request, so the test waits for the first
        // loadDataWithBaseURL.
        Wait.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

        // The expected html is read from the same data file the service serves, so the two cannot
        // drift apart.
        assertEquals(ContentData.content("103").getString("html"), shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void anUnknownIdShowsTheServersMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTMLDetailScreen.class)
                .putExtra("title", "Gone").putExtra("id", "999").putExtra("top", "NEWS");
        Robolectric.buildActivity(HTMLDetailScreen.class, intent).setup();
        // The test waits for any toast and then compares the text, so a different message fails as
        // a mismatch, not a timeout.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Content not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailWebLoadsTheUrlUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailWeb.class)
                .putExtra("URL", "http://content.example/guides/emergency-numbers").putExtra("title", "Emergency numbers");
        // No waiting is needed: the URL load and the toolbar title both happen during setup.
        DetailWeb screen = Robolectric.buildActivity(DetailWeb.class, intent).setup().get();

        assertEquals("http://content.example/guides/emergency-numbers",
                shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Emergency numbers", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }
}
