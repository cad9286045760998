/*
 * Runs a company search screen whose action-bar search box switches between two views. While
 * typing, text of two or more characters fetches suggestions on a background thread, and shorter
 * text shows saved history. On submit, a paged search runs with the keyword plus the industry,
 * address and capital filters picked from chooser fragments in a shared panel. SearchTask makes
 * the network call off the main thread and posts SearchResultUpdater back to it, which fills
 * resultItems and advances pageOffset. Worker threads and the UI share plain fields and uiHandler
 * messages, and history is read in onCreate and written back in onDestroy.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import listener.ChooseItemListener;
import listener.OnItemSelectedListener;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.fragments.ChooseDoubleItemDialogFragment;
import com.pelrofen.camcard.enterprise.fragments.SingleChooseDialogFragment;
import com.pelrofen.tianshu.enterpriseinfo.BaseCompanyInfo;
import com.pelrofen.tianshu.enterpriseinfo.CompanyCapital;
import com.pelrofen.tianshu.enterpriseinfo.FuzzySearchResult;
import com.pelrofen.tianshu.enterpriseinfo.SimpleCompanyInfo;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import eventlog.EventLogger;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import connection.api.TreeNode;
import enterprise.search.EnterpriseSearchApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as the listener for the filter choosers, the filter rows, the three lists and
 * the history long press. onClick and onItemClick tell the sources apart by view id.
 */
