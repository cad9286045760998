/*
 * Lists the current account's cards whose recognition failed, and lets the user open one or ask to
 * delete them all. Each resume restarts two loaders: one fills the IndexAdapter, shows the empty
 * view when there are no rows and refreshes the options menu, and the other only counts failed
 * rows and logs that count. The delete-all item appears only while the list has rows. It queries
 * the matching card ids on the calling thread and hands them to DeleteConfirmDialogFragment.
 * Tapping a row opens RecogFailCardActivity with that row's id.
 */
package com.pelrofen.camcard.main.activitys;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.main.fragments.DeleteConfirmDialogFragment;
import com.pelrofen.camcard.main.fragments.IndexAdapter;
import com.pelrofen.camcard.main.views.ActionModeListView;
import com.pelrofen.camcard.provider.CardContacts;

import java.util.ArrayList;

public class RecogningListActivity extends ActionBarActivity {
    private static final String TAG = "RecogningListActivity";

    IndexAdapter mCardListAdapter;
    private ActionModeListView mCardListView;
    private View mEmptyTextView;

    private static final int LOADER_ID_CARD_LOADER = 111;
    private static final int LOADER_ID_FAIL_CARD_LOADER = 113;
    /**
     * Both callbacks are created on first use in updateCardsList and then reused for every
     * restart.
     */
    CardLoaderCallback mCardLoaderCallback = null;
    FailCardLoaderCallback mFailLoaderCallback = null;
    /**
     * Holds the sort order built by the list loader; it is rewritten on every loader creation.
     */
    private String mOrder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.recognize_list);
        initView();
        initListView();
        initCardAdapter();
    }

    @Override
    protected void onResume() {
        // The loaders are restarted on every resume, so the list is queried again each time the
        // activity comes back to the foreground.
        updateCardsList();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built only when the list already has rows. onLoadFinished calls
        // supportInvalidateOptionsMenu, so this check runs again after every load.
        if (mCardListView != null && mCardListView.getCount() > 0) {
            getMenuInflater().inflate(R.menu.reg_list_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.card_delete_all) {

            // Matches cards whose sync_state is not 2 and whose recognize_state shows the value 2
            // in one of three ways: the whole value; the thousands digit when cloud_task_display
            // is 0 (2001/1000 = 2); or the units digit when cloud_task_display is 1 (1002 % 10 =
            // 2). The result is then limited to the current account's sync_account_id.
            StringBuilder where = new StringBuilder();
            where.append("sync_state").append("!=").append(2)
                    .append(" AND (");
            // fail selection
            where.append("(").append("recognize_state").append("=")
                    .append(2).append(")")
                    .append(" OR")
                    .append("(").append("recognize_state").append("/1000=").append(2).append(" ")
                    .append("AND ").append("cloud_task_display").append("=").append(0).append(")")
                    .append(" OR ")
                    .append("(").append("recognize_state").append("%10=").append(2).append(" ")
                    .append(" AND ").append("cloud_task_display").append("=").append(1).append(")")
                    .append(")");

            // current account selection
            where.append(" AND ").append("sync_account_id").append("=")
                    .append(((BcrApplication)getApplication()).getCurrentAccountId());

            // Only the _id column is read. If the query returns null, cards stays empty and the
            // dialog is still shown with an empty list.
            Cursor cursor = getContentResolver().query(CardContacts.CardTable.CONTENT_URI,
                    new String[]{"_id"},
                    where.toString(),
                    null,
                    null);
            ArrayList<Long> cards=new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long cardId = cursor.getLong(0);
                        cards.add(cardId);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            DeleteConfirmDialogFragment dlg = new DeleteConfirmDialogFragment();
            Bundle args = new Bundle();
            // ArrayList is Serializable, so the whole id list travels in the dialog's arguments
            // under the key "cards".
            args.putSerializable("cards", cards);
            dlg.setArguments(args);
            dlg.show(getSupportFragmentManager(), "Delete_Confirm");
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        mCardListView = (ActionModeListView) findViewById(R.id.list);
        mEmptyTextView = findViewById(R.id.textview_empty);
        // On tablets one row can stay checked after it is tapped.
        if (CardUtils.isTabletDevice(this)) {
            mCardListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    private void initListView() {
        mCardListView.setFastScrollEnabled(true);
        // setFastScrollAlwaysVisible only exists from Honeycomb on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCardListView.setFastScrollAlwaysVisible(true);
        }
        mCardListView.setScrollingCacheEnabled(true);
        mCardListView.setScrollbarFadingEnabled(false);
        mCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the adapter's item id for the tapped row, passed on as the "contact_id"
                // extra.
                go2FailCard(id);
            }
        });
    }

    private void go2FailCard(long id) {
        Intent intent = new Intent(RecogningListActivity.this, RecogFailCardActivity.class);
        intent.putExtra("contact_id", id);
        startActivity(intent);
    }

    void initCardAdapter() {
        // The adapter starts without a cursor. Rows appear only once
        // CardLoaderCallback.onLoadFinished swaps one in.
        mCardListAdapter = new IndexAdapter(this, R.layout.main_people_list_item, null, new String[]{"_id"},
                new int[]{R.id.nameText}, new Handler(), IndexAdapter.IndexMode.Fail, null);
        mCardListView.setAdapter(mCardListAdapter);
        mCardListView.setFastScrollEnabled(true);
    }

    void go2Edit(long id) {
        Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
        Cursor cursor = getContentResolver().query(u, new String[]{"recognize_state"},
                null, null, null);
        if (cursor != null) {
            int recognize = -1;
            if (cursor.moveToNext()) {
                recognize = cursor.getInt(0);
            }
            cursor.close();
            Intent intent = new Intent(this, EditContactActivity2.class);
            intent.putExtra("edit_contact_from", recognize == 3 ? 6 : 1);
            intent.putExtra("contact_id", id);
            startActivity(intent);
        }
    }

    /**
     * restartLoader drops any running loader with the same id and starts a fresh query, so calling
     * this repeatedly always reloads.
     */
    public void updateCardsList() {
        LoaderManager lm = getSupportLoaderManager();
        if (mCardLoaderCallback == null) {
            mCardLoaderCallback = new CardLoaderCallback();
        }
        lm.restartLoader(LOADER_ID_CARD_LOADER, null, mCardLoaderCallback);
        if (mFailLoaderCallback == null) {
            mFailLoaderCallback = new FailCardLoaderCallback();
        }
        lm.restartLoader(LOADER_ID_FAIL_CARD_LOADER, null, mFailLoaderCallback);
    }

    // loads the cards whose recognition failed
    private class CardLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            final String PROJECTION[] = new String[] {
                    "_id", "created_date", "sort_name_pinyin", "recognize_state",
                    "sort_comapny_pinyin", "sync_state", "hypercard_updated",
                    "sync_cid", "data_front", "data_avatar", "cloud_task_display", "last_modified_time"
            };
            Uri uri = CardContacts.CardWithDataTable.CONTENT_URI_FAIL;
            // Newest cards come first. Cards created at the same time are ordered by the
            // upper-cased name pinyin, which makes that tie-break case-insensitive.
            mOrder = "created_date" + " DESC, " + "UPPER(" + "sort_name_pinyin" + ")" + " ASC";
            String select = null;
            final String contact_id = "_id";
            BcrApplication bcr = ((BcrApplication)getApplicationContext());
            final long aid = bcr.getCurrentAccountId();

            // The subquery reads the account's def_mycard id so that card is left out of the list.
            // When the account id is 0 or less, no selection is applied and every row from
            // CONTENT_URI_FAIL is loaded.
            String mycardIdString = "(select def_mycard from accounts where _id=" + aid + ")";
            if (aid > 0) {
                select = "(" + contact_id + " NOT IN " + mycardIdString + ")";
            }
            CardUtils.debug(TAG, "ddebug oncreateLoader uri " + uri + " select " + select);

            CursorLoader loader = new CursorLoader(RecogningListActivity.this, uri,
                    PROJECTION, select, null, mOrder);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The empty view shows both for a null cursor and for a cursor with zero rows.
            mEmptyTextView.setVisibility(cursor != null && cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
            // swapCursor does not close the previous cursor. The loader owns its cursors and
            // closes them itself.
            mCardListAdapter.swapCursor(cursor);
            supportInvalidateOptionsMenu();
        }

        /**
         * Called when a previously created loader is being reset, thus making
         * its data unavailable.
         *
         * @param loader The Loader that is being reset.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor here keeps the adapter from reading a cursor the loader is about
            // to close.
            mCardListAdapter.swapCursor(null);
        }

    }

    /**
     * Runs the same account filter against CONTENT_URI_FAIL_NUM, with no sort order. Its result is
     * only counted and logged, and it never touches the list.
     */
    private class FailCardLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            final String PROJECTION[] = new String[]{
                    "_id", "recognize_state", "cloud_task_display"
            };
            Uri uri = CardContacts.CardWithDataTable.CONTENT_URI_FAIL_NUM;
            String select = null;
            final String contact_id = "_id";
            final long aid = ((BcrApplication) getApplicationContext()).getCurrentAccountId();

            String mycardIdString = "(select def_mycard from accounts where _id=" + aid + ")";
            if (aid > 0) {
                select = "(" + contact_id + " NOT IN " + mycardIdString + ")";
            }
            CardUtils.debug(TAG, "ddebug oncreateLoader uri " + uri + " select " + select);

            CursorLoader loader = new CursorLoader(RecogningListActivity.this, uri,
                    PROJECTION, select, null, null);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                int failCardNum = cursor.getCount();
                CardUtils.debug(TAG, "ddebug fail card num is " + failCardNum);
            }
        }

        /**
         * Called when a previously created loader is being reset, thus making
         * its data unavailable.
         *
         * @param loader The Loader that is being reset.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    }
}
