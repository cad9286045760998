package com.pelrofen.camcard.cytatia.view;

import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.HeaderViewListAdapter;

/**
 * Keeps a list's scroll state so its adapter can skip decoding pictures during a fling; when the
 * list comes to rest the rows are bound again with their pictures.
 */
public class ScrollStateListener implements AbsListView.OnScrollListener {
    private int scrollState = SCROLL_STATE_IDLE;

    public boolean isFling() {
        return scrollState == SCROLL_STATE_FLING;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int newState) {
        boolean wasFling = isFling();
        scrollState = newState;
        if (wasFling && newState == SCROLL_STATE_IDLE) {
            ListAdapter adapter = view.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
