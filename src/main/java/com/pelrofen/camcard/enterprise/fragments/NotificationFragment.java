/*
 * Shows one list row per message type from the messages content provider and opens the matching
 * screen when a row is tapped. The loader callbacks build a query that keeps the newest row of
 * each type and excludes some rows; the adapter then renders each row according to its type
 * column. The loader with id 1 is created in onStart and destroyed in onStop, so each start runs a
 * fresh query. A login result on a tablet restarts the loader. The adapter reads cursor columns by
 * position, so its indexes depend on the order of the projection in onCreateLoader.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.files.MessageUtil;
import app.message2.MessageContract;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cytatia.activitys.CytaTiaListActivity;
import com.pelrofen.camcard.cytatia.activitys.CardUploadMessageActivity;
import com.pelrofen.camcard.cytatia.activitys.GiveBackCardListActivity;
import com.pelrofen.camcard.chat.SystemChat;
import com.pelrofen.camcard.enterprise.BusinessAssistantMessageActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;
import com.pelrofen.logagent.LogAgent;

public class NotificationFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Set in onCreateView; onActivityCreated relies on it already being inflated.
	 */
	private ListView listView;
	private NotificationAdapter adapter;
	/**
	 * Shown by onLoadFinished when the cursor is null or empty; it is separate from the list's own
	 * empty view set in onCreateView.
	 */
	private View emptyView;
	/**
	 * Rebuilt in each onStart and reused by onActivityResult when it restarts loader 1.
	 */
	private NotificationLoaderCallbacks loaderCallbacks = null;
	int mode = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Starts with a null cursor and empty from/to arrays, so bindView fills every row itself
		// until onLoadFinished swaps in data.
		adapter = new NotificationAdapter(getActivity(), R.layout.item_notification_listview, null, new String[0], new int[0]);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the login screen started for type "4" rows in onItemClick.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if(CardUtils.isTabletDevice(getActivity()))
			getLoaderManager().restartLoader(1, null, loaderCallbacks);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogAgent.pageView("CCB_MessageCenter");
		View root = inflater.inflate(R.layout.activity_notification,container,false);
		View emptyView = root.findViewById(R.id.notification_emptyLayout);
		listView = root.findViewById(R.id.notification_listView);
		listView.setEmptyView(emptyView);
		this.emptyView = root.findViewById(R.id.empty_layout);
		this.emptyView.setVisibility(View.GONE);
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition goes through NotificationAdapter.getItem, which returns the row's type
		// string, or "-1" when the cursor cannot move there.
		String type = (String) parent.getItemAtPosition(position);
		Intent intent = null;
		if ("0".equals(type)) {
			intent = new Intent(getActivity(), SystemChat.class);
		} else if("4".equals(type)){
			// Type "4" is handled here with updateMessageStatusByType and a result request, and it
			// returns early so the shared startActivity below is skipped.
			MessageUtil.updateMessageStatusByType(getActivity(), "4");
			intent = new Intent(getActivity(), LoginAccountActivity.class);
			startActivityForResult(intent, 1);
			return;
		} else if("5".equals(type)){
			intent = new Intent(getActivity(), CytaTiaListActivity.class);
		} else if("10".equals(type)) {
			LogAgent.action("CCB_MessageCenter", "click_exchangecard", null);
			intent = new Intent(getActivity(), GiveBackCardListActivity.class);
		} else if("11".equals(type)) {
			LogAgent.action("CCB_MessageCenter", "click_card_upload_log", null);
			intent = new Intent(getActivity(), CardUploadMessageActivity.class);
		} else if ("12".equals(type)) {
			intent = new Intent(getActivity(), BusinessAssistantMessageActivity.class);
		}
		// Any type without a case, including "-1", leaves intent null and the tap does nothing.
		if(intent != null){
			startActivity(intent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The card check runs on every start, so the query's exclusion rules follow the current
		// state.
		loaderCallbacks = new NotificationLoaderCallbacks(CardUtils.isHaveMyCard(getActivity()));
		getLoaderManager().initLoader(1, null, loaderCallbacks);
		}

	@Override
	public void onStop() {
		super.onStop();
		// Destroying the loader on stop makes the next initLoader in onStart build a new query
		// instead of reusing the old loader.
		getLoaderManager().destroyLoader(1);
	}

	class NotificationAdapter extends SimpleCursorAdapter {

		public NotificationAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe changes to the cursor it
			// holds.
			super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ViewHolder vh = new ViewHolder();
			vh.numText = view.findViewById(R.id.notification_item_num);
			vh.titleText = view.findViewById(R.id.notification_item_title);
			vh.contentText = view.findViewById(R.id.notification_item_content);
			view.setTag(vh);

			// Column indexes follow onCreateLoader's projection: 0 _id, 1 MAX(time), 2 type, 3
			// data1, 4 data2, 5 data3, 6 data4, 7 data5, 8 data7.
			String msgType = cursor.getString(2);
			// Rows are recycled, and some types hide the content line, so it is made visible again
			// before each bind.
			vh.contentText.setVisibility(View.VISIBLE);
			//message number
			int msgNum;
			if ("8".equals(msgType)) {
				// group message number
				msgNum = cursor.getInt(cursor.getColumnIndex("data1"));
			} else {
				msgNum = MessageUtil.getUnreadMessageNumByType(getActivity(), msgType);
			}
			// A zero or negative count hides the badge; for example, 3 unread shows "3".
			if (msgNum > 0) {
				vh.numText.setText(msgNum+"");
				vh.numText.setVisibility(View.VISIBLE);
			} else {
				vh.numText.setVisibility(View.GONE);
			}

			if ("0".equals(msgType)) {
				vh.titleText.setText(R.string.c_notification_title_system);
				String vlaue = cursor.getString(3);
				vh.contentText.setText(vlaue);
				vh.contentText.setVisibility(View.VISIBLE);
			} else if("4".equals(msgType)){
				String title = cursor.getString(3);
				vh.titleText.setText(title);
				String content = cursor.getString(4);
				if (TextUtils.isEmpty(content)) {
					vh.contentText.setVisibility(View.GONE);
				} else {
					vh.contentText.setText(content);
					vh.contentText.setVisibility(View.VISIBLE);
				}
			} else if("5".equals(msgType)){
				vh.titleText.setText(R.string.c_card_exchange_title);
				// value is data4; status is data2; column 7 is data5, and a value of 2 selects the
				// nearby-ok text before any count is checked.
				String value = cursor.getString(6);
				String content;
				int status = cursor.getInt(4);
				if (cursor.getInt(7) == 2) {
					content = getString(R.string.c_text_notification_card_exchange_nearby_ok, value);
				} else {
					int num = MessageUtil.getCytaTiaMessageNum(getActivity());
					// With more than two messages the text names one sender plus num - 1 others,
					// e.g. num 5 gives 4.
					if (num > 2) {
						content = getString(R.string.c_text_notification_card_exchange3, value, num - 1);
					} else if (num == 2) {
						// With exactly two messages the other sender's name is looked up using
						// this row's _id.
						long id = cursor.getLong(0);
						content = getString(R.string.c_text_notification_card_exchange2,
								value, MessageUtil.getCytaTiaOtherName(getActivity(),id));
					} else {
						if (status == 1) {
							content = getString(R.string.c_text_notification_card_exchange_qr, value);
						} else {
							content = getString(R.string.c_text_notification_card_exchange_nearby, value);
						}
					}
				}
				vh.contentText.setText(content);
				vh.contentText.setVisibility(View.VISIBLE);
			} else if ("6".equals(msgType)) {
				vh.titleText.setText(R.string.c_corp_card_share_title);
				String sharerName = cursor.getString(3);
				String companyName = cursor.getString(5);
				vh.contentText.setText(getString(R.string.c_corp_card_share_content, sharerName,
						companyName));
				vh.contentText.setVisibility(View.VISIBLE);
			} else if ("7".equals(msgType)) {
				// subtype comes from data7; rows with other subtypes keep the previous title and
				// content text of the recycled view.
				int subtype = cursor.getInt(8);
				if (subtype == 1) {
					vh.titleText.setText(R.string.c_task_cooperation_title);
					String sharerName = cursor.getString(4);
					vh.contentText.setText(getString(R.string.c_task_cooperation_assignee_task_content, sharerName));
					vh.contentText.setVisibility(View.VISIBLE);
				} else if (subtype == 2) {
					vh.titleText.setText(R.string.c_task_cooperation_title);
					// value 1, 2 or 3 in data3 selects modify, complete or delete; any other value
					// falls back to modify.
					String status = getString(R.string.c_modify_str);
					int value = cursor.getInt(5);
					if (value == 1) {
						status = getString(R.string.c_modify_str);
					} else if(value == 2) {
						status = getString(R.string.c_complete_str);
					} else if (value == 3) {
						status = getString(R.string.c_delete_str);
					}
					String assigneeName = cursor.getString(6);
					vh.contentText.setText(getString(R.string.c_task_cooperation_task_status_change_content, assigneeName,status));
					vh.contentText.setVisibility(View.VISIBLE);
				}
			} else if ("8".equals(msgType)) {
				vh.titleText.setText(R.string.ccb1_7_37);
				vh.contentText.setText(getString(R.string.ccb1_7_50,cursor.getInt(3)));
			} else if ("9".equals(msgType)) {
				vh.titleText.setText(R.string.ccb1_10_personal_change_title);
				vh.contentText.setText(getString(R.string.ccb1_10_personal_change_message, cursor.getString(5), cursor.getString(4)));
			} else if("10".equals(msgType)) {
				vh.titleText.setText(R.string.ccb122_give_back_card_title);
				vh.contentText.setText(getString(R.string.ccb122_give_back_card_total_name, cursor.getString(4)));
				try {
					// data2 holds the count as text; if it does not parse, the exception is
					// swallowed and only the trace is skipped.
					int count = Integer.parseInt(cursor.getString(4));
					if (count > 0){
						LogAgent.trace("CCB_MessageCenter", "unread_message_hints", null);
					}
				}catch (Exception e){}
			} else if("11".equals(msgType)) {
				vh.titleText.setText(R.string.ccb_135_upload_card_message_title);
				vh.contentText.setVisibility(View.GONE);
			} else if ("12".equals(msgType)) {
				vh.titleText.setText(cursor.getString(5));
				vh.contentText.setText(cursor.getString(3));
			}
		}

		@Override
		public Object getItem(int position) {
			Object obj = "-1";
			Cursor cursor = getCursor();
			// Moving the shared cursor here changes its position.
			if (cursor.moveToPosition(position)) {
				obj = cursor.getString(2);
			}
			return obj;
		}

		class ViewHolder {
			TextView titleText;     
			TextView numText;
			TextView contentText;
		}

	}

	class NotificationLoaderCallbacks implements LoaderManager.LoaderCallbacks {

		private boolean haveMyCard;
		
		public NotificationLoaderCallbacks(boolean haveMyCard){
			this.haveMyCard = haveMyCard;
		}
		
		@Override
		public Loader onCreateLoader(int id, Bundle args) {
			String[] COLUMNS = {
					"_id",
					"MAX(time)",
					"type",
					"data1",
					"data2",
					"data3",
					"data4",
					"data5",
					"data7"
			};
			
			String selection;
			if(haveMyCard){
				// Applied only when the user has their own card: type 3 rows whose data1 is '2'
				// are left out.
				String excludeLogin = "_id NOT IN (SELECT _id FROM messages "
	                    + "WHERE type='3' "
	                    + "AND data1='2')";
				// Type 2 rows with data5 0, type 7 rows with status 1, and type 8 rows with data1
				// 0 are left out in both branches.
				String excludeExchange = "_id NOT IN (SELECT _id FROM messages "
	                    + "WHERE (type='2' AND data5=0)"
	                    + " OR (type='7' AND status=1)"
	                    + " OR (type='8' AND data1=0) "
	                    + ")";
				// GROUP BY is appended to the selection, so the query yields one row per type,
				// with MAX(time) as the newest time in that group.
				selection = excludeLogin + " AND " + excludeExchange + " GROUP BY type";
			} else{
				String excludeExchange = "_id NOT IN (SELECT _id FROM messages "
	                    + "WHERE (type='2' AND data5=0)"
	                    + " OR (type='7' AND status=1)"
	                    + " OR (type='8' AND data1=0) "
	                    + ")";
				selection = excludeExchange + " GROUP BY type";
			}
			
			String sortOrder = "type ASC";
			CursorLoader cursorLoader = new CursorLoader(getActivity(),MessageContract.CONTENT_URI,COLUMNS,selection,null,sortOrder);
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader loader, Object data) {
			// The raw LoaderCallbacks interface passes Object, so this casts and forwards to the
			// typed overload.
			onLoadFinished(loader, (Cursor)data);
		}

		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// swapCursor does not close the old cursor; the loader owns and closes the cursors it
			// delivers.
			adapter.swapCursor(cursor);
			if(cursor == null || cursor.getCount() <= 0){
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onLoaderReset(Loader loader) {
			// Drops the adapter's reference before the loader releases its cursor.
			adapter.swapCursor(null);
		}
		
	}
}
