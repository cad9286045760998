/*
 * Runs a card search screen whose scope comes from the tag type, tag and company tag passed in the
 * launching intent. Typed text is debounced through a 500 ms timer, while submitted text searches
 * at once. Both paths reach doSearch, which asks SearchModel for cards and shows them in
 * searchAdapter under a count header that can widen the scope to all cards. While the box is empty
 * the screen shows stored search history and recently browsed cards instead; the history section
 * can collapse to 120 dp and has a delete mode. searchInProgress and a keyword check in the result
 * callback keep one request in flight and drop stale results.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.adapter.SearchHistoryAdapter;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.enterprise.fragments.adapter.PeopleListAdapter;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.views.MaxHeightRecyclerView;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.widget.AlertDialogFragment;

import java.util.ArrayList;

import model.SearchModel;
import app.util2.ToastUtils;
import app.util.CorpSettings;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.SearchHistory;

/**
 * 类描述: 企业搜索页面
 */
public class CompanySearchActivity extends ActionBarActivity implements
        View.OnFocusChangeListener, SearchView.OnCloseListener {

    /**
     * Keyword store obtained through SearchHistory.getInstance(). Keywords are added with putKey
     * and persisted with commit when a query is submitted or a search result is opened.
     */
    private SearchHistory searchHistoryStore = null;    //历史记录
    /**
     * Holds the last list returned by loadSearchHistory and is replaced on each reload.
     */
    private ArrayList historyItems = new ArrayList();
    /**
     * Search scope, defaulting to CacheLoader.TYPE_ALL when the intent has no EXTRA_TAG_TYPE. It
     * picks the input hint in updateSearchHint and the count wording in updateSearchNumText.
     */
    private int tagType = CacheLoader.TYPE_ALL;
    private TagInfo tagInfo = null;// 选中状态的tag
    /**
     * When both companyTagId and companyTagName are non-empty, they take priority over tagType for
     * the hint and for the count text.
     */
    private String companyTagId;
    private String companyTagName;

    private View searchHintView = null;
    private SharedPreferences prefs = null;
    /**
     * Holds the search state across calls. clean() runs before every fresh search, while scroll
     * load-more calls doSearch without it.
     */
    private SearchModel searchModel = new SearchModel();
    /**
     * Set when the count header is tapped to widen the search beyond the current scope. It is
     * reset to false only when the input becomes empty.
     */
    private boolean searchAllCards = false;
    /**
     * Lets doSearch keep at most one request outstanding. It is set before the request and cleared
     * on the UI thread in the callback.
     */
    private boolean searchInProgress = false;

    // 最近浏览views
    private ConstraintLayout recentLayout;
    private RecyclerView recentList;
    private PeopleListAdapter recentAdapter;
    // 搜索记录views
    private EditText searchInput;
    private ImageView clearKeywordButton;
    private TextView cancelButton;
    private ConstraintLayout hasSearchLayout;
    private ConstraintLayout historyLayout;
    private TextView expandAllButton;
    private MaxHeightRecyclerView historyList;
    private SearchHistoryAdapter historyAdapter;

    private ImageView deleteButton;
    private LinearLayout deleteLayout;
    private TextView completeButton;
    // 搜索结果views
    private TextView searchEmptyText;
    private RecyclerView searchList;
    private PeopleListAdapter searchAdapter;
    private View searchNumLayout;
    private TextView searchNumText;
    private View searchInAllCards;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Debounce for typing. onQueryTextChange cancels and restarts the timer on every edit, so a
     * search runs 500 ms after the last change. Example: letters typed at 0 ms and 200 ms restart
     * the timer at 200 ms, and the search fires near 700 ms. The 100 ms ticks do nothing.
     */
    private CountDownTimer searchDelayTimer = new CountDownTimer(500, 100) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The text is read again when the timer finishes, so no search starts if the box was
            // cleared during the wait.
            if (!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                // A debounced keyword always searches from a clean model rather than continuing
                // the previous one.
                searchModel.clean();
                doSearch();
            }
        }
    };

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAgent.pageView("CCB_SearchView");
        setContentView(R.layout.company_search_layout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        searchHistoryStore = SearchHistory.getInstance();
        // Scope values come from the launching intent. For the colleague, tag, share-saved and
        // my-shared types, the hint and the count text read tagInfo.tag_name.
        tagInfo = (TagInfo) getIntent().getSerializableExtra("EXTRA_TAG_INFO");
        tagType = getIntent().getIntExtra("EXTRA_TAG_TYPE", CacheLoader.TYPE_ALL);
        companyTagId = getIntent().getStringExtra("EXTRA_COMPANY_TAG_ID");
        companyTagName = getIntent().getStringExtra("EXTRA_COMPANY_TAG_NAME");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        searchHintView = findViewById(R.id.container_search_hint);
        findViewById(R.id.img_hint_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchHintView.setVisibility(View.GONE);
                // commit() writes synchronously, and updateSearchHint(true) reads this flag on
                // later launches to keep the hint hidden.
                prefs.edit().putBoolean("KEY_CLOSED_SEARCH_HINT", true).commit();
            }
        });
        initView();
    }

    /**
     * Called from updateExpandButton when the history is taller than 120 dp. Clicking
     * completeButton also leaves delete mode and refreshes the history section's visibility.
     */
    private void collapseHistory() {
        // 折叠搜索历史
        historyList.changeMaxHeight(ToastUtils.dp2px(120f));
        // 结束编辑
        completeButton.callOnClick();
    }

    private void exitActivity() {
        finish();
        // Called right after finish() so that this exit uses a fade in place of the default
        // animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initView() {
        cancelButton = findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(v -> {
            // 点击取消按钮
            LogAgent.action("CCB_SearchView", "click_cancel", null);
            // The cancel button finishes directly, without the fade transition that exitActivity
            // adds.
            finish();
        });
        // 清理搜索关键词按钮
        clearKeywordButton = findViewById(R.id.iv_clean_keyword);
        clearKeywordButton.setOnClickListener(v -> {
            // 点击清理搜索关键词按钮
            LogAgent.action("CCB_SearchView", "click_clear_keyword", null);
            // Clearing goes through afterTextChanged, which hides the results, resets
            // searchAllCards and shows history again.
            searchInput.getText().clear();
        });

        searchInput = findViewById(R.id.et_card_search);// 搜索输入
        updateSearchHint();
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The IME search key bypasses the debounce timer, and onQueryTextSubmit also
                    // stores the keyword in history.
                    onQueryTextSubmit(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 有关键词搜索时隐藏历史记录、最近浏览
                String searchtext = s.toString().trim();
                // hasSearchLayout is assigned further down in initView; this callback runs only on
                // later text changes, by which time the field is set.
                hasSearchLayout.setVisibility(TextUtils.isEmpty(searchtext) ? View.GONE : View.VISIBLE);
                clearKeywordButton.setVisibility(TextUtils.isEmpty(searchtext) ? View.INVISIBLE : View.VISIBLE);
                if (TextUtils.isEmpty(searchtext)) {
                    // An empty box drops the widened scope, so the next keyword searches the
                    // original scope again.
                    searchAllCards = false;
                }
                // 删除关键词时显示历史记录
                updateHistoryVisibility();
                // The views are updated first, and then onQueryTextChange either starts the
                // debounce or clears the results.
                onQueryTextChange(searchtext);
            }
        });
        // Focus and the soft keyboard are requested 500 ms after initView. SHOW_IMPLICIT lets the
        // system decide whether to show the keyboard.
        searchInput.postDelayed(() -> {
            searchInput.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }, 500);
        // 搜索结果
        hasSearchLayout = findViewById(R.id.cl_has_search);
        refreshLayout = findViewById(R.id.swiper_refresh_layout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.color_theme));
        // Pull-to-refresh restarts from a clean model. If a request is already pending, doSearch
        // drops this call, and that request's callback later ends the spinner.
        refreshLayout.setOnRefreshListener(() -> {
            searchModel.clean();
            doSearch();
        });
        int defaultSortType = CorpSettings.getDefaultSortType();
        boolean filterShowCreateInfo = CorpSettings.getFilterShowCreateInfo();

        searchList = findViewById(R.id.rv_search_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        searchList.setLayoutManager(layoutManager);
        // Both card lists use PeopleListAdapter with the same sort type and create-info setting
        // read from CorpSettings.
        searchAdapter = new PeopleListAdapter(defaultSortType,
                filterShowCreateInfo, false);
        // The count header is attached as the adapter's header view, so it scrolls with the list.
        // It starts hidden until updateSearchNumText shows it.
        searchNumLayout = LayoutInflater.from(this).inflate(R.layout.search_num_layout, searchList, false);
        searchNumText = searchNumLayout.findViewById(R.id.search_num_text);
        searchInAllCards = searchNumLayout.findViewById(R.id.text_search_in_all_cards);
        // Tapping widens the scope. updateSearchNumText makes the header non-clickable when the
        // scope already covers all cards, so this fires only for narrower scopes.
        searchNumLayout.setOnClickListener(v -> {
            // 搜索所有名片
            searchModel.clean();
            searchAllCards = true;
            doSearch();
        });
        searchNumLayout.setVisibility(View.GONE);
        searchAdapter.setHeaderView(searchNumLayout);
        searchAdapter.setOnItemClickListener(peopleInfo -> {
            if (peopleInfo != null) {
                openPeopleInfo(peopleInfo);
                // 保存关键字
                String keyword = searchInput.getText().toString().trim();
                // A keyword is stored only when one of its results is opened, not on every
                // debounced search.
                searchHistoryStore.putKey(keyword);
                searchHistoryStore.commit();
            }
        });
        searchList.setAdapter(searchAdapter);
        searchList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load-more runs only on downward scrolls that reach the last item. It calls
                // doSearch without clean(), so the model continues from its current state.
                // Example: with 20 items, the call starts once position 19 is visible.
                if (dy > 0) {
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    if (lastPosition >= layoutManager.getItemCount() - 1) {
                        // 列表上拉到底
                        doSearch();
                    }
                }
            }
        });

        historyLayout = findViewById(R.id.cl_search_history);
        updateHistoryVisibility();
        expandAllButton = findViewById(R.id.tv_expand_all);
        expandAllButton.setOnClickListener(v -> {
            // Passes -1 to changeMaxHeight in place of the 120 dp cap that collapseHistory sets.
            expandAllButton.setVisibility(View.GONE);
            historyList.changeMaxHeight(-1);
        });
        historyList = findViewById(R.id.rv_search_history);
        FlexboxLayoutManager layoutManager1 = new FlexboxLayoutManager(this);
        layoutManager1.setFlexWrap(FlexWrap.WRAP);
        layoutManager1.setFlexDirection(FlexDirection.ROW);
        layoutManager1.setJustifyContent(JustifyContent.FLEX_START);
        layoutManager1.setAlignItems(AlignItems.FLEX_START);
        historyList.setLayoutManager(layoutManager1);
        // Spacing between the wrapped keyword chips: 8 dp to the right of each chip and 10 dp
        // below it.
        historyList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.right = ToastUtils.dp2px(8f);
                outRect.bottom = ToastUtils.dp2px(10f);
            }
        });
        historyAdapter = new SearchHistoryAdapter();
        historyAdapter.setData(loadSearchHistory());
        historyAdapter.setOnItemClickListener(keyword -> {
            searchInput.setText(keyword);
            // 这里会触发edittext的文本变化事件并执行搜索。
            CCEUtils.hideSoftKeyBoard(this, historyList);
        });
        historyList.setAdapter(historyAdapter);
        // The check waits for the next layout pass, so completeButton, which is assigned a few
        // lines below, is already set before collapseHistory can click it.
        updateExpandButton();

        deleteButton = findViewById(R.id.iv_delete);
        deleteLayout = findViewById(R.id.ll_delete);
        TextView deleteAllButton = findViewById(R.id.tv_delete_all);
        completeButton = findViewById(R.id.tv_complete);
        // 点击删除搜索记录按钮
        deleteButton.setOnClickListener(v -> {
            // 展开全部搜索记录和关键词
            historyAdapter.changeDeleteMode(true);
            deleteButton.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.VISIBLE);
            // Expanding in delete mode shows every keyword, since a collapsed list would hide some
            // of them.
            expandAllButton.callOnClick();
        });
        // 结束编辑删除状态按钮
        completeButton.setOnClickListener(v -> {
            historyAdapter.changeDeleteMode(false);
            deleteLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            // Re-reads the store so the section hides if the deletions left it empty.
            updateHistoryVisibility();
        });
        // 从删除页点击删除全部按钮
        deleteAllButton.setOnClickListener(v -> showClearHistoryDialog());

        recentLayout = findViewById(R.id.cl_recent);
        recentList = findViewById(R.id.rv_recent);
        recentList.setLayoutManager(new LinearLayoutManager(this));
        recentAdapter = new PeopleListAdapter(defaultSortType, filterShowCreateInfo, false);
        recentAdapter.setOnItemClickListener(peopleInfo -> {
            // 最近浏览名片
            LogAgent.action("CCB_SearchView", "click_recent_browsed_card",
                    LogAgent.json().add("prId", peopleInfo.file_name).get());
            openPeopleInfo(peopleInfo);
        });
        recentList.setAdapter(recentAdapter);
        // Recent cards load asynchronously, and loadRecent hides their section if none come back.
        loadRecent();

        searchEmptyText = findViewById(R.id.tv_search_empty);
        // The first-init overload shows the hint container unless the hint was closed on an
        // earlier launch.
        updateSearchHint(true);
    }

    /**
     * Clearing the text triggers afterTextChanged, which restores the history view; clearFocus
     * then takes focus off the input.
     */
    private void quitSearchMode() {
        if (searchInput != null) {
            searchInput.setText("");
            searchInput.clearFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears a non-empty query. One press returns from results to history, and a
        // second press leaves with the fade transition.
        if (searchInput != null && !TextUtils.isEmpty(searchInput.getText().toString().trim())) {
            quitSearchMode();
            return;
        }
        super.onBackPressed();
        exitActivity();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Reloads the history when the empty box gains focus. The window resizes for the keyboard
        // only while the box is empty and focused; any other state pans.
        String currentSearchText = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(currentSearchText)) {
            if (hasFocus) {
                historyAdapter.setData(loadSearchHistory());
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public void onQueryTextChange(String newText) {
        CardUtils.debug("CompanySearchActivity", "onQueryTextChange searchtext-->" + newText);
        // Any pending debounced search is dropped first, whether the text was cleared or changed.
        searchDelayTimer.cancel();
        // 输入框内容为空, 显示历史记录
        if (TextUtils.isEmpty(newText)) {
            // The model, history, window mode, count header and results are reset only while the
            // input is visible.
            if (searchInput.getVisibility() == View.VISIBLE) {
                searchModel.clean();
                historyAdapter.setData(loadSearchHistory());
                boolean isInputFocus = CCEUtils.isFocused(searchInput);
                getWindow().setSoftInputMode(isInputFocus ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                searchNumText.setText("");
                searchInAllCards.setVisibility(View.GONE);
                searchAdapter.clearNotify();
            }
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Restarts the 500 ms window; the search itself runs in the timer's onFinish.
            searchDelayTimer.start();
        }
    }

    public void onQueryTextSubmit(String query) {
        if (!TextUtils.isEmpty(query)) {
            // A non-empty submit is stored in history, skips the debounce and starts from a clean
            // model. The keyboard is hidden even for an empty submit.
            searchHistoryStore.putKey(query);
            searchHistoryStore.commit();
            searchDelayTimer.cancel();
            searchModel.clean();
            doSearch();
        }
        searchInput.clearFocus();
        CCEUtils.hideSoftKeyBoard(this, searchInput);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home exits with the fade but still returns the superclass result.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onClose() {
        // Returning true tells the SearchView that the close is handled, so its default clearing
        // does not run.
        exitActivity();
        return true;
    }

    private void doSearch() {
        // Calls that arrive while a request is pending are dropped, not queued. This includes
        // load-more from scrolling, pull-to-refresh and the debounce timer. Only the result
        // callback clears the flag, and it searches again if the keyword changed meanwhile.
        if (searchInProgress) {
            return;
        }
        searchInProgress = true;
        // searchKey is captured here and compared in the callback against the current text to
        // detect stale results.
        String searchKey = searchInput.getText().toString().trim();
        LogAgent.action("CCB_SearchView", "click_search",
                LogAgent.json().add("keywd", searchKey).get());
        searchModel.searchCardList(tagType, searchAllCards, tagInfo, searchKey, companyTagId, pair ->
                runOnUiThread(() -> {
                    String currentKey = searchInput.getText().toString().trim();
                    if (!searchKey.equals(currentKey)) {
                        // The keyword changed while this request was pending, so its results
                        // are not shown and the current text is searched instead.
                        searchInProgress = false;
                        if (!TextUtils.isEmpty(currentKey)) {
                            searchModel.clean();
                            doSearch();
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                        return;
                    }
                    searchAdapter.setData(pair.item1);
                    searchAdapter.setLoadMoreEnd(pair.item2);
                    refreshLayout.setRefreshing(false);
                    updateSearchNumText();
                    updateExpandButton();
                    // This runs after updateSearchNumText, which always makes the header visible.
                    // An empty result therefore still ends with the header hidden and the empty
                    // text shown.
                    searchNumLayout.setVisibility(
                            searchAdapter.getListCount() == 0 ? View.GONE : View.VISIBLE);
                    searchEmptyText.setVisibility(
                            searchAdapter.getListCount() == 0 ? View.VISIBLE : View.GONE);
                    searchInProgress = false;
                }));
    }

    /**
     * 更新"搜索名片/关键词"提示
     *
     */
    private void updateSearchHint(boolean firstInit) {
        // Called once with true from initView. Passing false hides the hint unconditionally.
        if (firstInit) {
            boolean closed = prefs.getBoolean("KEY_CLOSED_SEARCH_HINT", false);
            if (closed) {
                searchHintView.setVisibility(View.GONE);
            } else {
                searchHintView.setVisibility(View.VISIBLE);
            }
        } else {
            searchHintView.setVisibility(View.GONE);
        }
    }

    /**
     * 根据当前筛选范围设置搜索框提示文字
     */
    private void updateSearchHint() {
        // The default wording covers all clients. A company tag with both id and name wins over
        // tagType, and the tag-based types insert tagInfo.tag_name.
        String hint = getString(R.string.ccb1_6_9, getString(R.string.label_client_of_all));
        if (!TextUtils.isEmpty(companyTagId) && !TextUtils.isEmpty(companyTagName)) {
            hint = getString(R.string.ccb1_6_9, companyTagName);
        } else if (tagType == CacheLoader.TYPE_ALL) {
            hint = getString(R.string.ccb1_6_9, getString(R.string.label_client_of_all));
        } else if (tagType == CacheLoader.TYPE_MYSELF) {
            hint = getString(R.string.ccb1_6_9, getString(R.string.label_client_of_mine));
        } else if (tagType == CacheLoader.TYPE_SHARED) {
            hint = getString(R.string.ccb1_6_9, getString(R.string.label_client_of_share));
        } else if (tagType == CacheLoader.TYPE_MYSUB) {
            hint = getString(R.string.ccb1_6_9, getString(R.string.c_all_sub_cards));
        } else if (tagType == CacheLoader.TYPE_COLLEAGUE) {
            hint = getString(R.string.ccb1_6_9, tagInfo.tag_name);
        } else if (tagType == CacheLoader.TYPE_TAG) {
            hint = getString(R.string.ccb1_6_9, tagInfo.tag_name);
        } else if (tagType == CacheLoader.TYPE_SHARE_SAVED) {
            hint = getString(R.string.ccb1_6_9, tagInfo.tag_name);
        } else if (tagType == CacheLoader.TYPE_MY_SHARED) {
            hint = getString(R.string.ccb1_6_9, tagInfo.tag_name);
        }
        searchInput.setHint(hint);
    }

    private void updateSearchNumText() {
        // The count is read from the model after the result list has been set.
        int searchCount = searchModel.getSearchCount();
        searchInAllCards.setVisibility(View.GONE);
        // The company tag branch applies only when both id and name exist and the scope was not
        // widened. With searchAllCards set, the first branch shows the plain total.
        if (TextUtils.isEmpty(companyTagId)
                || TextUtils.isEmpty(companyTagName)
                || searchAllCards) {
            // For TYPE_ALL or a widened search there is no broader scope, so the header is plain
            // text and not clickable. Other scopes show the search-in-all-cards link and accept
            // the tap. Example: TYPE_MYSELF with 3 results fills plural ccb1_6_10 with the mine
            // label and 3, and getQuantityString picks the plural form from that 3.
            if (tagType == CacheLoader.TYPE_ALL || searchAllCards) {
                searchNumText.setText(getString(R.string.c_search_card_num, searchCount));
                searchNumLayout.setClickable(false);
            } else if (tagType == CacheLoader.TYPE_MYSELF) {
                searchNumText.setText(getResources().getQuantityString(R.plurals.ccb1_6_10,
                        searchCount, getString(R.string.label_client_of_mine), searchCount));
                searchInAllCards.setVisibility(View.VISIBLE);
                searchNumLayout.setClickable(true);
            } else if (tagType == CacheLoader.TYPE_SHARED) {
                searchNumText.setText(getResources().getQuantityString(R.plurals.ccb1_6_10,
                        searchCount, getString(R.string.label_client_of_share), searchCount));
                searchInAllCards.setVisibility(View.VISIBLE);
                searchNumLayout.setClickable(true);
            } else if (tagType == CacheLoader.TYPE_MYSUB) {
                searchNumText.setText(getResources().getQuantityString(R.plurals.ccb1_6_10,
                        searchCount, getString(R.string.c_all_sub_cards), searchCount));
                searchInAllCards.setVisibility(View.VISIBLE);
                searchNumLayout.setClickable(true);
            } else {
                searchNumText.setText(getResources().getQuantityString(R.plurals.ccb1_6_10,
                        searchCount, tagInfo.tag_name, searchCount));
                searchInAllCards.setVisibility(View.VISIBLE);
                searchNumLayout.setClickable(true);
            }
        } else {    // 按客户类型搜索
            searchNumText.setText(getResources().getQuantityString(R.plurals.ccb1_6_10,
                    searchCount, companyTagName, searchCount));
            searchInAllCards.setVisibility(View.VISIBLE);
            searchNumLayout.setClickable(true);
        }
        searchNumLayout.setVisibility(View.VISIBLE);
    }

    private ArrayList loadSearchHistory() {
        // Assigns and returns in one step, so historyItems always holds the latest list read from
        // the store.
        return historyItems = searchHistoryStore.getSearchInfo();
    }

    /**
     * 判断是否需要显示"更多"按钮
     *
     */
    private void updateExpandButton() {
        // Waits for the next layout so that computeVerticalScrollRange reflects the chips. The
        // listener removes itself first, so each call measures only once. Example: if the rows
        // need 150 dp against the 120 dp cap, the expand button shows and the list collapses.
        historyList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                historyList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (historyList.computeVerticalScrollRange() > ToastUtils.dp2px(120f)) {
                    expandAllButton.setVisibility(View.VISIBLE);
                    collapseHistory();
                } else {
                    expandAllButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadRecent() {
        searchModel.recentList(peopleInfos -> runOnUiThread(() -> {
            // A null result leaves the adapter unchanged and hides the section. An empty list is
            // set on the adapter but also hides the section.
            if (peopleInfos != null) {
                recentAdapter.setData(peopleInfos);
                recentAdapter.setLoadMoreEnd(true);
            }
            // 列表无数据则隐藏该布局
            recentLayout.setVisibility(peopleInfos == null || peopleInfos.isEmpty() ?
                    View.GONE : View.VISIBLE);
        }));
    }

    /**
     * 更新搜索历史显示
     *
     */
    private void updateHistoryVisibility() {
        // Reads the store each time, so the result reflects any putKey and removeAll calls since
        // the last load.
        historyLayout.setVisibility(
                loadSearchHistory().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openPeopleInfo(PeopleInfo peopleInfo) {
        if (peopleInfo != null) {
            // Copies the card's display fields and identifiers into extras for
            // ClientInfoFragment.Activity, with the load type fixed at 0.
            Intent intent = new Intent(this, ClientInfoFragment.Activity.class);
            intent.putExtra("EXTRA_NAME", peopleInfo.name);
            intent.putExtra("EXTRA_TITLE", peopleInfo.title);
            intent.putExtra("EXTRA_COMPANY", peopleInfo.company);
            intent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
            intent.putExtra("EXTRA_PHOTO", peopleInfo.photo);
            intent.putExtra("EXTRA_LOADTYPE", 0);
            intent.putExtra("EXTRA_MODIFY_TIME", peopleInfo.upload_time);
            intent.putExtra("EXTRA_CARD_ID", peopleInfo.id);
            intent.putExtra("EXTRA_TEMLATE_ID", peopleInfo.templateid);
            intent.putExtra("EXTRA_ROTATION", peopleInfo.rotate);
            startActivity(intent);
        }
    }

    /**
     * Display dialog for  clearing search history
     */
    private void showClearHistoryDialog() {
        LogAgent.trace("CCB_SearchView", "show_clear_all_search_history_prompt", null);
        AlertDialogFragment dialog = AlertDialogFragment.newInstance("", getString(R.string.ccb_142_search_history_delete_all_dialog));
        dialog.setPositiveColor(R.color.color_ff4b31);
        dialog.setPositiveText(getString(R.string.ccb_142_search_history_delete_positive));
        dialog.setOnPositiveClickListener(tmpDialog -> {
            LogAgent.action("CCB_SearchView", "click_confirm_clear_search_history", null);
            // After the store is cleared, clicking completeButton leaves delete mode and reruns
            // updateHistoryVisibility. That hides the section once the store returns an empty
            // list.
            searchHistoryStore.removeAll();
            // 删除搜索记录后修改界面显示
            completeButton.callOnClick();
            tmpDialog.dismiss();
        });
        dialog.show(getSupportFragmentManager(), "dialog_alert_fragment");
    }
}
