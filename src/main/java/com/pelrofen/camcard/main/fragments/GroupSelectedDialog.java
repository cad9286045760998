/*
 * Lets the user pick groups for one or more cards, using a pseudo-group with id -1 for cards in no
 * group and a list header that creates a new group. Rows come from the arguments or, when absent,
 * from the card provider, and for a single card its existing relations are read to preset the
 * checks; initGroupChecked records that starting selection so Cancel can restore it. With an
 * onGroupSelectedListener set, OK and Cancel only report the list to it; without one, OK writes
 * the relations in saveGroupDataTask as one provider batch and then asks the UpdateListener to
 * refresh. onItemClick keeps the -1 row and the real groups mutually exclusive.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.provider.CardContacts;

import java.util.ArrayList;

public class GroupSelectedDialog extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "GroupSelectedDialog";
	private static final String EXTRA_CARDID_LIST = "EXTRA_CARDID_LIST";
	private static final String EXTRA_GROUP_DATA = "EXTRA_GROUP_DATA";
	/**
	 * Id given to the header view so onClick can recognise it; item clicks on the header arrive as
	 * position 0.
	 */
	private final static int LISTVIEW_HEAD_ID = 1;

	private UpdateListener mUpdateListener;
	public void setUpdateListener(UpdateListener l) {
		this.mUpdateListener = l;
	}

	

	/**
	 * Target card ids from the arguments; every delete, insert and query in saveGroupData is built
	 * from them.
	 */
	private long[] mCardIds = null;
	private MultipleAdapter mAdapter = null;
	private ArrayList<GroupData> mGroupDatas = new ArrayList<GroupData>();
	/**
	 * Ids of the groups checked when the dialog opened, filled once in onActivityCreated and read
	 * only by Cancel to undo the user's toggles.
	 */
	private ArrayList<Long> mGroupChecked = new ArrayList<Long>();
	private ListView mListView = null;
	private onGroupSelectedListener mListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View mainView = View.inflate(getActivity(), R.layout.card_group_select, null);
		mListView = (ListView)mainView.findViewById(R.id.lv_card_group_select);
		View headView = View.inflate(getActivity(), R.layout.group_selected_item_add, null);
		headView.setId(LISTVIEW_HEAD_ID);
		headView.setOnClickListener(this);
		mListView.addHeaderView(headView);
		mListView.setOnItemClickListener(this);

		Dialog dialog = new DialogHelper.Builder(getActivity())
				.setTitle(R.string.c_group_select_title)
				.setView(mainView)
				.setNegativeButton(R.string.cancle_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel rewrites every row's checked flag from the saved ids, so the
						// listener receives the opening selection along with isCancel true.
						if (mListener != null) {
							for (GroupData gd : mGroupDatas) {
								if (mGroupChecked.contains(gd.getId())) {
									gd.setChecked(true);
								} else {
									gd.setChecked(false);
								}
							}
							mListener.onChooseGroups(mGroupDatas, true);
						}
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							// The adapter's list is the same object as mGroupDatas after
							// initDataOfViews, so this passes the user's current checks.
							mListener.onChooseGroups(mAdapter.getDatas(), false);
							dialog.dismiss();
						} else {
							// With no listener and no card ids there is nothing to save, so OK
							// returns without starting the task.
							if (mCardIds == null || mCardIds.length <= 0) {
								return;
							}
							new saveGroupDataTask(mAdapter.getDatas()).execute();
						}
					}
				}).create();
		return dialog;
	}

	/**
	 * Wraps a single id in a one-element array; only this one-id case lets onActivityCreated load
	 * the card's existing groups when no list is supplied.
	 */
	public static GroupSelectedDialog newInstance(long cardid, ArrayList<GroupData> groupdata,
			onGroupSelectedListener listener) {
		long[] cardids = new long[] { cardid };
		return newInstance(cardids, groupdata, listener);
	}

	public static GroupSelectedDialog newInstance(long[] cardids, ArrayList<GroupData> groupdata,
			onGroupSelectedListener listener) {
		GroupSelectedDialog dialog = new GroupSelectedDialog();
		Bundle bundle = new Bundle();
		bundle.putLongArray(EXTRA_CARDID_LIST, cardids);
		bundle.putSerializable(EXTRA_GROUP_DATA, groupdata);
		dialog.setArguments(bundle);
		// The listener is kept in a field rather than in the arguments bundle.
		dialog.setOnGroupSelectedListener(listener);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mCardIds = bundle.getLongArray(EXTRA_CARDID_LIST);
			mGroupDatas = (ArrayList<GroupData>)bundle.getSerializable(EXTRA_GROUP_DATA);
		}
		// Without a supplied list the groups are queried; relations are read only for exactly one
		// positive card id, so with several cards loadGroupData checks no row.
		if (mGroupDatas == null) {
			mGroupDatas = getCardGroups();
			if (mCardIds == null || mCardIds.length != 1 || mCardIds[0] <= 0) {
			} else {
				loadGroupData(mCardIds[0]);
			}
		}
		// Must run before the user can toggle rows, because it snapshots the initial checks;
		// initDataOfViews then binds mGroupDatas to the list view made in onCreateDialog.
		initGroupChecked();
		initDataOfViews();
	}

	private void initGroupChecked() {
		if (mGroupDatas == null || mGroupDatas.size() <= 0) {
			return;
		}
		for (GroupData gd : mGroupDatas) {
			if (!gd.isChecked()) {
				continue;
			}
			mGroupChecked.add(gd.getId());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == LISTVIEW_HEAD_ID) {
			showCreateGroupDialog();
		}
	}

	/**
	 * Runs on the task's background thread and builds one batch: if the no-group row is checked,
	 * it removes every relation of the cards; otherwise it adds only the card-group pairs that do
	 * not exist yet, leaving other relations as they are.
	 */
	private void saveGroupData(ArrayList<GroupData> groupdatas, Context context) {
		ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
		ArrayList<Long> selectGroup = new ArrayList<Long>();
		boolean isNotInGroup = false;
		for (GroupData gd : groupdatas) {
			if (!gd.isChecked()) {
				continue;
			}
			selectGroup.add(gd.getId());
			// A checked negative id means no group and takes precedence: the loop stops and the
			// delete branch is taken for all cards.
			if (gd.getId() < 0) {
				isNotInGroup = true;
				break;
			}
		}
		if (isNotInGroup) {
			for (long card_id : mCardIds) {
				ContentProviderOperation.Builder oper = ContentProviderOperation
						.newDelete(CardContacts.CardRelation.CONTENT_URI);
				// Removes all group relations of the card, e.g. card 42 gives the selection
				// contact_id=42.
				oper.withSelection("contact_id=" + card_id, null);
				cpos.add(oper.build());
				
				//Set the contact sync state 
				ContentProviderOperation syncOperation = CardContacts.getUpdateContactSyncStatOpe(context, card_id,
						3, true);
				if (syncOperation != null) {
					cpos.add(syncOperation);
				}
			}
		} else {
			// Builds an SQL IN list from the card ids, e.g. ids 5 and 9 give '(5,9)'.
			StringBuilder cardSelection = new StringBuilder();

			cardSelection.append("(");
			boolean first = true;
			for (long cardId : mCardIds) {
				if (!first) {
					cardSelection.append(",");
				} else {
					first = false;
				}
				cardSelection.append(cardId);
			}
			cardSelection.append(")");

			// ArrayList.toString gives '[3, 7]', which becomes '(3, 7)' for the IN clause.
			String selectGroupSelection = selectGroup.toString().replace("[", "(").replace("]", ")");
			// Existing pairs are stored as 'cardId-groupId' strings, e.g. '5-3', so the loop below
			// can skip them and not insert a duplicate relation.
			ArrayList<String> exitsRelation = new ArrayList<String>();
			Cursor cursor = context.getContentResolver().query(CardContacts.CardRelation.CONTENT_URI,
					new String[] { "contact_id",
							"group_id" },
					"group_id" + " in" + selectGroupSelection.toString()
							+ " AND " + "contact_id" + " in"
							+ cardSelection.toString(), null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						long cardid = cursor.getLong(0);
						long groupid = cursor.getLong(1);
						exitsRelation.add(cardid + "-" + groupid);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// Each missing pair adds an insert plus, when the provider returns one, a sync-state
			// update for that card; 2 cards and 2 new groups give up to 8 operations.
			for (long cardId : mCardIds) {
				for (long gid : selectGroup) {
					if (!exitsRelation.contains(cardId + "-" + gid)) {
						ContentProviderOperation.Builder oper = ContentProviderOperation
								.newInsert(CardContacts.CardRelation.CONTENT_URI);
						oper.withValue("group_id",
								gid);
						oper.withValue("contact_id",
								cardId);
						cpos.add(oper.build());
						//Set the contact sync state 
						ContentProviderOperation syncOperation = CardContacts.getUpdateContactSyncStatOpe(context,
								cardId, 3, true);
						if (syncOperation != null) {
							cpos.add(syncOperation);
						}
					}
				}
			}
		}

		final ContentResolver resolver = context.getContentResolver();
		// All operations go in one batch; if it throws, the trace is printed, requestSync is
		// skipped, and the task still finishes and closes the dialog.
		try {
			resolver.applyBatch(CardContacts.AUTHORITY, cpos);
			CardContacts.requestSync(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) { // the "add group" header
			return;
		}
		// The header takes position 0, so the adapter index is position - 1.
		GroupData gd = mAdapter.getDatas().get(position - 1);
		// id is the group id from getItemId; tapping the unchecked -1 row checks it and clears
		// every real group, while tapping it when already checked changes nothing.
		if (id == -1) {
			if (gd.isChecked()) {
				return;
			}
			mAdapter.getDatas().get(position - 1).setChecked(true);
			for (GroupData tmp : mAdapter.getDatas()) {
				if (tmp.getId() == -1) {
					continue;
				}
				tmp.setChecked(false);
			}
		} else {
			// After toggling a real group, the -1 row is set to the opposite of 'any real group
			// checked', so unchecking the last real group checks the -1 row again.
			boolean ischecked = gd.isChecked();
			mAdapter.getDatas().get(position - 1).setChecked(!ischecked);
			boolean isHaveChecked = false;
			for (GroupData tmp : mAdapter.getDatas()) {
				if (tmp.getId() == -1) {
					continue;
				}
				if (tmp.isChecked()) {
					isHaveChecked = true;
					break;
				}
			}
			if (!isHaveChecked) {
				for (GroupData tmp : mAdapter.getDatas()) {
					if (tmp.getId() == -1) {
						tmp.setChecked(true);
						break;
					}
				}
			} else {
				for (GroupData tmp : mAdapter.getDatas()) {
					if (tmp.getId() == -1) {
						tmp.setChecked(false);
						break;
					}
				}
			}
		}
		mAdapter.notifyDataChanged();
	}

	private void initDataOfViews() {
		mAdapter = new MultipleAdapter(getActivity());
		mAdapter.setDatas(mGroupDatas);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * The new group is written, the rows are queried again, and the checks the user had made are
	 * copied onto rows with matching ids before rebinding, so adding a group keeps the current
	 * selection.
	 */
	private void showCreateGroupDialog() {
		final EditText mEditBox = new EditText(getActivity());
		mEditBox.setSingleLine();
		mEditBox.setBackgroundResource(R.drawable.global_edittext_bg);
		mEditBox.setHint(R.string.group_name_hint);
		mEditBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		new DialogHelper.Builder(getActivity()).setTitle(R.string.new_cate_title).setView(mEditBox).setPositiveButton(
				R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						final String catName = mEditBox.getText().toString().trim();
						writeCardCateTable(catName, null);
						mGroupDatas = getCardGroups();
						ArrayList<GroupData> mTempDatas = mAdapter.getDatas();

						for (GroupData temptGD : mTempDatas) {
							for (GroupData newGD : mGroupDatas) {
								if (temptGD.getId() == newGD.getId()) {
									newGD.setChecked(temptGD.isChecked());
									break;
								}
							}
						}
						initDataOfViews();
					}
				}).setNegativeButton(R.string.button_cancel, null).create().show();
	}

	/**
	 * Rejects names that are blank or longer than 80 characters after trimming, and names that
	 * already exist; a new group gets the current row count as its index, and that count includes
	 * the -1 row.
	 */
	private void writeCardCateTable(String name, String desc) {
		String newCat = name;
		if (newCat == null || newCat.trim().length() <= 0) {
			Toast.makeText(getActivity(), R.string.category_is_null, Toast.LENGTH_LONG).show();
			return;
		} else if (newCat.trim().length() > 80) {
			Toast.makeText(getActivity(), R.string.c_msg_group_name_too_long, Toast.LENGTH_LONG).show();
			return;
		}
		Cursor cursor = getActivity().getContentResolver().query(CardContacts.Groups.CONTENT_URI,
				new String[] { "_id" }, "group_name" + " = ?",
				new String[] { newCat }, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				ContentValues cv = new ContentValues();
				cv.put("group_name", newCat);
				cv.put("group_desc", desc);
				// init the group suppose the group index exist in the end
				cv.put("group_index", mGroupDatas.size());
				getActivity().getContentResolver().insert(CardContacts.Groups.CONTENT_URI, cv);
				CardContacts.requestSync(getActivity());
			} else {
				Toast.makeText(getActivity(), R.string.card_category_exist, Toast.LENGTH_LONG).show();
			}
			cursor.close();
		}
	}

	/**
	 * Checks every row for a group that the card belongs to; a card with no relations gets the -1
	 * row checked instead.
	 */
	private void loadGroupData(long cardid) {
		Cursor mCur = getActivity().getContentResolver().query(
				CardContacts.CardRelation.CONTENT_URI,
				new String[] { "group_id" },
				"contact_id" + " = " + cardid, null, null);
		if (mCur != null && mCur.moveToFirst()) {
			long groupid = -1;
			do {
				groupid = mCur.getLong(0);
				for (GroupData gd : mGroupDatas) {
					if (gd.getId() == groupid) {
						gd.setChecked(true);
					}
				}
			} while (mCur.moveToNext());
			mCur.close();
		} else {
			for (GroupData gd : mGroupDatas) {
				if (gd.getId() == -1) {
					gd.setChecked(true);
					break;
				}
			}
		}
		// Covers the branch where the cursor exists but has no rows; in the other branch it was
		// already closed above.
		if (mCur != null) {
			mCur.close();
		}
	}

	/**
	 * The -1 row always comes first, followed by the real groups in group_view_index order;
	 * onItemClick and saveGroupData find the no-group row by its id, not by its position.
	 */
	private ArrayList<GroupData> getCardGroups() {
		ArrayList<GroupData> mGroup = new ArrayList<GroupData>();
		ContentResolver resolver = getActivity().getContentResolver();
		// Count the cards that are in no group
		int nodata = 0;
		Cursor mCur = resolver.query(CardContacts.CardTable.CONTENT_URI_NOTIN_GROUP,
				new String[] { "count(_id)" }, null, null, null);
		if (mCur != null) {
			if (mCur.moveToFirst()) {
				nodata = mCur.getInt(0);
			}
			mCur.close();
		}

		GroupData mNoneGD = new GroupData(-1, getActivity().getString(R.string.ungrouped_label), nodata);
		mGroup.add(mNoneGD);
		// Query the groups that are not deleted, leaving out the MyCards group
		String selection = "_id IN( SELECT _id FROM groups WHERE sync_state!=2)";
		mCur = resolver.query(CardContacts.GroupsWithCount.CONTENT_URI,
				new String[] { "_id", "group_name", "COUNT", "sync_group_id" }, selection,
				null, "group_view_index ASC ");

		if (mCur != null) {
			while (mCur.moveToNext()) {
				long gid = mCur.getLong(0);
				String groupname = mCur.getString(1);
				int num = mCur.getInt(2);
				if ("MyCards".equals(mCur.getString(3).trim())) {
					continue;
				}
				GroupData tmpData = new GroupData(gid, groupname, num);
				mGroup.add(tmpData);
			}
			mCur.close();
		}
		return mGroup;
	}

	public void setOnGroupSelectedListener(onGroupSelectedListener listener) {
		this.mListener = listener;
	}

	public interface onGroupSelectedListener {
		public void onChooseGroups(ArrayList<GroupData> groups, boolean isCancel);
	}

	/**
	 * Holds the list it is given rather than a copy, so toggles made through getDatas() also
	 * change mGroupDatas; getItemId returns the group id that onItemClick compares with -1.
	 */
	private class MultipleAdapter extends BaseAdapter {
		public class Holder {
			public TextView mTextView = null;
			public CheckBox mCheckBox = null;
		}

		private LayoutInflater mInflater = null;
		private ArrayList<GroupData> mDatas = new ArrayList<GroupData>();

		public MultipleAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setDatas(ArrayList<GroupData> datas) {
			this.mDatas = datas;
		}

		public ArrayList<GroupData> getDatas() {
			return mDatas;
		}

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mDatas.get(position).getId();
		}

		public void notifyDataChanged() {
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.card_group_select_item, null);
				holder = new Holder();
				holder.mTextView = (TextView)convertView.findViewById(R.id.tv_card_group_item_data);
				holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.ck_card_group_item);
				convertView.setTag(holder);
			} else {
				holder = (Holder)convertView.getTag();
			}
			holder.mTextView.setText(mDatas.get(position).getName());
			holder.mCheckBox.setChecked(mDatas.get(position).isChecked());
			return convertView;
		}

	}

	/**
	 * Shows a non-cancelable progress dialog, writes the relations off the main thread, then
	 * refreshes through the UpdateListener and closes the fragment; the execute params are unused
	 * and the result is always null.
	 */
	private class saveGroupDataTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialogCompat mDialog = null;
		private ArrayList<GroupData> mGroupdatas = null;
		private Context mContext = null;

		public saveGroupDataTask(ArrayList<GroupData> groupdatas) {
			mGroupdatas = groupdatas;
			// The context is captured when OK creates the task and is used for both the progress
			// dialog and the provider calls.
			mContext = getActivity();
		}

		@Override
		protected void onPreExecute() {
			if (mDialog == null) {
				mDialog = new ProgressDialogCompat(mContext);
				mDialog.setCancelable(false);
			}
			mDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (mUpdateListener != null) {
				mUpdateListener.updateCards();
			}
			GroupSelectedDialog.this.dismiss();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			saveGroupData(mGroupdatas, mContext);
			return null;
		}

	}

}
