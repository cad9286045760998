/*
 * Runs one search off the main thread. It starts the progress animation, calls
 * EnterpriseSearchApi.search with the query, paging and the activity's current filter fields, then
 * posts SearchResultUpdater to the UI thread.
 */
package com.pelrofen.camcard.enterprise;

import com.pelrofen.tianshu.enterpriseinfo.SearchResult;

import enterprise.search.EnterpriseSearchApi;

class SearchTask implements Runnable {
    final SearchCompanyActivity activity;
    final String query;
    final int offset;
    final String source;

    SearchTask(SearchCompanyActivity activity, String query, int offset, String source) {
        this.activity = activity;
        this.query = query;
        this.offset = offset;
        this.source = source;
    }

    @Override
    public void run() {
        this.activity.uiHandler.post(this.activity.progressRunnable);
        SearchResult result = EnterpriseSearchApi.getInstance().search(this.query, this.activity.industryName, this.activity.addressName, this.activity.addressCode, this.activity.capitalFrom, this.activity.capitalTo, null, null, this.offset, this.source, this.activity.extraParam);
        // extraParam goes with one request only.
        if (this.activity.extraParam != null) {
            this.activity.extraParam = null;
        }
        this.activity.bound = result.isBind();
        // Stops the animation and sets progress to 80 before the result is applied.
        this.activity.uiHandler.removeCallbacks(this.activity.progressRunnable);
        this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(1002, 80, 0));
        this.activity.runOnUiThread(new SearchResultUpdater(this, result));
    }
}
