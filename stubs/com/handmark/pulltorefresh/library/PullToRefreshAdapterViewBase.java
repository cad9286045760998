/*
 * Stand-in for the pull-to-refresh view library (com.handmark.pulltorefresh.library, the fork the
 * app was built with), which can't be had here: a pull-to-refresh list. Its fork additions: a
 * second header line (the last update) and loading more when the list is scrolled to its end.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
        implements AbsListView.OnScrollListener {

    public interface OnAutoLoadMoreListener {
        void onAutoLoadMore();
    }

    private OnAutoLoadMoreListener autoLoadMoreListener;
    private boolean autoLoadEnabled = true;
    private boolean autoLoading;
    private String lastSubHeaderText;

    public PullToRefreshAdapterViewBase(Context context) {
        this(context, null);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRefreshableView().setOnScrollListener(this);
    }

    @Override
    protected boolean isReadyForPullStart() {
        T list = getRefreshableView();
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    public void setAdapter(ListAdapter adapter) {
        ((AdapterView<ListAdapter>) getRefreshableView()).setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        getRefreshableView().setOnItemLongClickListener(listener);
    }

    /** Puts a view not yet on screen in the list's place; the list shows it while its adapter is empty. */
    public void setEmptyView(View emptyView) {
        if (emptyView.getParent() == null) {
            addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        getRefreshableView().setEmptyView(emptyView);
    }

    /** The second header line, under the pull and refreshing texts; null for none. */
    public void setLastSubHeaderText(String text) {
        lastSubHeaderText = text;
    }

    @Override
    protected void showHeader(CharSequence label) {
        super.showHeader(lastSubHeaderText == null ? label : label + "\n" + lastSubHeaderText);
    }

    public void setOnAutoLoadMoreListener(OnAutoLoadMoreListener listener) {
        autoLoadMoreListener = listener;
    }

    public void setAutoLoadEnable(boolean enable) {
        autoLoadEnabled = enable;
    }

    /** The loading that reaching the end started is over; the next time the end is reached loads again. */
    public void OnAutoAddComplete() {
        autoLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (autoLoadEnabled && !autoLoading && autoLoadMoreListener != null && !isRefreshing()
                && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && visibleItemCount < totalItemCount) {
            autoLoading = true;
            autoLoadMoreListener.onAutoLoadMore();
        }
    }
}
