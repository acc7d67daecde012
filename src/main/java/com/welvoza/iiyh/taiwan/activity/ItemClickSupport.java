/*
 * Attaches one shared click listener to each row view as the RecyclerView attaches it, and turns a
 * tap into a call to the registered listener with the row's adapter position. The helper stores
 * itself in the view's tag, so addTo hands back the same instance for a view that already has one.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvoza.iiyh.taiwan.R;

/**
 * Gives a RecyclerView item clicks: every row attached to it reports a tap with its adapter
 * position.
 */
public class ItemClickSupport {
    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = mRecyclerView.getChildAdapterPosition(v);
            // A tap is dropped when no listener is set or the view no longer maps to an adapter
            // position.
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.setTag(R.id.item_click_support, this);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Recycled rows pass through here again on each attach, so every row shown gets
                // the listener.
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Returns the support already added to the view, or adds it.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
