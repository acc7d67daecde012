/*
 * Exercises the paged directory and its sub menus against the content service. Each screen loads
 * in the background, so tests first wait for an adapter with laid-out children. Scrolling to the
 * end asks for the next page, and a pull on the SwipeRefreshLayout reloads the first page. Offline
 * makes every request fail, so the error paths can be checked and then recovered from. Taps are
 * routed by item type, and the test captures the started intents to check target screens and
 * extras.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.welvoza.iiyh.Offline;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** MainDirectoryScreen (paged directory) and SubMenuScreen (children of a PARENT item). */
@RunWith(RobolectricTestRunner.class)
public class DirectoryScreensTest {

    /**
     * The directory requests carry the channel id from the "IIYH" preferences, so it is set before
     * every test.
     */
    @Before
    public void storeChannel() {
        RuntimeEnvironment.getApplication().getSharedPreferences("IIYH", 0).edit().putString("channel_id", "YOUR_CHANNEL_ID").commit();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLast() {
        MainDirectoryScreen screen = Robolectric.setupActivity(MainDirectoryScreen.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The first page holds 10 items.
        assertEquals(10, list.getAdapter().getItemCount());

        // A scroll far past any content reaches the end and asks for page 2.
        list.scrollBy(0, 100000);
        Wait.until(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(2, screen.pageContent.getPage());

        // page 2 of 2 was the last: scrolling to the end again asks for nothing more
        list.scrollBy(0, 100000);
        // There is no change to poll for here, so the test waits a fixed while to give a wrong
        // request time to show.
        waitAMoment();
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(2, screen.pageContent.getPage());
    }

    @Test
    public void pullToRefreshShowsTheFirstPageAndPagesOnAgain() throws Exception {
        MainDirectoryScreen screen = Robolectric.setupActivity(MainDirectoryScreen.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        list.scrollBy(0, 100000);
        Wait.until(() -> list.getAdapter().getItemCount() == 12);

        // A refresh goes back to page 1 (10 items), and paging starts over from there.
        pull(screen);
        Wait.until(() -> list.getAdapter().getItemCount() == 10);

        list.scrollBy(0, 100000);
        Wait.until(() -> list.getAdapter().getItemCount() == 12);
        // Index 11 is the last item of page 2.
        assertTrue(ListRows.text(list, 11).contains("Huashan 1914 Creative Park"));
        Started.assertDetail(Started.by(() -> ListRows.click(list, 11)), MarkerDetailScreen.class, "212", "Huashan 1914 Creative Park", null);
    }

    @Test
    public void withoutNetworkARefreshSaysSoAndPagingGoesOnAfterAFailedPage() throws Exception {
        MainDirectoryScreen screen = Robolectric.setupActivity(MainDirectoryScreen.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // While offline, the refresh fails with "Internal Error" and the spinner stops. Scrolling
        // to the end also fails to fetch page 2. drainTasks lets those failed tasks finish before
        // close restores the earlier proxy selector.
        try (Offline offline = new Offline()) {
            SwipeRefreshLayout swipe = pull(screen);
            Wait.until(() -> "Internal Error".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(swipe.isRefreshing());
            list.scrollBy(0, 100000);
            Member.drainTasks();
        }
        // Scrolling away and back reaches the end again. Page 2 then loads, so a failed page does
        // not stop further paging.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        Wait.until(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void aTapRoutesByTheDirectoryItemsType() {
        MainDirectoryScreen screen = Robolectric.setupActivity(MainDirectoryScreen.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);

        // 201: PARENT -> its sub menu
        Intent parent = Started.by(() -> ListRows.click(list, 0));
        assertEquals(SubMenuScreen.class.getName(), parent.getComponent().getClassName());
        assertEquals("201", parent.getStringExtra("id"));
        assertEquals("Night Markets", parent.getStringExtra("title"));

        // 202: POI -> its detail page
        Started.assertDetail(Started.by(() -> ListRows.click(list, 1)), POIDetailScreen.class, "202", "Taipei 101", "Details");

        // 210: html with a targetUrl -> that page in the app's web view
        Intent web = Started.by(() -> ListRows.click(list, 9));
        assertEquals(DetailWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("http://content.example/guides/emergency-numbers", web.getStringExtra("URL"));
        assertEquals("Emergency numbers", web.getStringExtra("title"));

        // The home button finishes the directory with result code 77.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        assertEquals(77, shadowOf(screen).getResultCode());
    }

    @Test
    public void subMenuListsTheChildrenOfItsParent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubMenuScreen.class)
                .putExtra("id", "201").putExtra("title", "Night Markets");
        SubMenuScreen screen = Robolectric.buildActivity(SubMenuScreen.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);

        // Parent 201 has three children, listed in the order the service returns them.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(ListRows.text(list, 0).contains("Raohe Street Night Market"));
        assertTrue(ListRows.text(list, 1).contains("Shilin Night Market"));
        assertTrue(ListRows.text(list, 2).contains("Night market etiquette"));

        // A failed refresh in the sub menu shows the same toast and stops the spinner.
        try (Offline offline = new Offline()) {
            SwipeRefreshLayout swipe = pull(screen);
            Wait.until(() -> "Internal Error".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(swipe.isRefreshing());
        }
    }

    @Test
    public void aParentInASubMenuOpensItsOwnUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubMenuScreen.class)
                .putExtra("id", "106").putExtra("title", "Day trips");
        SubMenuScreen screen = Robolectric.buildActivity(SubMenuScreen.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);

        Intent nested = Started.by(() -> ListRows.click(list, 0));
        Started.assertDetail(nested, SubMenuScreen.class, "1061", "Jiufen and Shifen", null);
        // The captured intent is replayed to open the nested sub menu, whose action bar title is
        // the child's title.
        SubMenuScreen next = Robolectric.buildActivity(SubMenuScreen.class, nested).setup().get();
        assertEquals("Jiufen and Shifen", next.getSupportActionBar().getTitle());
        final RecyclerView children = (RecyclerView) next.findViewById(R.id.recyclerview);
        Wait.until(() -> children.getAdapter() != null && children.getChildCount() > 0);
        assertTrue(ListRows.text(children, 0).contains("Sky lanterns at Shifen station"));
    }

    /** The pull that SwipeRefreshLayout hands to its listener, spinner shown. */
    static SwipeRefreshLayout pull(Activity screen) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    /** Runs the main looper for about a second, time for a request to the stand-in to come back. */
    private static void waitAMoment() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
