/*
 * Shows a dialog that compares an update for one contact card with the card already stored, and
 * lets the user ignore the update or apply it. The update is read from a vcf file in a per-update
 * temp folder. newInstance puts the contact id and update entity into the arguments.
 * onActivityCreated, or RefreshViews when the dialog is reused, then starts InitDataTask. That
 * task parses the vcf on a worker thread and runs compareUpdateDetails, which fills the modify and
 * delete item lists and the old image paths. updateViews then turns that shared state into rows
 * and pictures on the UI thread, and each button runs a task that ends in finish.
 */
package com.pelrofen.camcard.cardupdate;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.util.MessageUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.vcard.VCardEntry.EmailData;
import com.pelrofen.vcard.VCardEntry.EventData;
import com.pelrofen.vcard.VCardEntry.ImData;
import com.pelrofen.vcard.VCardEntry.NickNameData;
import com.pelrofen.vcard.VCardEntry.NoteData;
import com.pelrofen.vcard.VCardEntry.OrganizationData;
import com.pelrofen.vcard.VCardEntry.PhoneData;
import com.pelrofen.vcard.VCardEntry.PhotoData;
import com.pelrofen.vcard.VCardEntry.PostalData;
import com.pelrofen.vcard.VCardEntry.SnsData;
import com.pelrofen.vcard.VCardEntry.WebSiteData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Works as a dialog fragment whose fields are shared between the worker step of InitDataTask,
 * which writes them, and updateViews, which reads them after that task's onPostExecute. A fresh
 * comparison therefore needs the clearing done in RefreshViews first.
 */
