/*
 * Shows five contact actions for one card (call, text, email, open on a map, open a website) and
 * starts the matching app for the entry the user picks. refresh asks QuickContactUtil whether the
 * card has items of type codes 2, 5, 3 and 7, and enables each button to match. A content observer
 * on the card content URI runs refresh again whenever card data changes. A click queries the
 * card's person URI again for rows of that type and stores the usable values in a field array. It
 * then acts on the single entry directly, or shows a picker dialog whose index selects from that
 * array.
 */
package com.pelrofen.camcard.cardinfo.fragments;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.fragment.QuickContactUtil;
import com.pelrofen.camcard.provider.CardContacts;
import app.net.UrlEncoder;

import java.util.ArrayList;

/**
 * Must stay attached to an activity from onCreate to onDestroy, because those callbacks and every
 * query reach the content resolver through getActivity().
 */
public class CardInfoOperateFagment  extends Fragment implements View.OnClickListener {
	private static final String TAG = "CardInfoOperateFagment";
	private static final String ARG_CARD_ID = "CardInfoOperateFagment.cardId";

	/**
	 * Display labels for the phone picker, aligned by index with phoneArray: entry i of each comes
	 * from the same cursor row.
	 */
	private String[] strPhonesPre;
	/**
	 * Raw numbers as stored, used for calling and texting; null when the last query kept none. The
	 * display form in strPhonesPre can differ because it passes through CardUtils.extNumToEXT.
	 */
	private String[] phoneArray;
	/**
	 * Each is rebuilt by its query method on every click; null means no usable entry was found.
	 */
	private String[] emailArray, webArray;
	private String[] addressArray;
	
	/**
	 * -1 until set from the arguments or by refresh; the observer only refreshes for ids above
	 * zero.
	 */
	private long mCardId = -1;
	
	private TextView mPhoneTextView;
	private TextView mSmsTextView;
	private TextView mEmailTextView;
	private TextView mLocationTextView;
	private TextView mWebSiteTextView;
	private ContactsContentObserver mcContactsContentObserver;
	
