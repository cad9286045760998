/*
 * Shows one row per message type from the messages provider, using the newest row of each type,
 * and opens a screen chosen by type when a row is tapped. onCreateView builds the views and
 * onActivityCreated attaches an adapter with no cursor. onStart starts a loader whose query
 * depends on whether the user has their own card, and onStop destroys it, so each start runs a
 * fresh query. The loader callback swaps the cursor into the adapter and toggles the empty layout.
 * The adapter's getItem returns the type string that onItemClick branches on, and for type "3"
 * bindView stores a tag that onItemClick reads back.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cytatia.activitys.CytaTiaListActivity;
import com.pelrofen.camcard.cardupdate.CardUpdateActivity;
import com.pelrofen.camcard.cardupdate.CardUpdateUtil;
import com.pelrofen.camcard.chat.SystemChat;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.main.data.MessageTable;
import com.pelrofen.camcard.mycard.MyCardActivity;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.util.MessageUtil;

import java.util.ArrayList;

public class NotificationFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private static final int MESSAGELOADERCALLBACK = 1;

	/**
	 * Column indexes into the projection built in onCreateLoader; they must follow that array's
	 * order, e.g. TYPE=2 reads "type" and DATA7=8 reads "data7".
	 */
	private static final int ID = 0;
	private static final int TIME = 1;
	private static final int TYPE = 2;
	private static final int DATA1 = 3;
	private static final int DATA2 = 4;
	private static final int DATA3 = 5;
	private static final int DATA4 = 6;
	private static final int DATA5 = 7;
	private static final int DATA7 = 8; // task cooperation type

	private ListView listView;
	private View mEmptyLayout;
	private MyCursorAdapter myCursorAdapter;

	private static final int REQ_LOGIN = 1;

	private MessageLoaderCallback messageLoaderCallback = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_notification, container, false);

		View emptyView = view.findViewById(R.id.notification_emptyLayout);

		// The list shows notification_emptyLayout by itself whenever the adapter is empty, while
		// mEmptyLayout stays hidden until onLoadFinished decides.
		listView = (ListView) view.findViewById(R.id.notification_listView);
		listView.setEmptyView(emptyView);
		mEmptyLayout = view.findViewById(R.id.empty_layout);
		mEmptyLayout.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter starts with no cursor and empty from/to mappings, so SimpleCursorAdapter
		// binds no columns itself and all text is set in bindView.
		myCursorAdapter = new MyCursorAdapter(getActivity(), R.layout.item_notification_listview,
				null, new String[] {}, new int[] {});
		listView.setAdapter(myCursorAdapter);
		listView.setOnItemClickListener(this);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The own-card check is taken at each start and fixed in the new callback; together with
		// destroyLoader in onStop, the query's selection matches the state at that start.
		messageLoaderCallback = new MessageLoaderCallback(CardUpdateUtil.isHaveMyCard(getActivity()));
		getLoaderManager().initLoader(MESSAGELOADERCALLBACK, null, messageLoaderCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Destroying the loader makes the next initLoader build a new loader with the new callback
		// instead of reusing the old one.
		getLoaderManager().destroyLoader(MESSAGELOADERCALLBACK);
	}

	int press_time = 0;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem is overridden to return the type column, so this is the type string, or "-1"
		// when the cursor can't reach the position; "-1" matches no branch and starts nothing.
		String type = (String) parent.getItemAtPosition(position);
		Intent intent = null;
		if ("0".equals(type)) {
			intent = new Intent(getActivity(), SystemChat.class);
		} else if ("3".equals(type)) {
			// The tag is the DATA1 value bound for type "3" rows; only value 2 marks messages of
			// that type as read, any other value deletes the message instead.
			if (((Integer) view.getTag()) != 2) {
				MessageUtil.deleteARCardMessage(getActivity());
			} else {
				MessageUtil.updateMessageStatusByType(getActivity(), "3");
			}
			intent = new Intent(getActivity(), MyCardActivity.class);
		} else if ("4".equals(type)) {
			MessageUtil.updateMessageStatusByType(getActivity(), "4");
			intent = new Intent(getActivity(), LoginAccountActivity.class);
			// Started for a result so onActivityResult can reload the list after login; the early
			// return skips the plain startActivity below.
			startActivityForResult(intent, REQ_LOGIN);
			return;
		} else if ("2".equals(type)) {
			intent = new Intent(getActivity(), CardUpdateActivity.class);
		} else if ("5".equals(type)) {
			intent = new Intent(getActivity(), CytaTiaListActivity.class);
		}

		if (intent != null)
			startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login on a tablet device reloads; restartLoader reuses the callback,
		// so its own-card flag from onStart is kept.
		if (requestCode == REQ_LOGIN && resultCode == Activity.RESULT_OK
				&& CardUtils.isTabletDevice(getActivity())) {
			getLoaderManager().restartLoader(MESSAGELOADERCALLBACK, null, messageLoaderCallback);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class MessageLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		private boolean isHaveMyCard = false;

		public MessageLoaderCallback(boolean isHaveMyCard) {
			this.isHaveMyCard = isHaveMyCard;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The aggregate MAX(time) together with the GROUP BY type at the end of the selection
			// yields one row per message type, sorted by type ascending.
			String[] projection = new String[] { "_id", "MAX(time)", "type",
					"data1", "data2", "data3", "data4", "data5", "data7"
			};
			// Before grouping, rows of type '2' with data5=0 and rows of type '7' with status=1
			// are left out.
			String selection = "_id NOT IN (SELECT _id FROM messages WHERE (type='2' AND data5=0) "
					+ "OR (type='7' AND status=1) ) GROUP BY type";
			if (isHaveMyCard) {
				// With an own card, type '3' rows whose data1 is '2' are also left out; the clause
				// is prefixed with AND so GROUP BY stays last.
				selection = "_id NOT IN (SELECT _id FROM messages WHERE type='3' AND data1='2') AND "
						+ selection;
			}
			CursorLoader cursorLoader = new CursorLoader(getActivity(),
					MessageTable.CONTENT_URI, projection, selection, null,
					"type ASC");

			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// swapCursor, not changeCursor, because the loader owns the cursor and closes it
			// itself.
			myCursorAdapter.swapCursor(cursor);

			// A null cursor and a cursor with zero rows both show the empty layout.
			if (cursor != null && cursor.getCount() > 0) {
				mEmptyLayout.setVisibility(View.GONE);
			} else {
				mEmptyLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference before the loader releases the cursor.
			myCursorAdapter.swapCursor(null);
		}

	}

	class MyCursorAdapter extends SimpleCursorAdapter {

		public MyCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			// With this flag the adapter registers a content observer on its cursor.
			super(context, layout, c, from, to,
					CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public Object getItem(int position) {
			Cursor cursor = getCursor();
			if (cursor.moveToPosition(position)) {
				return cursor.getString(TYPE);
			}

			return "-1";
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			TextView number = (TextView) view
					.findViewById(R.id.notification_item_num);
			TextView title = (TextView) view
					.findViewById(R.id.notification_item_title);
			TextView content = (TextView) view
					.findViewById(R.id.notification_item_content);

			String type = cursor.getString(TYPE);
			// The unread count is queried for each bound row; a count of 0 hides the badge.
			int num = MessageUtil.getUnreadMessageNumByType(getActivity(), type);
			if (num > 0) {
				number.setText(num + "");
				number.setVisibility(View.VISIBLE);
			} else {
				number.setVisibility(View.GONE);
			}

			if ("0".equals(type)) {
				title.setText(R.string.c_notification_title_system);
				content.setText(cursor.getString(DATA1));
				content.setVisibility(View.VISIBLE);
			} else if ("3".equals(type)) {
				// DATA1 read as an int picks the title: 0 and 1 use fixed strings, 2 takes the
				// title and optional body from DATA2 and DATA3 of the row.
				int result = cursor.getInt(DATA1);
				content.setVisibility(View.GONE);
				if (result == 0) {
					title.setText(R.string.c_msg_arcard_fail_guide_view);
				} else if (result == 1) {
					title.setText(R.string.c_msg_arcard_success_guide_view);
				} else if (result == 2){
					title.setText(cursor.getString(DATA2));
					String body = cursor.getString(DATA3);
					if(!TextUtils.isEmpty(body)){
						content.setText(body);
						content.setVisibility(View.VISIBLE);
					}
				}
				view.setTag(Integer.valueOf(result));
			} else if("4".equals(type)){
				title.setText(cursor.getString(DATA1));
				String body = cursor.getString(DATA2);
				if(TextUtils.isEmpty(body)){
					content.setVisibility(View.GONE);
				}else{
					content.setText(body);
					content.setVisibility(View.VISIBLE);
				}
			}else if ("2".equals(type)) {
				title.setText(R.string.c_notification_title_cardupdate);
				String vcfId = cursor.getString(DATA1);
				String name = CardUpdateUtil.getDisplayNameByVCFId(getActivity(), vcfId);
				int num2 = MessageUtil.getCardUpdateMessageNum(getActivity());
				// With more than two updates the text names this row's person plus the rest as a
				// count, e.g. 5 updates show the name and 4.
				if (num2 > 2) {
					content.setText(getString(R.string.c_notification_content_cardupdate3,
							name, num2 - 1));
				} else if (num2 == 2) {
					// With exactly two, the second name comes from whichever of the first two list
					// entries has a different VCF id than this row.
					ArrayList<CardUpdateEntity> updateList = MessageUtil
							.getCardUpdateList(getActivity());
					String vcfId2 = updateList.get(0).mVCF_ID;
					if (vcfId.equals(vcfId2)) {
						vcfId2 = updateList.get(1).mVCF_ID;
					}
					String name2 = CardUpdateUtil.getDisplayNameByVCFId(getActivity(),
							vcfId2);
					content.setText(getString(R.string.c_notification_content_cardupdate2,
							name, name2));
				} else {
					content.setText(getString(R.string.c_notification_content_cardupdate,
							name));
				}
				content.setVisibility(View.VISIBLE);
			} else if ("5".equals(type)) {
				title.setText(R.string.c_card_exchange_title);
				String name = cursor.getString(DATA4);
				int data2 = cursor.getInt(DATA2);
				int imFlag = cursor.getInt(DATA5);
				String text = "";
				// imFlag (DATA5) equal to 2 always gives the nearby-ok text; otherwise the total
				// count decides, and for a single message DATA2 equal to 1 picks the QR wording.
				if (imFlag == 2) {
					text = getString(R.string.c_text_notification_card_exchange_nearby_ok, name);
				} else {
					int num2 = MessageUtil.getCytaTiaMessageNum(getActivity());
					if (num2 > 2) {
						text = getString(R.string.c_text_notification_card_exchange3, name,
								num2 - 1);
					} else if (num2 == 2) {
						// The second name is looked up by this row's id.
						long _id = cursor.getLong(ID);
						String name2 = MessageUtil.getCytaTiaOtherName(
								getActivity(), _id);
						text = getString(R.string.c_text_notification_card_exchange2, name, name2);
					} else if (data2 == 1) {
						text = getString(R.string.c_text_notification_card_exchange_qr, name);
					} else {
						text = getString(R.string.c_text_notification_card_exchange_nearby, name);
					}
				}
				content.setText(text);
				content.setVisibility(View.VISIBLE);
			} else if ("6".equals(type)) {
				title.setText(R.string.c_corp_card_share_title);
				content.setText(getString(R.string.c_corp_card_share_content,
						cursor.getString(DATA1), cursor.getString(DATA3)));
				content.setVisibility(View.VISIBLE);
			} else if ("7".equals(type)) {
				// DATA7 selects the text: 1 shows DATA2 in the assignee text, 2 maps DATA3 values
				// 1, 2 and 3 to modify, complete and delete, with modify for any other value.
				int taskCooType = cursor.getInt(DATA7);
				if (taskCooType == 1) {//assignee
					title.setText(R.string.c_task_cooperation_title);
					content.setText(getString(R.string.c_task_cooperation_assignee_task_content, cursor.getString(DATA2)));
					content.setVisibility(View.VISIBLE);
				} else if (taskCooType == 2) {
					title.setText(R.string.c_task_cooperation_title);
					String status = getString(R.string.c_modify_str);
					int taskStatus = cursor.getInt(DATA3);
					if (taskStatus == 1) {
						status = getString(R.string.c_modify_str);
					} else if (taskStatus == 2) {
						status = getString(R.string.c_complete_str);
					} else if (taskStatus == 3) {
						status = getString(R.string.c_delete_str);
					}
					content.setText(getString(R.string.c_task_cooperation_task_status_change_content, cursor.getString(DATA4), status));
					content.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
