/*
 * Opens the search results screen with an ACTION_SEARCH intent and checks its rows, its paging and
 * its empty result. A channel is stored before each test so the screen has one to search. Paging
 * is driven by scrolling the list far down, and drainTasks waits for the page load that the scroll
 * starts.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.welvoza.iiyh.Offline;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsScreenTest {

    @Before
    public void storeChannel() {
        RuntimeEnvironment.getApplication().getSharedPreferences("IIYH", 0).edit().putString("channel_id", "YOUR_CHANNEL_ID").commit();
    }

    @Test
    public void listsTheRowsMatchingTheQuery() {
        final RecyclerView list = search("taipei");
        Wait.until(() -> list.getAdapter() != null);
        // the channel has 9 contents with "taipei" (any case) in the title or the description
        assertEquals(9, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String row = ListRows.text(list, i);
            // Locale.ROOT keeps the lowercasing free of locale rules such as the Turkish dotless
            // i.
            assertTrue("row " + i + ": " + row, row.toLowerCase(Locale.ROOT).contains("taipei"));
        }
    }

    @Test
    public void aSinglePageAsksForNoOther() {
        final RecyclerView list = search("taipei");
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // A scroll far past the end asks for the next page, if there is one.
        list.scrollBy(0, 100000);
        Member.drainTasks();
        // All 9 rows fit on the first page, so no second page is requested and the page stays 1.
        assertEquals(1, ((SearchResultsScreen) list.getContext()).pageContent.getPage());
    }

    @Test
    public void pagingGoesOnAfterAFailedPage() throws Exception {
        final RecyclerView list = search("a");
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        try (Offline offline = new Offline()) {
            // The next page is requested while offline, so that load fails.
            list.scrollBy(0, 100000);
            Member.drainTasks();
        }
        // Scrolling up and then down again asks for the page once more; the wait expects that load
        // to succeed and bring the list to 20 rows.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        Wait.until(() -> list.getAdapter().getItemCount() == 20);
    }

    @Test
    public void aQueryMatchingNothingSaysSo() {
        final RecyclerView list = search("zzzz-nothing");
        Wait.until(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        // An empty result must also show this toast.
        assertEquals("Data tidak ditemukan!", ShadowToast.getTextOfLatestToast());
    }

    private static RecyclerView search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsScreen.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchResultsScreen screen = Robolectric.buildActivity(SearchResultsScreen.class, intent).setup().get();
        return (RecyclerView) screen.findViewById(R.id.recyclerview);
    }
}
