/*
 * Connects swipe gestures on the tracking list to TrackingListAdapter. Dragging is turned off, and
 * a swipe left or right passes the row's adapter position to hideProduct.
 */
package com.belrenor.fluctuate.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/** A row swiped either way hides its product. */
public class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {

    private final TrackingListAdapter adapter;

    public ItemTouchCallback(TrackingListAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses every move; with drag directions of 0, no move is started
        // anyway.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.hideProduct(viewHolder.getAdapterPosition());
    }
}
