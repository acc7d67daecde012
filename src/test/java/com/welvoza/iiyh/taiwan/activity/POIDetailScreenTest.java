/*
 * Tests the place detail screen, opened with "title", "id" and "top" extras, against the content
 * with that id. The helper open() waits until the page has HTML loaded, so button tests act on a
 * screen that shows its details; the offline test builds the screen itself because its page never
 * loads. Buttons are checked by the intent each one starts, or, when data is missing, by the toast
 * that toastOf collects after clearing earlier ones. checkEmail is tested directly as a static
 * rule.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.welvoza.iiyh.Offline;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class POIDetailScreenTest {

    @Test
    public void showsTheHtmlWithTheAddressAndContacts() throws Exception {
        POIDetailScreen screen = open("202");
        String page = shadowOf((WebView) screen.findViewById(R.id.content_detail)).getLastLoadDataWithBaseURL().data;
        JSONObject poi = ContentData.content("202");
        // The page must begin with the content's own html; the address and contact fields follow
        // it, so each one is only checked to be contained.
        assertTrue(page, page.startsWith(poi.getString("html")));
        for (String key : new String[] {"address1", "address2", "address3", "telp", "fax", "website", "email"}) {
            assertTrue(key + " missing: " + page, page.contains(poi.getString(key)));
        }
    }

    @Test
    public void itsButtonsOpenTheMapTheWebsiteACallAndAnEmail() {
        // CALL_PHONE is granted first so the call button can place the call in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        POIDetailScreen screen = open("202");

        Intent map = Started.by(() -> screen.findViewById(R.id.button_map).performClick());
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().startsWith("http://maps.google.com/maps"));
        // The map link carries the place's latitude and longitude joined by a comma.
        assertTrue(map.getDataString(), map.getDataString().contains("25.034,121.5645"));

        Intent web = Started.by(() -> screen.findViewById(R.id.button_web).performClick());
        assertEquals(DetailWeb.class.getName(), web.getComponent().getClassName());
        // The website is passed on to DetailWeb under the "URL" extra.
        assertEquals("http://taipei101.example", web.getStringExtra("URL"));

        Intent call = Started.by(() -> screen.findViewById(R.id.button_call).performClick());
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02-81018800", call.getDataString());

        Intent chooser = Started.by(() -> screen.findViewById(R.id.button_email).performClick());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser wraps the real send intent in EXTRA_INTENT, so that inner intent holds the
        // address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"service@taipei101.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void anHttpsWebsiteOpensAsItIs() {
        // An https address must be passed through unchanged.
        POIDetailScreen screen = open("2012"); // website "https://shilin.example"
        Intent web = Started.by(() -> screen.findViewById(R.id.button_web).performClick());
        assertEquals("https://shilin.example", web.getStringExtra("URL"));
    }

    @Test
    public void twoNumbersOfferAChoice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The comma splits the field into two numbers and the spaces are dropped, so "02-2345
        // 6789" becomes "02-23456789".
        POIDetailScreen screen = open("205"); // telp "02-2345 6789, 0912 345 678"
        screen.findViewById(R.id.button_call).performClick();
        // The dialog is shown through the main looper, so the looper is run before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(2, items.length);
        assertEquals("02-23456789", items[0].toString());
        assertEquals("0912345678", items[1].toString());

        // Item 1 is the second number, which must become the tel: data.
        Intent call = Started.by(() -> shadowOf(dialog).clickOnItem(1));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912345678", call.getDataString());
    }

    @Test
    public void missingDataShowsWhatIsMissing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        POIDetailScreen screen = open("209"); // no location, phone, website or e-mail
        // Each empty field must give its own string resource instead of starting an activity.
        assertEquals(screen.getString(R.string.error_location), toastOf(screen, R.id.button_map));
        assertEquals(screen.getString(R.string.error_url), toastOf(screen, R.id.button_web));
        assertEquals(screen.getString(R.string.error_no_number), toastOf(screen, R.id.button_call));
        assertEquals(screen.getString(R.string.error_email), toastOf(screen, R.id.button_email));
        // No button may have started anything; null means the queue of started activities is
        // empty.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutDetailsTheButtonsSayWhatIsMissing() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIDetailScreen.class)
                .putExtra("title", "A place").putExtra("id", "202").putExtra("top", "Details");
        POIDetailScreen screen;
        // Offline, the detail fetch fails, so open() would wait for a page that never loads.
        try (Offline offline = new Offline()) {
            screen = Robolectric.buildActivity(POIDetailScreen.class, intent).setup().get();
            Wait.until(() -> "Internal Error".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(screen.getString(R.string.error_location), toastOf(screen, R.id.button_map));
        assertEquals(screen.getString(R.string.error_url), toastOf(screen, R.id.button_web));
        assertEquals(screen.getString(R.string.error_email), toastOf(screen, R.id.button_email));
    }

    @Test
    public void checkEmailRules() {
        assertFalse("null", POIDetailScreen.checkEmail(null));
        assertFalse("shorter than 7", POIDetailScreen.checkEmail("a@b.co"));
        assertFalse("no @", POIDetailScreen.checkEmail("info.raohe.example"));
        assertFalse("two @", POIDetailScreen.checkEmail("info@raohe@example"));
        assertFalse("empty local part", POIDetailScreen.checkEmail("@raohe.example"));
        assertFalse("domain of 3 chars", POIDetailScreen.checkEmail("infomail@a.b"));
        assertTrue("valid", POIDetailScreen.checkEmail("info@raohe.example"));
    }

    /** Opens the place's page and waits until its details are shown. */
    private static POIDetailScreen open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIDetailScreen.class)
                .putExtra("title", "A place").putExtra("id", id).putExtra("top", "Details");
        POIDetailScreen screen = Robolectric.buildActivity(POIDetailScreen.class, intent).setup().get();
        final WebView page = (WebView) screen.findViewById(R.id.content_detail);
        Wait.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return screen;
    }

    private static String toastOf(POIDetailScreen screen, int button) {
        // Clearing first makes a null result mean that this click showed no toast, instead of
        // returning an older one.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        // Idling the main looper lets a posted toast be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