public class CardUpdateCompareFragment extends DialogFragment implements
		View.OnClickListener {
	private static final String TAG = "CardUpdateCompareFragment";

	/**
	 * The modify, new-card and old-card layouts each hold one child from the layout file ahead of
	 * the added rows, and the delete layout holds two. RefreshViews, the item counts in
	 * updateViews and the visibility checks all depend on those numbers.
	 */
	private LinearLayout mLayoutModify = null;
	private LinearLayout mLayoutDelete = null;
	private LinearLayout mLayoutNewCard = null;
	private LinearLayout mLayoutOldCard = null;

	/**
	 * These hold the paths and rotations of the stored card's front and back images and the stored
	 * avatar path, read from the contact's rows in compareUpdateDetails. A null path makes
	 * updateViews skip that picture.
	 */
	private String mOldBmpPath = null;
	private int mOldRotation = 0;
	private String mOldBmpPath_Back = null;
	private int mOldRotation_Back = 0;
	private String mAvatar = null;

	/**
	 * Holds the contact id from the arguments. The value -1 means none; InitDataTask then skips
	 * the comparison and reports failure, so no rows are built.
	 */
	private long mID = -1;
	/**
	 * Holds the entry parsed from the update's vcf. compareUpdateDetails removes each entry that
	 * matches a stored row through its list getters, so what it reads back afterwards is the set
	 * of new or changed values.
	 */
	private VCardEntry mVCardEntry = null;

	/**
	 * Holds display rows in the form "label:value": values the update adds or changes, and stored
	 * values it drops. They are filled on the worker thread and turned into TextViews by
	 * updateViews.
	 */
	private ArrayList<String> mModifysItems = new ArrayList<String>();
	private ArrayList<String> mDeleteItems = new ArrayList<String>();

	/**
	 * Holds the header text, chosen by compareWithName from the stored name or the vCard's display
	 * name.
	 */
	private String mName = null;

	/**
	 * Holds the update being shown. Its mVCF_ID names the temp folder and the vcf file, and its
	 * mMessageId is confirmed when the user ignores or applies the update.
	 */
	private CardUpdateEntity cardUpdateEntity = null;

	/**
	 * Reads back the arguments written by newInstance, so the fragment must be built through it; a
	 * null entity would throw at the time lookup. The view exists here because onCreateView has
	 * already run.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		mID = bundle.getLong("contact_id", -1);
		cardUpdateEntity = (CardUpdateEntity) bundle
				.getSerializable("cardUpdateEntity");
		String updatetime = CardUpdateUtil
				.dateFormat(cardUpdateEntity.mUpdateTime);
		// When dateFormat yields an empty string, the time row is hidden rather than shown with an
		// empty value.
		if (TextUtils.isEmpty(updatetime)) {
			getView().findViewById(R.id.tv_update_card_info_time).setVisibility(
					View.GONE);
		} else {
			String time = getActivity().getResources().getString(
					R.string.c_update_card_info_time, updatetime);
			TextView timeTV = (TextView) getView().findViewById(
					R.id.tv_update_card_info_time);
			timeTV.setText(time);
		}
		// Parsing and the content query run off the UI thread. The layouts are filled only after
		// the task succeeds.
		new InitDataTask().execute(cardUpdateEntity.mVCF_ID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With theme 0 the default dialog theme is kept and only the title bar is dropped; the
		// header text comes from updateViews instead.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	/**
	 * Inflates the dialog without attaching it, because the fragment framework attaches the
	 * returned view. It routes both buttons to onClick and keeps the four layouts for updateViews
	 * and RefreshViews.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.update_card_info_layout,
				container, false);
		view.findViewById(R.id.btn_update_card_info_ignore)
				.setOnClickListener(this);
		view.findViewById(R.id.btn_update_card_info_update)
				.setOnClickListener(this);

		mLayoutModify = (LinearLayout) view
				.findViewById(R.id.layout_update_card_info_modify);
		mLayoutDelete = (LinearLayout) view
				.findViewById(R.id.layout_update_card_info_delete);
		mLayoutNewCard = (LinearLayout) view
				.findViewById(R.id.layout_update_card_info_newcard);
		mLayoutOldCard = (LinearLayout) view
				.findViewById(R.id.layout_update_card_info_oldcard);
		return view;
	}

	/**
	 * Puts the id and entity into the arguments bundle, so they survive fragment recreation.
	 * onActivityCreated reads them under the same keys.
	 */
	public static CardUpdateCompareFragment newInstance(long id,
			CardUpdateEntity cardUpdateEntity) {
		CardUpdateCompareFragment fragment = new CardUpdateCompareFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("contact_id", id);
		bundle.putSerializable("cardUpdateEntity",
				cardUpdateEntity);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Reuses a dialog that is already showing to compare another update. After clearing old rows
	 * and state, it repeats the time and task steps of onActivityCreated for the new contact.
	 */
	public void RefreshViews(long id, CardUpdateEntity cardUpdateEntity){
		// Keeps the children that come from the layout file (child 0 of each layout; the delete
		// layout's title and the line under it) and drops the rows added by the previous
		// comparison. Without the clears below, items would pile up on every refresh.
		if (mLayoutModify.getChildCount() > 1) {
			mLayoutModify.removeViews(1, mLayoutModify.getChildCount() - 1);
		}
		if (mLayoutDelete.getChildCount() > 2) {
			mLayoutDelete.removeViews(2, mLayoutDelete.getChildCount() - 2);
		}
		if (mLayoutNewCard.getChildCount() > 1) {
			mLayoutNewCard
					.removeViews(1, mLayoutNewCard.getChildCount() - 1);
		}
		if (mLayoutOldCard.getChildCount() > 1) {
			mLayoutOldCard
					.removeViews(1, mLayoutOldCard.getChildCount() - 1);
		}
		if (mModifysItems != null) {
			mModifysItems.clear();
		}
		if (mDeleteItems != null) {
			mDeleteItems.clear();
		}
		// compareUpdateDetails sets these only when a row has a non-empty value. Without the
		// reset, the images, avatar or name of the previous contact could appear for a contact
		// that has none.
		mOldBmpPath = null;
		mOldRotation = 0;
		mOldBmpPath_Back = null;
		mOldRotation_Back = 0;
		mAvatar = null;
		mName = null;
		
		// The id and entity must be set before the task starts. Its worker step checks mID, and
		// the vcf path comes from mVCF_ID.
		mID = id;
		this.cardUpdateEntity = cardUpdateEntity;
		String time = CardUpdateUtil.dateFormat(cardUpdateEntity.mUpdateTime);
		if (TextUtils.isEmpty(time)) {
			getView().findViewById(R.id.tv_update_card_info_time).setVisibility(View.GONE);
		} else {
			((TextView) getView().findViewById(R.id.tv_update_card_info_time)).setText(getActivity().getResources().getString(
					R.string.c_update_card_info_time, time));
		}
		new InitDataTask().execute(cardUpdateEntity.mVCF_ID);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The two-argument form always commits normally and returns the transaction's commit
	 * identifier.
	 */
	@Override
	public int show(FragmentTransaction transaction,
			String tag) {
		return show(transaction, tag, false);
	}

	/**
	 * Adds this dialog under the given tag and commits. With allowStateLoss set, the commit also
	 * goes through after the host has saved its state, at the cost that the dialog may not be
	 * restored.
	 */
	public int show(FragmentTransaction transaction, String fragmentName,
			boolean allowStateLoss) {
		transaction.add(this, fragmentName);
		if (allowStateLoss) {
			return transaction.commitAllowingStateLoss();
		} else {
			return transaction.commit();
		}
	}

	/**
	 * Parses the vcf at the path and returns only its first entry. A file with no entries, or a
	 * missing file, gives null, and the stream is closed through safeClose in every case.
	 */
	private VCardEntry getVCareEntry(String path) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			final ArrayList<VCardEntry> vcardEntries = VCard
					.parse(fis);
			if (vcardEntries.size() > 0) {
				return vcardEntries.get(0);
			} else {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			CardUtils.safeClose(fis);
		}
		return null;
	}
	
	/**
	 * Runs on the InitDataTask worker thread. It reads every data row of the stored contact, and
	 * for each value of a known kind looks in the update for an entry with a matching type and
	 * equal value. Matched update entries are removed, and unmatched stored values go into the
	 * local lists. The second half pairs the leftovers of each kind into delete and modify rows.
	 */
	private void compareUpdateDetails() {
		// Each local list collects stored values of one kind that have no match in the update,
		// already formatted as "label:value".
		ArrayList<String> mSNSList = new ArrayList<String>();
		ArrayList<String> mNoteList = new ArrayList<String>();
		ArrayList<String> mPhoneList = new ArrayList<String>();
		ArrayList<String> mEmailList = new ArrayList<String>();
		ArrayList<String> mPostalList = new ArrayList<String>();
		ArrayList<String> mOrganizationList = new ArrayList<String>();
		ArrayList<String> mImList = new ArrayList<String>();
		ArrayList<String> mWebsiteList = new ArrayList<String>();
		ArrayList<String> mEventList = new ArrayList<String>();
		ArrayList<String> mNickNameList = new ArrayList<String>();

		// The nickname list is fetched once before the loop. Nickname matches are removed from it,
		// and its remaining size is the count used in the nickname summary.
		ArrayList<String> nickNameList = (ArrayList<String>) mVCardEntry
				.getNickNameList();

		Uri uri = ContentUris.withAppendedId(
				CardContacts.CardContent.CONTENT_URI_PERSON, mID);
		// The query runs on the worker thread through the host activity's resolver. The cursor is
		// closed once after the loop.
		Cursor infoCursor = getActivity().getContentResolver().query(uri, null,
				null, null, null);
		while (infoCursor.moveToNext()) {
			// The content_mimetype column picks the kind of row. Each case below reads its value,
			// type and label from the data columns it needs.
			int mimeType = infoCursor.getInt(infoCursor
					.getColumnIndex("content_mimetype"));
			switch (mimeType) {
			// Rows of this kind are compared with the update's phone list. Unmatched numbers are
			// labeled by CardUtils.getLabel with the same code, 2, as the case.
			case 2: {
				String mWork_Mobile = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				int type = infoCursor.getInt(infoCursor
						.getColumnIndex("data2"));
				String label = infoCursor.getString(infoCursor
						.getColumnIndex("data3"));
				// A row with type 0 and no label is treated as type 1, so it matches typed entries
				// and gets a getLabel label instead of printing "null:".
				if (type == 0 && label == null) {
					type = 1;
				}
				if (!TextUtils.isEmpty(mWork_Mobile)) {
					boolean issame = false;
					if (mVCardEntry.getPhoneList() != null) {
						int phone_size = mVCardEntry.getPhoneList().size();
						for (int i = 0; i < phone_size; i++) {
							PhoneData data = mVCardEntry.getPhoneList().get(i);
							// A match needs the same non-zero type, or type 0 on both sides with
							// equal custom labels. For example, a stored type 0 row labeled "Desk"
							// only matches an update entry of type 0 labeled "Desk", and the
							// numbers must then be equal as text.
							if ((type == data.type && type != 0)
									|| (type == 0 && data.type == 0 && TextUtils
											.equals(label, data.label))) {
								if (mWork_Mobile.equals(data.data)) {
									issame = true;
									// Removing the matched entry and breaking at once keeps the
									// fixed-size loop from running past the shortened list. It
									// also stops one update entry from matching a second stored
									// row.
									mVCardEntry.getPhoneList().remove(i);
									break;
								}
							}
						}
					}
					if (!issame) {
						// Custom-type values show their own label; typed values show the resource
						// label from getLabel.
						if (type == 0) {
							mPhoneList.add(label + ":" + mWork_Mobile);
						} else {
							mPhoneList
									.add(CardUtils.getLabel(getResources(),
											2,
											type)
											+ ":" + mWork_Mobile);
						}
					}
				}
			}
				break;
			case 5: {
				String mEmail = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				int type = infoCursor.getInt(infoCursor
						.getColumnIndex("data2"));
				String label = infoCursor.getString(infoCursor
						.getColumnIndex("data3"));
				if (type == 0 && label == null) {
					type = 1;
				}
				if (!TextUtils.isEmpty(mEmail)) {
					boolean issame = false;
					if (mVCardEntry.getEmailList() != null) {
						int email_size = mVCardEntry.getEmailList().size();
						for (int i = 0; i < email_size; i++) {
							EmailData data = mVCardEntry.getEmailList().get(i);
							if ((type == data.type && type != 0)
									|| (type == 0 && data.type == 0 && TextUtils
											.equals(label, data.label))) {
								if (mEmail.equals(data.data)) {
									issame = true;
									mVCardEntry.getEmailList().remove(i);
									break;
								}
							}
						}
					}
					if (!issame) {
						if (type == 0) {
							mEmailList.add(label + ":" + mEmail);
						} else {
							mEmailList
									.add(CardUtils.getLabel(getResources(),
											5,
											type)
											+ ":" + mEmail);
						}
					}
				}
			}
				break;
			case 1: {
				String name = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				// Name rows are not paired with a list; compareWithName decides the header text
				// and any name change row.
				compareWithName(name, mVCardEntry);
			}
				break;
			// Organization rows keep the title, department and company in data4, data5 and data6,
			// with the type and label in data2 and data3.
			case 4: {
				String tmp_jobTitle = infoCursor.getString(infoCursor
						.getColumnIndex("data4"));
				String tmp_dept = infoCursor.getString(infoCursor
						.getColumnIndex("data5"));
				String tmp_company = infoCursor.getString(infoCursor
						.getColumnIndex("data6"));
				int type = infoCursor.getInt(infoCursor
						.getColumnIndex("data2"));
				String label = infoCursor.getString(infoCursor
						.getColumnIndex("data3"));
				if (type == 0 && label == null) {
					type = 1;
				}
				boolean isorgsame = false;
				if (mVCardEntry.getOrganizationList() != null) {
					int org_size = mVCardEntry.getOrganizationList().size();
					for (int i = 0; i < org_size; i++) {
						OrganizationData data = mVCardEntry
								.getOrganizationList().get(i);
						// The condition reduces to equal types, plus equal labels when the type is
						// 0. Company, department and title must then all match as text, with null
						// equal only to null.
						if (type == data.type
								&& (type != data.type
										|| type != 0 || TextUtils.equals(label,
										data.label))) {
							if (TextUtils.equals(tmp_company, data.companyName)
									&& TextUtils.equals(tmp_dept,
											data.departmentName)
									&& TextUtils.equals(tmp_jobTitle,
											data.titleName)) {
								isorgsame = true;
								mVCardEntry.getOrganizationList().remove(i);
								break;
							}
						}
					}
				}
				if (!isorgsame) {
					// Builds the same text as formatOrganization. For example, company "North", no
					// department and title "Lead" give "North Lead".
					String mOrg = (tmp_company == null ? ""
							: tmp_company)
							+ (tmp_dept == null ? "" : " " + tmp_dept)
							+ (tmp_jobTitle == null ? "" : " " + tmp_jobTitle);
					if (type == 0) {
						mOrganizationList.add(label + ":" + mOrg);
					} else {
						mOrganizationList.add(CardUtils.getLabel(getResources(),
								4,
								type)
								+ ":" + mOrg);
					}
				}
			}
				break;
			case 3: {
				// A stored address is a single string. It is compared with each update address
				// rendered by getFormattedAddress with the default vCard type, so it must equal
				// that rendering exactly.
				String mPostal = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				int type = infoCursor.getInt(infoCursor
						.getColumnIndex("data2"));
				String label = infoCursor.getString(infoCursor
						.getColumnIndex("data3"));
				if (type == 0 && label == null) {
					type = 1;
				}
				if (!TextUtils.isEmpty(mPostal)) {
					boolean issame = false;
					if (mVCardEntry.getPostalList() != null) {
						int address_size = mVCardEntry.getPostalList().size();
						for (int i = 0; i < address_size; i++) {
							PostalData data = mVCardEntry.getPostalList()
									.get(i);
							if ((type == data.type && data.type != 0)
									|| (type == 0 && data.type == 0 && TextUtils
											.equals(label, data.label))) {
								if (mPostal.equals(data
										.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT))) {
									issame = true;
									mVCardEntry.getPostalList().remove(i);
									break;
								}
							}
						}
					}
					if (!issame) {
						if (type == 0) {
							mPostalList.add(label + ":" + mPostal);
						} else {
							mPostalList
									.add(CardUtils.getLabel(getResources(),
											3,
											type)
											+ ":" + mPostal);
						}
					}
				}
			}
				break;
			case 6: {
				// IM rows keep the protocol in data4 and the custom protocol name in data5, and no
				// type fallback is applied. Protocol 0 entries match only on an equal custom
				// protocol name.
				String mIm = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				int type = infoCursor.getInt(infoCursor
						.getColumnIndex("data4"));
				String label = infoCursor.getString(infoCursor
						.getColumnIndex("data5"));
				if (!TextUtils.isEmpty(mIm)) {
					boolean issame = false;
					if (mVCardEntry.getImList() != null) {
						int im_size = mVCardEntry.getImList().size();
						for (int i = 0; i < im_size; i++) {
							ImData data = mVCardEntry.getImList().get(i);
							if ((type == data.protocol && type != 0)
									|| (type == 0 && data.protocol == 0 && TextUtils
											.equals(label, data.customProtocol))) {
								if (mIm.equals(data.data)) {
									issame = true;
									mVCardEntry.getImList().remove(i);
									break;
								}
							}
						}
					}
					if (!issame) {
						if (type == 0) {
							mImList.add(label + ":" + mIm);
						} else {
							mImList.add(CardUtils.getLabel(getResources(),
									6, type)
									+ ":" + mIm);
						}
					}
				}
			}
				break;
			case 7: {
				// Website rows follow the phone pattern, labeled by getLabel with code 7.
				String mWeb = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				int type = infoCursor.getInt(infoCursor
						.getColumnIndex("data2"));
				String label = infoCursor.getString(infoCursor
						.getColumnIndex("data3"));
				if (type == 0 && label == null) {
					type = 1;
				}
				if (!TextUtils.isEmpty(mWeb)) {

					boolean issame = false;
					if (mVCardEntry.getWebsiteList() != null) {
						int web_size = mVCardEntry.getWebsiteList().size();
						for (int i = 0; i < web_size; i++) {
							WebSiteData data = mVCardEntry.getWebsiteList()
									.get(i);
							if ((type == data.type && type != 0)
									|| (type == 0 && data.type == 0 && TextUtils
											.equals(label, data.label))) {
								if (mWeb.equals(data.data)) {
									issame = true;
									mVCardEntry.getWebsiteList().remove(i);
									break;
								}
							}
						}
					}
					if (!issame) {
						if (type == 0) {
							mWebsiteList.add(label + ":" + mWeb);
						} else {
							mWebsiteList
									.add(CardUtils.getLabel(getResources(),
											7,
											type)
											+ ":" + mWeb);
						}
					}
				}
			}
				break;
			case 8: {
				// Notes have no type, so a stored note matches any update note with equal text. If
				// the update has no note list, every non-empty stored note counts as unmatched.
				String mNote = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				if (!TextUtils.isEmpty(mNote)) {
					if (mVCardEntry.getNotesList() != null) {
						boolean issame = false;
						for (int i = 0; i < mVCardEntry.getNotesList().size(); i++) {
							if (mNote.equals(mVCardEntry.getNotesList().get(i).note)) {
								issame = true;
								mVCardEntry.getNotesList().remove(i);
								break;
							}
						}
						if (!issame) {
							mNoteList.add(getActivity().getResources()
									.getString(R.string.label_note)
									+ ":" + mNote);
						}
					} else {
						mNoteList.add(getActivity().getResources().getString(
								R.string.label_note)
								+ ":" + mNote);
					}
				}
			}
				break;
			case 9: {
				String mNickName = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				if (!TextUtils.isEmpty(mNickName)) {
					if (nickNameList != null) {
						// contains and remove compare strings with equals, and remove drops only
						// the first equal nickname. Duplicates in the update are therefore matched
						// one stored row at a time.
						if (nickNameList.contains(mNickName)) {
							nickNameList.remove(mNickName);
						} else {
							mNickNameList.add(getActivity().getResources()
									.getString(R.string.label_nick)
									+ ":" + mNickName);
						}
					} else {
						mNickNameList.add(getActivity().getResources()
								.getString(R.string.label_nick)
								+ ":" + mNickName);
					}
				}
			}
				break;
			case 10: {
				// SNS rows follow the phone pattern, labeled by getLabel with code 10.
				String mSns = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				int type = infoCursor.getInt(infoCursor
						.getColumnIndex("data2"));
				String label = infoCursor.getString(infoCursor
						.getColumnIndex("data3"));
				if (type == 0 && label == null) {
					type = 1;
				}
				if (!TextUtils.isEmpty(mSns)) {
					boolean issame = false;
					if (mVCardEntry.getSnsList() != null) {
						int sns_size = mVCardEntry.getSnsList().size();
						for (int i = 0; i < sns_size; i++) {
							SnsData data = mVCardEntry.getSnsList().get(i);
							if ((type == data.type && type != 0)
									|| (type == 0 && data.type == 0 && TextUtils
											.equals(label, data.label))) {
								if (mSns.equals(data.data)) {
									issame = true;
									mVCardEntry.getSnsList().remove(i);
									break;
								}
							}
						}
					}
					if (!issame) {
						if (type == 0) {
							mSNSList.add(label + ":" + mSns);
						} else {
							mSNSList.add(CardUtils.getLabel(getResources(),
									10, type)
									+ ":" + mSns);
						}
					}
				}
			}
				break;
			case 11: {
				// Event rows follow the phone pattern, compared as text and labeled by getLabel
				// with code 11.
				String mEventDay = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				int type = infoCursor.getInt(infoCursor
						.getColumnIndex("data2"));
				String label = infoCursor.getString(infoCursor
						.getColumnIndex("data3"));
				if (type == 0 && label == null) {
					type = 1;
				}
				if (!TextUtils.isEmpty(mEventDay)) {
					boolean issame = false;
					if (mVCardEntry.getAnniversaryList() != null) {
						int eventday_size = mVCardEntry.getAnniversaryList()
								.size();
						for (int i = 0; i < eventday_size; i++) {
							EventData data = mVCardEntry.getAnniversaryList()
									.get(i);
							if ((type == data.type && type != 0)
									|| (type == 0 && data.type == 0 && TextUtils
											.equals(label, data.label))) {
								if (mEventDay.equals(data.data)) {
									issame = true;
									mVCardEntry.getAnniversaryList()
											.remove(i);
									break;
								}
							}
						}
					}
					if (!issame) {
						if (type == 0) {
							mEventList.add(label + ":" + mEventDay);
						} else {
							mEventList.add(CardUtils.getLabel(getResources(),
									11,
									type)
									+ ":" + mEventDay);
						}
					}
				}
			}
				break;
			case 12: {
				// For card images and the avatar, the last non-empty row wins. These paths feed
				// updateViews and are reset by RefreshViews.
				String bmp_path = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				if (!TextUtils.isEmpty(bmp_path)) {
					mOldBmpPath = bmp_path;
					// The rotation is stored in data4 and kept with the path. getImageView later
					// uses it to turn the old card picture.
					mOldRotation = infoCursor.getInt(infoCursor
							.getColumnIndex("data4"));
				}
			}
				break;
			case 13: {
				String bmp_path_Back = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				if (!TextUtils.isEmpty(bmp_path_Back)) {
					mOldBmpPath_Back = bmp_path_Back;
					mOldRotation_Back = infoCursor.getInt(infoCursor
							.getColumnIndex("data4"));
				}
			}
				break;
			case 15: {
				// The last non-empty avatar path is kept. updateViews compares that file with the
				// update's photo by MD5.
				String smallAvatar = infoCursor.getString(infoCursor
						.getColumnIndex("data1"));
				if (!TextUtils.isEmpty(smallAvatar)) {
					mAvatar = smallAvatar;
				}
			}
				break;
			default:
				break;
			}

		}
		infoCursor.close();

		// Each kind is then summarized from its leftovers. For example, 3 unmatched stored phones
		// and 1 unmatched update phone give tmp 2, so the first two stored phones go to
		// mDeleteItems and the one update phone goes to mModifysItems. When the update has as many
		// leftovers or more, nothing of that kind is listed as deleted.
		int modify_size1 = (mPhoneList == null) ? 0 : mPhoneList.size();
		int modify_size2 = (mVCardEntry.getPhoneList() == null) ? 0 : mVCardEntry
				.getPhoneList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mPhoneList.get(i));
				}
			}
			// Every leftover update entry is listed as a change, labeled the same way as the
			// stored rows: its own label for type 0, getLabel otherwise.
			if (modify_size2 > 0) {
				for (PhoneData data : mVCardEntry.getPhoneList()) {
					if (data.type == 0) {
						mModifysItems.add(data.label + ":" + data.data);
					} else {
						mModifysItems
								.add(CardUtils
										.getLabel(
												getResources(),
												2,
												data.type)
										+ ":" + data.data);
					}
				}
			}
		}

		modify_size1 = (mEmailList == null) ? 0 : mEmailList.size();
		modify_size2 = (mVCardEntry.getEmailList() == null) ? 0 : mVCardEntry
				.getEmailList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mEmailList.get(i));
				}
			}
			if (modify_size2 > 0) {
				for (EmailData data : mVCardEntry.getEmailList()) {
					if (data.type == 0) {
						mModifysItems.add(data.label + ":" + data.data);
					} else {
						mModifysItems
								.add(CardUtils
										.getLabel(
												getResources(),
												5,
												data.type)
										+ ":" + data.data);
					}
				}
			}
		}

		modify_size1 = (mPostalList == null) ? 0 : mPostalList.size();
		modify_size2 = (mVCardEntry.getPostalList() == null) ? 0 : mVCardEntry
				.getPostalList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mPostalList.get(i));
				}
			}
			if (modify_size2 > 0) {
				// Addresses are rendered with the same default type as in the comparison, so both
				// sides show the same text.
				for (PostalData data : mVCardEntry.getPostalList()) {
					if (data.type == 0) {
						mModifysItems
								.add(data.label
										+ ":"
										+ data.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT));
					} else {
						mModifysItems
								.add(CardUtils
										.getLabel(
												getResources(),
												3,
												data.type)
										+ ":"
										+ data.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT));
					}
				}
			}
		}

		modify_size1 = (mOrganizationList == null) ? 0
				: mOrganizationList.size();
		modify_size2 = (mVCardEntry.getOrganizationList() == null) ? 0
				: mVCardEntry.getOrganizationList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mOrganizationList.get(i));
				}
			}
			if (modify_size2 > 0) {
				for (OrganizationData data : mVCardEntry
						.getOrganizationList()) {
					// formatOrganization produces the same spacing as the unmatched stored
					// organization rows.
					if (data.type == 0) {
						mModifysItems.add(data.label + ":" + formatOrganization(
								data.companyName, data.departmentName,
								data.titleName));
					} else {
						mModifysItems
								.add(CardUtils
										.getLabel(
												getResources(),
												4,
												data.type)
										+ ":"
										+ formatOrganization(data.companyName,
												data.departmentName,
												data.titleName));
					}
				}
			}
		}

		modify_size1 = (mImList == null) ? 0 : mImList.size();
		modify_size2 = (mVCardEntry.getImList() == null) ? 0 : mVCardEntry
				.getImList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mImList.get(i));
				}
			}
			if (modify_size2 > 0) {
				for (ImData data : mVCardEntry.getImList()) {
					// IM entries use protocol and customProtocol where the other kinds use type
					// and label.
					if (data.protocol == 0) {
						mModifysItems.add(data.customProtocol + ":"
								+ data.data);
					} else {
						mModifysItems.add(CardUtils.getLabel(getResources(),
								6,
								data.protocol)
								+ ":" + data.data);
					}
				}
			}
		}

		modify_size1 = (mWebsiteList == null) ? 0 : mWebsiteList.size();
		modify_size2 = (mVCardEntry.getWebsiteList() == null) ? 0 : mVCardEntry
				.getWebsiteList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mWebsiteList.get(i));
				}
			}
			if (modify_size2 > 0) {
				for (WebSiteData data : mVCardEntry.getWebsiteList()) {
					if (data.type == 0) {
						mModifysItems.add(data.label + ":" + data.data);
					} else {
						mModifysItems
								.add(CardUtils
										.getLabel(
												getResources(),
												7,
												data.type)
										+ ":" + data.data);
					}
				}
			}
		}

		modify_size1 = (mSNSList == null) ? 0 : mSNSList.size();
		modify_size2 = (mVCardEntry.getSnsList() == null) ? 0 : mVCardEntry
				.getSnsList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mSNSList.get(i));
				}
			}
			if (modify_size2 > 0) {
				for (SnsData data : mVCardEntry.getSnsList()) {
					if (data.type == 0) {
						mModifysItems.add(data.label + ":" + data.data);
					} else {
						mModifysItems
								.add(CardUtils
										.getLabel(
												getResources(),
												10,
												data.type)
										+ ":" + data.data);
					}
				}
			}
		}

		// The count comes from the local nickname list left after matching, while the listed rows
		// are read from getNickNames().
		modify_size1 = (mNickNameList == null) ? 0 : mNickNameList.size();
		modify_size2 = (nickNameList == null) ? 0 : nickNameList.size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mNickNameList.get(i));
				}
			}
			if (modify_size2 > 0) {
				for (NickNameData data : mVCardEntry.getNickNames()) {
					mModifysItems.add(getActivity().getResources().getString(
							R.string.label_nick)
							+ ":" + data.nickName);
				}
			}
		}

		// Notes carry no type, so every row uses the label_note resource string.
		modify_size1 = (mNoteList == null) ? 0 : mNoteList.size();
		modify_size2 = (mVCardEntry.getNotesList() == null) ? 0 : mVCardEntry
				.getNotesList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mNoteList.get(i));
				}
			}
			if (modify_size2 > 0) {
				for (NoteData data : mVCardEntry.getNotesList()) {
					mModifysItems.add(getActivity().getResources().getString(
							R.string.label_note)
							+ ":" + data.note);
				}
			}
		}

		modify_size1 = (mEventList == null) ? 0 : mEventList.size();
		modify_size2 = (mVCardEntry.getAnniversaryList() == null) ? 0
				: mVCardEntry.getAnniversaryList().size();
		if (modify_size1 != 0 || modify_size2 != 0) {
			int tmp = modify_size1 - modify_size2;
			if (tmp > 0) {
				for (int i = 0; i < tmp; i++) {
					mDeleteItems.add(mEventList.get(i));
				}
			}
			if (modify_size2 > 0) {
				for (EventData data : mVCardEntry.getAnniversaryList()) {
					if (data.type == 0) {
						mModifysItems.add(data.label + ":" + data.data);
					} else {
						mModifysItems
								.add(CardUtils
										.getLabel(
												getResources(),
												11,
												data.type)
										+ ":" + data.data);
					}
				}
			}
		}
	}

	/**
	 * Uses the stored name as the header whenever it is non-empty. A change row with the vCard's
	 * display name is added only when the stored name equals neither the display name nor the
	 * formatted name. With no stored name, the vCard's display name becomes both the header and an
	 * added row, and if that is empty too, the header stays null.
	 */
	private void compareWithName(String mName, VCardEntry mVCardEntry) {
		if (!TextUtils.isEmpty(mName)) {
			if (!(TextUtils.equals(mName, mVCardEntry.getDisplayName()) || TextUtils
					.equals(mName, mVCardEntry.getFormatName()))) {
				this.mName = mName;
				mModifysItems.add(getActivity().getResources().getString(
						R.string.name)
						+ ":" + mVCardEntry.getDisplayName());
			} else {
				this.mName = mName;
			}
		} else {
			if (!TextUtils.isEmpty(mVCardEntry.getDisplayName())) {
				this.mName = mVCardEntry.getDisplayName();
				mModifysItems.add(getActivity().getResources().getString(
						R.string.name)
						+ ":" + this.mName);
			}
		}
	}

	/**
	 * Joins the parts with single spaces and skips nulls. For example, company "North", department
	 * "Sales" and no title give "North Sales"; all three null give an empty string.
	 */
	private String formatOrganization(String company, String dept, String title) {
		return (company == null ? "" : company)
				+ (dept == null ? "" : " " + dept)
				+ (title == null ? "" : " " + title);
	}

	/**
	 * Runs on the UI thread from InitDataTask.onPostExecute, with vcfId equal to the update's
	 * mVCF_ID. It fills, in order, the header, the avatar row, the item rows and their counts, the
	 * layout visibility, the new card pictures and then the old ones.
	 */
	private void updateViews(String vcfId) {
		/**
		 * 头部
		 */
		((TextView) getView().findViewById(R.id.tv_update_card_info_title))
				.setText(mName);

		// The update's first photo is decoded and stored once as headTemp in the update's folder.
		// If that file already exists it is reused, so a later refresh does not decode the photo
		// again.
		List<PhotoData> photos = mVCardEntry.getPhotoList();
		File file = null;
		if (photos != null && photos.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(CardUpdateUtil.CARD_UPDATE_TEMPF_FOLDER).append(vcfId).append("/")
					.append("headTemp");
			String headTempPath = sb.toString();
			file = new File(headTempPath);
			if (!file.exists()) {
				byte[] avatardata = photos.get(0).photoBytes;
				Bitmap head = BitmapFactory.decodeByteArray(avatardata, 0,
						avatardata.length);
				CardUtils.storeBitmap(headTempPath, head);
				// The bitmap is recycled after storing, since only the file is used from here on.
				if (head != null) {
					head.recycle();
					head = null;
				}
			}
		}
		/**
		 * 修改
		 */
		File file_vcf = null;
		if (!TextUtils.isEmpty(mAvatar)) {
			file_vcf = new File(mAvatar);
		}

		// When both the stored avatar and the update's photo file exist, each is read whole into a
		// buffer sized by the file length and hashed with MD5. Differing hashes add an avatar row
		// to the modify layout; equal hashes add nothing.
		if (file_vcf != null && file_vcf.exists() && file != null
				&& file.exists()) {
			try {
				InputStream is = new FileInputStream(file_vcf);
				byte[] data = new byte[(int) file_vcf.length()];
				is.read(data);
				InputStream is_head = new FileInputStream(file);
				byte[] avatar = new byte[(int) file.length()];
				is_head.read(avatar);

				String oldMD5 = com.pelrofen.camcard.api.Util.stringMD5(data);
				String newMD5 = com.pelrofen.camcard.api.Util.stringMD5(avatar);
				if (!TextUtils.equals(newMD5, oldMD5)) {
					mLayoutModify
							.addView(getItemView(getResources().getString(
									R.string.c_update_card_title_avatar)));
				}

				is.close();
				is_head.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A photo only in the update counts as a change; an avatar only in the stored card
			// counts as a deletion.
			if (file != null && file.exists()) {
				mLayoutModify.addView(getItemView(getResources().getString(
						R.string.c_update_card_title_avatar)));
			}
			if (file_vcf != null && file_vcf.exists()) {
				mLayoutDelete.addView(getItemView(getResources().getString(
						R.string.c_update_card_title_avatar)));
			}
		}

		if (mModifysItems != null || mModifysItems.size() > 0) {
			for (String data : mModifysItems) {
				mLayoutModify.addView(getItemView(data));
			}
			// The count excludes the one child from the layout file. An avatar row plus two item
			// rows gives 4 children and shows 3.
			String title_modify = getActivity().getResources().getString(
					R.string.c_msg_update_item,
					(mLayoutModify.getChildCount() - 1));
			((TextView) getView().findViewById(
					R.id.tv_update_card_info_modify_title))
					.setText(title_modify);
		}
		/**
		 * 删除
		 */
		if (mDeleteItems != null || mDeleteItems.size() > 0) {
			for (String data : mDeleteItems) {
				mLayoutDelete.addView(getItemView(data));
			}
			// The delete layout keeps two fixed children, so two are subtracted. One deleted phone
			// gives 3 children and shows 1.
			String title_delete = getActivity().getResources().getString(
					R.string.c_msg_delete_item,
					(mLayoutDelete.getChildCount() - 2));
			((TextView) getView().findViewById(
					R.id.tv_update_card_info_delete_title))
					.setText(title_delete);
		}
		// Each layout is shown only when rows were added beyond its fixed children.
		if (mLayoutDelete.getChildCount() > 2) {
			mLayoutDelete.setVisibility(View.VISIBLE);
		} else {
			mLayoutDelete.setVisibility(View.GONE);
		}
		if (mLayoutModify.getChildCount() > 1) {
			mLayoutModify.setVisibility(View.VISIBLE);
		} else {
			mLayoutModify.setVisibility(View.GONE);
		}

		/**
		 * 新名片，正面
		 */
		StringBuilder sb = new StringBuilder();
		sb.append(CardUpdateUtil.CARD_UPDATE_TEMPF_FOLDER).append(vcfId).append("/")
				.append("frontImage.jpg");
		String frontImgPath = sb.toString();
		File f = new File(frontImgPath);
		// The captured front image is preferred. It is decoded at reduced size and turned by the
		// update entry's angle.
		if (f.exists()) {
			mLayoutNewCard.setVisibility(View.VISIBLE);
			mLayoutNewCard.addView(getImageView(f.getAbsolutePath(),
					mVCardEntry.getAngle(), 600, 480 * 1000));
		} else {
			// Otherwise the vcf is parsed again, and when it names a card template, a card picture
			// is drawn with the template at the index given by getIndexOfCardTemplate. An entry
			// without a template leaves the new card with no front picture.
			sb.setLength(0);
			sb.append(CardUpdateUtil.CARD_UPDATE_TEMPF_FOLDER).append(cardUpdateEntity.mVCF_ID)
					.append("/").append(cardUpdateEntity.mVCF_ID)
					.append(".vcf");
			VCardEntry vCardEntry = getVCareEntry(sb.toString());
			if (!TextUtils.isEmpty(vCardEntry.getCardTemplate())) {
				int index = CardUpdateUtil.getIndexOfCardTemplate(
						vCardEntry.getCardTemplate(), getActivity());
				List<CardTemplate> templates = CardUpdateUtil
						.getCardTemplates(getActivity());
				if (templates != null) {
					Bitmap bmp = CardDraw.drawCard(vCardEntry,
							templates.get(index));
					mLayoutNewCard.setVisibility(View.VISIBLE);
					mLayoutNewCard.addView(getImageView(bmp));
				}
			}
		}

		/**
		 * 新加名片，反面
		 */
		sb.setLength(0);
		sb.append(CardUpdateUtil.CARD_UPDATE_TEMPF_FOLDER).append(vcfId).append("/")
				.append("backImage.jpg");
		File f1 = new File(sb.toString());
		// The back picture is added only when backImage.jpg exists, turned by the update entry's
		// back angle.
		if (f1.exists()) {
			mLayoutNewCard.setVisibility(View.VISIBLE);
			mLayoutNewCard.addView(getImageView(f1.getAbsolutePath(),
					mVCardEntry.getBackAngle(), 600, 480 * 1000));
		}

		/**
		 * 原来的名片
		 */
		if (!TextUtils.isEmpty(mOldBmpPath)) {
			mLayoutOldCard.setVisibility(View.VISIBLE);
			mLayoutOldCard.addView(getImageView(mOldBmpPath, mOldRotation, 600,
					480 * 1000));
		}

		/**
		 * 原来的名片，反面
		 */
		if (!TextUtils.isEmpty(mOldBmpPath_Back)) {
			mLayoutOldCard.setVisibility(View.VISIBLE);
			mLayoutOldCard.addView(getImageView(mOldBmpPath_Back,
					mOldRotation_Back, 600, 480 * 1000));
		}

	}

	/**
	 * Builds one plain text row using the default large text size in pixels and black text.
	 */
	private TextView getItemView(String data) {
		TextView tv = new TextView(getActivity());
		Resources resources = getResources();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimensionPixelSize(R.dimen.default_large_text_size));
		tv.setTextColor(resources.getColor(R.color.color_black));
		tv.setText(data);
		return tv;
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes with the
	 * sample size that computeSampleSize derives from those bounds. RGB_565 uses 2 bytes per
	 * pixel, so the cap of 480,000 pixels passed by every caller keeps a picture near 960,000
	 * bytes.
	 */
	private ImageView getImageView(String path, int rotation,
			int minSideLength, int maxNumOfPixels) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = CardUtils.computeSampleSize(opts, minSideLength,
				maxNumOfPixels);
		Bitmap bmp = CardUtils.loadBitmap(path, opts, rotation);
		return getImageView(bmp);
	}

	/**
	 * Wraps the bitmap in a framed view that keeps its aspect ratio and caps its height at the
	 * edit image height dimension.
	 */
	private ImageView getImageView(Bitmap bmp) {
		ImageView imageview = new ImageView(getActivity());
		imageview.setBackgroundResource(R.drawable.frame_line);
		imageview.setAdjustViewBounds(true);
		imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageview.setMaxHeight(getResources().getDimensionPixelSize(
				R.dimen.edit_back_img_layout_height));
		imageview.setImageBitmap(bmp);
		return imageview;
	}

	@Override
	public void onClick(View v) {
		// Each button starts a task bound to the host activity and the current update. On success,
		// both tasks close or refresh through finish.
		int id = v.getId();
		if (id == R.id.btn_update_card_info_ignore) {
			IgnoreTask ignoreTask = new IgnoreTask(getActivity(),
					cardUpdateEntity);
			ignoreTask.execute();
		} else if (id == R.id.btn_update_card_info_update) {
			UpdateNewCardTask updateNewCardTask = new UpdateNewCardTask(
					getActivity(), cardUpdateEntity);
			updateNewCardTask.execute();
		}
	}

	/**
	 * Drops the update without changing the contact. It deletes the update message and temp files,
	 * then confirms the message.
	 */
	class IgnoreTask extends AsyncTask<Void, Void, Integer> {
		private Context context = null;
		private CardUpdateEntity cardUpdateEntity = null;
		private ProgressDialogCompat progressDialog = null;
		private int RESULT_OK = 0;
		private int RESULT_FAILED = -1;

		public IgnoreTask(Context context, CardUpdateEntity cardUpdateEntity) {
			this.context = context;
			this.cardUpdateEntity = cardUpdateEntity;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog cannot be cancelled, so the user cannot trigger another action
			// while the task runs.
			progressDialog = new ProgressDialogCompat(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			/**
			 * 删除该名片更新消息
			 */
			MessageUtil.deleteCardUpdateMessage(getActivity(),
					cardUpdateEntity.mVCF_ID);
			// The temp files are removed only when isNewCardExist reports them.
			if (CardUpdateUtil.isNewCardExist(cardUpdateEntity.mVCF_ID)) {
				CardUpdateUtil.deleteNewCardTempFiles(cardUpdateEntity.mVCF_ID);
			}
			CardUpdateUtil.confirmMessage(
					(BcrApplication) getActivity().getApplication(),
					cardUpdateEntity.mMessageId);
			// This step always returns RESULT_OK, so finish always runs after an ignore.
			return RESULT_OK;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result == RESULT_OK) {
				finish();
			}
		}
	}

	/**
	 * Applies the update to the stored contact on a worker thread, then confirms the message.
	 */
	class UpdateNewCardTask extends AsyncTask<Void, Void, Integer> {
		private Context context = null;
		private CardUpdateEntity cardUpdateEntity = null;
		private ProgressDialogCompat progressDialog = null;
		private int RESULT_OK = 0;
		private int RESULT_FAILED = -1;

		public UpdateNewCardTask(Context context,
				CardUpdateEntity cardUpdateEntity) {
			this.context = context;
			this.cardUpdateEntity = cardUpdateEntity;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialogCompat(context);
			progressDialog
					.setMessage(context.getString(R.string.cardUpdate_updating));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer = RESULT_OK;
			// Applying the card and confirming the message share one try block, so an exception
			// from either returns RESULT_FAILED. If updateNewCard throws, confirmMessage is never
			// reached.
			try {
				CardUpdateUtil.updateNewCard(context, cardUpdateEntity);
				CardUpdateUtil.confirmMessage(
						(BcrApplication) getActivity().getApplication(),
						cardUpdateEntity.mMessageId);
			} catch (Exception e) {
				e.printStackTrace();
				integer = RESULT_FAILED;
			}
			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Success shows a toast and runs finish. Failure only shows a toast, leaving the
			// dialog open so the user can try again or ignore the update.
			if (result == RESULT_OK) {
				Toast.makeText(context, getString(R.string.update_ok),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(context, getString(R.string.update_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Inside CardUpdateActivity, the host is cast to CardUpdateListFragment.OnfreshenList and
	 * asked to refresh its list and click an item, so that activity must implement the interface.
	 * In any other host the dialog dismisses itself.
	 */
	private void finish() {
		if (getActivity() instanceof CardUpdateActivity) {
			((CardUpdateListFragment.OnfreshenList) getActivity()).onFreshenListAndPerformItemClick();
		} else {
			dismiss();
		}
	}

	/**
	 * Loads and compares the update for the current mID and entity. It returns SUCCESS only when
	 * both the vcf entry and the contact id are available.
	 */
	private class InitDataTask extends AsyncTask<String, Integer, Integer> {
		private static final int FAILED = -1;
		private static final int SUCCESS = 0;
		private ProgressDialogCompat dialog = null;
		private String vcfNameId = null;

		@Override
		protected void onPreExecute() {
			// The dialog is created on first use with the host activity, and it cannot be
			// cancelled while parsing runs.
			if (dialog == null) {
				dialog = new ProgressDialogCompat(getActivity());
				dialog.setCancelable(false);
			}
			dialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// On failure the layouts are left as they are, so the dialog shows only its fixed
			// parts.
			if (result == SUCCESS) {
				updateViews(vcfNameId);
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = FAILED;
			// The id is kept in a field because onPostExecute passes it to updateViews. The path
			// has the form folder, id, "/", id, ".vcf".
			vcfNameId = params[0];
			StringBuilder sb = new StringBuilder();
			sb.append(CardUpdateUtil.CARD_UPDATE_TEMPF_FOLDER).append(vcfNameId).append("/")
					.append(vcfNameId).append(".vcf");
			// mVCardEntry is assigned here on the worker thread. updateViews reads it only after
			// onPostExecute, once the comparison has finished changing it.
			mVCardEntry = getVCareEntry(sb.toString());
			// A missing or empty vcf gives a null entry, and a missing id stays -1. Either case
			// skips compareUpdateDetails and returns FAILED.
			if (mVCardEntry != null && mID != -1) {
				compareUpdateDetails();
				result = SUCCESS;
			}
			return result;
		}
	}
}