public class SearchCompanyActivity extends ActionBarActivity implements ChooseItemListener, View.OnClickListener, OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Request codes for child activities. onActivityResult treats 256, 257 and 258 as filter
     * changes that rerun the search from the first page, 259 and 260 as steps that open deep
     * search, and 261 as a return from deep search.
     */
    private static final int REQUEST_CODE_CHOOSE_ADDRESS = 258;
    private static final int REQUEST_CODE_CHOOSE_CAPITAL = 259;
    private static final int REQUEST_CODE_CHOOSE_INDUSTRY = 256;
    private static final int REQUEST_CODE_INPUT_CAPITAL = 257;
    private static final int REQUEST_CODE_OPEN_DEEPSEARCH = 261;
    private static final int REQUEST_CODE_USE_SERVICE = 260;
    /**
     * addressName receives the parent node's code in onItemSelected, not a label. Both values go
     * to the API and preselect the address chooser, while addressView holds the text shown.
     */
    String addressCode;
    String addressName;
    private TextView addressView;
    /**
     * "001" is the capital code that resetFilters restores and onItemSelected logs as All.
     * capitalFrom and capitalTo are the range sent to the search, and they are null after the
     * capital filter is cleared.
     */
    String capitalCode;
    String capitalFrom;
    String capitalTo;
    private TextView capitalView;
    View chooserPanel;
    Fragment capitalFragment;
    /**
     * The chooser fragment shown in chooserPanel, or null. hideChooser returns and clears it, so
     * onClick can tell whether the tapped row's chooser was already open.
     */
    Fragment currentFragment;
    View emptyView;
    Fragment industryFragment;
    /**
     * industryName is the value sent to the search API. industryCode and industrySubCode only
     * preselect the industry chooser when it is first created.
     */
    String industryName;
    String industryCode;
    String industrySubCode;
    private TextView industryView;
    /**
     * Trimmed text of the search box, set on each text change and submit. Every filter change and
     * next-page load searches with it.
     */
    private String keyword;
    private TextView loadMoreLabel;
    private View loadMoreFooter;
    ListView resultList;
    TextView resultCountView;
    /**
     * Backing list of resultAdapter: it is cleared when a first page arrives and appended to for
     * later pages.
     */
    List resultItems = new ArrayList();
    ResultAdapter resultAdapter;
    View resultLayout;
    ListView notifyList;
    /**
     * Suggestions for the typed text, backing notifyAdapter. Each 1001 message replaces the whole
     * list.
     */
    List fuzzyItems = new ArrayList();
    View historyLayout;
    ListView historyList;
    /**
     * Backing list of historyAdapter, newest first; addToHistory keeps it to ten entries.
     */
    List historyItems = new ArrayList();
    HistoryAdapter notifyAdapter = null;
    HistoryAdapter historyAdapter;
    View historyFooter;
    /**
     * fuzzyLoading is true while a FuzzyDataLoader runs, and loadFuzzyData starts no second loader
     * while it is set. fuzzyPending is set when a loader starts and cleared by search(), so
     * suggestions that arrive after a search began are dropped both in the loader and in the
     * handler.
     */
    boolean fuzzyLoading;
    boolean fuzzyPending;
    /**
     * Set before a history tap calls setQuery, so the resulting text change updates keyword but
     * fetches no suggestions.
     */
    private boolean ignoreQuery;
    /**
     * Latest text sent for suggestions. A running loader fetches again if it no longer matches,
     * HistoryAdapter highlights it in each row, and each submit empties it.
     */
    String lastQuery;
    /**
     * Swallows the next text change or search-box click once, so setup done in onCreate for a
     * preset industry triggers no suggestions and does not switch to the history view.
     */
    boolean skipNextQuery;
    /**
     * Set by search() once a request is sent. onBackPressed and the home button log only when it
     * is set.
     */
    boolean searching;
    /**
     * Label sent with the next search. While it is non-null, typing fetches no suggestions; a
     * submit sends it, or "searchBox" when it is empty, and then clears it.
     */
    String source;
    /**
     * Offset of the next page. It is zeroed for each new keyword or filter, advanced by the page
     * size in SearchResultUpdater, and passed on when the load-more footer is tapped.
     */
    int pageOffset;
    Handler uiHandler;
    /**
     * Animates the bar while a search runs: SearchTask posts it, and removes it when the response
     * arrives.
     */
    Runnable progressRunnable;
    ProgressBar progressBar;
    SearchView searchView;
    TextView deepSearchButton;
    Fragment addressFragment;
    /**
     * Sent with the next search only; SearchTask clears it after the call.
     */
    String extraParam;
    private boolean fromMe;
    /**
     * Written on the SearchTask thread from result.isBind(). When true, SearchResultUpdater shows
     * no load-more footer even if more results remain.
     */
    boolean bound;
    /**
     * Lets the result list hide the keyboard once per gesture: it is cleared on the first down or
     * move and restored on up or cancel.
     */
    private boolean touchActive;

    /**
     * Handler() binds to the looper of the thread that constructs the activity, the main thread,
     * so its messages may touch views even though the loaders send them from worker threads.
     */
    public SearchCompanyActivity() {
        this.fuzzyLoading = false;
        this.fuzzyPending = false;
        this.lastQuery = null;
        this.skipNextQuery = false;
        this.searching = false;
        this.source = null;
        this.pageOffset = 0;
        this.fromMe = false;
        this.bound = false;
        this.touchActive = true;
        // Main-thread handler for the background loaders. 1001 replaces the suggestions with a
        // fuzzy result and shows them, unless a search has started since. 1002 raises the progress
        // bar to arg1 and never lowers it. 1003 hides the bar.
        this.uiHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1001:
                        if (!SearchCompanyActivity.this.fuzzyPending) {
                            break;
                        }
                        FuzzySearchResult fuzzySearchResult = (FuzzySearchResult) message.obj;
                        SearchCompanyActivity.this.fuzzyItems.clear();
                        List list = Arrays.asList(fuzzySearchResult.data.items);
                        SearchCompanyActivity.this.fuzzyItems.addAll(list);
                        SearchCompanyActivity.this.showResultList(false);
                        break;
                    case 1002:
                        // The first progress message shows the bar if it was hidden.
                        if (SearchCompanyActivity.this.progressBar.getVisibility() == View.GONE) {
                            SearchCompanyActivity.this.progressBar.setVisibility(View.VISIBLE);
                        }
                        int progress = SearchCompanyActivity.this.progressBar.getProgress();
                        int progressVal = message.arg1;
                        // Progress only rises. If the animation already reached 81, SearchTask's
                        // 80 is ignored, while SearchResultUpdater's 95 still moves it up.
                        if (progressVal > progress) {
                            SearchCompanyActivity.this.progressBar.setProgress(progressVal);
                            break;
                        } else {
                            break;
                        }
                    case 1003:
                        SearchCompanyActivity.this.progressBar.setVisibility(View.GONE);
                        break;
                }
                super.handleMessage(message);
            }
        };
        this.progressRunnable = new Runnable(){
            @Override
            public void run(){
                int progress = SearchCompanyActivity.this.progressBar.getProgress();
                // Adds 8 every 30 ms until the value reaches 80. From 1 it steps through 9, 17 and
                // on to 73 and 81, then stops after ten ticks, about 300 ms.
                if (progress < 80){
                    SearchCompanyActivity.this.progressBar.setProgress(progress + 8);
                    SearchCompanyActivity.this.uiHandler.postDelayed(this, 30);
                }
            }
        };
    }

    @Override
    public void onItemSelected(int type, TreeNode parentNode, TreeNode childNode){
        if (type == 3) {
            // The child's label is what the search API receives as the industry; the two codes
            // only preselect the chooser.
            this.industryName = childNode.toString();
            this.industryView.setText(childNode.toString());
            this.industryCode = parentNode.getCode();
            this.industrySubCode = childNode.getCode();
            EventLogger.printValue(100610, this.industryName);
        }
        else if (type == 4){
            this.addressName = parentNode.getCode();
            this.addressCode = childNode.getCode();
            // When the parent and child codes are equal, the parent's label is shown; otherwise
            // the child's is shown.
            if (this.addressName != null && this.addressName.equals(this.addressCode)){
                this.addressView.setText(parentNode.toString());
            }
            else {
                this.addressView.setText(childNode.toString());
            }
            EventLogger.printValue(100611, this.addressCode);
        }
        this.pageOffset = 0;
        search(this.keyword, 0, null);
    }

    @Override
    public void onItemSelected(int type, TreeNode node){
        CompanyCapital capital = (CompanyCapital) node;
        this.capitalFrom = String.valueOf(capital.capiFrom);
        this.capitalTo = String.valueOf(capital.capiTo);
        this.capitalView.setText(node.toString());
        this.pageOffset = 0;
        this.capitalCode = node.getCode();
        // Code "001" is logged as All, and any other range as from*to.
        if ("001".equals(this.capitalCode)){
            EventLogger.printValue(100612, "All");
        }
        else {
            EventLogger.printValue(100612, this.capitalFrom + "*" + this.capitalTo);
        }
        search(this.keyword, 0, null);
    }

    /**
     * Moves query to the front of the history. The first entry with the same name is removed so
     * the query is not duplicated, and an eleventh entry drops the oldest. With ten entries and a
     * new query, the list grows to eleven and the last entry is removed; with a repeated query,
     * the size stays the same.
     */
    private void addToHistory(String query){
        BaseCompanyInfo candidate = new BaseCompanyInfo(null);
        // Id that marks an entry saved from the search box
        candidate.id = "-2147483648";
        candidate.name = query;
        Iterator iterator = this.historyItems.iterator();
        while (iterator.hasNext()) {
            if (((BaseCompanyInfo) iterator.next()).name.equals(query)) {
                iterator.remove();
                break;
            }
        }
        this.historyItems.add(0, candidate);
        if (this.historyItems.size() > 10) {
            List list = this.historyItems;
            list.remove(list.size() - 1);
        }
    }

    /**
     * Clears every filter field and label and rewinds paging, so a submitted keyword starts
     * unfiltered. capitalCode goes back to "001" rather than null.
     */
    private void resetFilters(){
        this.industryName = null;
        this.industryCode = null;
        this.industrySubCode = null;
        this.industryView.setText(R.string.cc650_no_limit_industry);
        this.addressName = null;
        this.addressCode = null;
        this.addressView.setText(R.string.cc650_no_limit_address);
        this.capitalFrom = null;
        this.capitalTo = null;
        this.capitalView.setText(R.string.cc650_no_limit_capital);
        this.pageOffset = 0;
        this.capitalCode = "001";
    }

    /**
     * Opens deep search with the current keyword only when online. Its request code 261 reruns the
     * search in onActivityResult.
     */
    private void startDeepSearch(){
        if (CardUtils.isConnectOk(this)) {
            Intent intent = new Intent(this, CompanyDeepSearchActivity.class);
            intent.putExtra("EXTRA_KEYWORD_SEARCH", this.keyword);
            startActivityForResult(intent, REQUEST_CODE_OPEN_DEEPSEARCH);
        }
        else {
            Toast.makeText(this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the shown chooser and the panel, then returns the fragment that was current. Fragments
     * are only hidden here, not removed, so they keep their state. onClick compares the return
     * value with the tapped chooser, so a second tap closes it.
     */
    private Fragment hideChooser(){
        if (this.currentFragment != null && this.currentFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(this.currentFragment).commit();
        }
        if (this.chooserPanel.getVisibility() == View.VISIBLE){
            this.chooserPanel.setVisibility(View.GONE);
        }
        Fragment old = this.currentFragment;
        this.currentFragment = null;
        return old;
    }

    /**
     * Appends the stored history. onCreate calls it after historyAdapter and historyFooter exist,
     * because updateHistoryFooter needs both.
     */
    private void loadHistory(){
        FuzzySearchResult.Data data = CCEUtils.getSearchHistory();
        if (data != null && data.items != null) {
            this.historyItems.addAll(Arrays.asList(data.items));
            updateHistoryFooter();
        }
    }

    /**
     * Text shorter than two characters, or null, shows the history instead. lastQuery is updated
     * even while a loader runs; only a new loader is held back. Typing "ab" starts a loader, and
     * "abc" typed meanwhile just sets lastQuery, so the loader sees the mismatch and fetches again
     * for "abc".
     */
    private void loadFuzzyData(String query){
        if (query != null && query.length() >= 2) {
            this.lastQuery = query;
            if (!this.fuzzyLoading){
                this.fuzzyPending = true;
                this.fuzzyLoading = true;
                new Thread(new FuzzyDataLoader(query), "LoadFuzzyData").start();
            }
        }
        else {
            showResultList(true);
        }
    }

    /**
     * Shows the history area and hides the results. true shows the saved history list and false
     * the suggestions list, each refreshed from its backing list.
     */
    private void showResultList(boolean history){
        this.resultLayout.setVisibility(View.GONE);
        this.historyLayout.setVisibility(View.VISIBLE);
        if (history){
            updateHistoryFooter();
            this.historyList.setVisibility(View.VISIBLE);
            this.notifyList.setVisibility(View.GONE);
            this.historyAdapter.notifyDataSetChanged();
        }
        else {
            this.historyList.setVisibility(View.GONE);
            this.notifyList.setVisibility(View.VISIBLE);
            this.notifyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the clear-history footer only while there are entries; the footer-count checks stop it
     * being added twice.
     */
    private void updateHistoryFooter(){
        if (this.historyItems.size() > 0) {
            if (this.historyList.getFooterViewsCount() < 1) {
                this.historyList.addFooterView(this.historyFooter);
            }
        }
        else if (this.historyList.getFooterViewsCount() > 0) {
            this.historyList.removeFooterView(this.historyFooter);
        }
    }

    /**
     * Empties the history in memory and passes an empty string to CCEUtils.saveSearchHistory.
     * onDestroy later saves historyItems again.
     */
    void clearHistory() {
        this.historyItems.clear();
        updateHistoryFooter();
        CCEUtils.saveSearchHistory("");
        this.historyAdapter.notifyDataSetChanged();
    }

    /**
     * loadMoreFooter is the only footer this code adds to resultList, so a count of 1 means it is
     * attached.
     */
    void removeLoadMoreFooter() {
        if (this.resultList.getFooterViewsCount() == 1) {
            this.resultList.removeFooterView(this.loadMoreFooter);
        }
    }

    // Warms up a WebView once per process, then discards it
    void preloadWebView() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int lastProcessId = prefs.getInt("PROCESS_ID", -1);
        int currentProcessId = android.os.Process.myPid();
        if (lastProcessId != currentProcessId) {
            prefs.edit().putInt("PROCESS_ID", currentProcessId).commit();
            final WebView webView = new WebView(this);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            StringBuilder sb = new StringBuilder();
            sb.append(settings.getUserAgentString());
            // The app's version name is appended to the default user agent string.
            sb.append(" CamCardEnterprise/");
            sb.append(getString(R.string.versionName));
            settings.setUserAgentString(sb.toString());
            // Returning true stops the WebView from following any link or redirect from the
            // preloaded page.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });
            webView.loadUrl(EnterpriseSearchApi.getInstance().getCompanyUrl("1", CardUtils.getProfileKey(this), null, null));
            // The WebView is stopped and destroyed 3 seconds later, whether or not loading
            // finished.
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                    webView.destroy();
                }
            }, 3000);
        }
    }

    /**
     * Starts one page of search in a background SearchTask; offset 0 means a new search, and
     * pageOffset means the next page. fuzzyPending is cleared first so suggestions still in flight
     * cannot replace the view, and progress restarts at 1 so the animation and the handler's
     * rising-only check begin low. When offline, only a toast appears, no request is made and
     * searching is left as it was.
     */
    void search(String query, int offset, String source) {
        this.fuzzyPending = false;
        this.progressBar.setProgress(1);
        hideChooser();
        if (!CardUtils.isConnectOk(this)){
            Toast toast = Toast.makeText(this, R.string.c_global_toast_network_error, Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            this.searching = true;
            this.progressBar.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            new Thread(new SearchTask(this, query, offset, source), "CompanyInfo.advanceSearch").start();
        }
    }

    /**
     * Shares one footer view with showCatchLimit(). Only the label and its size differ, and the
     * size is given in pixels.
     */
    void showLoadMoreFooter() {
        this.loadMoreLabel.setText(R.string.cc_661_search_company_load_more);
        this.loadMoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_16));
        // The footer-count check keeps the footer from being added twice.
        if (this.resultList.getFooterViewsCount() == 0) {
            this.resultList.addFooterView(this.loadMoreFooter);
        }
    }

    /**
     * Reuses the load-more footer with the catch-limit label at a smaller size; if the footer is
     * already attached, only its text changes. It keeps the FOOTER tag, so tapping it still
     * requests the next page.
     */
    void showCatchLimit() {
        this.loadMoreLabel.setText(R.string.cc650_label_load_catch_limit);
        this.loadMoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_14));
        if (this.resultList.getFooterViewsCount() == 0) {
            this.resultList.addFooterView(this.loadMoreFooter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled child activity leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            // The industry, capital input and address screens changed a filter, so the search
            // reruns from offset 0 after logging which screen it was.
            if (requestCode == REQUEST_CODE_CHOOSE_INDUSTRY || requestCode == REQUEST_CODE_INPUT_CAPITAL || requestCode == REQUEST_CODE_CHOOSE_ADDRESS) {
                if (requestCode == REQUEST_CODE_CHOOSE_INDUSTRY) {
                    EventLogger.print(100904);
                } else if (requestCode == REQUEST_CODE_CHOOSE_ADDRESS) {
                    EventLogger.print(100906);
                } else if (requestCode == REQUEST_CODE_INPUT_CAPITAL) {
                    EventLogger.print(100908);
                }
                this.pageOffset = 0;
                search(this.keyword, 0, null);
            } else if (requestCode != REQUEST_CODE_CHOOSE_CAPITAL && requestCode != REQUEST_CODE_USE_SERVICE) {
                if (requestCode == REQUEST_CODE_OPEN_DEEPSEARCH) {
                    this.pageOffset = 0;
                    search(this.keyword, 0, null);
                }
            } else if (!CardUtils.isAccountLogOut(this)) {
                startDeepSearch();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.searching) {
            EventLogger.print(100598);
        }
        super.onBackPressed();
    }

    @Override
    public void onBackSelectedAll(int type) {
        hideChooser();
        if (type == 3) {
            this.industryName = null;
            this.industryCode = null;
            this.industrySubCode = null;
            this.industryView.setText(R.string.cc650_no_limit_industry);
            EventLogger.printValue(100610, "All");
        } else if (type == 4) {
            this.addressName = null;
            this.addressCode = null;
            this.addressView.setText(R.string.cc650_no_limit_address);
            EventLogger.printValue(100611, "All");
        } else {
            this.capitalCode = null;
            this.capitalTo = null;
            this.capitalFrom = null;
        }
        this.pageOffset = 0;
        search(this.keyword, 0, null);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The clear-history footer: after clearing, the search box is expanded again.
        if (viewId == R.id.rl_search_footer) {
            EventLogger.print(100599);
            clearHistory();
            SearchView searchView = this.searchView;
            if (searchView != null) {
                searchView.setIconified(false);
            }
        } else if (viewId == R.id.tv_go_2_deep_search) {
            EventLogger.print(100901);
            startDeepSearch();
        } else {
            // Any other click first takes focus off the search box.
            SearchView searchView = this.searchView;
            if (searchView != null) {
                searchView.clearFocus();
            }
            if (viewId == R.id.ll_address_chooser) {
                Fragment old = hideChooser();
                // When the tapped chooser is the one just hidden, nothing is reopened, so a second
                // tap closes it. Otherwise the chooser is created and added to the panel on first
                // use, or shown again.
                if (this.addressFragment == null || old != this.addressFragment) {
                    if (this.addressFragment == null) {
                        ChooseDoubleItemDialogFragment chooser = ChooseDoubleItemDialogFragment.getInstance(this.addressName, this.addressCode, 2, 4, false);
                        this.addressFragment = chooser;
                        getSupportFragmentManager().beginTransaction().add(R.id.ll_chooser_panel, chooser, "SearchCompanyActivity_Doublechoose").commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().show(this.addressFragment).commit();
                    }
                    this.currentFragment = this.addressFragment;
                    this.chooserPanel.setVisibility(View.VISIBLE);
                }
            } else if (viewId == R.id.ll_capital_chooser) {
                Fragment old = hideChooser();
                if (this.capitalFragment == null || old != this.capitalFragment) {
                    if (this.capitalFragment == null) {
                        SingleChooseDialogFragment chooser = SingleChooseDialogFragment.getInstance(this.capitalCode, 0);
                        this.capitalFragment = chooser;
                        getSupportFragmentManager().beginTransaction().add(R.id.ll_chooser_panel, chooser, "SearchCompanyActivity_Singlechoose").commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().show(this.capitalFragment).commit();
                    }
                    this.chooserPanel.setVisibility(View.VISIBLE);
                    this.currentFragment = this.capitalFragment;
                }
            } else if (viewId == R.id.ll_industry_chooser) {
                Fragment old = hideChooser();
                if (this.industryFragment == null || old != this.industryFragment) {
                    if (this.industryFragment == null) {
                        ChooseDoubleItemDialogFragment chooser = ChooseDoubleItemDialogFragment.getInstance(this.industryCode, this.industrySubCode, 2, 3, false);
                        // Both two-level choosers are added with the same tag; the fields, not the
                        // tag, track each one.
                        getSupportFragmentManager().beginTransaction().add(R.id.ll_chooser_panel, chooser, "SearchCompanyActivity_Doublechoose").commit();
                        this.industryFragment = chooser;
                    } else {
                        getSupportFragmentManager().beginTransaction().show(this.industryFragment).commit();
                    }
                    this.chooserPanel.setVisibility(View.VISIBLE);
                    this.currentFragment = this.industryFragment;
                }
            } else {
                hideChooser();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchcompany_layout);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        this.resultList = (ListView) findViewById(R.id.lv_search_result);
        this.notifyList = (ListView) findViewById(R.id.lv_notify);
        this.resultLayout = findViewById(R.id.rl_search_result);
        this.industryView = (TextView) findViewById(R.id.tv_industry_chooser);
        this.addressView = (TextView) findViewById(R.id.tv_address_chooser);
        this.capitalView = (TextView) findViewById(R.id.tv_capital_chooser);
        this.chooserPanel = findViewById(R.id.ll_chooser_panel);
        this.chooserPanel.setOnClickListener(this);
        this.historyLayout = findViewById(R.id.rl_history);
        this.historyList = (ListView) findViewById(R.id.lv_history);
        findViewById(R.id.ll_industry_chooser).setOnClickListener(this);
        findViewById(R.id.ll_address_chooser).setOnClickListener(this);
        findViewById(R.id.ll_capital_chooser).setOnClickListener(this);
        this.progressBar = (ProgressBar) findViewById(R.id.pb_load_data);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);

        this.resultAdapter = new ResultAdapter(this, 0, this.resultItems);
        this.resultList.setOnItemClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            String param;
            // Picks the source label. A keyword already set gives "recognition", a card-view extra
            // gives "cardview" and an online-search-message extra gives "onlineSearchMsg", each
            // only for keywords longer than one character; a single-character keyword leaves
            // source null.
            if (!TextUtils.isEmpty(this.keyword)) {
                this.source = "recognition";
                if (this.keyword.length() <= 1) {
                    this.source = null;
                }
            } else {
                param = intent.getStringExtra("EXTAR_JUMP_FROM_CV_PARAMS");
                if (!TextUtils.isEmpty(param) || this.fromMe) {
                    this.keyword = param;
                    if (this.fromMe) {
                        this.source = "me";
                    } else if (this.keyword.length() > 1) {
                        this.source = "cardview";
                    }
                } else {
                    this.keyword = intent.getStringExtra("EXTRA_JUMP_FROM_ONLINE_SEARCH_MSG");
                    if (!TextUtils.isEmpty(this.keyword) && this.keyword.length() > 1) {
                        this.source = "onlineSearchMsg";
                    }
                }
            }
            // A preset industry marks the source as domainList and sets skipNextQuery, and a
            // search with no keyword starts further down.
            if (!TextUtils.isEmpty(this.industryName)) {
                this.skipNextQuery = true;
                this.source = "domainList";
            }
            this.industrySubCode = this.industryName;
        }

        // notifyAdapter shows suggestions and historyAdapter shows saved history. The flag changes
        // the divider lines and lets the history list hide itself when empty.
        this.notifyAdapter = new HistoryAdapter(this, false, this.fuzzyItems);
        this.historyAdapter = new HistoryAdapter(this, true, this.historyItems);

        // Inflated against historyList for its layout params but not attached; updateHistoryFooter
        // attaches it.
        this.historyFooter = getLayoutInflater().inflate(R.layout.search_company_history_footer, this.historyList, false);
        this.historyFooter.setOnClickListener(this);
        // Must run after the adapter and footer above are created.
        loadHistory();
        this.historyList.setOnItemClickListener(this);
        this.resultCountView = (TextView) getLayoutInflater().inflate(R.layout.empty_textview, this.resultList, false);
        // The count text is a non-selectable header, added before setAdapter as older ListView
        // versions require. The header and footers report id -1, which onItemClick uses to tell
        // them from result rows.
        this.resultList.addHeaderView(this.resultCountView, null, false);
        this.notifyList.setOnItemClickListener(this);

        this.resultCountView.setText("");
        this.resultList.setAdapter(this.resultAdapter);
        this.notifyList.setAdapter(this.notifyAdapter);
        this.historyList.setAdapter(this.historyAdapter);
        this.historyList.setOnItemLongClickListener(this);
        this.notifyList.setVisibility(View.GONE);
        // Suggestions are empty at this point, so the history list starts visible.
        if (this.fuzzyItems.size() == 0) {
            this.historyList.setVisibility(View.VISIBLE);
        }

        // onItemClick recognises a tap on this footer by the FOOTER tag.
        this.loadMoreFooter = View.inflate(this, R.layout.search_company_load_more_footer, null);
        this.loadMoreLabel = (TextView) this.loadMoreFooter.findViewById(R.id.tv_footer_label);
        this.loadMoreFooter.setTag("FOOTER");
        this.emptyView = findViewById(R.id.ll_list_emptyview);
        this.deepSearchButton = (TextView) this.emptyView.findViewById(R.id.tv_go_2_deep_search);
        this.deepSearchButton.setOnClickListener(this);
        this.deepSearchButton.setVisibility(View.GONE);
        // With a preset industry, the search starts now with a null query and the chosen source.
        if (!TextUtils.isEmpty(this.industryName)) {
            this.industryView.setText(this.industryName);
            search(null, this.pageOffset, this.source);
        }

        preloadWebView();
        this.resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (SearchCompanyActivity.this.touchActive && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                    SearchCompanyActivity.this.touchActive = false;
                    CCEUtils.hideSoftKeyBoard(SearchCompanyActivity.this, SearchCompanyActivity.this.resultList);
                } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    SearchCompanyActivity.this.touchActive = true;
                }
                // Returning false lets the list still scroll and handle clicks after the keyboard
                // is hidden.
                return false;
            }
        });

        // The search box replaces the action bar title as a custom view, alongside the up button.
        View inflate = View.inflate(this, R.layout.search_box, null);
        this.searchView = (SearchView) inflate.findViewById(R.id.inputbox);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null){
            actionBar2.setCustomView(inflate, layoutParams);
            actionBar2.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        }
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Text shorter than two characters after trimming is rejected unless fromMe is
                // set; " a " trims to one character and only shows a toast. History receives the
                // untrimmed query.
                if (query.trim().length() < 2 && !SearchCompanyActivity.this.fromMe) {
                    Toast.makeText(SearchCompanyActivity.this, R.string.cc650_search_too_less_char_tips, Toast.LENGTH_SHORT).show();
                }
                else {
                    SearchCompanyActivity.this.addToHistory(query);
                    // Filters are cleared and paging rewound before the search, so the new keyword
                    // is sent without the old filters.
                    SearchCompanyActivity.this.resetFilters();
                    SearchCompanyActivity.this.updateHistoryFooter();
                    SearchCompanyActivity.this.resultLayout.setVisibility(View.VISIBLE);
                    SearchCompanyActivity.this.historyLayout.setVisibility(View.GONE);
                    SearchCompanyActivity.this.keyword = query;
                    SearchCompanyActivity.this.pageOffset = 0;
                    // A preset source labels only this first submit; later submits send
                    // "searchBox".
                    if (!TextUtils.isEmpty(SearchCompanyActivity.this.source)) {
                        SearchCompanyActivity.this.search(query, SearchCompanyActivity.this.pageOffset, SearchCompanyActivity.this.source);
                    }
                    else {
                        SearchCompanyActivity.this.search(query, SearchCompanyActivity.this.pageOffset, "searchBox");
                    }
                    SearchCompanyActivity.this.source = null;
                }
                // Emptying lastQuery stops the keyword highlight in the lists.
                SearchCompanyActivity.this.lastQuery = "";
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The first text change after a preset industry is dropped entirely, keyword
                // included.
                if (SearchCompanyActivity.this.skipNextQuery) {
                    SearchCompanyActivity.this.skipNextQuery = false;
                    return true;
                }
                if (s != null) {
                    s = s.trim();
                }
                if (s == null) {
                    SearchCompanyActivity.this.keyword = null;
                }
                else {
                    SearchCompanyActivity.this.keyword = s;
                }

                // keyword is already updated before this check, so a history tap still sets it.
                // Suggestions are fetched only when no preset source is waiting.
                if (SearchCompanyActivity.this.ignoreQuery) {
                    SearchCompanyActivity.this.ignoreQuery = false;
                    return true;
                }
                if (SearchCompanyActivity.this.source == null) {
                    SearchCompanyActivity.this.loadFuzzyData(s);
                }
                return true;
            }
        });

        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box finishes the activity.
                SearchCompanyActivity.this.finish();
                return true;
            }
        });

        this.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the collapsed search box returns to the history view and closes any open
                // chooser.
                if (SearchCompanyActivity.this.skipNextQuery) {
                    SearchCompanyActivity.this.skipNextQuery = false;
                    return;
                }
                SearchCompanyActivity.this.resultLayout.setVisibility(View.GONE);
                SearchCompanyActivity.this.historyLayout.setVisibility(View.VISIBLE);
                SearchCompanyActivity.this.hideChooser();
            }
        });
        // The box opens expanded. When a keyword or industry is preset, focus is removed so the
        // keyboard stays down over the results.
        this.searchView.setIconified(false);
        if (TextUtils.isEmpty(this.keyword) && TextUtils.isEmpty(this.industryName)) {
            this.searchView.setIconified(false);
        }
        else {
            this.searchView.clearFocus();
        }
        this.searchView.setQueryHint(getString(R.string.cc650_tips_find_company));
        if (!TextUtils.isEmpty(this.keyword)){
            // Submitting the preset keyword runs onQueryTextSubmit, which sends it with the source
            // chosen above.
            this.searchView.setQuery(this.keyword, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Saves historyItems, in order, as the Data that loadHistory reads back; num is the entry
        // count.
        FuzzySearchResult.Data data = new FuzzySearchResult.Data(null);
        data.num = this.historyItems.size();
        data.items = (BaseCompanyInfo[]) this.historyItems.toArray(new BaseCompanyInfo[data.num]);
        CCEUtils.saveSearchHistory(data);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        int listId = parent.getId();
        if (listId == R.id.lv_history) {
            final BaseCompanyInfo companyInfo = (BaseCompanyInfo) parent.getItemAtPosition(position);
            this.ignoreQuery = true;
            this.searchView.setQuery(companyInfo.name, true);
            return;
        }
        if (listId == R.id.lv_notify) {
            // History records the typed text, not the chosen suggestion's name.
            addToHistory(this.lastQuery);
            final BaseCompanyInfo baseCompany = (BaseCompanyInfo) parent.getItemAtPosition(position);
            final ProgressDialogCompat dialog = new ProgressDialogCompat(this);
            dialog.setCancelable(false);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SearchCompanyActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                    String auth = CardUtils.generateProfileKeyIfNotExist(SearchCompanyActivity.this);
                    SearchCompanyActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from dismissing the dialog is printed rather than
                            // thrown on the UI thread.
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    String url;
                    // fromMe labels the request "me"; otherwise the label names the list that was
                    // tapped.
                    if (SearchCompanyActivity.this.fromMe) {
                        url = EnterpriseSearchApi.getInstance().getCompanyUrl(baseCompany.id, auth, "me", SearchCompanyActivity.this.keyword);
                    }
                    else {
                        url = EnterpriseSearchApi.getInstance().getCompanyUrl(baseCompany.id, auth, "suggestList", SearchCompanyActivity.this.keyword);
                    }
                    CCEUtils.go2ViewCompany(SearchCompanyActivity.this, url);
                }
            });
            // shutdown lets the queued task finish and then ends the executor's thread.
            executor.shutdown();
            return;
        }
        // Result rows have real ids, while the header and footer report -1. A footer tap loads the
        // next page from pageOffset.
        if (id != -1L) {
            final SimpleCompanyInfo sci = (SimpleCompanyInfo) parent.getItemAtPosition(position);
            final ProgressDialogCompat dialog = new ProgressDialogCompat(this);
            dialog.setCancelable(false);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SearchCompanyActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                    String auth = CardUtils.generateProfileKeyIfNotExist(SearchCompanyActivity.this);
                    SearchCompanyActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    String url;
                    if (SearchCompanyActivity.this.fromMe) {
                        url = EnterpriseSearchApi.getInstance().getCompanyUrl(sci.id, auth, "me", SearchCompanyActivity.this.keyword);
                    }
                    else {
                        url = EnterpriseSearchApi.getInstance().getCompanyUrl(sci.id, auth, "searchList", SearchCompanyActivity.this.keyword);
                    }
                    CCEUtils.go2ViewCompany(SearchCompanyActivity.this, url);
                }
            });
            executor.shutdown();
        } else if ("FOOTER".equals(view.getTag())) {
            search(this.keyword, this.pageOffset, null);
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.lv_history) {
            final BaseCompanyInfo companyInfo = (BaseCompanyInfo) parent.getItemAtPosition(position);
            if (companyInfo == null) {
                return true;
            }
            if (companyInfo.id.equals("-2147483648")) {
                new DialogHelper.Builder(this).setTitle(R.string.confirm_delete_title).setMessage(R.string.cc650_ack_delete_history).setPositiveButton(R.string.card_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the last entry also removes the footer; the stored copy is
                        // updated in onDestroy.
                        SearchCompanyActivity.this.historyItems.remove(companyInfo);
                        SearchCompanyActivity.this.updateHistoryFooter();
                        SearchCompanyActivity.this.historyAdapter.notifyDataSetChanged();
                    }
                })
                        .setNegativeButton(R.string.button_cancel, null)
                        .create()
                        .show();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button hides the keyboard first, and the superclass handles the navigation.
            CCEUtils.hideSoftKeyBoard(this, getWindow().getDecorView());
            if (this.searching) {
                EventLogger.print(100598);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void quitSearchMode() {
        if (this.searchView != null) {
            this.searchView.setQuery(null, false);
            this.searchView.setIconified(true);
            this.searchView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Fetches suggestions on its own thread and hands them to the UI through message 1001.
     */
    class FuzzyDataLoader implements Runnable {
        private String query;

        public FuzzyDataLoader(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            SearchCompanyActivity.this.fuzzyLoading = true;
            FuzzySearchResult result = EnterpriseSearchApi.getInstance().autoComplete(this.query);
            // The query changed while loading; fetch suggestions for the latest one
            if (!(this.query == null || this.query.equals(SearchCompanyActivity.this.lastQuery))) {
                result = EnterpriseSearchApi.getInstance().autoComplete(SearchCompanyActivity.this.lastQuery);
            }
            // Results are dropped if a search started meanwhile. A status other than 1, or missing
            // data, leaves the current suggestions in place.
            if (SearchCompanyActivity.this.fuzzyPending) {
                if (result.status == 1 && result.data != null) {
                    // An older undelivered 1001 is removed, so only the newest suggestions are
                    // shown.
                    if (SearchCompanyActivity.this.uiHandler.hasMessages(1001)) {
                        SearchCompanyActivity.this.uiHandler.removeMessages(1001);
                    }
                    SearchCompanyActivity.this.uiHandler.sendMessage(SearchCompanyActivity.this.uiHandler.obtainMessage(1001, result));
                }
            }
            // Cleared last, after the message is queued, so loadFuzzyData can start the next
            // loader.
            SearchCompanyActivity.this.fuzzyLoading = false;
        }
    }

    /**
     * Draws both the history list and the suggestion list; history selects the history-list
     * behaviour for dividers and for hiding when empty.
     */
    class HistoryAdapter extends ArrayAdapter {
        boolean history;

        class HistoryHolder {
            ImageView icon;
            TextView label;
            View line;
            View lineLeft;

            HistoryHolder() {
            }
        }

        public HistoryAdapter(Context context, boolean history, List<BaseCompanyInfo> list) {
            super(context, 0, list);
            this.history = history;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HistoryHolder holder;
            if (convertView == null) {
                convertView = View.inflate(SearchCompanyActivity.this, R.layout.item_search_history, null);
                holder = new HistoryHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tv_history);
                holder.line = convertView.findViewById(R.id.v_line);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_history);
                holder.lineLeft = convertView.findViewById(R.id.v_line_left);
                convertView.setTag(holder);
            } else {
                holder = (HistoryHolder) convertView.getTag();
            }
            // The history list drops the bottom divider on its last row.
            if (position == getCount() - 1) {
                if (this.history) {
                    holder.line.setVisibility(View.GONE);
                }
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            int type = 1;
            BaseCompanyInfo item = (BaseCompanyInfo) getItem(position);
            // Typed entries get the history icon and type 0, which below colours the whole name
            // gray.
            if (item.id.equals("-2147483648")) {
                holder.icon.setImageResource(R.drawable.ic_history);
                type = 0;
            } else {
                holder.icon.setImageResource(R.drawable.ic_history_search);
            }
            SpannableStringBuilder sb = new SpannableStringBuilder(item.name);
            String content = item.name;
            int indexStart = -1;
            int indexEnd = -1;
            // Highlighting needs a lastQuery of two or more characters. With lastQuery "abc" and
            // name "xabcx", indexStart 1 and indexEnd 4 colour "abc" orange; when the query is not
            // found, indexStart is -1 and the whole name is gray.
            if (!TextUtils.isEmpty(SearchCompanyActivity.this.lastQuery) && SearchCompanyActivity.this.lastQuery.length() > 1) {
                indexStart = content.indexOf(SearchCompanyActivity.this.lastQuery);
                indexEnd = SearchCompanyActivity.this.lastQuery.length() + indexStart;
            }
            int color = SearchCompanyActivity.this.getResources().getColor(R.color.color_gray2);
            if (type == 0 || indexStart < 0 || indexEnd <= indexStart) {
                indexStart = 0;
                indexEnd = content.length();
            } else {
                color = SearchCompanyActivity.this.getResources().getColor(R.color.color_orange);
            }
            // The left divider shows only on the last row of the suggestion list.
            if (position == getCount() - 1) {
                if (this.history) {
                    holder.lineLeft.setVisibility(View.GONE);
                } else {
                    holder.lineLeft.setVisibility(View.VISIBLE);
                }
            } else {
                holder.lineLeft.setVisibility(View.GONE);
            }
            sb.setSpan(new ForegroundColorSpan(color), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.label.setText(sb);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The history list hides itself whenever it has no entries.
            if (this.history) {
                if (getCount() == 0) {
                    SearchCompanyActivity.this.historyList.setVisibility(View.GONE);
                } else {
                    SearchCompanyActivity.this.historyList.setVisibility(View.VISIBLE);
                }
            }
            super.notifyDataSetChanged();
        }
    }
    /**
     * Row views of ResultAdapter, kept as the view's tag so recycled rows skip findViewById.
     */
    public static class ResultHolder {
        public TextView comanyTextView;
        public View dividerBottom;
        public TextView operNameTextView;
        public TextView registerDateTextView;
    }

    class ResultAdapter extends ArrayAdapter {
        public ResultAdapter(Context context, int resource, List<SimpleCompanyInfo> list) {
            super(context, resource, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultHolder holder;
            View view;
            if (convertView == null) {
                view = View.inflate(SearchCompanyActivity.this, R.layout.item_search_result, null);
                holder = new ResultHolder();
                holder.operNameTextView = (TextView) view.findViewById(R.id.tv_oper_name);
                holder.comanyTextView = (TextView) view.findViewById(R.id.tv_company);
                holder.registerDateTextView = (TextView) view.findViewById(R.id.tv_registe_date);
                holder.dividerBottom = view.findViewById(R.id.divider_bottom);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ResultHolder) view.getTag();
            }
            if (position == getCount() - 1) {
                holder.dividerBottom.setVisibility(View.GONE);
            } else {
                holder.dividerBottom.setVisibility(View.VISIBLE);
            }
            if (getCount() == 1) {
                CardUtils.setBackgroundResource(view, R.drawable.list_selector_white);
            } else if (position == 0) {
                CardUtils.setBackgroundResource(view, R.drawable.list_selector_white_top);
            } else if (position == getCount() - 1) {
                CardUtils.setBackgroundResource(view, R.drawable.list_selector_white_bottom);
            } else {
                CardUtils.setBackgroundResource(view, R.drawable.list_selector_white_center);
            }
            SimpleCompanyInfo company = (SimpleCompanyInfo) getItem(position);
            String operName = company.oper_name;
            if (TextUtils.isEmpty(operName)) {
                operName = "***";
            }
            holder.comanyTextView.setText(company.name);
            holder.operNameTextView.setText(SearchCompanyActivity.this.getString(R.string.cc650_text_oper_name, new Object[]{operName}));
            String regDate = company.start_date;
            if (TextUtils.isEmpty(regDate)) {
                regDate = "***";
            }
            holder.registerDateTextView.setText(SearchCompanyActivity.this.getString(R.string.cc650_text_register_date, new Object[]{regDate}));
            return view;
        }
    }
}
