/*
 * A multi-select picker for cards to add to a group, where the group id comes from the intent's
 * cateId extra. One loader fills the list, either with all cards or with search results, whenever
 * the activity starts or resumes and on every change to the search text. Checked ids are kept in
 * mSelectedIdArray and survive reloads: after each load, the rows whose ids are in that list are
 * checked again. The sort type and direction from the intent go both to the adapter and to the
 * alphabet computed while loading. Save returns the ids as a long array with RESULT_OK; discard
 * closes without a result.
 */
package com.pelrofen.camcard.main.activitys;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.main.fragments.IndexAdapter;
import com.pelrofen.camcard.main.views.ActionModeListView;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

import java.util.ArrayList;

public class SelectGroupMembersActivity extends ActionBarActivity implements View.OnClickListener,
        ActionModeListView.MultiChoiceModeListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    Logger logger = Log4A.getLogger("SelectGroupMembers");

    private static final String TAG = "SelectGroupMembers";

    /**
     * The intent keys are prefixed with TAG, so they cannot clash with other extras.
     */
    public static final String INTENT_CATE_ID = TAG + ".cateId";
    public static final String INTENT_SELECT_IDS = TAG + ".selectIds";
    public static final String INTENT_ORDER_TYPE = TAG + ".orderType";

    /**
     * 根据姓名排序
     */
    public static final int TYPE_TITLE_NAME = 0;

    /**
     * 根据创建时间排序
     */
    public static final int TYPE_CREATE_DATE = 1;

    /**
     * 根据公司排序
     */
    public static final int TYPE_COMPANY_NAME = 2;
    public static final String EXTRA_SORT_TYPE = "EXTRA_SORT_TYPE";
    public static final String EXTRA_SORT_SQU = "EXTRA_SORT_SQU";

    private ActionModeListView mListview;
    private IndexAdapter mAdapter;
    private SearchView mSearchView;
    private String mSearchText;
    /**
     * Written by the loader's background thread in loadInBackground and read by the adapter
     * through its AlphabetListener.
     */
    private CharSequence mAlphabet;// 拼音首字母

    private int mCurrentSortType;// 排序方式（姓名、日期、公司）
    private int mCurrentSortSqu;// 排序顺序

    private long mCardsNum;

    private static final int LOADER_ID_CARD_LOADER = 104;
    CardLorderCallBack mCardLoaderCallback = null;

    private long selectCateId = 0;
    private String orderType;

    /**
     * Ids of the cards the user has checked, with no duplicates. It outlives each cursor, so a
     * selection hidden by a search is still kept.
     */
    private ArrayList<Long> mSelectedIdArray = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.select_group_members);
        findViewById(R.id.saveItemButton).setOnClickListener(this);
        findViewById(R.id.discardItemButton).setOnClickListener(this);
        initListView();
        initAdapter();
        ((BcrApplication) getApplication()).setNeedSelectAll(false);
    }

    @Override
    protected void onResume() {
        updateCardList();
        super.onResume();
    }

    private void initListView() {
        mListview = (ActionModeListView) findViewById(R.id.itemlistview);
        mListview.setMultiChoiceModeListener(this);
        // In multiple-choice mode, check changes are reported to onItemCheckedStateChanged, which
        // keeps mSelectedIdArray in sync.
        mListview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mListview.setFastScrollEnabled(true);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    private void initAdapter() {
        Intent intent = getIntent();
        // When the extra is missing, the group id defaults to 0. A negative id closes the
        // activity.
        selectCateId = intent.getLongExtra(INTENT_CATE_ID, 0);
        orderType = intent.getStringExtra(INTENT_ORDER_TYPE);
        if (selectCateId < 0) {
            finish();
        }
        // The adapter starts with no cursor in AddMember mode. Its alphabet callback returns
        // whatever the last background load computed.
        mAdapter = new IndexAdapter(this, R.layout.select_group_member_list_item, null,
                new String[]{"_id"},
                new int[]{R.id.nameText}, new Handler(),
                IndexAdapter.IndexMode.AddMember, new IndexAdapter.AlphabetListener() {
            @Override
            public CharSequence getAlphabet() {
                return mAlphabet;
            }
        });
        Intent data =getIntent();
        // With no extras, the sort type is 0, which is TYPE_TITLE_NAME, and the direction is 1.
        mCurrentSortType = data.getIntExtra(EXTRA_SORT_TYPE, 0);
        mCurrentSortSqu = data.getIntExtra(EXTRA_SORT_SQU, 1);
        mAdapter.setSortTypeAndOrder(mCurrentSortType, mCurrentSortSqu);
        mListview.setAdapter(mAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_member_menu,menu);
        // find search item
        MenuItem searchItem = menu.findItem(R.id.menu_add_item_search_cards);
        // bind the search view
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // If the menu item brings no action view, a new SearchView is created and attached so the
        // search listeners still have a view.
        if(mSearchView == null){
            mSearchView = new SearchView(this);
            MenuItemCompat.setActionView(searchItem, mSearchView);
        }
        if(mSearchView != null){
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnCloseListener(this);
            mSearchView.setQueryHint(getString(R.string.search_contacts));
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void updateCardList() {
        // Called from onStart, onResume and every search text change. Each call restarts the
        // loader so it uses the current search text.
        LoaderManager lm = getSupportLoaderManager();
        if (mCardLoaderCallback == null) {
            mCardLoaderCallback = new CardLorderCallBack();
        }
        lm.restartLoader(LOADER_ID_CARD_LOADER, null, mCardLoaderCallback);
    }

    private class CardLorderCallBack implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final String PROJECTION[] = new String[]{
                    "_id", "created_date", "sort_name_pinyin",
                    "recognize_state", "sort_comapny_pinyin",
                    "sync_state", "hypercard_updated",
                    "sync_cid", "data_front", "data_avatar",
                    "cloud_task_display", "last_modified_time"
            };
            // projection used in search mode
            final String SEARCH_PROJECTION[] = new String[]{
                    "_id", "created_date", "sort_name_pinyin",
                    "sync_state", "sort_comapny_pinyin",
                    "recognize_state", "data1",
                    "data4",
                    "data6", "data5",
                    "content_mimetype", "data8", "data2",
                    "hypercard_updated", "sync_cid",
                    "cloud_task_display", "note"
            };
            Uri uri = null;
            String selection = null;
            String[] selectionArgs = null;

            BcrApplication bcr = ((BcrApplication) getApplicationContext());
            final long aid = bcr.getCurrentAccountId();
            String mycardIdString = "(select def_mycard from accounts where _id=" + aid + ")";

            // In search mode the placeholders are filled with "%" + transformed text + "%", bound
            // twice for the two "like ?" clauses in getSearchExpr. Empty text yields a null
            // selection and no arguments.
            if (isInSearchMode()) {
                selection = getSearchExpr(mSearchText);
                if (selection != null) {
                    String pattern = "%" + CardUtils.transformSearchText(mSearchText) + "%";
                    selectionArgs = new String[]{pattern, pattern};
                }
            }
            if (aid > 0) {
                // Search rows carry the card id in contact_id, while plain card rows carry it in
                // _id. The def_mycard exclusion is therefore written against whichever column
                // applies and ANDed with any search clause.
                String contact_id = isInSearchMode() ? "contact_id" : "_id";//搜索模式与非搜索模式
                if (selection != null) {
                    selection = "(" + "(" + contact_id + " NOT IN "
                            + mycardIdString + ") AND (" + selection + "))";
                } else {
                    selection = "(" + contact_id + " NOT IN "
                            + mycardIdString + ")";
                }
            }


            if (isInSearchMode()) {
                // Both URIs have the group id appended as their trailing path segment. The search
                // URI is used only while isInSearchMode holds.
                uri = ContentUris.withAppendedId(CardContacts.CardSearchTable.CONTENT_URI_OUTSIDE_GROUP,selectCateId);
            } else {
                uri = ContentUris.withAppendedId(CardContacts.CardWithDataTable.CONTENT_URI_OUTSIDE_GROUP,selectCateId);
            }

            CursorLoader loader = new CursorLoader(SelectGroupMembersActivity.this, uri,
                    isInSearchMode() ? SEARCH_PROJECTION : PROJECTION, selection, selectionArgs, orderType) {

                @Override
                public Cursor loadInBackground() {
                    // The alphabet is computed on the worker thread from the new cursor before
                    // that cursor is delivered to onLoadFinished.
                    Cursor cursor = super.loadInBackground();
                    mAlphabet = IndexAdapter.getFilterAlphabet(cursor, mCurrentSortType, mCurrentSortSqu);
                    return cursor;
                }
            };

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The search flag and text are set before the swap, so the adapter binds the new rows
            // in the matching mode.
            mAdapter.setSearchMode(isInSearchMode());
            if (isInSearchMode()) {
                mAdapter.setSearchText(mSearchText);
            }

            mAdapter.swapCursor(cursor);
            //标记选中
            for (int i=0;i<mListview.getCount();i++) {
                long id = mListview.getItemIdAtPosition(i);
                if (mSelectedIdArray.contains(id)) {
                    mListview.setItemChecked(i, true);
                }
            }

            // The title counts every selected id, including ids the current search hides.
            setTitle(getString(R.string.c_select_card_num,mSelectedIdArray.size()));
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }


        /**
         * Returns null for null or empty text. Otherwise it returns a clause with two placeholders
         * matching data1 or note, limited to rows whose content_mimetype is not one of the listed
         * codes.
         */
        public String getSearchExpr(String text) {
            String query = null;
            if (TextUtils.isEmpty(text)) {
                return query;
            }
            StringBuffer where = new StringBuffer();
            where.append("((");
            where.append("data1" + " like ? OR " +
                    "note" + " like ?" + ") AND " + "(" + "content_mimetype" + " NOT IN(" +
                    "12,13,15,14,19,17,16" + "))");
            where.append(")");
            return where.toString();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is removed by its id once the activity is destroyed.
        getSupportLoaderManager().destroyLoader(LOADER_ID_CARD_LOADER);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The loader is restarted here and again in onResume when the activity becomes visible.
        updateCardList();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.saveItemButton) {
            Intent intent = new Intent();
            // The boxed ids are copied into a primitive long array for the intent extra.
            long[] selectIds = new long[mSelectedIdArray.size()];
            for (int i=0;i<mSelectedIdArray.size();i++) {
                selectIds[i] = mSelectedIdArray.get(i);
            }
            // With nothing selected, no result is set, so the caller receives the default canceled
            // result while the activity still finishes.
            if (selectIds != null && selectIds.length > 0) {
                intent.putExtra(INTENT_SELECT_IDS, selectIds);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else if (id == R.id.discardItemButton) {
            finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode,
                                          int position, long id, boolean checked) {
        if (checked) {
            // The contains check keeps the list free of duplicates if the same row is reported as
            // checked twice.
            if (!mSelectedIdArray.contains(id)) {
                mSelectedIdArray.add(id);
            }
        } else {
            // id is autoboxed to Long, so this removes the matching element, not the element at an
            // index.
            mSelectedIdArray.remove(id);
        }
        setTitle(getString(R.string.c_select_card_num,mSelectedIdArray.size()));
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each keystroke stores the text and reloads. Clearing the text drops back to the plain
        // list, because isInSearchMode needs non-empty text.
        mSearchText = query;
        updateCardList();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Submitting only hides the keyboard, since the query was already applied in
        // onQueryTextChange.
        hideSoftKeyBoard(mSearchView);
        return false;
    }

    private void hideSoftKeyBoard(View focusedView) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear its text and collapse as usual.
        return false;
    }

    public boolean isInSearchMode() {
        // All three must hold: the view exists, it is expanded, and the stored text is non-empty.
        // For example, an expanded view with empty text is not search mode.
        return mSearchView != null && !mSearchView.isIconified() && !TextUtils.isEmpty(mSearchText);
    }
}
