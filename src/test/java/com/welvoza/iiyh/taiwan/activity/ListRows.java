package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

/** Rows of a RecyclerView as a person meets them: scrolled into view, read, tapped. */
final class ListRows {
    private ListRows() {
    }

    /**
     * Scrolls the row to the top of the list, lets the list lay it out and returns its view. Row
     * images arrive on their own threads and change row heights, so it tries again until the row
     * is on screen.
     */
    static View row(RecyclerView list, int position) {
        for (int attempt = 0; attempt < 50; attempt++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null && holder.itemView.getParent() == list) {
                return holder.itemView;
            }
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        fail("row " + position + " is not laid out");
        return null;
    }

    /** Taps the row's view. */
    static void click(RecyclerView list, int position) {
        row(list, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text the row shows, joined by newlines. */
    static String text(RecyclerView list, int position) {
        StringBuilder sb = new StringBuilder();
        collect(row(list, position), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