	/**
	 * Keeps the id in the argument bundle, which the framework restores when it recreates the
	 * fragment.
	 */
	public static CardInfoOperateFagment newInstance(long cardId) {
		CardInfoOperateFagment inst = new CardInfoOperateFagment();
		Bundle args = new Bundle();
		args.putLong(ARG_CARD_ID, cardId);
		inst.setArguments(args);
		return inst;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
        // Without arguments mCardId stays -1, and every query then looks up that id.
        if (args != null) {
        	mCardId = args.getLong(ARG_CARD_ID, -1);
        }
		// The Handler is bound to the thread running onCreate, so onChange and the refresh it
		// triggers run there and can touch the views. Passing true also reports changes to URIs
		// below CONTENT_URI.
		mcContactsContentObserver = new ContactsContentObserver(new Handler());
		getActivity().getContentResolver().registerContentObserver(CardContacts.CardContent.CONTENT_URI, true, mcContactsContentObserver);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_cardinfo_buttom, null,false);
		mPhoneTextView = (TextView)view.findViewById(R.id.menu_item_phone);
		mSmsTextView = (TextView)view.findViewById(R.id.menu_item_sms);
		mEmailTextView = (TextView)view.findViewById(R.id.menu_item_email);
		mLocationTextView = (TextView)view.findViewById(R.id.menu_item_location);
		mWebSiteTextView = (TextView)view.findViewById(R.id.menu_item_website);
		// All five buttons share this fragment as their listener; onClick dispatches on the view
		// id.
		mPhoneTextView.setOnClickListener(this);
		mSmsTextView.setOnClickListener(this);
		mEmailTextView.setOnClickListener(this);
		mLocationTextView.setOnClickListener(this);
		mWebSiteTextView.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so the button fields that refresh writes to are already set.
		refresh(mCardId);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		CardUtils.info(TAG, "onClick");
		int id = v.getId();
		if(id == R.id.menu_item_phone){
			go2CallContact();
		}else if(id == R.id.menu_item_sms){
			go2SmsContact();
		}else if(id == R.id.menu_item_email){
			go2EmailContact();
		}else if(id == R.id.menu_item_location){
			go2MapContact();
		}else if(id == R.id.menu_item_website){
			go2WebContact();
		}
	}
	
	/** Enables each action button depending on whether the card has matching contact items. */
	public void refresh(long cardId){
		// Does nothing when detached, since the lookups below need the activity as a context.
		if (getActivity() == null) return;
		mCardId = cardId;
		// Code 2 matches the content_mimetype filter in getContactPhones, so call and text share
		// one result, and null disables both. The click handlers run their own queries instead of
		// reading these tags.
		QuickContactUtil.QuickContactItem[] datas = QuickContactUtil.getContactItems(mCardId, getActivity(), 2);
		if(datas != null){
			mPhoneTextView.setEnabled(true);
			mPhoneTextView.setTag(datas);
			mSmsTextView.setEnabled(true);
			mSmsTextView.setTag(datas);
		}else{
			mPhoneTextView.setEnabled(false);
			mSmsTextView.setEnabled(false);
		}
		// Codes 5, 3 and 7 match the filters in getContactEmails, getContactAddress and
		// getContactWebs. Enabling depends on QuickContactUtil, while clicking depends on those
		// queries, so an enabled button still shows the no-entry toast when its query keeps
		// nothing.
		datas = QuickContactUtil.getContactItems(mCardId, getActivity(), 5);
		if(datas != null){
			mEmailTextView.setEnabled(true);
			mEmailTextView.setTag(datas);
		}else{
			mEmailTextView.setEnabled(false);
		}
		datas = QuickContactUtil.getContactItems(mCardId, getActivity(), 3);
		if(datas != null){
			mLocationTextView.setEnabled(true);
			mLocationTextView.setTag(datas);
		}else{
			mLocationTextView.setEnabled(false);
		}
		datas = QuickContactUtil.getContactItems(mCardId, getActivity(), 7);
		if(datas != null){
			mWebSiteTextView.setEnabled(true);
			mWebSiteTextView.setTag(datas);
		}else{
			mWebSiteTextView.setEnabled(false);
		}
	}
	
	/**
	 * Passing false keeps every number subtype, unlike go2SmsContact. One number is called at
	 * once; two or more open a picker labelled from strPhonesPre, and the chosen index selects the
	 * matching raw number.
	 */
	private void go2CallContact() {
		getContactPhones(false);
		if (phoneArray != null) {
			if (phoneArray.length >= 2) {
				DialogHelper.Builder b = new DialogHelper.Builder(getActivity());
				b.setTitle(R.string.select_a_phone_number);
				b.setItems(strPhonesPre, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callContacts(phoneArray[which]);
					}
				});
				b.create();
				b.show();
			} else {
				callContacts(phoneArray[0]);
			}
		} else {
			Toast.makeText(getActivity(), R.string.card_category_no_phonenumber,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the card's rows with content_mimetype 2. Cursor indexes 0, 1 and 2 hold subtype
	 * (data2), number (data1) and custom label (data3). phoneArray stays null when the cursor is
	 * null or every number is empty.
	 */
	private void getContactPhones(boolean isRemove) {
		phoneArray = null;
		Uri person = ContentUris.withAppendedId(
				CardContacts.CardContent.CONTENT_URI_PERSON, mCardId);
		String[] projection = new String[] { "data2", "data1", "data3" };
		String extSelection = "";
		if (isRemove) {
			// leave out fax numbers
			extSelection = " AND data2 not in (5,4,13)";
		}
		Cursor cursor = getActivity().getContentResolver().query(person, projection,
				"content_mimetype = 2" + extSelection, null, null);
		if (cursor != null) {
			ArrayList<String> array = new ArrayList<String>();
			ArrayList<String> array2 = new ArrayList<String>();
			String number = "";
			// The indexes into this resource array follow the subtype switch below; it needs at
			// least eight entries because index 7 is read.
			String[] numberPre = getResources().getStringArray(R.array.type_phone_label);
			while (cursor.moveToNext()) {
				number = cursor.getString(1);
				if (number == null || number.length() <= 0) {
					continue;
				}
				// The raw number is stored before it is reformatted, so the dialed value stays as
				// stored and only the label shows the converted form.
				array.add(number);
				number = CardUtils.extNumToEXT(number);
				String numberText = "";
				int subType = cursor.getInt(0);
				// Example: subtype 3 with number 555 gives numberPre[2] + ": " + the converted
				// 555. Any subtype not listed shows the bare converted number.
				switch (subType) {
				case 1:
					numberText = new StringBuilder().append(numberPre[0]).append(": ").append(number).toString();
					break;
				case 2:
					numberText = new StringBuilder().append(numberPre[1]).append(": ").append(number).toString();
					break;
				case 3:
					numberText = new StringBuilder().append(numberPre[2]).append(": ").append(number).toString(); 
					break;
				case 4:
					numberText = new StringBuilder().append(numberPre[3]).append(": ").append(number).toString(); 
					break;
				case 5:
					numberText = new StringBuilder().append(numberPre[4]).append(": ").append(number).toString(); 
					break;
				case 13:
					numberText = new StringBuilder().append(numberPre[5]).append(": ").append(number).toString(); 
					break;
				case 0:
					// custom label stored in data3
					numberText = new StringBuilder().append(cursor.getString(2)).append(": ").append(number).toString();
					break;
				case 6:
					numberText = new StringBuilder().append(numberPre[6]).append(": ").append(number).toString();
					break;
				case 7:
					numberText = new StringBuilder().append(numberPre[7]).append(": ").append(number).toString();  
					break;
				default:
					numberText = number;
				}
				array2.add(numberText);
			}
			cursor.close();
			// Both lists grow together for each kept row, so they have the same size and order,
			// which the picker index relies on.
			int size = array.size();
			if (size > 0) {
				phoneArray = new String[size];
				strPhonesPre = new String[size];
				array.toArray(phoneArray);
				array2.toArray(strPhonesPre);
			}
		}
	}

	private void callContacts(String number) {
		// ACTION_CALL dials directly without showing the dialer. If the activity cannot be
		// started, such as without the call permission, the dialer opens with the number.
		Intent intent = new Intent(android.content.Intent.ACTION_CALL,Uri.parse("tel:" + number));
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Reuses the tel: URI from the first intent, so the dialer shows the same number.
				startActivity(new Intent(Intent.ACTION_DIAL, intent.getData()));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	private void go2SmsContact() {
		CardUtils.info(TAG, "go2SmsContact=");
		// true drops the subtypes excluded in the query, so a card that has only those numbers
		// reaches the no-number toast.
		getContactPhones(true);
		if (phoneArray != null) {
			CardUtils.info(TAG, "phoneArray="+phoneArray.length);
			if (phoneArray.length >= 2) {
				DialogHelper.Builder b = new DialogHelper.Builder(getActivity());
				b.setTitle(R.string.select_a_phone_number);
				b.setItems(strPhonesPre, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						smsContacts(phoneArray[which]);
					}
				});
				b.create();
				b.show();
			} else {
				smsContacts(phoneArray[0]);
			}
		} else {
			Toast.makeText(getActivity(), R.string.card_category_no_phonenumber,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void smsContacts(String number) {
		// fromParts encodes the number as the scheme-specific part, so characters such as '#' are
		// not read as URI syntax.
		Uri smsUri = Uri.fromParts("smsto", number, null);
		Intent it = new Intent(Intent.ACTION_SENDTO, smsUri);
		// The chooser asks the user to pick a messaging app each time instead of using a saved
		// default.
		startActivity(Intent.createChooser(it,
				getString(R.string.card_category_sendsms_padding_str)));
	}

	private void go2EmailContact() {
		getContactEmails();

		if (emailArray != null) {
			if (emailArray.length >= 2) {
				DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
				builder.setTitle(R.string.select_an_email);
				builder.setItems(emailArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						emailContacts(emailArray[which]);
					}
				});
				builder.create();
				builder.show();
			} else {
				emailContacts(emailArray[0]);
			}
		} else {
			Toast.makeText(getActivity(), R.string.card_category_no_email,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Values are kept as stored; only null or whitespace-only rows are skipped. An empty cursor is
	 * closed in the else branch and leaves emailArray null.
	 */
	private void getContactEmails() {
		emailArray = null;
		String[] PROJECTION = new String[] { "data1" };
		Uri person = ContentUris.withAppendedId(
				CardContacts.CardContent.CONTENT_URI_PERSON, mCardId);
		Cursor cursor = getActivity().getContentResolver().query(
				person,
				PROJECTION,
				"content_mimetype = 5", null,
				null);
		if (cursor.getCount() != 0) {
			ArrayList<String> array = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String emailAddress = cursor.getString(0);
				if (null != emailAddress && emailAddress.trim().length() > 0) {
					array.add(emailAddress);
				}
			}
			cursor.close();
			int size = array.size();
			if (size > 0) {
				emailArray = new String[size];
				array.toArray(emailArray);
			}
		} else {
			cursor.close();
		}
	}

	private void emailContacts(String email) {
		Intent it = new Intent(Intent.ACTION_SENDTO);
		it.setData(Uri.parse("mailto:" + email));
		startActivity(Intent.createChooser(it,
				getString(R.string.card_category_sendmail_padding_str)));
	}

	private void go2MapContact() {
		getContactAddress();
		if (addressArray != null) {
			if (addressArray.length >= 2) {
				DialogHelper.Builder mapB = new DialogHelper.Builder(getActivity());
				mapB.setTitle(R.string.select_an_address);
				mapB.setItems(addressArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mapContacts(addressArray[which]);
					}
				});
				mapB.create();
				mapB.show();
			} else {
				mapContacts(addressArray[0]);
			}
		} else {
			Toast.makeText(getActivity(), R.string.card_category_no_address,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds one display line per address row from five columns.
	 */
	private void getContactAddress() {
		addressArray = null;
		String[] PROJECTION = new String[] { "data4", "data6", "data7", "data9", "data5" };
		Uri person = ContentUris.withAppendedId(
				CardContacts.CardContent.CONTENT_URI_PERSON, mCardId);
		Cursor aCursor = getActivity().getContentResolver().query(
				person,
				PROJECTION,
				"content_mimetype = 3",
				null, null);
		if (aCursor.getCount() != 0) {
			ArrayList<String> array = new ArrayList<String>();

			// One builder is shared across rows and cleared after each address it adds.
			StringBuilder addr = new StringBuilder();
			while (aCursor.moveToNext()) {
				// Parts are joined in the order data9, data7, data6, data4, data5 (cursor indexes
				// 3, 2, 1, 0, 4), each followed by a space except the last. Empty parts are
				// skipped, so a row with only data4 "X" and data5 "Y" gives "X Y".
				String tempStr = aCursor.getString(3);
				if (!TextUtils.isEmpty(tempStr)) {
					addr.append(tempStr + " ");
				}
				tempStr = aCursor.getString(2);
				if (!TextUtils.isEmpty(tempStr)) {
					addr.append(tempStr + " ");
				}
				tempStr = aCursor.getString(1);
				if (!TextUtils.isEmpty(tempStr)) {
					addr.append(tempStr + " ");
				}
				tempStr = aCursor.getString(0);
				if (!TextUtils.isEmpty(tempStr)) {
					addr.append(tempStr + " ");
				}
				tempStr = aCursor.getString(4);
				if (!TextUtils.isEmpty(tempStr)) {
					addr.append(tempStr);
				}
				// A row whose parts are all empty adds no entry.
				if (null != addr.toString() && addr.toString().trim().length() > 0) {
					array.add(addr.toString());
					addr.setLength(0);
				}
			}
			aCursor.close();

			int size = array.size();
			if (size > 0) {
				addressArray = new String[size];
				array.toArray(addressArray);
			}
		} else {
			aCursor.close();
		}
	}

	private void mapContacts(String addr) {
		// The address is URL-encoded as UTF-8 and sent as the q parameter of a map-search web URL,
		// so any app that handles that URL can open it.
		Intent intent = new Intent(
				android.content.Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?q="
						+ UrlEncoder.encodeUTF8(addr)));
		startActivity(Intent.createChooser(intent, getString(R.string.whichApplication)));
	}

	private void go2WebContact() {
		getContactWebs();

		if (webArray != null) {
			if (webArray.length >= 2) {
				DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
				builder.setTitle(R.string.select_a_website);
				builder.setItems(webArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						webContacts(webArray[which]);
					}
				});
				builder.create();
				builder.show();
			} else {
				webContacts(webArray[0]);
			}
		} else {
			Toast.makeText(getActivity(), R.string.card_category_no_website,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void webContacts(String website) {
		// Only values longer than two characters are stripped. The loop removes every leading
		// slash, so "//abc" becomes "abc". The isEmpty check ends the loop when the whole value
		// was slashes.
		if (website.length() > 2) {
			// strip leading slashes
			String s1st = website.substring(0, 1);
			while (s1st.equals("/")) {
				website = website.substring(1, website.length());
				s1st = website.isEmpty() ? "" : website.substring(0, 1);
			}
		}
		if (!website.contains("http://") && !website.contains("https://")) {
			website = "http://" + website;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
		startActivity(Intent.createChooser(intent, getString(R.string.whichApplication)));
	}

	/**
	 * Follows the same pattern as getContactEmails but with mimetype 7: null or blank rows are
	 * skipped, and webArray stays null when nothing remains.
	 */
	private void getContactWebs() {
		webArray = null;
		String[] PROJECTION = new String[] { "data1" };
		Uri person = ContentUris.withAppendedId(
				CardContacts.CardContent.CONTENT_URI_PERSON, mCardId);
		Cursor cursor = getActivity().getContentResolver().query(
				person,
				PROJECTION,
				"content_mimetype = 7", null,
				null);
		if (cursor.getCount() != 0) {
			ArrayList<String> array = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String website = cursor.getString(0);
				if (null != website && website.trim().length() > 0) {
					array.add(website);
				}
			}
			cursor.close();
			int size = array.size();
			if (size > 0) {
				webArray = new String[size];
				array.toArray(webArray);
			}
		} else {
			cursor.close();
		}
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, so the resolver stops calling refresh once the
		// fragment is destroyed.
		getActivity().getContentResolver().unregisterContentObserver(mcContactsContentObserver);
		mcContactsContentObserver = null;
		super.onDestroy();
	}
	
	/**
	 * A non-static inner class, so it can read mCardId and call refresh on the enclosing fragment.
	 */
	class ContactsContentObserver extends ContentObserver {

		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			CardUtils.info(TAG, "ContactsContentObserver  ....");
			// Skips the default -1 id, so a fragment without a card does not run its lookups.
			if(mCardId > 0){
			    refresh(mCardId);
			}
		}
	}
}
