/*
 * Stand-in for the pull-to-refresh view library (com.handmark.pulltorefresh.library, the fork the
 * app was built with), which can't be had here: a pull-to-refresh ListView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        return list;
    }

    public ListView getListView() {
        return getRefreshableView();
    }

    public int getHeaderViewsCount() {
        return getRefreshableView().getHeaderViewsCount();
    }
}
