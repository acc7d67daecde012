/*
 * Opens the splash and main screens in Robolectric and checks what the main list, the options menu
 * and the toolbar search lead to. The main screen needs "channel_id" in the "IIYH" preferences, so
 * each test that opens it stores that value first, through openMainScreen or by hand. Taps, menu
 * picks and search submits go through Started.by, and the tests then inspect the intent it hands
 * back: its target class, action, data or extras.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ViewSwitcher;

import com.welvoza.iiyh.UnityPlayerActivity;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.gcm.RegistrationIntentService;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void splashStoresChannelAndOpensMainScreen() {
        final SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // The splash must already have saved the channel under "channel_id" by the time setup
        // returns.
        assertEquals("YOUR_CHANNEL_ID", splash.getSharedPreferences("IIYH", 0).getString("channel_id", null));
        // Either a started activity or a finishing splash counts as the end of the splash's work.
        Wait.until(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        // The switcher must have moved from its first child (index 0) to its second (index 1).
        assertEquals(1, ((ViewSwitcher) splash.findViewById(R.id.switcher)).getDisplayedChild());
    }

    @Test
    public void mainScreenListsTheChannel() {
        RuntimeEnvironment.getApplication().getSharedPreferences("IIYH", 0).edit().putString("channel_id", "YOUR_CHANNEL_ID").commit();
        final MainScreen main = Robolectric.setupActivity(MainScreen.class);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null);
        // Six rows, one for each row type tapped in aTapOnEachRowTypeOpensItsScreen.
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void aTapOnEachRowTypeOpensItsScreen() {
        MainScreen main = openMainScreen();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        // Rows are tapped as child views, so the wait also needs them laid out, not just the
        // adapter set.
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);

        // 101: ads with a targetUrl -> the browser
        Intent ads = tap(list, 0);
        assertEquals(Intent.ACTION_VIEW, ads.getAction());
        assertEquals("http://content.example/promo/taipei101-observatory", ads.getDataString());

        // 102: ads without -> the app's own page for it
        Started.assertDetail(tap(list, 1), HTMLDetailScreen.class, "102", "Lantern Festival at Xinyi", "ADS");
        // 103: news
        Started.assertDetail(tap(list, 2), HTMLDetailScreen.class, "103", "MRT Circular Line runs later on Fridays", "NEWS");
        // 104: html
        Started.assertDetail(tap(list, 3), HTMLDetailScreen.class, "104", "Getting around Taipei", "HTML");
        // 105: MARKER_INFO
        Started.assertDetail(tap(list, 4), MarkerDetailScreen.class, "105", "Xinyi Christmas Lights", null);
        // 106: PARENT -> its sub menu
        Started.assertDetail(tap(list, 5), SubMenuScreen.class, "106", "Day trips", null);
    }

    @Test
    public void startsTheGcmRegistration() {
        openMainScreen();
        // The service is read from the application's queue of started services, so it must have
        // been started while the screen was set up.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        MainScreen main = openMainScreen();
        assertEquals(MainDirectoryScreen.class.getName(), menu(main, R.id.action_directory));
        assertEquals(UnityPlayerActivity.class.getName(), menu(main, R.id.action_scan));
        // without a stored member token the profile item asks for a login first
        assertEquals(LoginScreen.class.getName(), menu(main, R.id.action_profile));
        // With a token stored, the same profile item is expected to lead to the profile screen
        // instead of the login.
        main.getSharedPreferences("IIYH", 0).edit().putString("token_member", "a-token").commit();
        assertEquals(ProfileScreen.class.getName(), menu(main, R.id.action_profile));
        assertEquals(RegistrationScreen.class.getName(), menu(main, R.id.action_registration));
        assertEquals(SettingScreen.class.getName(), menu(main, R.id.action_settings));
    }

    @Test
    public void submittingASearchOpensTheResults() {
        MainScreen main = openMainScreen();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_search));
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // Passing true submits the query, as pressing search on the keyboard would.
        Intent search = Started.by(() -> searchView.setQuery("taipei", true));
        assertEquals(SearchResultsScreen.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("taipei", search.getStringExtra(SearchManager.QUERY));
    }

    private static MainScreen openMainScreen() {
        // The channel is committed before the screen is built, so it is already there while the
        // screen sets up.
        RuntimeEnvironment.getApplication().getSharedPreferences("IIYH", 0).edit().putString("channel_id", "YOUR_CHANNEL_ID").commit();
        return Robolectric.setupActivity(MainScreen.class);
    }

    private static Intent tap(RecyclerView list, int position) {
        // position is the adapter row, counted from 0 for the first row.
        return Started.by(() -> ListRows.click(list, position));
    }

    /** Picks the options menu item and returns the class name of the screen it started. */
    private static String menu(MainScreen main, int itemId) {
        // assertTrue fails the test when the shadow reports that nothing handled the item.
        return Started.by(() -> assertTrue(shadowOf(main).clickMenuItem(itemId))).getComponent().getClassName();
    }
}
