/*
 * Lists every type "9" message from the MessageContract provider, newest first, and lets the user
 * confirm them one at a time or all at once. Two loaders query the same provider: one feeds the
 * full rows to ChangeListAdapter, and the other counts the unread (status 0) rows so
 * hasUnreadChanges and the confirm-all menu item stay in step. Tapping a row starts a background
 * confirm if the row is unread, then opens PersonalChangeDetailActivity. Confirm-all runs on a
 * worker thread, and all dialog and toast work is posted back through runOnUiThread.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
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
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import eventlog.EventLogger;

import java.util.ArrayList;

/*员工变动专用Activity*/
public class PersonChangeListActivity extends ActionBarActivity {
	/**
	 * Both loaders share one LoaderManager, so the two ids must differ or one loader would replace
	 * the other.
	 */
	private static final int CHANGE_LIST_LOADER_ID = 0x01;
	private static final int UNREAD_COUNT_LOADER_ID = 0x02;
	private ChangeListLoaderCallbacks changeListCallbacks;
	private UnreadCountCallbacks unreadCountCallbacks;
	private ChangeListAdapter changeListAdapter;
	/**
	 * Starts true so confirm-all is visible until the unread-count loader reports. The menu and
	 * the loader can finish in either order, so each side reads this field.
	 */
	private boolean hasUnreadChanges = true;
	/**
	 * Null until onCreateOptionsMenu runs; onLoadFinished checks for null before using it.
	 */
	private MenuItem confirmAllItem;
	/**
	 * Created lazily on the UI thread by ConfirmAllRunnable and reused by later confirm-all runs.
	 */
	private ProgressDialogCompat progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_change_list);

		PullToRefreshListView changeListView = (PullToRefreshListView) findViewById(R.id.personal_change_listView);
		changeListView.setMode(PullToRefreshBase.Mode.DISABLED);//禁止下拉刷新
		View emptyView = LayoutInflater.from(this).inflate(R.layout.task_in_notify_empty, null);
		changeListView.setEmptyView(emptyView);
		// The empty from/to arrays let SimpleCursorAdapter bind no columns itself, so bindView
		// fills every view. The cursor stays null until the change-list loader delivers one.
		changeListAdapter = new ChangeListAdapter(this,
				R.layout.item_personal_change_list, null, new String[]{},
				new int[]{});
		changeListView.setAdapter(changeListAdapter);

		// initLoader reuses an existing loader with the same id and redelivers its last cursor;
		// restartLoader throws that data away and queries again.
		if (changeListCallbacks == null) {
			changeListCallbacks = new ChangeListLoaderCallbacks();
			getSupportLoaderManager().initLoader(CHANGE_LIST_LOADER_ID, null, changeListCallbacks);
		} else {
			getSupportLoaderManager().restartLoader(CHANGE_LIST_LOADER_ID, null,changeListCallbacks);
		}
		if (unreadCountCallbacks == null) {
			unreadCountCallbacks = new UnreadCountCallbacks();
			getSupportLoaderManager().initLoader(UNREAD_COUNT_LOADER_ID, null, unreadCountCallbacks);
		} else {
			getSupportLoaderManager().restartLoader(UNREAD_COUNT_LOADER_ID, null, unreadCountCallbacks);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_personal_change_list, menu);
		confirmAllItem = menu.findItem(R.id.action_comfirm_all);
		// Uses the last unread result, or true if the count has not loaded yet.
		confirmAllItem.setVisible(hasUnreadChanges);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog goes with the window it was shown in; the request's later dismiss then finds
		// it not showing and leaves it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// destroyLoader calls onLoaderReset, which clears the adapter's cursor before the loader
		// releases it.
		getSupportLoaderManager().destroyLoader(CHANGE_LIST_LOADER_ID);
		getSupportLoaderManager().destroyLoader(UNREAD_COUNT_LOADER_ID);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_comfirm_all) {
			EventLogger.print(100081);
			// The network check and the confirm call block, so they run off the UI thread.
			new Thread(new ConfirmAllRunnable(this)).start();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Confirms one message by id. The local row is updated by msgId only when confirmMessage
	 * returns true. A false return leaves the row as it was and shows the server-error toast.
	 */
	private class ConfirmOneRunnable implements Runnable {
		private Context context;
		private String msgId;

		public ConfirmOneRunnable(Context context, String msgId) {
			this.context = context;
			this.msgId = msgId;
		}

		@Override
		public void run() {
			// With no connection it only shows a toast and returns, so local status is not
			// touched.
			if (!CardUtils.isConnectOk(context)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(PersonChangeListActivity.this, R.string.c_global_toast_network_error,
								Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			// getApplication here is the enclosing activity's, cast to BcrApplication.
			if (MessageUtil.confirmMessage((BcrApplication) getApplication(), msgId)) {
				MessageUtil.updateMessageStatusByMsgId(PersonChangeListActivity.this, msgId);
			} else {
				// 更新不成功
				showServerError();
			}
		}
	}

	/**
	 * Confirms every unread change in a single confirmMessage call. Local status is updated by
	 * type only if that call succeeds.
	 */
	private class ConfirmAllRunnable implements Runnable {
		private Context context;

		public ConfirmAllRunnable(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			if (!CardUtils.isConnectOk(context)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PersonChangeListActivity.this, R.string.c_global_toast_network_error,
								Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			// The dialog is shown before the blocking work starts. The network early return above
			// happens before this point, so that path never needs a dismiss.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog == null) {
						progressDialog = new ProgressDialogCompat(context);
						progressDialog.setCancelable(false);
					}
					// The isShowing check stops a second confirm-all from calling show again while
					// the dialog is already up.
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			});
			// A null or empty list skips the confirm call but still reaches the dismiss below.
			ArrayList<String> msgIds = MessageUtil.getPersonalChangeUnreadMsgIdArray(context);
			if(msgIds != null && msgIds.size() > 0) {
				//上传后台被确认的变动条数
				EventLogger.printValue(100082, msgIds.size());
				if(MessageUtil.confirmMessage((BcrApplication)getApplication(), msgIds)) {
					MessageUtil.updateMessageStatusByType(context, "9");
				} else {
					//全部未读置为已读操作失败
					showServerError();
				}
			}
			// The dismiss is posted on every path past the network check: success, failure, or
			// nothing unread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Returns data7 of the first type-9 row whose data1 equals sourceNo, sorted by data6 and then
	 * time, both descending. It returns null when no row matches or the cursor is null. It runs on
	 * the calling thread, which is the UI thread when a row is clicked.
	 */
	private String queryLatestChangeId(Context context, String sourceNo) {
		String uriStr = MessageContract.CONTENT_URI_TYPE + "9";
		Uri uri = Uri.parse(uriStr);
		final String[] CARD_CHANGE_COLUMNS = {
				"_id", "data7", // changeId
		};
		String selection = "data1=?";
		// String.valueOf turns a null sourceNo into the text "null", so the query does not throw;
		// it matches on that text instead.
		String[] selectionArgs = {String.valueOf(sourceNo)};
		String sortOrder = "data6 DESC,time DESC";
		Cursor cursor = context.getContentResolver().query(uri, CARD_CHANGE_COLUMNS, selection, selectionArgs, sortOrder);
		String latestChangeId = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				latestChangeId = cursor.getString(cursor.getColumnIndex("data7"));
			}
			cursor.close();
		}
		return latestChangeId;
	}

	/**
	 * FLAG_REGISTER_CONTENT_OBSERVER registers a content observer on each cursor the adapter
	 * holds.
	 */
	class ChangeListAdapter extends SimpleCursorAdapter {

		public ChangeListAdapter(Context context, @LayoutRes int layout,
								 Cursor c, String[] from, @IdRes int[] to) {
			super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		class ViewHolder {
			public View itemLayout;
			public TextView itemTitle;
			public TextView itemCurPosition;
			public TextView itemEffectTime;
			public TextView itemMsgTime;
			public View unreadSignView;
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			// The holder is cached in the view tag, so findViewById runs only the first time a
			// recycled row view is bound.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.itemLayout = view.findViewById(R.id.personal_change_item_layout);
				viewHolder.itemTitle = (TextView) view.findViewById(R.id.personal_change_item_title);
				viewHolder.itemCurPosition = (TextView) view.findViewById(R.id.personal_change_item_cur_position);
				viewHolder.itemEffectTime = (TextView) view.findViewById(R.id.personal_change_item_effect_time);
				viewHolder.itemMsgTime = (TextView) view.findViewById(R.id.personal_change_item_msg_time);
				viewHolder.unreadSignView = view.findViewById(R.id.unread_sign_view);
				view.setTag(viewHolder);
			}

			final String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
			// The time column is multiplied by 1000 before it is formatted; for example,
			// 1700000000 becomes 1700000000000. effectTime below is passed on without scaling.
			final long time = cursor.getLong(cursor.getColumnIndex("time")) * 1000L;
			final int status = cursor.getInt(cursor.getColumnIndex("status"));
			final String vcfFileName = cursor.getString(cursor.getColumnIndex("data1"));
			final String title = cursor.getString(cursor.getColumnIndex("data2"));
			final String userName = cursor.getString(cursor.getColumnIndex("data3"));
			final String position = cursor.getString(cursor.getColumnIndex("data5"));
			final long effectTime = cursor.getLong(cursor.getColumnIndex("data6"));
			final String changeId = cursor.getString(cursor.getColumnIndex("data7"));
			// Status 0 shows the unread mark and 1 hides it. Any other value leaves the styling
			// the recycled view last had.
			if (status == 0) {
				viewHolder.unreadSignView.setVisibility(View.VISIBLE);
				viewHolder.itemTitle.setTextColor(getResources().getColor(R.color.color_font_black));
			} else if (status == 1) {
				viewHolder.unreadSignView.setVisibility(View.GONE);
				viewHolder.itemTitle.setTextColor(getResources().getColor(R.color.color_70_70_70));
			}
			viewHolder.itemTitle.setText(getString(R.string.ccb1_10_personal_change_message, userName, title));
			viewHolder.itemCurPosition.setText(CCEUtils.getCorrectPosition(position));
			viewHolder.itemEffectTime.setText(getString(R.string.ccb1_10_personal_change_time, CCEUtils.getFormatTime(effectTime, "yyyy/MM/dd")));
			viewHolder.itemMsgTime.setText(CCEUtils.getFormatTime(time, "yyyy-MM-dd HH:mm"));

			// The listener captures this row's final values, and each bind replaces the previous
			// row's listener.
			viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventLogger.print(100080);
					// The detail screen opens at once and does not wait for the background confirm
					// to finish.
					if (status == 0) {
						new Thread(new ConfirmOneRunnable(context, msgId)).start();
					}
					Intent intent = new Intent(context, PersonalChangeDetailActivity.class);
					intent.putExtra("EXTRA_CHANGE_ID", changeId);
					intent.putExtra("vcf_file_name", vcfFileName);
					// This provider query runs synchronously at click time.
					intent.putExtra("EXTRA_LATEST_CHANGE_ID", queryLatestChangeId(context, vcfFileName));
					intent.putExtra("EXTRA_IS_FROM_CARD_VIEW", false);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Only the row count is used, so the projection holds just _id.
	 */
	class UnreadCountCallbacks implements LoaderManager.LoaderCallbacks {

		@Override
		public Loader onCreateLoader(int id, Bundle args) {
			final String[] MESSAGE_COLUMNS = {
					"_id",
			};
			Uri uri = MessageContract.CONTENT_URI;
			String select = "type='9' AND status=0";
			String orderBy = "time DESC";
			CursorLoader loader = new CursorLoader(PersonChangeListActivity.this, uri, MESSAGE_COLUMNS, select, null, orderBy);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader loader, Object data) {
			final Cursor c = (Cursor) data;
			// A null cursor or zero unread rows hides confirm-all.
			hasUnreadChanges = (c != null && c.getCount() > 0);
			if (confirmAllItem != null) {
				confirmAllItem.setVisible(hasUnreadChanges);
			}
		}

		@Override
		public void onLoaderReset(Loader loader) {

		}
	}

	class ChangeListLoaderCallbacks implements LoaderManager.LoaderCallbacks {

		@Override
		public Loader onCreateLoader(int id, Bundle args) {
			// The projection must contain every column bindView reads through getColumnIndex, plus
			// _id, which CursorAdapter requires.
			final String[] MESSAGE_COLUMNS = {
					"_id", "time", "status", "msg_id",
					"data1", // 名片源文件名
					"data2",
					"data3", "data5", "data6",
					"data7"  // changeId
			};
			Uri uri = MessageContract.CONTENT_URI;
			String select = "type='9'";
			String orderBy = "time DESC";
			CursorLoader loader = new CursorLoader(PersonChangeListActivity.this, uri, MESSAGE_COLUMNS, select, null, orderBy);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader loader, Object data) {
			final Cursor c = (Cursor) data;
			// swapCursor does not close the previous cursor; the loader manages cursor lifetimes.
			changeListAdapter.swapCursor(c);
		}

		@Override
		public void onLoaderReset(Loader loader) {
			// Drops the reference so the adapter stops reading a cursor the loader is about to
			// release.
			changeListAdapter.swapCursor(null);
		}
	}

	/**
	 * Posts to the UI thread, so the worker runnables can call it directly.
	 */
	private void showServerError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PersonChangeListActivity.this, R.string.cc_661_deep_search_server_error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

}
