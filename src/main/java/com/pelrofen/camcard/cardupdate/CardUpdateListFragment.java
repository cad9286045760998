/*
 * Lists the cards that have pending updates and starts their download and apply steps. freshenList
 * reads the update entries through MessageUtil, queries the card table for rows whose sync_cid
 * matches, and swaps that cursor into the adapter. bindView matches each row to its entry, fills
 * in name and image from a second query, tags the row with its contact id and entry, and carries
 * out any pending automatic click. onItemClick reads those tags and passes them to the host
 * activity, which must implement OnCardUpdateListItemClick. The "update all" menu item runs
 * UpdateAllCardsTask, which refreshes the list when it finishes.
 */
package com.pelrofen.camcard.cardupdate;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.ListFragment;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.main.ImageLocalLoader;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.util.MessageUtil;
import com.pelrofen.view.RoundRectImageView;

import java.util.ArrayList;

public class CardUpdateListFragment extends ListFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Column positions in the getCardInfoCursor projection (data1, data5, content_mimetype).
	 * HEAD_INDEX and DISPLAY_NAME_INDEX are both data1; the row's mimetype tells them apart.
	 */
	private static final int HEAD_INDEX = 0;
	private static final int THUMB_INDEX = 1;
	private static final int TYPE_INDEX = 2;
	private static final int DISPLAY_NAME_INDEX = 0;
	private TextView noCardUpdateTextView;
	private ImageLocalLoader mImageLocalLoader;
	private MyCursorAdapter cursorAdapter;
	private ArrayList<CardUpdateEntity> cardUpdateList;
	/**
	 * Pending automatic click: armed by performItemClick and consumed by the first matching row in
	 * bindView.
	 */
	private boolean isFirst = true;
	private long performItemContactId = 0;
	private String TAG="CardUpdateListFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View cardUpdaterLayout = inflater.inflate(
				R.layout.fragment_cardupdatelist, container, false);
		noCardUpdateTextView = (TextView) cardUpdaterLayout
				.findViewById(R.id.cardUpdateList_no_card_update);
		return cardUpdaterLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		mImageLocalLoader = ImageLocalLoader.getInstance(new Handler());

		// The empty mappings leave the adapter's own binding with nothing to do; every field is
		// filled in by bindView.
		String[] from = new String[] {};
		int[] to = new int[] {};
		cursorAdapter = new MyCursorAdapter(getActivity(),
				R.layout.fragment_updatelist_item, null, from, to);
		getListView().setAdapter(cursorAdapter);

		getListView().setOnItemClickListener(this);

		if (CardUtils.isTabletDevice(getActivity())) {
			// Single choice keeps the clicked row highlighted on tablets, where the comparison
			// appears beside the list.
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);// 设置item不加背景色
		}
	}

	/**
	 * Only records the request; the click happens the next time a matching row is bound.
	 */
	public void performItemClick(long contactId) {
		performItemContactId = contactId;
		isFirst = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		freshenList();
	}

	@Override
	public void onDestroyView() {
		if (cursorAdapter != null) {
			// Closes the list cursor when the view goes away, so it is not left open.
			swapCursor(null);
		}
		super.onDestroyView();
	}

	/**
	 * 重新读取名片更新消息并刷新列表
	 */
	public void freshenList() {

		cardUpdateList = MessageUtil.getCardUpdateList(getActivity());

		// With no entries, the list is emptied, and on tablets the host activity is finished.
		if (cardUpdateList.size() == 0) {
			noCardUpdateTextView.setVisibility(View.VISIBLE);
			swapCursor(null);
			// 平板中如果没有名片更新，销毁该界面
			if (CardUtils.isTabletDevice(getActivity()))
				getActivity().finish();

		} else {
			noCardUpdateTextView.setVisibility(View.GONE);
			// Builds a SQL IN clause from the quoted ids produced by getAllVCFIdString.
			String SELECTION = "sync_cid IN (" + getAllVCFIdString(cardUpdateList) + ")";
			Cursor cardCursor = getActivity().getContentResolver().query(
					CardContacts.CardTable.CONTENT_URI, new String[] { "_id",
							"sync_cid" }, SELECTION, null, null);
			swapCursor(cardCursor);
		}

	}

	/**
	 * The adapter's swapCursor returns the previous cursor without closing it, so it is closed
	 * here.
	 */
	private void swapCursor(Cursor cardCursor) {
		Cursor oldCursor = cursorAdapter.swapCursor(cardCursor);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	// 拼接成 SQL 字符串列表，单引号转义
	private String getAllVCFIdString(ArrayList<CardUpdateEntity> cardUpdateList2) {
		// Each id is quoted, with inner single quotes doubled. For ids a and b'c, the result is
		// 'a','b''c'. An empty list gives an empty string, but freshenList only calls this with
		// entries.
		String vcfIdString = "";
		for (int i = 0; i < cardUpdateList2.size(); i++) {
			String vcfId = String.valueOf(cardUpdateList2.get(i).mVCF_ID).replace("'", "''");
			if (i == 0) {
				vcfIdString = "'" + vcfId + "'";
			} else {
				vcfIdString += ",'" + vcfId + "'";
			}
		}

		return vcfIdString;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_cardupdatelist, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_item_update_all_cards) {

			//无网络情况下，不允许全部更新
			if(!CardUtils.isConnectOk(getActivity())){
				Toast.makeText(getActivity(),
					getString(R.string.c_global_toast_network_error),
					Toast.LENGTH_SHORT).show();
				// Without a connection, only a toast is shown and no task starts.
				return super.onOptionsItemSelected(item);
			}
			
			// Uses the entries loaded by the last freshenList.
			if (cardUpdateList.size() > 0) {
				UpdateAllCardsTask uacTask = new UpdateAllCardsTask(
						getActivity(), cardUpdateList);
				uacTask.execute();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.tips_no_card_update),
						Toast.LENGTH_SHORT).show();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 根据名片id查询名片详细信息
	 * 
	 * @param cardId
	 *            名片id
	 * @return
	 */
	private Cursor getCardInfoCursor(long cardId) {
		Uri CONTENT_ITEM_URI = ContentUris
				.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
		// The switch in bindView reads mimetype 1 as the name, 15 as the avatar path and 12 as the
		// card thumbnail. The sort puts the primary row first within each mimetype.
		String SELECTION = "content_mimetype IN (15,1,12) ";
		String PROJECTION[] = new String[] { "data1",
				"data5",
				"content_mimetype", };
		Cursor infoCursor = getActivity().getContentResolver().query(
				CONTENT_ITEM_URI, PROJECTION, SELECTION, null,
				"content_mimetype ASC, is_primary DESC");
		return infoCursor;

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		// Both tags are set by bindView on every bind.
		long contactId = (Long) view.getTag(R.id.cardUpdate_contactId);
		CardUpdateEntity cardUpdateEntity = (CardUpdateEntity) view.getTag(R.id.cardUpdate_entity);

		((OnCardUpdateListItemClick) getActivity()).onCardUpdateListItemClick(
				contactId, cardUpdateEntity);

	}

	class MyCursorAdapter extends SimpleCursorAdapter {

		public MyCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			TextView cardNameTextView = (TextView) view
					.findViewById(R.id.updateList_item_name);
			ImageView cardThumbImageView = (ImageView) view
					.findViewById(R.id.updateList_item_imageView);
			RoundRectImageView cardAvatarImageView = (RoundRectImageView) view
					.findViewById(R.id.updateList_item_avatar);
			TextView cardUpdateTimeTextView = (TextView) view
					.findViewById(R.id.updateList_item_updateTime);

			// Column 1 is sync_cid in the freshenList projection; it is matched against each
			// entry's mVCF_ID, and the search stops at the first match.
			String card_id = cursor.getString(1);// 名片VCF_CID
			for (int i = 0; i < cardUpdateList.size(); i++) {
				CardUpdateEntity cardUpdateEntity = cardUpdateList.get(i);
				if (cardUpdateEntity.mVCF_ID.equals(card_id)) {
					String filterUpdateTime = String
							.format(getString(R.string.c_update_card_info_time),
									CardUpdateUtil.dateFormat(cardUpdateEntity.mUpdateTime));
					cardUpdateTimeTextView.setText(filterUpdateTime);

					view.setTag(R.id.cardUpdate_entity, cardUpdateEntity);
					break;
				}
			}

			String name = null;
			String head = null;
			String thumb = null;
			// Column 0 is the card's _id, used as the contact id for the detail query, the tag and
			// the auto-click.
			long contactId = cursor.getLong(0);
			
			Cursor cardInfoCursor = getCardInfoCursor(contactId);
			if (cardInfoCursor != null) {
				while(cardInfoCursor.moveToNext()){
					int type = cardInfoCursor.getInt(TYPE_INDEX);

					// The first row of each mimetype, the primary one, is kept.
					switch (type) {
					case 1:
						if (name == null) name = cardInfoCursor.getString(DISPLAY_NAME_INDEX);
						break;
					case 15:
						if (head == null) head = cardInfoCursor.getString(HEAD_INDEX);
						break;
					case 12:
						if (thumb == null) thumb = cardInfoCursor.getString(THUMB_INDEX);
						break;
					default:
						continue;
					}
				}
				
				cardInfoCursor.close();
			}

			if (TextUtils.isEmpty(name))
				name = getActivity().getString(R.string.no_name_label);
			cardNameTextView.setText(name);

			// An avatar takes priority over the card thumbnail. The target image is cleared before
			// loading so a reused row does not show its previous picture while the load runs.
			if (head != null && head.trim().length() > 0) {
				cardThumbImageView.setVisibility(View.GONE);
				cardAvatarImageView.setVisibility(View.VISIBLE);
				cardAvatarImageView.setImageDrawable(null);
				mImageLocalLoader.load(head, cardAvatarImageView,
						new ImageLocalLoader.LoadCallback() {
							@Override
							public void onLoad(Bitmap img, ImageView pview) {
								pview.setImageBitmap(img);
							}
						});
			} else {
				cardThumbImageView.setVisibility(View.VISIBLE);
				cardAvatarImageView.setVisibility(View.GONE);
				cardThumbImageView.setImageDrawable(null);
				mImageLocalLoader.load(thumb, cardThumbImageView,
						new ImageLocalLoader.LoadCallback() {
							@Override
							public void onLoad(Bitmap img, ImageView pview) {
								pview.setBackgroundResource(R.drawable.holder_card_contact_label);
								pview.setImageBitmap(img);
							}
						});
			}

			view.setTag(R.id.cardUpdate_contactId, contactId);

			// With performItemContactId -1, the first row bound is clicked. With a specific id,
			// only that row is clicked. The click goes through onItemClick to the activity, and
			// isFirst is cleared so later binds do not repeat it.
			if (isFirst
					&& (performItemContactId == -1 || performItemContactId == contactId)) {
				getListView().performItemClick(view, cursor.getPosition(),
						getItemId(cursor.getPosition()));
				isFirst = false;
				getListView().setItemChecked(cursor.getPosition(), true);
			}
		}

	}


	public interface OnCardUpdateListItemClick {
		public void onCardUpdateListItemClick(long contactId,
				CardUpdateEntity cardUpdateEntity);
	}

	public interface OnfreshenList {
		// 刷新列表
		public void onFreshenListAndPerformItemClick();
	}
	
	//全部更新的异步任务
	class UpdateAllCardsTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * Holds the list reference from the moment the task is created, not a copy of it.
		 */
		private Context context;
		private ArrayList<CardUpdateEntity> cardUpdateList;
		private ProgressDialogCompat progressDialog;

		public UpdateAllCardsTask(Context context,
				ArrayList<CardUpdateEntity> cardUpdateList) {
			this.context = context;
			this.cardUpdateList = cardUpdateList;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialogCompat(context);
			progressDialog.setMessage(context
					.getString(R.string.cardUpdate_updating));
			// The dialog cannot be cancelled and counts progress out of 100.
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// 下载更新新名片
			for (int i = 0; i < cardUpdateList.size(); i++) {

				CardUpdateEntity cardUpdateEntity = cardUpdateList.get(i);
				
				// Only entries whose new card file is missing are downloaded; after a successful
				// download, the message database is marked as downloaded.
				if (!CardUpdateUtil.isNewCardExist(cardUpdateEntity.mVCF_ID)) {
					try {
						CardUpdateUtil.downloadNewCard(cardUpdateEntity.mToken,
								cardUpdateEntity.mVCF_ID);
						
						//这里需要将消息数据库中的下载状态更新
						MessageUtil.updateCardUpdateDownloadStatus(context,  cardUpdateEntity.mVCF_ID);
					} catch (TianShuException e) {
						int errorCode = e.getErrorCode();
						// Error codes -1 and -2 also cancel that card's update. Any failure skips
						// the entry without publishing progress.
						if(errorCode == -2 || errorCode == -1){
							CardUpdateUtil.cancelCardUpdate(context,cardUpdateEntity.mVCF_ID);
						}
						
						CardUtils.debug(TAG, "UpdateAllCardsTask TianShuException errorCode:" + errorCode + ",errorMsg" + e.getErrorMsg());
						
						continue;
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}

				// 更新
				try {
					// Applies the new card and then confirms its message; a failure in either step
					// skips the progress update for that entry.
					CardUpdateUtil.updateNewCard(context, cardUpdateEntity);
					CardUpdateUtil.confirmMessage((BcrApplication) getActivity()
							.getApplication(), cardUpdateEntity.mMessageId);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}

				// Progress is the share of entries processed so far. With 3 entries, finishing the
				// second gives (2/3)*100 = 66.67, truncated to 66. Skipped entries publish
				// nothing, so the bar can stop short of 100.
				int progress = (int) ((i + 1) * 1.0f / cardUpdateList.size() * 100);
				publishProgress(progress);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Reloads the list so entries that were applied disappear from it.
			freshenList();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}
	}

}
