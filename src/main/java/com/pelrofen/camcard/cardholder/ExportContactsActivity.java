/*
 * Exports business cards stored in the app's card provider into the Android system contacts.
 * onCreate reads card ids from the intent, shows a preview (one card's name and image, or a count
 * of cards) and embeds an account chooser fragment. Its OK callback starts SaveContactsTask, which
 * shows a progress dialog, runs exportToContacts on a worker thread, then finishes the activity
 * with RESULT_OK. The worker hands each card to ContactManager and posts percentages to mHandler,
 * which updates the dialog on the main thread. saveToSysDb turns one card's data cursor into a
 * single ContactsContract batch for one account, folding fields an Exchange account cannot hold
 * into a note, and returns the new raw contact id or -1.
 */
package com.pelrofen.camcard.cardholder;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.AccountData;
import app.address.AddressEntry;
import app.address.ContactEntry;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.util.ContactManager;
import com.pelrofen.view.AccountSelectedDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExportContactsActivity extends ActionBarActivity implements AccountSelectedDialog.OnChooseClickListener{
    public static final String TAG = "ExportContactsActivity";
    public static final String INTENT_CONTACT_THUMB = "ExportContactsActivity.thumb";
    /**
     * Intent key for a Serializable ArrayList<Long> of card ids; onCreate casts the extra to that
     * type and closes the activity when it is missing or empty.
     */
    public static final String INTENT_CONTACTS_IDS = "ExportContactsActivity.contacts.ids";
    public static final String INTENT_TITLE = "ExportContactsActivity.title";
    public static final String INTENT_CONTACT_HEAD ="contact_head";
    Logger logger = Log4A.getLogger(TAG);
    /**
     * Posted by saveToSysDb when the contacts batch fails with an SQLite error; the handler shows
     * a toast and closes the progress dialog.
     */
    private static final int MSG_DB_FULL = 12;

    private static final int MSG_UPDATE_PROGRESS = 10;
    private static final int MSG_CLOSE_PROGRESS = 11;
    /**
     * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog
     * for it.
     */
    private static final int PROGRESS_DLG = 1;
    /**
     * Set in onCreateDialog and read by mHandler to show progress from the worker thread.
     */
    private ProgressDialogCompat mPDlg;

    /**
     * Filled in onCreate on the main thread and read again by exportToContacts on the worker
     * thread.
     */
    private ArrayList<Long> mCardIds;

    private String accountName, accountType, groupText;

    private ArrayList<Integer> posArray, mGroupIdArray;
    private ArrayList<String> groupTitles, groupInfo, groupSelectedTitles;
    private HashMap<Integer, String> mGroupTitlesMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(CardUtils.isTabletDevice(this)){
        	// On tablets the window goes through wrapDialog before the layout is set.
        	wrapDialog(getWindow());
        }
        setContentView(R.layout.export_to_contacts);

        FragmentManager fmMgr = getSupportFragmentManager();
        FragmentTransaction ft = fmMgr.beginTransaction();
        // The fragment fills the chooser container, and this activity, which implements the
        // dialog's OnChooseClickListener, is passed in, so the OK and cancel callbacks below
        // receive its result.
        Fragment fragment = AccountSelectedDialog.newInstance(
                true, false, null, true, false, this, false);
        ft.add(R.id.export_chooseAccount_container, fragment);
        ft.commit();

        // Unchecked cast: the extra must be an ArrayList<Long>, or this line throws.
        mCardIds = (ArrayList<Long>) this.getIntent().getSerializableExtra(INTENT_CONTACTS_IDS);
        if (mCardIds != null) {
            load(mCardIds);
        }
        // A missing or empty list closes the activity at once; an empty list has still passed
        // through load, which then shows a count of 0.
        if (mCardIds == null || (mCardIds != null && mCardIds.size() <= 0)) {
            finish();
        }
    }

    /**
     * Fills the preview: a single card shows its name and picture read from the card provider,
     * while several cards show a count with a placeholder image.
     */
    void load(ArrayList<Long>mCardIds){
    	String title = null;

    	Bitmap b = null;
    	ImageView iv = (ImageView) findViewById(R.id.exportThumbView);
        if(mCardIds.size() == 1){
        	String pathAvatar = null;
        	String pathThumb = null;
        	 Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mCardIds.get(0));
             // Column indexes used below: 1 is content_mimetype, 2 is data1 and 5 is data5.
             String[] projection = new String[] {
                     "_id",
                     "content_mimetype", "data1",
                     "data4", "data6",
                     "data5"};
             // name, thumbnail and card image rows
             String selection = "content_mimetype IN (15,1,12)";
             Cursor cursor = getContentResolver().query(uri, projection, selection, null,
                     "content_mimetype ASC ");
             if (cursor != null) {
                 while (cursor.moveToNext()) {
                     // Mimetype 1 gives the name from data1, 12 the thumbnail path from data5, and
                     // 15 the avatar path from data1.
                     switch (cursor.getInt(1)) {
                         case 1:
                             title = cursor.getString(2);
                             break;
                         case 12:
                             pathThumb = cursor.getString(5);
                             break;
                         case 15:
                             pathAvatar = cursor.getString(2);
                             break;
                         default:
                             break;
                     }
                 }
                 cursor.close();
                 // A card without a name row, or with an empty one, is shown with the no-name
                 // label.
                 if (TextUtils.isEmpty(title)){
                     title = getString(R.string.no_name_label);
                 }

                 // The avatar is preferred and shown as the image itself; when it is missing or
                 // fails to load, the card thumbnail or, failing that, the placeholder becomes the
                 // background, with the holder label drawn over it.
                 if (pathAvatar != null) {
                     b = CardUtils.loadBitmap(pathAvatar);
                 }
                 if (b != null) {
                     iv.setImageBitmap(b);
                 }else {
                     b = CardUtils.loadBitmap(pathThumb);
                     if (b == null) {
                         b = BitmapFactory.decodeResource(this.getResources(),
                                 R.drawable.qr_nocard);
                     }
                     iv.setBackgroundDrawable(new BitmapDrawable(b));
                     iv.setImageResource(R.drawable.holder_card_contact_label);
                 }
             }

        }else{
        	// For example, three ids give the title "3 " followed by the card category string.
        	title = mCardIds.size() + " " + getString(R.string.card_category_setting);
        	b = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.qr_nocard);
            iv.setBackgroundDrawable(new BitmapDrawable(b));
            iv.setImageResource(R.drawable.holder_card_contact_label);
        }

        TextView tv = (TextView) findViewById(R.id.export_title_note);
        // If the query returned a null cursor, title is still null here and the view gets null
        // text.
        tv.setText(title);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
	     case PROGRESS_DLG:
	    	 // showDialog creates this once and reuses it. The max is 100 to match the percentage
	    	 // values the worker posts.
	    	 mPDlg = new ProgressDialogCompat(this);
	         mPDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
	         mPDlg.setMax(100);
	         mPDlg.setMessage(getString(R.string.export_to_contacts)+"...");
	         mPDlg.setCancelable(false);
	         mPDlg.setProgress(0);
	         dialog = mPDlg;
	         break;

	     default:
	    	 dialog = super.onCreateDialog(id);
	         break;
		 }
		 return dialog;
	}

	@Override
	public void onChildItemClick() {
	}

	@Override
	public void onOkBtnClick(List<AccountData> checkedAccounts,
			boolean isBeforeSave) {
		// Each OK click starts a new task; doInBackground casts the list to ArrayList, so the
		// chooser must hand over an ArrayList.
		SaveContactsTask aTask = new SaveContactsTask();
        aTask.execute(checkedAccounts);
	}

	 /**
	  * Raw AsyncTask: onPreExecute and onPostExecute run on the main thread, and doInBackground
	  * runs on a worker thread that does the whole export.
	  */
	 class SaveContactsTask extends AsyncTask{

		@Override
		protected void onPreExecute() {
            // The dialog is shown before the worker starts, so mPDlg already exists when the first
            // progress message arrives.
            showDialog(PROGRESS_DLG);
		}

		@Override
		protected Object doInBackground(Object... params) {
			ArrayList<AccountData> accounts = (ArrayList<AccountData>) params[0];
			exportToContacts(accounts);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs after every card has been handled, so the activity always ends with RESULT_OK
			// here, even when a card was skipped.
			dismissDialog(PROGRESS_DLG);
			setResult(RESULT_OK);
			finish();

		}

	}

	@Override
	public void onCancelBtnClick() {
		// Cancel in the chooser leaves without exporting anything.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Created with the no-arg constructor during construction of the activity, so it is bound to
	 * the main looper, and messages sent from the worker are handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS: {
                    // Progress values are percentages from 0 to 100 in arg1, matching the dialog's
                    // max.
                    if (mPDlg != null && mPDlg.isShowing()) {
                        mPDlg.setProgress(msg.arg1);
                    }
                    break;
                }
                case MSG_DB_FULL:
                    Toast.makeText(ExportContactsActivity.this, R.string.db_full, Toast.LENGTH_LONG).show();
                    if (mPDlg.isShowing()) {
                        dismissDialog(PROGRESS_DLG);
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the worker thread. It writes each card in mCardIds to the system contacts for every
     * chosen account through ContactManager and reports progress as it goes.
     */
    private void exportToContacts(ArrayList<AccountData> allaccounts) {
        ContentResolver resolver = this.getContentResolver();
        ContactManager mManager = new ContactManager(this);
        long cardHolderId;
        if (mCardIds != null && mCardIds.size() > 0) {
            int size = mCardIds.size();
            // The first 5% is reported at once and the other 95% is split evenly between cards;
            // with 3 cards step is about 31.67.
            float step = (float) 95 / size;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, 5, 0));
            for (int i = 0; i < size; i++) {
                cardHolderId = mCardIds.get(i);
                Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardHolderId);
                // The cursor is only tested for null and then closed; a card whose query gives
                // null is skipped, and the progress for it is not posted.
                Cursor mCursor = resolver.query(uri, null, null, null, null);
                if (mCursor != null) {
                    mCursor.close();
                    // For each card, ContactManager first writes it into the system contacts for
                    // all chosen accounts, then savePid2CardHolder is called with the same card
                    // id.
                    mManager.replaceCamCardContact2SystemContact(cardHolderId, allaccounts);
                    mManager.savePid2CardHolder(cardHolderId);
                    // With 3 cards the values posted are 36, 68 and 100, since (int) truncates 5 +
                    // 31.67, 5 + 63.33 and 5 + 95.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, (int) (5 + (i + 1) * step), 0));
                }
            }
        }
    }

	/**
	 * Builds one ContentProviderOperation batch from a card's data rows for one account and
	 * applies it. It returns the id parsed from the raw contact insert, or -1 when the batch
	 * throws.
	 */
	long saveToSysDb(Cursor cursor, AccountData account) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // Operation 0 inserts the raw contact; every later insert back-references index 0 for its
        // RAW_CONTACT_ID, so this must stay first in the list.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);

        // An account of type "local" gets null account type and name, so the raw contact is not
        // tied to a sync account.
        boolean isLocal = account.getType().equals("local");
        builder.withValue(RawContacts.ACCOUNT_TYPE, isLocal ? null : account.getType());
        builder.withValue(RawContacts.ACCOUNT_NAME, isLocal ? null : account.getName());
        operationList.add(builder.build());

        for (GroupData gd : account.getGroups()) {
            if (gd.isChecked()) {
                long group_id = gd.getId();
                // Only checked groups with an id of 0 or more get a membership row.
                if (group_id > -1) {
                    ContentProviderOperation.Builder groupBuilders = ContentProviderOperation.newInsert(
                            android.provider.ContactsContract.Data.CONTENT_URI);
                    groupBuilders.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0);
                    groupBuilders.withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    groupBuilders.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, group_id);
                    operationList.add(groupBuilders.build());
                }
            }
        }

        // For Exchange accounts these flags let only the first website, organization, IM and
        // nickname become rows; later ones go to the note or, for nicknames, are dropped, and
        // addrNum keeps only two addresses.
        boolean hasWeb = false;
        boolean bExchangeAccount = account.isExchangeAccount();
        boolean hasOrg = false;
        boolean hasIm = false;
        boolean hasNick = false;
        int addrNum = 0;
        Resources res = getResources();
        StringBuilder addNote = new StringBuilder();
        String pathAvatar = null, pathThumb = null;
        // Column indexes are looked up once; the name, address and organization cases look up
        // their extra columns by name inside the loop.
        int mimetypeIdx = cursor.getColumnIndex("content_mimetype");
        int dataIdx = cursor.getColumnIndex("data1");
        int subtypeIdx = cursor.getColumnIndex("data2");
        int labelIdx = cursor.getColumnIndex("data3");
        if (cursor.moveToFirst()) {
            do {
            	ContentProviderOperation.Builder builders = ContentProviderOperation.newInsert(
                        android.provider.ContactsContract.Data.CONTENT_URI);
                builders.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0);

                int mimetypeId = cursor.getInt(mimetypeIdx);
                String data = cursor.getString(dataIdx);
                int subtypeId = cursor.getInt(subtypeIdx);
                String labelString = cursor.getString(labelIdx);
                // In a do-while, continue jumps to the while condition, so the cursor still
                // advances. Rows with empty data1 are skipped for every type, including name,
                // thumbnail and avatar rows.
                if (TextUtils.isEmpty(data)){
                    continue;
                }
                // A nonzero subtype replaces the stored label with the one CardUtils derives; only
                // subtype 0 keeps the card's own custom label.
                if (subtypeId != 0) {
                    labelString = CardUtils.getLabel(res, mimetypeId, subtypeId);
                }

                // The card mimetype codes map to ContactsContract kinds: 1 name, 2 phone, 3 postal
                // address, 4 organization, 5 email, 6 IM, 7 website, 8 note, 9 nickname, 11 event,
                // 12 thumbnail path, 15 avatar path.
                switch (mimetypeId) {
                    case 1: {
                        builders.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                        // Name parts come from data2 given, data3 family, data4 prefix, data5
                        // middle and data6 suffix; empty parts are left out.
                        String first_name = cursor.getString(cursor.getColumnIndex("data2"));
                        String last_name = cursor.getString(cursor.getColumnIndex("data3"));
                        String middle_name = cursor.getString(cursor.getColumnIndex("data5"));
                        String suffix_name = cursor.getString(cursor.getColumnIndex("data6"));
                        String prefix_name = cursor.getString(cursor.getColumnIndex("data4"));
                        if (!TextUtils.isEmpty(first_name)) {
                            builders.withValue(StructuredName.GIVEN_NAME, first_name);
                        }
                        if (!TextUtils.isEmpty(last_name)) {
                            builders.withValue(StructuredName.FAMILY_NAME, last_name);
                        }
                        if (!TextUtils.isEmpty(middle_name)) {
                            builders.withValue(StructuredName.MIDDLE_NAME, middle_name);
                        }
                        if (!TextUtils.isEmpty(suffix_name)) {
                            builders.withValue(StructuredName.SUFFIX, suffix_name);
                        }
                        if (!TextUtils.isEmpty(prefix_name)) {
                            builders.withValue(StructuredName.PREFIX, prefix_name);
                        }
                        logger.debug("fucking name " + first_name + "," + last_name);
                        operationList.add(builders.build());
                        break;
                    }
                    case 2:
                        if (!TextUtils.isEmpty(data)) {
                            builders.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                            builders.withValue(Phone.NUMBER, data);
                            builders.withValue(Phone.TYPE, subtypeId);
                            if (bExchangeAccount) {
                                // For Exchange, a phone whose subtype is already taken, or that
                                // has a custom subtype 0, is passed to the account through
                                // add2EntityList instead of becoming a row here.
                                if (account.isDupContentSubtype(Phone.CONTENT_ITEM_TYPE, mimetypeId, subtypeId) || (subtypeId == 0)) {
                                    account.add2EntityList(new ContactEntry(mimetypeId, subtypeId, labelString, data), res);
                                    continue;
                                }
                            } else {
                                // Elsewhere a custom label is written only for subtype 0,
                                // alongside TYPE 0.
                                if (subtypeId == 0) {
                                    if (!TextUtils.isEmpty(labelString)) {
                                        builders.withValue(Phone.LABEL, labelString);
                                    }
                                }
                            }
                            operationList.add(builders.build());
                        }
                        break;
                    case 5:
                        if (!TextUtils.isEmpty(data)) {
                            builders.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);

                            builders.withValue(CommonDataKinds.Email.DATA, data);
                            builders.withValue(CommonDataKinds.Email.TYPE, subtypeId);
                            if (bExchangeAccount) {
                                if (account.isDupContentSubtype(CommonDataKinds.Email.CONTENT_ITEM_TYPE, mimetypeId, subtypeId) || (subtypeId == 0)) {
                                    account.add2EntityList(new ContactEntry(mimetypeId, subtypeId, labelString, data), res);
                                    continue;
                                }
                            } else {
                                if (subtypeId == 0) {
                                    if (!TextUtils.isEmpty(labelString)) {
                                        builders.withValue(CommonDataKinds.Email.LABEL, labelString);
                                    }
                                }
                            }
                            operationList.add(builders.build());
                        }
                        break;
                    case 3: {
                        builders.withValue(CommonDataKinds.StructuredPostal.TYPE, subtypeId);
                        builders.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                        // Address parts come from data4 street, data6 city, data7 region, data8
                        // postcode and data9 country.
                        String street = cursor.getString(cursor.getColumnIndex("data4"));
                        String city = cursor.getString(cursor.getColumnIndex("data6"));
                        String region = cursor.getString(cursor.getColumnIndex("data7"));
                        String country = cursor.getString(cursor.getColumnIndex("data9"));
                        String post = cursor.getString(cursor.getColumnIndex("data8"));
                        builders.withValue(CommonDataKinds.StructuredPostal.TYPE, subtypeId);
                        if (!TextUtils.isEmpty(street)) {
                            builders.withValue(CommonDataKinds.StructuredPostal.STREET, street);
                        }
                        if (!TextUtils.isEmpty(city)) {
                            builders.withValue(CommonDataKinds.StructuredPostal.CITY, city);
                        }
                        if (!TextUtils.isEmpty(region)) {
                            builders.withValue(CommonDataKinds.StructuredPostal.REGION, region);
                        }
                        if (!TextUtils.isEmpty(country)) {
                            builders.withValue(CommonDataKinds.StructuredPostal.COUNTRY, country);
                        }
                        if (!TextUtils.isEmpty(post)) {
                            builders.withValue(CommonDataKinds.StructuredPostal.POSTCODE, post);
                        }

                        if (bExchangeAccount) {
                            // addrNum counts every Exchange address row before the duplicate
                            // check; the first two may become rows or entries, and from the third
                            // on the parts are joined with spaces into a line of the note.
                            if (++addrNum > 2) {
                                addNote.append(street + " " + city + " " + region + " " + country + " " + post).append("\n");
                                continue;
                            } else if (account.isDupContentSubtype(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, mimetypeId, subtypeId) || (subtypeId == 0)) {
                                AddressEntry entity = new AddressEntry(subtypeId, labelString, street, "", city, region, country, post);
                                entity.type = mimetypeId;
                                account.add2EntityList(entity, res);
                                continue;
                            }
                        } else {
                            if (subtypeId == 0) {
                                if (!TextUtils.isEmpty(labelString)) {
                                    builders.withValue(CommonDataKinds.StructuredPostal.LABEL, labelString);
                                }
                            }
                        }
                        operationList.add(builders.build());
                        break;
                    }
                    case 4: {
                        builders.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                        String title = cursor.getString(cursor.getColumnIndex("data4"));
                        String department = cursor.getString(cursor.getColumnIndex("data5"));
                        String company = cursor.getString(cursor.getColumnIndex("data6"));
                        // The department is put in front of the job title: department "Sales" and
                        // title "Manager" give "Sales Manager", and a department alone becomes the
                        // title.
                        if (!TextUtils.isEmpty(department)) {
                            if (!TextUtils.isEmpty(title)) {
                                title = department + " " + title;
                            } else {
                                title = department;
                            }
                        }

                        // On Exchange only the first organization becomes a row; later ones become
                        // note lines of the form label, custom label, company and title.
                        if (hasOrg && bExchangeAccount) {
                            addNote.append(getString(R.string.label_org)).append(" ").append(labelString).append(": ").append(company).append(" ").append(title).append("\n");
                            continue;
                        }
                        hasOrg = true;

                        if (!TextUtils.isEmpty(title)) {
                            builders.withValue(Organization.TITLE, title);
                        }
                        if (!TextUtils.isEmpty(company)) {
                            builders.withValue(Organization.COMPANY, company);
                        }
                        if (subtypeId == 0) {
                            if (!TextUtils.isEmpty(labelString)) {
                                builders.withValue(Organization.LABEL, labelString);
                            }
                        }
                        // TYPE is always written; a custom label is added only when the subtype is
                        // 0.
                        builders.withValue(Organization.TYPE, subtypeId);
                        operationList.add(builders.build());
                        break;
                    }
                    case 7: {
                        if (!TextUtils.isEmpty(data)) {
                            // On Exchange only the first website becomes a row; later ones become
                            // note lines.
                            if (hasWeb && bExchangeAccount) {
                                addNote.append(getString(R.string.label_web)).append(" ").append(labelString).append(": ").append(data).append("\n");
                                continue;
                            }
                            hasWeb = true;
                            builders.withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
                            builders.withValue(Website.URL, data);
                            if (subtypeId == 0) {
                                if (!TextUtils.isEmpty(labelString)) {
                                    builders.withValue(Website.LABEL, labelString);
                                }
                            }
                            builders.withValue(Website.TYPE, subtypeId);
                            operationList.add(builders.build());
                        }
                        break;
                    }
                    case 6: {
                        if (!TextUtils.isEmpty(data)) {
                            builders.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                            builders.withValue(CommonDataKinds.Im.DATA, data);
                            // Every IM row gets TYPE_WORK, with the card subtype mapped to a
                            // system protocol by CardUtils.protocolToSystem.
                            builders.withValue(CommonDataKinds.Im.TYPE, CommonDataKinds.Im.TYPE_WORK);
                            builders.withValue(CommonDataKinds.Im.PROTOCOL, CardUtils.protocolToSystem(subtypeId));
                            // The values set above are discarded when continue skips a second IM
                            // on Exchange; the address goes into the note instead.
                            if (hasIm && bExchangeAccount) {
                                addNote.append(getString(R.string.label_im)).append(" ").append(labelString).append(": ").append(data).append("\n");
                                continue;
                            }
                            // A non-empty label is stored as the custom protocol whatever the
                            // subtype.
                            if (!TextUtils.isEmpty(labelString)) {
                                builders.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, labelString);
                            }
                            hasIm = true;
                            operationList.add(builders.build());
                        }
                        break;
                    }

                    case 9: {
                        if (!TextUtils.isEmpty(data)) {
                            // On Exchange, nicknames after the first are dropped without a note
                            // line.
                            if (hasNick && bExchangeAccount) {
                                continue;
                            }
                            hasNick = true;
                            builders.withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
                            builders.withValue(Nickname.NAME, data);
                            operationList.add(builders.build());
                        }
                        break;
                    }
                    case 8:
                        if (!TextUtils.isEmpty(data)) {
                            // Card notes are not written as rows here; they join addNote and end
                            // up in the single note row after the loop.
                            addNote.append(data).append("\n");
                        }
                        break;

                    case 11:
                        if (!TextUtils.isEmpty(data)) {
                            builders.withValue(ContactsContract.Data.MIMETYPE,
                                    CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                            builders.withValue(CommonDataKinds.Event.START_DATE, data);
                            builders.withValue(CommonDataKinds.Event.TYPE, subtypeId);
                            // On Exchange every event becomes a note line and no event row is
                            // written; elsewhere it is a row with START_DATE set from data1.
                            if (bExchangeAccount) {
                                addNote.append(getString(R.string.label_event_day)).append(" ").append(labelString).append(": ").append(data).append("\n");
                                continue;
                            } else {
                                if (subtypeId == 0) {
                                    if (!TextUtils.isEmpty(labelString)) {
                                        builders.withValue(CommonDataKinds.Event.LABEL, labelString);
                                    }
                                }
                            }
                            operationList.add(builders.build());
                        }
                        break;
                    case 12: {
                        // Only the paths are collected here; the photo row is built after the
                        // loop. In this method the thumbnail path is read from data2.
                        pathThumb = cursor.getString(cursor.getColumnIndex("data2"));
                        break;
                    }
                    case 15: {
                        pathAvatar = data;
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }

        // The account adds its own builders, such as rows for entries collected through
        // add2EntityList. It is called before addNote is read below, so any text it appends to the
        // builder reaches the note row.
        ArrayList<ContentProviderOperation.Builder> result = account.getProviderBuilders(addNote);
        if (result != null) {
            for (ContentProviderOperation.Builder bd : result) {
                operationList.add(bd.build());
            }
        }

        // All folded fields and card notes become one note row, one line each, written only when
        // the text is not empty.
        String noteString = addNote.toString();
        if (!TextUtils.isEmpty(noteString)) {
        	ContentProviderOperation.Builder builders = ContentProviderOperation.newInsert(
                    android.provider.ContactsContract.Data.CONTENT_URI);
            builders.withValueBackReference(
                    android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0);
            builders.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            builders.withValue(Note.NOTE, noteString);
            operationList.add(builders.build());
        }

        // The avatar is preferred; the thumbnail is used only when no avatar path was found.
        String filename = pathAvatar;
        if (TextUtils.isEmpty(filename)) {
            filename = pathThumb;
        }
        if (!TextUtils.isEmpty(filename)) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // inSampleSize 2 decodes at half width and half height, a quarter of the pixels,
                // before CardUtils makes the card thumbnail.
                opts.inSampleSize = 2;
                Bitmap b = CardUtils.loadBitmap(filename, opts);
                if (b != null) {
                    b = CardUtils.getCardThumbFromBitmap(this, b);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The photo is stored as JPEG bytes at quality 80 in Photo.PHOTO; the bitmap
                    // is recycled only after the bytes have been copied into the operation.
                    b.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    byte[] bs = bos.toByteArray();
                    ContentProviderOperation.Builder builders = ContentProviderOperation.newInsert(
                            android.provider.ContactsContract.Data.CONTENT_URI);
                    builders.withValueBackReference(
                            android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0);
                    builders.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                    builders.withValue(Photo.PHOTO, bs);
                    operationList.add(builders.build());
                    logger.debug("save photo leng=" + bs.length);
                    b.recycle();
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        // Stays -1 unless the batch succeeds.
        long mPhoneContactId = -1;
        ContentProviderResult[] results;
        try {
            results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            // results[0] matches operation 0, the RawContacts insert, so the id parsed from its
            // uri is the new raw contact's row id.
            Uri contactUri = results[0].uri;
            mPhoneContactId = ContentUris.parseId(contactUri);
            logger.debug(" mPhoneContactId=" + mPhoneContactId);
        } catch (SQLiteFullException e) {
            // A full database and any other SQLite error both post MSG_DB_FULL; other exceptions
            // are only printed, and all three cases return -1.
            mHandler.sendMessage(Message.obtain(mHandler, MSG_DB_FULL));
        } catch (SQLiteException e) {
            mHandler.sendMessage(Message.obtain(mHandler, MSG_DB_FULL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPhoneContactId;
	}
}
