/*
 * Lists the tag groups of the card provider in `group_index` order and lets the user add, rename,
 * delete and drag-reorder them. `updatesFromCursor` reloads `mListCursor` and rebuilds the adapter
 * on resume, after the add/rename dialog and after a delete. Row clicks, delete buttons and drops
 * all pass list positions that are resolved against that same cursor, so it must be the one
 * currently shown. `listItemId` and `curGroupName` carry the tapped row into the edit dialog, and
 * `mDeleteGroupId` carries the confirmed row to the `DeleteTask` worker thread. `mContext` is set
 * in `onActivityCreated`, before `onResume` runs the first query.
 */
package com.pelrofen.camcard.enterprise.fragments.tag;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.util.GAUtil;
import com.pelrofen.view.TouchInterceptor;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PrivateTagManageFragment extends Fragment {
    private final String TAG = "PrivateTagManageFragment";
    Logger logger = Log4A.getLogger(TAG);
    private static final int DLG_EDIT_OR_ADD = 3;
    private View emptyView;
    private final int Menu_Edit = 2, Menu_Delete = 3;
    /**
     * Column order matters: `_id` is 0, `group_name` is 1 and `group_index` is 3, which the
     * `*_INDEX` constants and the literal `getLong(0)`/`getString(1)` calls rely on.
     */
    private static final String[] PROJECTION = new String[]{"_id", "group_name", "group_desc", "group_index", "sync_gid"};
    /**
     * Argument key read in `onCreate`; the group with this id is scrolled to on the first load.
     */
    public static final String INTENT_GROUP_ID = "CardCategoryManage.groupId";
    /**
     * Replaced on every `updatesFromCursor` call, which closes the previous one, and closed again
     * in `onPause` and `onStop`.
     */
    private Cursor mListCursor;
    private Context mContext;
    private ProgressDialogCompat mPrgDlg;
    private static final int PRG_DLG_DELETE = 2;
    /**
     * Id of the group the edit dialog renames; it is also seeded from the arguments, and 0 means
     * no group.
     */
    private long listItemId = 0;
    /**
     * Written on the UI thread just before `DeleteTask` starts and read by `onDelete` on the
     * worker thread.
     */
    private long mDeleteGroupId = 0;
    /**
     * Position restored after a reload; it is set only when the first load finds `listItemId`.
     */
    private int selectItemPosition = 0;
    private ListView cardHolderListView;
    private final int GROUP_ID_INDEX = 0;
    private final int GROUP_NAME_INDEX = 1;
    private final int GROUP_NUM_INDEX = 3;
    MyCursorAdapter mAdapter;
    /**
     * True from `onCreate` until the first reload has tried to select `listItemId`.
     */
    private boolean isFirstInit = false;
    private static final int MSG_UPDATE_PRG_DLG = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's `manageListView` must be a `TouchInterceptor`, because the casts below
        // would fail otherwise.
        View view = inflater.inflate(R.layout.card_category_manage, null);
        // 设置ListView的点击和拖拽监听
        cardHolderListView = (ListView) view.findViewById(R.id.manageListView);
        // A tap opens the rename dialog for that row; a drag ends in `mDropListener`, which
        // rewrites `group_index` values.
        cardHolderListView.setOnItemClickListener(mOnItemClickListener);

        ((TouchInterceptor) cardHolderListView).setDropListener(mDropListener);
        ((TouchInterceptor) cardHolderListView).setEditable(true);

        cardHolderListView.setFooterDividersEnabled(true);
        // Shown by `updatesFromCursor` when the query returns no rows.
        emptyView = view.findViewById(R.id.empty_layout);
        return view;
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * fragment; `onDelete` posts here from the worker thread so that the progress dialog is
     * updated off the worker.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PRG_DLG:
                    // The message can arrive after the dialog is gone, so it is checked before
                    // use.
                    if (mPrgDlg != null && mPrgDlg.isShowing()) {
                        mPrgDlg.setProgress(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores positions at or beyond the cursor's rows, such as a footer tap.
            if (mListCursor.getCount() > position) {
                mListCursor.moveToPosition(position);
                curGroupName = mListCursor.getString(1);
                // The built-in group is stored as "MyCards", so the dialog prefills the localized
                // label instead.
                if ("MyCards".equals(curGroupName.trim())) {
                    curGroupName = getString(R.string.label_mycard);
                }
                // Stored before the dialog opens so that its OK handler renames this row's id.
                listItemId = mListCursor.getLong(0);
                showAddGroupDlg();
            }
        }
    };

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The position was stored as the tag of this view in `bindView`.
            int pos = (Integer) v.getTag();
            showDeleteGroupDlg(pos);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without the argument it stays 0, so no row is preselected.
            listItemId = bundle.getLong(INTENT_GROUP_ID, 0);
        }
        selectItemPosition = 0;
        isFirstInit = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must happen before `onResume`, whose `updatesFromCursor` queries through `mContext`.
        mContext = getActivity();
        ((BcrApplication)getActivity().getApplication()).adsCheck(getActivity());
    }

    /**
     * Adds a new group after validating the name and checking that it is not a duplicate. The new
     * row goes at the end: with four rows listed, `group_index` is 4 + 1 = 5. A sync is then
     * requested. Every failure path only shows a toast or logs.
     */
    private void writeCardCateTable(String name, String description) {
        if (null != name && name.trim().length() > 0) {
            // The length is measured after trimming, so 80 characters plus surrounding spaces
            // still passes.
            if (name.trim().length() > 80) {
                Toast.makeText(mContext, R.string.c_msg_group_name_too_long, Toast.LENGTH_LONG).show();
                return;
            }

            // TODO need do this select in asyntask, this will block ui thread
            String tmpName = CardUtils.transformSearchText(name);
            // The lookup uses the text from `CardUtils.transformSearchText`, while the insert
            // below stores the raw name.
            Cursor cursor = mContext.getContentResolver().query(CardContacts.Groups.CONTENT_URI, new String[] { "_id" }, "group_name ='" + tmpName + "'", null, null);
            if (null != cursor) {
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("group_name", name);
                    values.put("group_desc", description);
                    values.put("group_index", mListCursor.getCount() + 1);
                    final Uri newUri = mContext.getContentResolver().insert(CardContacts.Groups.CONTENT_URI, values);
                    // Requested whether or not the insert returned a URI.
                    CardContacts.requestSync(mContext.getApplicationContext());
                    if (null == newUri) {
                        logger.debug("writeCardCateTable", "writeCardCateTable failed");
                    } else {
                        logger.debug("writeCardCateTable", "name =" + name + " description =" + description);
                    }
                } else {
                    Toast.makeText(mContext, R.string.card_category_exist, Toast.LENGTH_LONG).show();
                }
                cursor.close();
            } else {
                logger.debug("cursor is null");
            }
        } else {
            Toast.makeText(mContext, R.string.category_is_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renames group `id` under the same rules as `writeCardCateTable`. The duplicate check
     * excludes the row itself, so saving an unchanged name is accepted.
     */
    private void updateCardCateTable(String name, String description, long id) {
        if (null != name && name.trim().length() > 0) {

            if (name.trim().length() > 80) {
                Toast.makeText(mContext, R.string.c_msg_group_name_too_long, Toast.LENGTH_LONG).show();
                return;
            }

            // TODO need do this select in asyntask, this will block ui thread
            String tmpName = CardUtils.transformSearchText(name);
            // Any other row with the same transformed name blocks the rename.
            Cursor cursor = mContext.getContentResolver().query(CardContacts.Groups.CONTENT_URI, new String[] { "_id", "group_icon" }, "group_name ='" + tmpName+ "' and _id <> " + id, null, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    // If the new category already exists, dont't store it.
                    Toast.makeText(mContext, R.string.card_category_exist, Toast.LENGTH_LONG).show();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("group_name", name);
                    values.put("group_desc", description);

                    mContext.getContentResolver().update(CardContacts.Groups.CONTENT_URI, values, "_id =" + id, null);
                    logger.debug("updateCardCateTable", "name =" + name + " description =" + description);
                    // Flags the group for sync with state 3 after the provider update; `onDelete`
                    // uses 2 for the same call.
                    CardContacts.updateGroupSyncStat(mContext.getApplicationContext(), id, 3, true);
                }
                cursor.close();
            } else {
                logger.debug("cursor is null");
            }
        } else {
            Toast.makeText(mContext, R.string.category_is_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the old cursor, queries every group by ascending `group_index`, installs a new
     * adapter, then picks the row to scroll to. If the query returns null, the activity is
     * finished. All callers in this class pass `false`.
     */
    private void updatesFromCursor(boolean selectLast) {
        logger.debug("updatesFromCursor");
        if (mListCursor != null) {
            mListCursor.close();
        }
        Uri uri = CardContacts.Groups.CONTENT_URI;
        mListCursor = mContext.getContentResolver().query(uri, PROJECTION, null, null, "group_index ASC");
        if (mListCursor == null) {
            logger.debug("readCardCateTable", "readCardCateTable failed");
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        } else {
            if (mListCursor.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            MyCursorAdapter ma = new MyCursorAdapter(mContext, R.layout.card_category_manage_list_row, mListCursor, new String[] { "group_name" }, new int[] { R.id.infoManageTextView });
            cardHolderListView.setAdapter(ma);

            // Creating a group appends it, so the last row is selected.
            if (selectLast) { // 新建分组，选中最后项
                cardHolderListView.setSelection(ma.getCount() - 1);
            } else { // 更新分组
                // The first load scans the rows for `listItemId` and remembers its position.
                // `isFirstInit` is cleared even when no row matches, so later reloads use the
                // position rules below.
                if (isFirstInit && listItemId > 0) { // 首次进入时，选中点击项
                    while (mListCursor.moveToNext()) {
                        long id = mListCursor.getLong(0);
                        if (id == listItemId) {
                            selectItemPosition = mListCursor.getPosition();
                            cardHolderListView.setSelection(selectItemPosition);
                            break;
                        }
                    }
                    isFirstInit = false;
                    return;
                }

                // 重命名时，保持原位置
                if (selectItemPosition <= 0) {
                    cardHolderListView.setSelection(0);
                } else if (selectItemPosition >= ma.getCount()) {
                    cardHolderListView.setSelection(selectItemPosition - 1);
                } else {
                    cardHolderListView.setSelection(selectItemPosition);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cursor is closed in `onPause`, so it is requeried on every resume.
        updatesFromCursor(false);
        logger.debug("onResume");
    }

    @Override
    public void onStop() {
        logger.debug("onStop");
        super.onStop();
        if (mListCursor != null)
            mListCursor.close();
        // Detaching the adapter keeps the list from reading the cursor that was just closed.
        mAdapter = null;
        cardHolderListView.setAdapter(null);
    }

    private void showDeleteGroupDlg(final int pos) {
        // The row's id is read here so that onDelete uses this row even if the cursor moves later.
        mListCursor.moveToPosition(pos);
        final long groupId = mListCursor.getLong(0);
        new DialogHelper.Builder(mContext).setTitle(R.string.c_delete_tag_title).setMessage(R.string.delete_tag).setNegativeButton(R.string.cancle_button, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set at confirmation time, and `pos` is passed on so that
                        // `updateGroupIndex` can shift the rows after it.
                        mDeleteGroupId = groupId;
                        DeleteTask deleteTask = new DeleteTask();
                        deleteTask.execute(pos);
                    }
                })
                .create().show();
    }

    /**
     * Runs on the worker thread. It clears the saved group selection if it points at this group,
     * flags each card in the group for sync, removes all card links to the group, and closes the
     * index gap. It then marks the group's sync state with 2 and posts full progress to
     * `mHandler`.
     */
    private void onDelete(int pos) {
        GAUtil.trackEvent(mContext, "CardCategoryManage", "delete_group", "", 0);
        com.pelrofen.log.Logger.print(5001);
        // This uses the id that showDeleteGroupDlg read from the row when the dialog opened. It
        // runs on the DeleteTask worker thread.
        final long id = mDeleteGroupId;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        long preCurGid = sp.getLong("setting_select_group_id", -1);
        if (id == preCurGid) {
            // Reset to -1, the same value used as the default when the key is missing.
            sp.edit().putLong("setting_select_group_id", -1).commit();
        }

        ContentResolver resolver = mContext.getContentResolver();

        // Lists the cards that belong to the group so that each one can be flagged before its link
        // rows are deleted.
        Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI_GROUP, id);
        Cursor c = resolver.query(u, new String[]{"_id"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long cid = c.getLong(0);
                CardContacts.updateContactSyncStat(mContext.getApplicationContext(), cid, 3, true);
            }
            c.close();
        }
        resolver.delete(CardContacts.CardRelation.CONTENT_URI, "group_id" + "=" + id, null);
        // With `isDelete`, the `to` argument is ignored and every row after `pos` moves up by one
        // index.
        updateGroupIndex(pos, -1, true);
        CardContacts.updateGroupSyncStat(mContext.getApplicationContext(), id, 2, true);

        mHandler.sendMessage(Message.obtain(mHandler, MSG_UPDATE_PRG_DLG, 100, 0));
        logger.debug("selectItemPosition =" + selectItemPosition);
    }

    /**
     * 更新分组的顺序索引
     *
     * @param from
     * @param to
     * @param isDelete
     */
    void updateGroupIndex(int from, int to, boolean isDelete) {
        // Rewrites `group_index` for the rows between `from` and `to` of `mListCursor` as one
        // provider batch. It works from each row's stored index, so the cursor must still match
        // the list being shown. Moving from 1 to 3 gives `dor` -1 and `size` 3: row 1 gets +2 and
        // rows 2 and 3 get -1 each. Moving from 3 to 1 gives row 3 -2 and rows 2 and 1 +1 each.
        int dor = from < to ? -1 : 1;
        int start = from; // 开始位置
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Cursor cursor = mListCursor;
        // For a delete with five rows and `from` 2, `size` is 3: row 2 is skipped and rows 3 and 4
        // each lose one.
        int size = isDelete ? (cursor.getCount() - from) : (Math.abs(from - to) + 1); // 整体移动数量
        // The loop also stops if `moveToPosition` fails, so a stale position never reads past the
        // cursor.
        for (int i = 0; i < size && cursor.moveToPosition(start); i++) {
            long id = cursor.getLong(GROUP_ID_INDEX);
            Uri uri = ContentUris.withAppendedId(CardContacts.Groups.CONTENT_URI, id);
            int index = cursor.getInt(GROUP_NUM_INDEX);
            // The first row visited is the moved row itself, which jumps the whole distance; a
            // deleted row is skipped instead of updated.
            if (i == 0) {
                if (isDelete) {
                    start++;
                    continue;
                } else {
                    index += to - from;
                }
            } else {
                index += isDelete ? -1 : dor;
            }

            ContentProviderOperation.Builder accountBuilders = ContentProviderOperation.newUpdate(uri);
            accountBuilders.withValue("group_index", index);
            ops.add(accountBuilders.build());
            if (isDelete) {
                start++;
            } else {
                // The walk heads back toward `from`: upward when `from < to`, downward otherwise.
                start += -dor;
            }
        }
        // A failed batch is only printed, and the fragment carries on.
        try {
            mContext.getContentResolver().applyBatch(CardContacts.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * `onPreExecute` shows a non-cancelable progress dialog on the UI thread. `doInBackground`
     * runs `onDelete` for the passed position. `onPostExecute` dismisses the dialog and reloads so
     * the list reflects the removal.
     */
    class DeleteTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            mPrgDlg = new ProgressDialogCompat(mContext);
            mPrgDlg.setMessage(getString(R.string.category_delete) + "...");
            mPrgDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            // `onDelete` posts the value 100 against this maximum through `mHandler`.
            mPrgDlg.setMax(1);
            mPrgDlg.setCancelable(false);
            mPrgDlg.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            onDelete(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mPrgDlg.dismiss();
            updatesFromCursor(false);
        }

    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        // Paired with the requery in `onResume`.
        if (mListCursor != null)
            mListCursor.close();
        super.onPause();
    }

    /*-------------------------------------------写管理分类相关的代码-------------------------------------------*/
    public class MyCursorAdapter extends SimpleCursorAdapter {
        public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            logger.debug("bindview id =" + cursor.getLong(3));
            TextView name = (TextView) view.findViewById(R.id.infoManageTextView);
            if ("MyCards".equals(cursor.getString(cursor.getColumnIndex("sync_gid")).trim())) {
                name.setText(R.string.label_mycard);
            } else {
                name.setText(cursor.getString(1));
            }

            View deleteView = view.findViewById(R.id.groupDelete);
            deleteView.setTag(cursor.getPosition());
            deleteView.setOnClickListener(deleteListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // 需要添加menu
        inflater.inflate(R.menu.card_catagory_manage, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_group_icon) {
            // A null name puts `showAddGroupDlg` into add mode.
            curGroupName = null;
            showAddGroupDlg();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null means the dialog creates a group; non-null means it renames `listItemId` and prefills
     * this text.
     */
    String curGroupName = null;
    EditText mEditBox = null;

    /**
     * Builds a single-line edit box inside a dialog whose OK button adds or renames a group
     * depending on `curGroupName`. It then reloads the list and resets `curGroupName` to add mode.
     * The title and prefilled text are set after `create()` from the same field.
     */
    private void showAddGroupDlg() {
        mEditBox = new EditText(mContext);
        mEditBox.setSingleLine();
        mEditBox.setHint(R.string.group_name_hint);
        mEditBox.setBackgroundResource(R.drawable.global_edittext_bg);
        mEditBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DialogHelper dlg = new DialogHelper.Builder(mContext).setTitle(R.string.new_cate_title).setView(mEditBox).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed here, and trimmed again in the validators, so a name that is only spaces
                // becomes empty and is rejected.
                String name = mEditBox.getText().toString().trim();
                if (curGroupName == null) {
                    GAUtil.trackEvent(mContext, "CardCategoryManage", "add_group", "", 0);
                    com.pelrofen.log.Logger.print(5002);
                    writeCardCateTable(name, null);
                } else {
                    GAUtil.trackEvent(mContext, "CardCategoryManage", "rename_group", "", 0);
                    com.pelrofen.log.Logger.print(5003);
                    updateCardCateTable(name, null, listItemId);
                }

                updatesFromCursor(false);

                curGroupName = null;
            }
        }).setNegativeButton(R.string.button_cancel, null).create();

        if (curGroupName != null) {
            dlg.setTitle(R.string.category_edit);

            mEditBox.setText(curGroupName);
            // The cursor is placed after the prefilled name so that typing appends to it.
            mEditBox.setSelection(curGroupName.length());
        } else {
            dlg.setTitle(R.string.new_cate_title);
            mEditBox.setText(null);
        }

        mEditBox.requestFocus();
        // The keyboard is requested 300 ms later so the dialog is already on screen. The callback
        // runs on the Timer thread, uses the edit box's own context and then ends the timer.
        final EditText editBox = mEditBox;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                InputMethodManager imm = (InputMethodManager) editBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editBox, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
        dlg.show();
    }

    private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
        // Dropping a row on its own position changes nothing; otherwise the indices are rewritten
        // from the current cursor.
        public void drop(int from, int to) {
            if (from != to) {
                com.pelrofen.log.Logger.print(2106);
                GAUtil.trackEvent(mContext, "CardCategoryManage", "sort_group", "", 0);
                com.pelrofen.log.Logger.print(5004);
                updateGroupIndex(from, to, false);
            }
        }
    };
}
