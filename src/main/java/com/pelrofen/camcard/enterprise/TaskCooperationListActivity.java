package com.pelrofen.camcard.enterprise;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;

import app.files.MessageUtil;
import app.message2.MessageContract;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import java.util.ArrayList;

/**
 * Lists unread type '7' messages, newest first. It also offers one button that confirms all of
 * them as read.
 */
public class TaskCooperationListActivity extends ActionBarActivity implements
        View.OnClickListener {

    private MessageCursorAdapter listAdapter;

    /**
     * Posts to the UI thread because it is called from worker threads such as
     * ConfirmMessageThread.
     */
    final void showServerError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TaskCooperationListActivity.this, R.string.cc_661_deep_search_server_error,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm_all_unread_to_read:
                // The query, the server call and the update all run off the main thread.
                new Thread() {
                    public void run() {
                        String[] projection = new String[]{
                                "_id",
                                "msg_id"
                        };
                        // Same selection as the loader, so the confirmed ids are exactly the
                        // unread rows on screen.
                        Cursor cursor =
                                getContentResolver().query(MessageContract.CONTENT_URI,
                                        projection, "type='7' AND status=0", null, "time DESC");
                        ArrayList<String> msgIds = new ArrayList<String>();
                        // A null cursor ends the work silently, with no toast.
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                msgIds.add(cursor.getString(cursor
                                        .getColumnIndex("msg_id")));
                            }
                            cursor.close();
                            if (CardUtils.isConnectOk(TaskCooperationListActivity.this)) {
                                boolean confirmResult = MessageUtil
                                        .confirmMessage((BcrApplication) getApplication(),
                                                msgIds);
                                // Local rows change only after the server confirms. The update
                                // sets status 1 on every type '7' row.
                                if (confirmResult) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put(
                                            "status", 1);
                                    getContentResolver().update(
                                            MessageContract.CONTENT_URI, contentValues,
                                            "type='7'", null);
                                } else {
                                    showServerError();
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        Toast.makeText(
                                                TaskCooperationListActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }.start();
                break;
        }
    }

    class CursorLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // bindView reads these by index: 0 _id, 1 time, 2 msg_id, 3 status, 4 type, 5 data1, 6
            // data2, 7 data3, 8 data4, 9 data5, 10 data7, 11 data8, 12 data9. There is no data6,
            // so index 10 is data7. Reordering breaks every item.
            final String[] projection = new String[]{
                    "_id",
                    "time",
                    "msg_id",
                    "status",
                    "type",
                    "data1",
                    "data2",
                    "data3",
                    "data4",
                    "data5",
                    "data7",
                    "data8",
                    "data9",
            };
            final String selection = "type='7' AND status=0";
            return new CursorLoader(TaskCooperationListActivity.this,
                    MessageContract.CONTENT_URI, projection, selection, null,
                    "time DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // swapCursor rather than changeCursor, because the loader owns the cursor and closes
            // it.
            listAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the reference before the loader closes the cursor.
            listAdapter.swapCursor(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_cooperation);

        getIntent().getIntExtra("notification_id", -1);
        PullToRefreshListView cooperListView = (PullToRefreshListView) findViewById(R.id.taskcooperation_listView);
        // Refreshing comes from the loader and the content observer, not from pulling.
        cooperListView.setMode(PullToRefreshBase.Mode.DISABLED);
        View emptyView = LayoutInflater.from(TaskCooperationListActivity.this)
                .inflate(R.layout.task_in_notify_empty, null);
        cooperListView.setEmptyView(emptyView);
        // The from and to arrays are empty because bindView fills every view itself. The cursor
        // stays null until the loader delivers one.
        listAdapter = new MessageCursorAdapter(TaskCooperationListActivity.this,
                R.layout.item_task_cooperation, null, new String[]{}, new int[]{});
        cooperListView.setAdapter(listAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loader id 1 is created in onStart and destroyed in onStop, so the query reruns each time
        // the screen becomes visible.
        getSupportLoaderManager().initLoader(1, null, new CursorLoaderCallbacks());
    }

    @Override
    protected void onStop() {
        super.onStop();
        getSupportLoaderManager().destroyLoader(1);
    }

    class MessageCursorAdapter extends SimpleCursorAdapter {

        final TaskCooperationListActivity activity = TaskCooperationListActivity.this;

        /**
         * Constructor.
         *
         * @param context  The context.
         * @param layout   The resource ID of the layout file containing a layout
         *                 to use when instantiating views.
         * @param c        The cursor from which to get the data.
         * @param from     An array of column names to use to provide data to the
         *                 views.
         * @param to       An array of IDs of the views to which the data must be bound.
         */
        public MessageCursorAdapter(Context context, int layout, Cursor c,
                                    String[] from, int[] to) {
            // Observes the cursor so that marking rows read updates the list.
            super(context, layout, c, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // The holder is cached in the view tag and built on the first bind of each row view.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.itemLayout = (LinearLayout) view
                        .findViewById(R.id.task_cooperation_item_layout);
                holder.itemTitle = (TextView) view
                        .findViewById(R.id.task_cooperation_item_title);
                holder.taskTitle = (TextView) view
                        .findViewById(R.id.task_cooperation_item_task_title);
                holder.expireTime = (TextView) view
                        .findViewById(R.id.task_cooperation_item_task_expire_time);
                holder.operateTime = (TextView) view
                        .findViewById(R.id.task_cooperation_item_task_operate_time);
                holder.unreadSignImg = (ImageView) view
                        .findViewById(R.id.unread_sign_img);
                view.setTag(holder);
            }
            cursor.getString(4);
            int msgStatus = cursor.getInt(3);
            String msgId = cursor.getString(2);
            // 设置状态
            if (msgStatus == 0) {
                // Status 0 is unread and 1 is read. Any other value keeps the visibility left from
                // the view's previous binding.
                holder.unreadSignImg.setVisibility(View.VISIBLE);
            } else if (msgStatus == 1) {
                holder.unreadSignImg.setVisibility(View.GONE);
            }

            // Column 5 (data1) is the task id for both sub-types.
            long taskId = cursor.getLong(5);

            // Column 10 (data7) picks the layout. 1 is an assignment and 2 is a change to a task.
            int type = cursor.getInt(10);
            String messageIds = null;
            if (type == 1) {
                holder.expireTime.setVisibility(View.VISIBLE);
                //任务分配
                String bizAssignerPuid = cursor.getString(6);
                String taskTitle = cursor.getString(7);
                long endTime = cursor.getLong(8);
                // Column 11 (data8) holds the operation time for assignments.
                long operateTime = cursor.getLong(11);

                holder.itemTitle.setText(getString(R.string.c_who_assignee_task_to_you, bizAssignerPuid));
                holder.taskTitle.setText(getString(R.string.c_task_title_is_what, taskTitle));
                // An end time of 0 or less hides the expiry row.
                if (endTime > 0) {
                    holder.expireTime.setText(getString(R.string.c_task_expire_time_is_what, CCEUtils.getFormatTime(endTime, "yyyy-MM-dd")));
                    holder.expireTime.setVisibility(View.VISIBLE);
                } else {
                    holder.expireTime.setVisibility(View.GONE);
                }
                holder.operateTime.setText(CCEUtils.getFormatTime(operateTime, "yyyy-MM-dd HH:mm"));
            } else if (type == 2) {
                holder.expireTime.setVisibility(View.GONE);
                // For changes, the expiry comes from column 12 (data9) and is hidden when it is 0
                // or less.
                long actonTimeInSeconds = cursor.getLong(12);
                if (actonTimeInSeconds > 0) {
                    holder.expireTime.setText(getString(R.string.c_task_expire_time_is_what, CCEUtils.getFormatTime(actonTimeInSeconds, "yyyy-MM-dd")));
                    holder.expireTime.setVisibility(View.VISIBLE);
                } else {
                    holder.expireTime.setVisibility(View.GONE);
                }
                //任务处理
                String taskTitle = cursor.getString(6);
                // Values are 1 modify, 2 complete and 3 delete. Any other value keeps the "modify"
                // label.
                int modifyType = cursor.getInt(7);
                String bizModifierName = cursor.getString(8);
                long operateTime = cursor.getLong(9);
                String dowhat = getString(R.string.c_modify_str);
                if (modifyType == 1) {
                    dowhat = getString(R.string.c_modify_str);
                    // Only modifications carry extra message ids. These are comma-separated, which
                    // ConfirmMessageThread relies on.
                    messageIds = cursor.getString(11);
                } else if (modifyType == 2) {
                    dowhat = getString(R.string.c_complete_str);
                } else if (modifyType == 3) {
                    dowhat = getString(R.string.c_delete_str);
                }

                holder.itemTitle.setText(getString(R.string.c_who_dowhat_to_task, bizModifierName, dowhat));
                holder.taskTitle.setText(getString(R.string.c_task_title_is_what, taskTitle));
                holder.operateTime.setText(CCEUtils.getFormatTime(operateTime, "yyyy-MM-dd HH:mm"));
            }

            // A new listener is made on each bind, so a recycled view always carries this row's
            // values.
            holder.itemLayout.setOnClickListener(new ItemClickListener(this,
                    msgStatus, messageIds, msgId, taskId));
        }
    }

    class ViewHolder {
        public LinearLayout itemLayout;
        public TextView itemTitle;
        public TextView taskTitle;
        public TextView operateTime;
        public TextView expireTime;
        public ImageView unreadSignImg;
    }
}
