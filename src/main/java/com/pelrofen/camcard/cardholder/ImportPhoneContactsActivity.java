/*
 * Lists the phone's contacts in a multi-choice list and copies the chosen ones into the card
 * holder's own provider. onStart loads the contacts cursor into the adapter. Row clicks and the
 * select-all menu keep the import button's count and the menu title in step. The import button, or
 * "yes" in the back-press dialog, starts ImportContactTask. That task collects the checked contact
 * ids and their group memberships on the UI thread, then runs in the background. There it loads
 * card templates and saves each contact as a card row, category relation, content rows, drawn card
 * image and system-contact link. Progress, closing and the no-selection toast are sent through
 * mHandler. maxProgress, templates and mVCardEntry are shared across these steps, so templates
 * must be loaded before any card is drawn.
 */
package com.pelrofen.camcard.cardholder;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camcard.provider.CardContacts.CardContent;
import com.pelrofen.camcard.provider.CardContacts.CardRelation;
import com.pelrofen.camcard.provider.CardContacts.CardTable;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import app.net.ShortUuid;
import com.pelrofen.util.ContactManager;
import com.pelrofen.vcard.VCardEntry;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImportPhoneContactsActivity extends ActionBarActivity implements
		OnClickListener {
	Logger logger = Log4A.getLogger(TAG);
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int IMPORT_PROGRESS_DLG = 100;
	private static final int SELECT_CHANGE_DLG = 101;

	private static final String TAG = "ImportPhoneContactsActivity";

	/**
	 * Intent extra holding the category id for new cards; when it is absent onCreate stores -1,
	 * and save2CardRelation skips both -1 and -2.
	 */
	public static final String INTENT_DEFAULT_CATEGORY_ID = "ImportPhoneContactsActivity.intent_default_category_id";
	private ListView mListView;
	private Button importBtn;
	/**
	 * Row count of the last non-empty contacts cursor, used as the upper bound when counting
	 * checked positions; it stays 0 if no contacts were ever loaded.
	 */
	private int contactNum;
	private long mSelectedCateId;

	private static final int DRAWABLE_WIDTH = 80;
	private static final int DRAWABLE_HEIGHT = 80;

	private VCardEntry mVCardEntry;
	private List<CardTemplate> templates;

	/**
	 * Message codes for mHandler; the import loop sends them from the background thread so dialog
	 * and toast work runs on the thread that created the handler.
	 */
	private static final int MSG_UPDATE_PROGRESS = 1000;
	private static final int MSG_SHOW_PROGRESS = 1001;
	private static final int MSG_CLOSE_PROGRESS = 1002;
	private static final int MSG_SELECT_CONTACTS = 1003;
	private ProgressDialogCompat prgDlg;
	/**
	 * Number of contacts queued for import, set by getSelectedSystemAccounts and used as the
	 * progress dialog's maximum.
	 */
	private int maxProgress;

	ImageButton mSelectAllBtn = null;

	// contactId and systemAccount Class PhoneJob

	class PhoneJob {
		public PhoneJob(long id, String systemAccounts) {
			super();
			this.id = id;
			this.systemAccounts = systemAccounts;
		}

		public long id;
		public String systemAccounts;
		}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// For MSG_UPDATE_PROGRESS, arg1 is the 1-based count of contacts done. The max is set
			// again here because the dialog is created only once and keeps the max from its first
			// import.
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				if (prgDlg != null) {
					prgDlg.setMax(maxProgress);
					prgDlg.setProgress(msg.arg1);
				}
				break;
			case MSG_SHOW_PROGRESS:
				showDialog(IMPORT_PROGRESS_DLG);
				break;
			// Sent after every selected contact is saved; ends the activity.
			case MSG_CLOSE_PROGRESS:
				if (prgDlg != null) {
					prgDlg.dismiss();
				}
				finish();
				break;
			// Sent when nothing was selected; the progress dialog already shown by onPreExecute is
			// dismissed and the activity stays open.
			case MSG_SELECT_CONTACTS:
				if (prgDlg != null) {
					prgDlg.dismiss();
				}
				Toast.makeText(ImportPhoneContactsActivity.this, R.string.no_contacts_selected, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The sparse array's size only decides whether anything is recorded;
			// updateImportBtnText recounts the entries that are true.
			SparseBooleanArray sba = mListView.getCheckedItemPositions();
			CheckedTextView ct = (CheckedTextView) arg1
					.findViewById(R.id.nameTextView);
			// Copies the list's checked state for the clicked position onto the row's
			// CheckedTextView.
			ct.setChecked(mListView.isItemChecked(arg2));
			if (sba != null) {
				int size = sba.size();
				logger.debug("mOnItemClickListener check state=" + sba.get(arg2) + " size=" + size + " arg2 =" + arg2);
				boolean showNum = size > 0;
				updateImportBtnText(showNum, size, sba);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On tablets the window is wrapped as a dialog before the layout is set.
		if (CardUtils.isTabletDevice(this)) {
  			wrapDialog(getWindow());
  		}
		setContentView(R.layout.import_contacts);
		Drawable bg = getResources()
				.getDrawable(R.drawable.actionbar_background_company);
		getSupportActionBar().setBackgroundDrawable(bg);
		mSelectedCateId = getIntent().getLongExtra(INTENT_DEFAULT_CATEGORY_ID,
				-1);
		importBtn = (Button) findViewById(R.id.importSaveButton);
		importBtn.setOnClickListener(this);
		findViewById(R.id.importDiscardButton).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.importListView);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The adapter starts with no cursor. initContactAdapter supplies one in onStart, and
		// onStop's changeCursor(null) closes it, so each start queries again.
		MyContactAdapter mContactAdapter = new MyContactAdapter(this,
				R.layout.import_contact_list_item, null, new String[] { Phone.DISPLAY_NAME },
				new int[] { R.id.nameTextView });
		mListView.setAdapter(mContactAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setFastScrollEnabled(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
		initContactAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One second after resume, the button label and select-all title are rebuilt from whatever
		// positions the list reports as checked at that time.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				SparseBooleanArray sba = mListView.getCheckedItemPositions();
				if (sba != null) {
					int size = sba.size();
					boolean showNum = size > 0;
					updateImportBtnText(showNum, size, sba);
				}
			}
		}, 1000);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		((MyContactAdapter) mListView.getAdapter()).changeCursor(null);
	}

	/**
	 * With sba, counts true entries among positions 0..contactNum-1. For example, contactNum 5
	 * with positions 0 and 2 true gives "(2)" and keeps the select-all title; all 5 true switches
	 * it to unselect. With a null sba, as sent by setListAllItemCheckedState, size is shown
	 * directly. showNum false gives the plain label and resets select-all.
	 */
	private void updateImportBtnText(boolean showNum, int size,
			SparseBooleanArray sba) {
		if (showNum) {
			if (sba != null) {
				int num = 0;
				for (int index = 0; index < contactNum; index++) {
					if (sba.get(index)) {
						num++;
					}
				}
				if (num > 0) {
					importBtn.setText(getString(R.string.import_contact_btn)
							+ " (" + num + ")");
				} else {
					importBtn.setText(getString(R.string.import_contact_btn));
				}
				updateSelectAllBtn(num == contactNum);

			} else {
				importBtn.setText(getString(R.string.import_contact_btn) + " ("
						+ size + ")");
				updateSelectAllBtn(size == contactNum);
			}
		} else {
			importBtn.setText(getString(R.string.import_contact_btn));
			updateSelectAllBtn(false);

		}
	}

	/**
	 * The title and isCheckedAll change only once the menu item exists; before onCreateOptionsMenu
	 * runs, the call does nothing.
	 */
	private void updateSelectAllBtn(boolean b) {
		if (mSelectAllMenuItem != null) {
			if (b) {
				mSelectAllMenuItem.setTitle(R.string.c_label_unselect_all);

			} else {
				mSelectAllMenuItem.setTitle(R.string.c_label_select_all);
			}
			isCheckedAll = b;
		}
	}

	/**
	 * Queries every contact with the projection _id then display name; bindView reads columns 0
	 * and 1 in that order. An empty cursor is closed and the adapter keeps its previous cursor and
	 * contactNum. A null cursor only shows a toast.
	 */
	private void initContactAdapter() {
		String selection = null;
		String sortOrder = null;
		String projection[] = { BaseColumns._ID, Phone.DISPLAY_NAME };    
		Cursor cursor = null;
        cursor = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, projection,
				selection, null, sortOrder);

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				MyContactAdapter mContactAdapter = (MyContactAdapter) mListView
						.getAdapter();
				mContactAdapter.changeCursor(cursor);
				contactNum = cursor.getCount();
			} else {
				cursor.close();
			}
		}  else {
			Toast.makeText(this, R.string.no_phone_contact, Toast.LENGTH_LONG).show();
		}

	}

	class MyContactAdapter extends SimpleCursorAdapter {
		Cursor mCursor;

		public MyContactAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			mCursor = c;
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			logger.debug("bindView id=" + cursor.getLong(0) + " name=" + cursor.getString(1));
			CheckedTextView checkTV = (CheckedTextView) view
					.findViewById(R.id.nameTextView);
			long contactId = cursor.getLong(0);
			view.setTag(contactId);
			String name = cursor.getString(1);
			if (name == null) {
				name = getString(R.string.no_name_label);
			}
			name = STRING_SPACE + name;
			checkTV.setText(name);
			checkTV.setChecked(mListView.isItemChecked(cursor.getPosition()));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.importDiscardButton:
			finish();
			break;
		case R.id.importSaveButton:
			startImportContactTask();
			break;

		}

	}

	/**
	 * Each call starts a new task, so every click of the import button runs a separate import.
	 */
	private void startImportContactTask() {
		ImportContactTask importTask = new ImportContactTask();
		importTask.execute();
	}

	MenuItem mSelectAllMenuItem;
	private boolean isCheckedAll = false;
	/**
	 * Checks or unchecks every adapter position, then passes a null array so the label shows the
	 * full count. For example, 5 rows selected give "(5)" and the unselect title; clearing gives
	 * the plain label.
	 */
	private void setListAllItemCheckedState(boolean b) {
		ListAdapter adapter = mListView.getAdapter();
		if (adapter != null) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				mListView.setItemChecked(i, b);
			}
			updateImportBtnText(b, count, null);
		}
	}

	/**
	 * onPreExecute reads the list selection on the UI thread before doInBackground runs.
	 * initDrawCardParam must finish before the import so drawCardAndSave has templates.
	 */
	class ImportContactTask extends AsyncTask {
		ArrayList<PhoneJob> selectedContactAccounts;

		@Override
		protected void onPreExecute() {
			selectedContactAccounts = getSelectedSystemAccounts();
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		}

		@Override
		protected Object doInBackground(Object... params) {
			initDrawCardParam();
			importSelectedContacts(selectedContactAccounts);
			return null;
		}

	}

	// contactId and systemAccounts
	private void importSelectedContacts(ArrayList<PhoneJob> selectedContactAccounts) {
		if (selectedContactAccounts != null && selectedContactAccounts.size() > 0) {
			int max = selectedContactAccounts.size();
			for (int i = 0; i < max; i++) {
				long id = selectedContactAccounts.get(i).id;
				logger.debug("importSelectedContacts contactId=" + id);
				String systemAccounts = selectedContactAccounts.get(i).systemAccounts;
				savePhoneContact2CardHolder(id, systemAccounts);
				mHandler.sendMessage(Message.obtain(mHandler,
						MSG_UPDATE_PROGRESS, i + 1, 0));
			}
			CardContacts.requestSync(getApplicationContext());
			mHandler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
		} else {
			mHandler.sendEmptyMessage(MSG_SELECT_CONTACTS);
		}

	}

	/**
	 * Loads card templates from the card.zip asset. On IOException templates stays null and
	 * drawCardAndSave draws nothing, but the contacts are still imported.
	 */
	private void initDrawCardParam() {
		InputStream is;
		try {
			is = this.getAssets().open("card.zip");
			CardDraw.init(null, is);
			templates = CardDraw.getCardTemplates();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getCheckItemIds yields the _id of each checked row, and each id is queried for its
	 * group-membership rows. For example, contact 42 in groups 3 and 7 gives "_:42:3:7;", and one
	 * with no groups gives "_:42;". A null cursor drops that contact. maxProgress is set as a side
	 * effect, including when onBackPressed calls this.
	 */
	private ArrayList<PhoneJob> getSelectedSystemAccounts() {
		ArrayList<PhoneJob> selectedContactIdAccounts = new ArrayList<PhoneJob>();
		long[] ids = mListView.getCheckItemIds();
		for (int i = 0; i < ids.length; i++) {
			Cursor systemCursor = getContentResolver().query(Data.CONTENT_URI, 
					new String[] {CommonDataKinds.GroupMembership.GROUP_ROW_ID}, 
					Data.CONTACT_ID + "=" + ids[i]
					+ " AND " + Data.MIMETYPE + "='" + CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'",
							null, null);
			if (systemCursor != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("_:" + ids[i]);
				while (systemCursor.moveToNext()) {
					String groupid = systemCursor.getString(0);
					sb.append(":" + groupid);
						}
				sb.append(";");
				CardUtils.debug(TAG, "getSelectedSystemAccounts selectedContactIdAccounts " + sb.toString());
				selectedContactIdAccounts.add(new PhoneJob(ids[i], sb.toString()));
				systemCursor.close();
					}
				}
		maxProgress = selectedContactIdAccounts.size();
		return selectedContactIdAccounts;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.select_all, menu);
		// Kept so updateSelectAllBtn can retitle the item when the selection changes.
		mSelectAllMenuItem = menu.findItem(R.id.menu_select_all);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_select_all:
			// setListAllItemCheckedState also reaches updateSelectAllBtn, which sets the same
			// title and flag; the lines after it repeat that result.
			isCheckedAll = ! isCheckedAll;
			setListAllItemCheckedState(isCheckedAll);
			if (isCheckedAll) {
				item.setTitle(R.string.c_label_unselect_all);
			} else {
				item.setTitle(R.string.c_label_select_all);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The framework creates each dialog id once and reuses it, so setMax here only sees
	 * maxProgress from the first import. In the selection dialog, "yes" runs the import and "no"
	 * closes the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case IMPORT_PROGRESS_DLG:
			prgDlg = new ProgressDialogCompat(this);
			prgDlg.setMessage(getString(R.string.import_ing));
			prgDlg.setCancelable(false);
			prgDlg.setMax(maxProgress);
			prgDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
			dlg = prgDlg;
			break;
		case SELECT_CHANGE_DLG:
			DialogHelper.Builder builder = new DialogHelper.Builder(this);
			builder.setTitle(R.string.dlg_title);
			builder.setMessage(R.string.select_contact_change);
			builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startImportContactTask();
				}
			});
			builder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
					
				}
			});
			dlg = builder.create();
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	/**
	 * Three spaces put before each contact name in the list rows.
	 */
	private static final String STRING_SPACE = "   ";

	/**
	 * Nothing is written if the contact's Data query fails or returns no rows. Otherwise the card
	 * row and category relation are created first, and a failed card insert stops the import for
	 * that contact. Each Data row then adds one CardContent insert tied to cardId, whatever its
	 * kind, with content_mimetype codes 2 phone, 5 email, 6 IM, 8 note, 9 nickname, 7 website, 11
	 * event, 4 organization and 3 postal. The same values fill mVCardEntry for drawing, and a
	 * final name row with code 1 is added after the loop.
	 */
	private void savePhoneContact2CardHolder(long id, String systemAccounts) {
		Cursor detailCursor = null;
		try {
			detailCursor = getContentResolver().query(Data.CONTENT_URI,
					null, Data.CONTACT_ID + "=" + id, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("savePhoneContact2CardHolder()", e);
		}

		if (detailCursor == null) {
			return;
		}
		logger.error("count " + detailCursor.getCount());
		if (detailCursor.getCount() < 1) {
			detailCursor.close();
			return;
		}
		long cardId = save2CardTable(id);

		if (cardId > 0) {
			save2CardRelation(cardId);
		} else {
			detailCursor.close();
			return;
		}
		long nFlag = System.currentTimeMillis();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int type_index, data_index, sub_type_index, label_flag;
		// The query used a null projection, so every Data column is present and indexes are looked
		// up by name.
		type_index = detailCursor.getColumnIndex(Data.MIMETYPE);
		data_index = detailCursor.getColumnIndex(Data.DATA1);
		sub_type_index = detailCursor.getColumnIndex(Data.DATA2);
		label_flag = detailCursor.getColumnIndex(Data.DATA3);
		// Fallback display names from the last nickname, email and phone row seen.
		String tempName[] = new String[3]; // "nickname", "email", "telephone"

		String nameInfoSave[] = new String[6]; // data4: prefix; data2: first
												// name; data5: middle name;
												// data3: last name data6:
												// suffix; data1: display name

		if (mVCardEntry != null)
			mVCardEntry = null;
		// A fresh entry for each contact; drawCardAndSave reads it after the batch succeeds.
		mVCardEntry = new VCardEntry();


		// The first organization row is marked is_primary. Company pinyin is written only if that
		// first row has a non-blank company, so a later row's company is never used.
		boolean has_primary_org = false;
		while (detailCursor.moveToNext()) {
			String Type = detailCursor.getString(type_index);

			int subtype = detailCursor.getInt(sub_type_index);
			String label = detailCursor.getString(label_flag);
			if (!TextUtils.isEmpty(label)) {
				// Trims the label and removes newlines, tabs, colons and semicolons.
				label = label.trim().replaceAll("\n|\t|:|;", ""); //filter some chars
			}
			String data = detailCursor.getString(data_index);
			logger.error("data " + data);
			Builder option = ContentProviderOperation
					.newInsert(CardContent.CONTENT_URI);
			option.withValue("contact_id", cardId);
			// Subtype 0 is a custom type. Without a label it becomes 1; with one, the label is
			// stored in data3.
			if (subtype == 0) {
				if (TextUtils.isEmpty(label)) {
					subtype = 1;
				} else {
					option.withValue("data3", label);
				}
			}
			if (Type.equals(Phone.CONTENT_ITEM_TYPE)) {
				option.withValue("content_mimetype", 2);
				// Special phone types are stored as custom type 0, with the label taken from the
				// row or from CardUtils' string for that type.
				if (CardUtils.isSpecialPhoneType(subtype)) {
					if (TextUtils.isEmpty(label)) {
						label = getString(CardUtils.getSpecialPhoneTypeStringId(subtype));
					}
					option.withValue("data3", label);
				
					subtype = 0;
				}
				option.withValue("data2", subtype);
				option.withValue("data1", data);
				tempName[2] = data;
				mVCardEntry.addPhone(subtype, data, label, false);
			} else if (Type.equals(Email.CONTENT_ITEM_TYPE)) {
				// Email subtype 4, Email.TYPE_MOBILE, is stored as custom type 0 with a localized
				// mobile label.
				if (subtype == 4) {
					label = getString(R.string.email_type_mobile);
					option.withValue("data3", label);
					subtype = 0;
				}
				option.withValue("content_mimetype", 5);
				option.withValue("data2", subtype);
				option.withValue("data1", data);
				tempName[1] = data;
				mVCardEntry.addEmail(subtype, data, label, false);
			} else if (Type.equals(Im.CONTENT_ITEM_TYPE)) {
				option.withValue("content_mimetype", 6);
				// The protocol comes from DATA5 and is mapped by CardUtils.protocolToLocal. The
				// custom protocol name from DATA6 goes into both data3 and data5.
				int protocolType = detailCursor.getInt(detailCursor
						.getColumnIndex(Data.DATA5));
				protocolType = CardUtils.protocolToLocal(protocolType);

				option.withValue("data2", protocolType);
				option.withValue("data1", data);
				String other = detailCursor.getString( detailCursor
						.getColumnIndex(Data.DATA6));
				option.withValue("data3", other);
				option.withValue("data5", other);
				mVCardEntry.addIm(protocolType, label, 0, data, false);
			} else if (Type.equals(Note.CONTENT_ITEM_TYPE)) {
				option.withValue("content_mimetype", 8);

				option.withValue("data1", data);
				mVCardEntry.addNote(data);
			} else if (Type.equals(Nickname.CONTENT_ITEM_TYPE)) {
				option.withValue("content_mimetype", 9);
				option.withValue("data1", data);
				tempName[0] = data;
				mVCardEntry.addNickName(data);
			} else if (Type.equals(Website.CONTENT_ITEM_TYPE)) {
				option.withValue("content_mimetype", 7);

				option.withValue("data2", subtype);
				option.withValue("data1", data);
				mVCardEntry.addWebSite(subtype, label, data);
			} else if (Type.equals(Event.CONTENT_ITEM_TYPE)) {
				option.withValue("content_mimetype", 11);
				option.withValue("data2", subtype);

				// Parsing and formatting again normalizes the date, for example "1990-1-5" becomes
				// "1990-01-05". A date the pattern cannot parse leaves data1 unset and skips the
				// vCard event, but the row's insert is still added.
				SimpleDateFormat datesdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date;
				try {
					date = datesdf.parse(data);
					String dt = datesdf.format(date);
					option.withValue("data1", dt);
					mVCardEntry.addEvent(subtype, dt, label, false);
				} catch (ParseException e) {
					CardUtils.error(TAG, "parse date error! " + e);
					e.printStackTrace();
				}

			} else if (Type.equals(Organization.CONTENT_ITEM_TYPE)) {
				String company = detailCursor.getString(detailCursor
						.getColumnIndex(Organization.DATA1));

				String department = detailCursor.getString(detailCursor
						.getColumnIndex(Organization.DATA5));

				String position = detailCursor.getString(detailCursor
						.getColumnIndex(Organization.DATA4));

				option.withValue("content_mimetype", 4);
				option.withValue("data2", subtype);
				option.withValue("data6", company);
				option.withValue("data5", department);
				option.withValue("data4", position);

				// Joins the non-null parts with spaces. For example, "Acme", "Sales" and null give
				// "Acme Sales"; a null company with "Sales" gives " Sales".
				String unionall = "";
				if (company != null)
					unionall += company;
				if (department != null)
					unionall = unionall + " " + department;
				if (position != null)
					unionall = unionall + " " + position;

				option.withValue("data1", unionall);

				mVCardEntry.addNewOrganization(4, label, company,
						department, position, "", false);

				if (company != null && company.trim().length() > 0
						&& !has_primary_org) {
					ContentValues value = new ContentValues();
					value.put("sort_comapny_pinyin",
								CardUtils.getCompanyPinyin(company));
					getContentResolver().update(CardTable.CONTENT_URI, value,
								"_id = " + cardId, null);
				}
				if (!has_primary_org) {
					option.withValue("is_primary", true);
					has_primary_org = true;
				}

			} else if (Type.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {

				// Neighborhood is passed only to the vCard entry; the stored postal row has no
				// field for it.
				String POBox = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredPostal.DATA4));
				String Neighborhood = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredPostal.DATA6));
				String City = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredPostal.DATA7));
				String State = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredPostal.DATA8));
				String PostalCode = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredPostal.DATA9));
				String Country = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredPostal.DATA10));

				String FullAddress = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredPostal.DATA1));
				option.withValue("content_mimetype", 3);
				option.withValue("data2", subtype);
				option.withValue("data4", POBox);
				option.withValue("data8", PostalCode);
				option.withValue("data7", State);
				option.withValue("data6", City);
				option.withValue("data9", Country);
				option.withValue("data1", FullAddress);
				mVCardEntry.addPostal(subtype, POBox, Neighborhood, City,
						State, Country, PostalCode, label, false);
			} else if (Type.equals(StructuredName.CONTENT_ITEM_TYPE)) {
				// Slots in order: prefix, given, middle, family, suffix, display name.
				nameInfoSave[0] = detailCursor
						.getString(detailCursor
								.getColumnIndex(StructuredName.DATA4));
				nameInfoSave[1] = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredName.DATA2));
				nameInfoSave[2] = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredName.DATA5));
				nameInfoSave[3] = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredName.DATA3));
				nameInfoSave[4] = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredName.DATA6));
				nameInfoSave[5] = detailCursor.getString(detailCursor
						.getColumnIndex(StructuredName.DATA1));
				mVCardEntry.addNames(nameInfoSave[3], nameInfoSave[1], nameInfoSave[2], nameInfoSave[4], nameInfoSave[0]);
				logger.debug("1 DISPLAY_NAME=" + nameInfoSave[5]);
			}
			ops.add(option.build());
		}
		detailCursor.close();
		// fall back to nickname, email, then phone as display name
		int j = 0;
		while (nameInfoSave[5] == null) {
			nameInfoSave[5] = tempName[j];
			if (++j > 2) {
				break;
			}		
		}
		logger.debug("2 DISPLAY_NAME=" + nameInfoSave[5]);
		// Sort pinyin is written only for a non-blank display name.
		if (nameInfoSave[5] != null && nameInfoSave[5].trim().length() > 0) {
			ContentValues value = new ContentValues();
			value.put("sort_name_pinyin", CardUtils.getStringPinyin(nameInfoSave[5], false));
			getContentResolver().update(CardTable.CONTENT_URI, value,
					"_id = " + cardId, null);
		}
		Builder option = ContentProviderOperation
				.newInsert(CardContent.CONTENT_URI);
		option.withValue("contact_id", cardId);
		option.withValue("content_mimetype", 1);
		option.withValue("data4", nameInfoSave[0]);
		option.withValue("data2", nameInfoSave[1]);
		option.withValue("data5", nameInfoSave[2]);
		option.withValue("data3", nameInfoSave[3]);
		option.withValue("data6", nameInfoSave[4]);
		option.withValue("data1", nameInfoSave[5]);
		option.withValue("data8", CardUtils.getStringPinyin(nameInfoSave[3], true));
		option.withValue("data7", CardUtils.getStringPinyin(nameInfoSave[1], false));
		ops.add(option.build());
		// The card image and system-contact link are saved only after the batch succeeds. If the
		// batch fails, deleteImportedCard removes the card row, its relation and any content rows,
		// including the photo row from save2CardTable.
		try {
			getContentResolver().applyBatch(CardContacts.AUTHORITY, ops);
			drawCardAndSave(cardId);
			ContactManager systemContactsManager = new ContactManager(getApplicationContext());
			systemContactsManager.saveSystemContactIds(cardId, systemAccounts);
		} catch (RemoteException e) {
			e.printStackTrace();
			deleteImportedCard(cardId);
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			deleteImportedCard(cardId);
		}
	}

	/**
	 * Content and relation rows are deleted by contact_id before the card row is deleted by its
	 * own _id.
	 */
	private void deleteImportedCard(long cardId) {
		ContentResolver cr = getContentResolver();
		String[] args = new String[] { String.valueOf(cardId) };
		cr.delete(CardContent.CONTENT_URI, "contact_id = ?", args);
		cr.delete(CardRelation.CONTENT_URI, "contact_id = ?", args);
		cr.delete(CardTable.CONTENT_URI, "_id = ?", args);
	}

	/**
	 * Draws with the first template only. The full image (quality 90) and thumbnail (quality 100)
	 * share one generated file name in two folders. Two content rows are then added: code 14 with
	 * the template id, and code 12 with the image path, a null data2 and the thumbnail path.
	 * OutOfMemoryError skips the image rows and keeps the card.
	 */
	private void drawCardAndSave(long cardId) {
		if (templates != null && templates.size() >= 1) {
			try {
				Bitmap bmp = CardDraw.drawCard(mVCardEntry, templates.get(0));
				if (bmp != null) {
					String idString = ShortUuid.gen() + ".jpg";

					// save card
					String name = Const.BCR_IMG_STORAGE_DIR + idString;
					CardUtils.storeBitmap(name, bmp, 90);
					String pmFullName = null;
					Bitmap img = CardUtils.getCardThumbFromBitmap(this, bmp);
					bmp.recycle();
					bmp = null;
					String thumbnailPath = Const.BCR_IMG_THUMBNAIL_FOLDER
							+ idString;
					CardUtils.storeBitmap(thumbnailPath, img, 100);
					img.recycle();
					img = null;
					ContentValues value = new ContentValues();
					value.put("content_mimetype", 14);
					value.put("contact_id", cardId);
					value.put("data1", templates.get(0).getId());
					ContentResolver cr = getContentResolver();
					Uri uri = cr.insert(CardContent.CONTENT_URI, value);
					value.clear();
					value.put("contact_id", cardId);
					value.put("content_mimetype", 12);
					value.put("data1", name);
					value.put("data2", pmFullName);
					value.put("data5", thumbnailPath);
					uri = cr.insert(CardContent.CONTENT_URI, value);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Copies the contact's photo blob, if any, into the thumbnail folder through ISEncryptFile,
	 * named from the current date plus the system id. Blobs over 15360 bytes are decoded, scaled
	 * with CardUtils.scaleBitmap(…, 96) and re-encoded as JPEG; smaller ones are written
	 * unchanged. Any failure clears the path, so no photo row is added. The card row is then
	 * inserted, and the return value is -1 when the insert returns no URI.
	 */
	private long save2CardTable(long systemId) {
		ContentValues aValue = new ContentValues();
		Cursor photoCs = null;

		try {
			photoCs = getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO },
				Data.CONTACT_ID + " = " + systemId + " AND " + Data.MIMETYPE + " = \"" + Photo.CONTENT_ITEM_TYPE
					+ "\"", null, null);
		} catch(IllegalStateException ex) {
			logger.error("save2CardTable", ex);
		}

		String fullPathName = null;
		if (photoCs != null) {
			if (photoCs.moveToFirst()) {
				byte[] ridStr;
				ridStr = photoCs.getBlob(0);
				photoCs.close();
				if (ridStr != null) {
					ISEncryptFile.FileOutputStream outStream = null;
					try {
						String fileName = CardUtils.getDateAsName() + systemId;
						fullPathName = Const.BCR_IMG_THUMBNAIL_FOLDER
								+ fileName;

						outStream = new ISEncryptFile.FileOutputStream(
								fullPathName);
						// large photos are scaled down before saving
						if (ridStr.length > 15360) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(
									ridStr, 0, ridStr.length);
							Bitmap bitmapSmall = CardUtils.scaleBitmap(bitmap, 96);
							bitmap.recycle();
							bitmap = null;
							bitmapSmall.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
							outStream.close();
							bitmapSmall.recycle();
							bitmapSmall = null;
						} else {
							outStream.write(ridStr);
							outStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						CardUtils.safeClose(outStream);
						fullPathName = null;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						CardUtils.safeClose(outStream);
						fullPathName = null;
						System.gc();
					}

				}
				logger.debug("get photo");
			}
			photoCs.close();
		}

		aValue.put("card_source", 6);
		aValue.put("created_date", System.currentTimeMillis());
		aValue.put("sys_contact_id", systemId);
		aValue.put("sync_state", 5);
		Uri uri = getContentResolver().insert(CardTable.CONTENT_URI, aValue);

		long cardId = -1;
		if (uri != null) {
			cardId = ContentUris.parseId(uri);
		}
		logger.debug("save2CardTable uri=" + uri);
		if (fullPathName != null) {
			aValue.clear();
			aValue.put("contact_id", cardId);
			aValue.put("data1", fullPathName);
			// Photo row, content_mimetype 15, pointing at the saved thumbnail file.
			aValue.put("content_mimetype", 15);
			uri = getContentResolver().insert(CardContent.CONTENT_URI, aValue);

		}
		return cardId;
	}

	private void save2CardRelation(long cardId) {
		ContentValues aValue = new ContentValues();
		// A relation row is added only when the category id is neither -1 nor -2.
		if (mSelectedCateId != -1 && mSelectedCateId != -2) {
			aValue.put("contact_id", cardId);
			aValue.put("group_id", mSelectedCateId);
			getContentResolver().insert(CardRelation.CONTENT_URI, aValue);
		}
	}

	@Override
	public void onBackPressed() {
		// Any checked contact opens the import-or-discard dialog; with none checked, back just
		// closes. The check runs the full group-membership queries and also sets maxProgress.
		ArrayList<PhoneJob> selectContactIds = getSelectedSystemAccounts();
		if (selectContactIds != null && selectContactIds.size() > 0) {
			showDialog(SELECT_CHANGE_DLG);
		} else {
			finish();
		}
	}
}
