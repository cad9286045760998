/*
 * Applies one search response on the UI thread: it pushes the progress bar to 95, merges the page
 * into resultItems, updates the count header, load-more footer, pageOffset and empty view, and
 * finally hides the bar. A catch-limit reply that follows shown results only swaps the footer
 * label, and any other failure shows the empty view.
 */
package com.pelrofen.camcard.enterprise;

import android.view.View;

import com.pelrofen.tianshu.enterpriseinfo.SearchResult;
import com.pelrofen.tianshu.enterpriseinfo.SimpleCompanyInfo;

class SearchResultUpdater implements Runnable {
    final SearchTask task;
    final SearchResult result;

    SearchResultUpdater(SearchTask task, SearchResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        SearchCompanyActivity p = this.task.activity;
        p.uiHandler.sendMessage(p.uiHandler.obtainMessage(1002, 95, 0));
        if (this.result.isOk() && this.result.data != null) {
            // A first page replaces the list; later pages append to it.
            if (this.task.offset == 0) {
                p.resultItems.clear();
            }

            SimpleCompanyInfo[] items = this.result.data.items;
            if (items != null){
                for (SimpleCompanyInfo c : items){
                    p.resultItems.add(c);
                }
            }

            int total = this.result.data.total;
            int num = this.result.data.num;

            // A new search invalidates the list and scrolls to the top; an appended page only
            // notifies, keeping the scroll position.
            if (this.task.offset == 0) {
                p.resultAdapter.notifyDataSetInvalidated();
                p.resultList.setSelection(0);
            } else {
                p.resultAdapter.notifyDataSetChanged();
            }

            String tips;
            // Totals above 10 use the "more" wording.
            if (total > 10) {
                tips = p.getString(R.string.cc650_search_num_text_more, new Object[]{Integer.valueOf(total)});
            } else {
                tips = p.getString(R.string.cc650_search_num_text, new Object[]{Integer.valueOf(total)});
            }

            p.resultCountView.setText(tips);
            // Uses the offset before this page. With offset 0, num 10 and total 25 the footer
            // shows; at 10+10<25 it shows again; at 20+5 it is removed.
            if (p.pageOffset + num < total && !p.bound) {
                p.showLoadMoreFooter();
            } else {
                p.removeLoadMoreFooter();
            }

            p.pageOffset += num;
            if (p.resultItems.size() == 0) {
                p.emptyView.setVisibility(View.VISIBLE);
                p.resultList.setVisibility(View.GONE);
            } else {
                p.emptyView.setVisibility(View.GONE);
                p.resultList.setVisibility(View.VISIBLE);
                p.historyLayout.setVisibility(View.GONE);
            }

            if (p.searchView != null) {
                p.searchView.clearFocus();
            }


        } else if (this.result.isCatchLimit() && p.resultItems.size() > 0) {
            p.showCatchLimit();
            if (p.searchView != null) {
                p.searchView.clearFocus();
            }
        } else {
            p.deepSearchButton.setVisibility(View.GONE);
            p.emptyView.setVisibility(View.VISIBLE);
            p.resultList.setVisibility(View.GONE);
            if (p.searchView != null) {
                p.searchView.clearFocus();
            }
        }

        // Hides the bar after 100 ms.
        p.uiHandler.sendEmptyMessageDelayed(1003, 100);
    }


}
