/*
 * Lets the user pick device contacts from a multi-choice list and turns each picked contact into a
 * saved card. The list is filled from the contacts provider once READ_CONTACTS is granted, and the
 * import button label and the select-all menu title follow how many rows are checked. Starting an
 * import runs ImportContactsTask: on the UI thread it sizes and shows a progress dialog, then in
 * the background it gathers group memberships, loads card templates and calls saveContact once per
 * checked contact. saveContact reads every data row of one contact, builds both a vCard string and
 * a VCardEntry from them, renders a card image from the first template and hands the result to
 * ContactSaver. Progress, completion and the empty-selection case reach the UI only as messages to
 * the shared handler.
 */
package com.pelrofen.camcard;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardEntry;

import app.card2.CardTemplate;
import app.files.PermissionUtils;
import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;
import app.net.ShortUuid;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import app.sync.ContactSaver;
import app.template.CardRenderer;
import com.pelrofen.camcard.enterprise.util.Const;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Screen that lists device contacts with checkboxes and imports the checked ones; it listens for
 * the import button click and for the result of the contacts permission request.
 */
public class ImportPhoneContactsActivity extends ActionBarActivity implements
        View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String INTENT_DEFAULT_CATEGORY_ID = "ImportPhoneContactsActivity.intent_default_category_id";
    Logger log = Log4A.getLogger("ImportPhoneContactsActivity");
    private ListView listView;
    private TextView importButton;
    private ProgressDialogCompat progressDialog;
    private static final int UPDATE_PROGRESS = 1000;
    private static final int START_PROGRESS = 1001;
    private static final int CANCEL_PROGRESS = 1002;
    private static final int NO_SELECTED = 1003;
    /**
     * Number of checked contacts when the import starts, set in onPreExecute and used as the
     * progress dialog's maximum.
     */
    private int maxProgress;
    /**
     * Row count of the contact cursor last loaded by loadContacts; updateImportButton compares
     * selections against it to decide whether everything is selected.
     */
    private int contactCount;
    /**
     * Structured form of the contact being saved, rebuilt for each contact in saveContact and
     * passed to CardRenderer to draw the card image.
     */
    private VCardEntry vCardEntry;
    /**
     * Card templates read from the card.zip asset; stays null if loading fails, and then no card
     * image is drawn.
     */
    private List cardTemplates;
    MenuItem selectAllItem;
    /**
     * Whether the menu currently offers "unselect all"; flipped by the menu item and kept in step
     * by updateSelectAllMenu.
     */
    private boolean allSelected = false;
    /**
     * Tag passed in through the EXTRA_TAG_INFO intent extra and attached to every saved contact;
     * may be null when the extra is absent.
     */
    private TagInfo tagInfo;
    ImageButton imageButton = null;

    /**
     * Sets the select-all menu title to the opposite action of the current state. It returns
     * before touching allSelected when the menu has not been inflated yet, so the flag only
     * changes once selectAllItem exists.
     */
    private void updateSelectAllMenu(boolean isAllSelected) {
        if (selectAllItem == null) {
            return;
        }
        if (isAllSelected) {
            selectAllItem.setTitle(R.string.c_label_unselect_all);
        } else {
            selectAllItem.setTitle(R.string.c_label_select_all);
        }
        allSelected = isAllSelected;
    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main
     * looper; the background import uses it to get all dialog and toast work back onto the UI
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PROGRESS: {
                    if (progressDialog != null) {
                        // The maximum is set again on each update because onCreateDialog builds
                        // the dialog only on its first showDialog call, so a later import would
                        // otherwise keep the old maximum.
                        progressDialog.setMax(maxProgress);
                        progressDialog.setProgress(msg.arg1);
                    }
                }
                    break;
                case START_PROGRESS: {
                    // Dialog id 100 is the horizontal progress dialog built in onCreateDialog.
                    showDialog(100);
                    return;
                }
                case CANCEL_PROGRESS: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Reached after every selected contact has been saved; the activity closes
                    // once the dialog is gone.
                    finish();
                }
                    break;
                // Sent when the import finds no selected contacts; the activity stays open so the
                // user can pick some.
                case NO_SELECTED:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ImportPhoneContactsActivity.this,
                            R.string.no_contacts_selected, Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        }
    };

    /**
     * Background import: onPreExecute runs on the UI thread first and shows the progress dialog,
     * then doInBackground does the provider queries, file writes and saves off the UI thread.
     */
    class ImportContactsTask extends AsyncTask {
        ArrayList selectedAccounts;

        @Override
        protected Object doInBackground(Object... params) {
            // Group memberships are gathered first and templates loaded before any contact is
            // saved, because saveContact reads cardTemplates to draw each card.
            selectedAccounts = getSelectedSystemAccounts();
            loadCardTemplates();
            importSelectedContacts(selectedAccounts);

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Counts checked ids before the background work starts so the dialog created by
            // START_PROGRESS already knows its maximum.
            maxProgress = listView.getCheckItemIds().length;

            handler.sendEmptyMessage(START_PROGRESS);
        }

    }

    /**
     * Keeps the row's checkbox in step with the list's own check state and refreshes the import
     * button after each tap.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                long arg3) {
            SparseBooleanArray checkedArray = listView.getCheckedItemPositions();
            CheckedTextView v = (CheckedTextView)view.findViewById(R.id.nameTextView);
            // The list records the check, but the CheckedTextView inside the row must be set by
            // hand to show it.
            v.setChecked(listView.isItemChecked(arg2));
            if (checkedArray != null) {
                int size = checkedArray.size();
                log.debug("mOnItemClickListener check state=" + checkedArray.get(arg2) + " size=" + size
                        + " arg2 =" + arg2);
                // The array also keeps positions that were checked and then cleared (stored as
                // false), so size can be above zero with nothing checked; updateImportButton
                // counts the true entries itself.
                boolean checked = size > 0;

                updateImportButton(checked, size, checkedArray);
            }
        }
    };

    /**
     * Builds one ContactAccounts per checked contact, holding the contact id and a string of the
     * groups it belongs to. It runs one provider query per checked contact; a contact whose query
     * returns a null cursor is left out of the result.
     */
    private ArrayList getSelectedSystemAccounts()
    {
        ArrayList selectedSystemAccounts = new ArrayList();
        long[] checkedIds = listView.getCheckItemIds();
        for (int i = 0; i < checkedIds.length; i++)
        {
            // Selects only group-membership rows of this contact and reads the group row id from
            // each.
            Cursor c = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] {
                        ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                    }, ContactsContract.Data.CONTACT_ID + "=" + checkedIds[i]
                            + " AND mimetype='"
                            + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'",
                    null,
                    null);
            if (c != null)
            {
                StringBuilder sb = new StringBuilder();
                // Format is "_:" + contact id, then ":" + each group row id, then ";"; contact 42
                // in groups 3 and 7 gives "_:42:3:7;", and with no groups "_:42;".
                sb.append("_:" + checkedIds[i]);
                while (c.moveToNext())
                {
                    sb.append(":" + c.getString(0));
                }
                sb.append(";");
                CardUtils.debug("ImportPhoneContactsActivity",
                        "getSelectedSystemAccounts selectedContactIdAccounts " + sb.toString());

                selectedSystemAccounts.add(new ContactAccounts(checkedIds[i], sb.toString()));
                c.close();
            }
        }

        return selectedSystemAccounts;

    }

    /**
     * Called from doInBackground, so it must not touch views directly; all UI effects go through
     * handler messages.
     */
    private void importSelectedContacts(ArrayList selectedContactIdAccounts) {
        if (selectedContactIdAccounts == null
                || selectedContactIdAccounts.size() <= 0) {
            handler.sendEmptyMessage(NO_SELECTED);
            return;
        }

        int size = selectedContactIdAccounts.size();
        for (int i = 0; i < size; i++)
        {
            long contactId = ((ContactAccounts) (selectedContactIdAccounts.get(i))).id;
            log.debug("importSelectedContacts contactId=" + contactId);
            saveContact(contactId, ((ContactAccounts) (selectedContactIdAccounts.get(i))).systemAccounts);
            // arg1 carries the count done so far, so after the third of five contacts the dialog
            // shows 3 of 5.
            handler.sendMessage(Message.obtain(handler, UPDATE_PROGRESS, i + 1, 0));
        }

        // The sync service starts once, after every contact has been saved, and before the dialog
        // is dismissed and the activity finished.
        ServiceStarter.safeStartService(this, new Intent(this, CorpSyncService.class));
        handler.sendEmptyMessage(CANCEL_PROGRESS);

    }

    /**
     * Initialises CardRenderer from the bundled card.zip asset and keeps its template list; an
     * IOException is only printed, leaving cardTemplates as it was.
     */
    private void loadCardTemplates() {
        try {
            CardRenderer.init(null, getAssets().open("card.zip"));
            cardTemplates = CardRenderer.getCardTemplates();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every data row of one contact and turns it into a stored card: a vCard string from
     * VCardBuilder, a VCardEntry used to draw a card image, an optional avatar file, and the
     * collected display name, titles and company names. It returns without saving anything if the
     * query fails, yields a null cursor or finds no rows.
     */
    private void saveContact(long contactId, String strOtherIds) {
        Cursor personCursor = null;
        try {

            // No projection, so every Data column comes back; the loop below reads columns of
            // several kinds from the same row.
            personCursor = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + "=" + contactId, null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("savePhoneContact2CardHolder()", e);
            return;
        }

        if (personCursor == null)
            return;

        log.error("count " + personCursor.getCount());
        if (personCursor.getCount() < 1) {
            personCursor.close();
            return;
        }

        // A fresh short id for the new card; it becomes the card id in the vCard and the base name
        // of the card image and avatar files.
        String cardUid = ShortUuid.gen();
        long now = System.currentTimeMillis();
        String templateId = null;
        String cardTempPhotoPath = null;
        String cardBitmapPath = null;
        VCardBuilder builder = new VCardBuilder("IS_Andr_CCE");
        Cursor photoCursor = null;
        try {
            // data15 is the column where the contacts provider keeps the photo blob of a photo
            // row.
            photoCursor = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, new String[] {"data15"},
                    ContactsContract.Data.CONTACT_ID + " = " + contactId
                            + " AND "
                            + ContactsContract.Data.MIMETYPE + " = \""
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "\"",
                    null, null);
        } catch (IllegalStateException isex) {
            log.error("save2CardTable", isex);
        }
        if (photoCursor != null)
        {
            // Only the first photo row is used.
            if (photoCursor.moveToFirst())
            {
                byte[] photo = photoCursor.getBlob(0);
                photoCursor.close();
                if (photo != null)
                {
                    ISEncryptFile.FileOutputStream fos = null;
                    try {
                        // The temp path is the thumbnail folder plus a date name plus the contact
                        // id. It is assigned before the file is written; a failed write clears it
                        // again.
                        cardTempPhotoPath = CardUtils.getDateAsName()
                                + contactId;
                        // The temp file goes to the thumbnail folder, named from
                        // CardUtils.getDateAsName() followed by the contact id.
                        cardTempPhotoPath = Const.BCR_IMG_THUMBNAIL_FOLDER
                                + cardTempPhotoPath;
                        fos = new ISEncryptFile.FileOutputStream(
                                cardTempPhotoPath);
                        // Large photos are scaled down before being stored
                        if (photo.length > 15 * 1024)
                        {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(photo,
                                    0,
                                    photo.length);
                            Bitmap sbitmap = CardUtils.scaleBitmap(bitmap, 96);
                            bitmap.recycle();
                            sbitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                    fos);
                            sbitmap.recycle();
                            fos.close();
                        }
                        else
                        {
                            fos.write(photo);
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        cardTempPhotoPath = null;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        cardTempPhotoPath = null;
                        System.gc();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                log.debug("get photo");
            }
            photoCursor.close();
        }

        String strCid = cardUid;
        long cardTime = now;
        // Card id, source and time are written before any field rows, in this order.
        builder.appendCid(strCid);
        builder.appendCardSource(6);
        builder.appendCardTime(cardTime);
        // The temp file is read back through BF and recompressed to JPEG so the vCard carries the
        // photo bytes inline.
        if (cardTempPhotoPath != null)
        {
            Bitmap photo = BF.decodeFile(cardTempPhotoPath);
            if (photo != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                builder.appendPhoto(baos.toByteArray());
            }
        }

        // Phone.TYPE, Phone.LABEL and Phone.DATA are the generic data2, data3 and data1 columns,
        // so the same indices give the type, label and main value of every data kind, not only
        // phones.
        int mimetypeColumn = personCursor
                .getColumnIndex(ContactsContract.Data.MIMETYPE);
        int typeColumn = personCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        int labelColumn = personCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
        int dataColumn = personCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);

        if (vCardEntry != null) {
            vCardEntry = null;
        }

        // A new entry per contact, so fields from one contact never leak into the next card.
        vCardEntry = new VCardEntry();
        boolean isNameAdded = false;
        StringBuilder sbTitle = new StringBuilder();
        StringBuilder sbCorpName = new StringBuilder();
        String strDisplayName = null;
        while (personCursor.moveToNext())
        {
            String mimetype = personCursor.getString(mimetypeColumn);
            int type = personCursor.getInt(typeColumn);
            String label = personCursor.getString(labelColumn);

            // Label cleanup removes line breaks, tabs, colons and semicolons after trimming; "
            // Work:\tMain " becomes "WorkMain".
            if (!TextUtils.isEmpty(label))
            {
                label = label.trim();
                label = label.replaceAll("\n|\t|:|;", "");
            }

            String data = personCursor.getString(dataColumn);

            // Rows whose data1 is empty are skipped whatever their other columns hold, so, for
            // example, an organization row with only a title adds nothing.
            if (!TextUtils.isEmpty(data))
            {
                log.error("data " + data);
                // A custom type without a label has nothing to show, so it is stored as a home
                // entry instead.
                if (type == Phone.TYPE_CUSTOM && TextUtils.isEmpty(label))
                {
                    type = Phone.TYPE_HOME;
                }

                if (mimetype.equals(Phone.CONTENT_ITEM_TYPE))
                {
                    // Phone types CardUtils treats as special are stored as custom, with the label
                    // filled from the matching string resource when the row had none.
                    if (CardUtils.isSpecialPhoneType(type))
                    {
                        if (TextUtils.isEmpty(label)) {
                            label = getString(CardUtils.getSpecialPhoneTypeStringId(type));
                        }
                        type = Phone.TYPE_CUSTOM;
                    }
                    vCardEntry.addPhone(type, data, label, false);
                    builder.appendPhone(type, label, data, false, null);
                }
                else if (mimetype.equals(Email.CONTENT_ITEM_TYPE))
                {
                    // Mobile email has no direct counterpart here, so it becomes a custom email
                    // labelled with the mobile-email string.
                    if (type == Email.TYPE_MOBILE) {
                        type = Email.TYPE_CUSTOM;
                        label = getString(R.string.email_type_mobile);
                    }
                    vCardEntry.addEmail(type, data, label, false);
                    builder.appendEmail(type, label, data, false, null);
                }
                else if (mimetype.equals(Im.CONTENT_ITEM_TYPE))
                {
                    // The IM protocol column is mapped through CardUtils.protocolToLocal, and the
                    // result is used as the IM type for both the entry and the builder.
                    int providerIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL);
                    int protocol = CardUtils.protocolToLocal(personCursor.getInt(providerIndex));
                    vCardEntry.addIm(protocol, label, 0, data, false);
                    builder.appendIm(protocol, label, data, false, null);
                }
                else if (mimetype
                        .equals(StructuredPostal.CONTENT_ITEM_TYPE))
                {
                    int streetIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                    String street = personCursor.getString(streetIndex);

                    int neighborhoodIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
                    String neighborhood = personCursor.getString(neighborhoodIndex);
                    int cityIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                    String city = personCursor.getString(cityIndex);
                    int regionIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                    String region = personCursor.getString(regionIndex);
                    int postCodeIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                    String postCode = personCursor.getString(postCodeIndex);
                    int countryIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                    String country = personCursor.getString(countryIndex);

                    int formattedAddressIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                    personCursor.getString(formattedAddressIndex);
                    // The entry gets the postal parts as arguments, while the builder gets them as
                    // a map keyed by number.
                    vCardEntry.addPostal(type, street, neighborhood, city, region, country, postCode, label, false);
                    HashMap<Integer, String> postalProperties = new HashMap<Integer,String>(5);
                    postalProperties.put(3, city);
                    postalProperties.put(4, region);
                    postalProperties.put(5, country);
                    postalProperties.put(2, street);
                    postalProperties.put(1, postCode);
                    postalProperties.put(7, neighborhood);
                    builder.appendPostal(type, label, postalProperties, false, null);
                }
                else if (mimetype
                        .equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        && !isNameAdded)
                {
                    int prefixIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
                    int familyNameIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                    int middleNameIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                    int givenNameIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                    int suffixIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
                    int displayNameIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                    String[] rawContactsValues = new String[] {
                            personCursor.getString(prefixIndex),
                            personCursor.getString(givenNameIndex),
                            personCursor.getString(middleNameIndex),
                            personCursor.getString(familyNameIndex),
                            personCursor.getString(suffixIndex),
                            personCursor.getString(displayNameIndex)
                    };
                    // The display name is kept for ContactSaver, so it stays null when the contact
                    // has no name row with data.
                    strDisplayName = rawContactsValues[5];
                    vCardEntry.addNames(rawContactsValues[3],
                            rawContactsValues[1], rawContactsValues[2],
                            rawContactsValues[4], rawContactsValues[0]);

                    log.debug("1 DISPLAY_NAME=" + rawContactsValues[5]);
                    HashMap<Integer, String> nameProperties = new HashMap<Integer,String>(5);
                    nameProperties.put(Contacts.StructuredName.GIVEN_NAME, rawContactsValues[1]);
                    nameProperties.put(Contacts.StructuredName.FAMILY_NAME, rawContactsValues[3]);
                    nameProperties.put(Contacts.StructuredName.MIDDLE_NAME, rawContactsValues[2]);
                    nameProperties.put(8, rawContactsValues[4]);
                    nameProperties.put(7, rawContactsValues[0]);
                    nameProperties.put(Contacts.StructuredName.DISPLAY_NAME, rawContactsValues[5]);
                    builder.appendNameProperties(nameProperties, null);
                    // Pinyin of the family name and of the given name is added so the card can be
                    // sorted by pronunciation.
                    builder.appendPyName(CardUtils.getStringPinyin(rawContactsValues[3], true),
                            CardUtils.getStringPinyin(rawContactsValues[1], false));
                    // Only the first name row of a contact is used
                    isNameAdded = true;
                }
                else if (mimetype.equals(Note.CONTENT_ITEM_TYPE))
                {
                    vCardEntry.addNote(data);
                    builder.appendNote(data);
                }
                else if (mimetype.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE))
                {
                    // The date is parsed and reformatted, so "1990-5-3" is stored in the entry as
                    // "1990-05-03"; text that does not parse is only logged and left out of the
                    // entry.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd");
                    try {
                        Date date = sdf.parse(data);
                        String dataFormat = sdf.format(date);
                        vCardEntry.addEvent(type, dataFormat, label, false);
                    } catch (ParseException e) {
                        CardUtils.error("ImportPhoneContactsActivity", "parse date error! "
                                + e);
                        e.printStackTrace();
                    }

                    // The builder always gets the raw text, as a birthday for the birthday type
                    // and as an anniversary with type and label for any other event type.
                    if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                    {
                        builder.appendBirthday(data, null);
                    }
                    else
                    {
                        builder.appendAnniversary(type, label, data, null);
                    }
                }
                else if (mimetype.equals(Website.CONTENT_ITEM_TYPE))
                {
                    vCardEntry.addWebSite(type, label, data);
                    builder.appendWebsite(type, label, data, null);
                }
                else if (mimetype.equals(Nickname.CONTENT_ITEM_TYPE))
                {
                    vCardEntry.addNickName(data);
                    builder.appendNickName(data, null);
                }
                else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE))
                {
                    // Company and title are collected across all organization rows; two rows with
                    // companies "A" and "B" give a company summary of "A,B", and titles are joined
                    // the same way.
                    int companyIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
                    int departmentIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT);
                    int titleIndex = personCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
                    String companyValue = personCursor.getString(companyIndex);
                    String departmentValue = personCursor.getString(departmentIndex);
                    String titleValue = personCursor.getString(titleIndex);
                    String companyName = companyValue;
                    // A null company adds nothing to the comma list and is treated as empty text
                    // afterwards.
                    if (companyValue != null) {
                        if (sbCorpName.length() > 0)
                            sbCorpName.append(",");
                        sbCorpName.append(companyValue);
                    } else {
                        companyValue = "";
                    }
                    if (departmentValue != null) {
                        companyValue = companyValue + " " + departmentValue;
                    }

                    if (titleValue != null) {
                        if (sbTitle.length() > 0)
                            sbTitle.append(",");
                        sbTitle.append(titleValue);
                    }

                    String pinyinName = "";
                    vCardEntry.addNewOrganization(4, label, companyName, departmentValue, titleValue, "", false);
                    builder.appendOrganization(type, label, companyName, departmentValue, titleValue, false, null);
                    // Company pinyin is only added when the company name has non-blank text.
                    if (companyName != null && companyName.trim().length() > 0) {
                        pinyinName = CardUtils.getCompanyPinyin(companyName);
                        builder.appendPyCorp(pinyinName);
                    }
                }
            }
        }

        personCursor.close();

        // The card image is drawn from the first template only. If drawing returns null or runs
        // out of memory, templateId and cardBitmapPath stay null and the contact is saved without
        // a card image.
        List lists = cardTemplates;
        if (lists != null && lists.size() >= 1) {
            try {
                Bitmap cardBitmap = CardRenderer.drawCard(vCardEntry, (CardTemplate) cardTemplates.get(0));
                if (cardBitmap != null) {
                    // The full image and its thumbnail share the name <card id>.jpg, one in the
                    // storage folder and one in the thumbnail folder.
                    String imageFileName = cardUid + ".jpg";
                    String imagePath = Const.BCR_IMG_STORAGE_DIR + imageFileName;
                    CardUtils.storeBitmap(imagePath, cardBitmap, 90);
                    cardBitmapPath = imagePath;

                    Bitmap thumb = CardUtils.getCardThumbFromBitmap(this, cardBitmap);
                    cardBitmap.recycle();
                    CardUtils.storeBitmap(Const.BCR_IMG_THUMBNAIL_FOLDER + imageFileName, thumb, 100);
                    thumb.recycle();
                    // The template id is appended only after the image files have been written.
                    templateId = ((CardTemplate) cardTemplates.get(0)).getId();
                    builder.appendCardTemplate(templateId);
                }
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }

        // The temp photo becomes the avatar <card id>.jpg and the temp file is then deleted; the
        // path check keeps the copy from deleting its own target.
        if (cardTempPhotoPath != null
                && !cardTempPhotoPath.equals(Const.DIR_AVATAR + strCid
                + ".jpg")) {
            CardUtils.copyFile(cardTempPhotoPath, Const.DIR_AVATAR + strCid + ".jpg");
            CardUtils.deleteFile(cardTempPhotoPath);
        }
        // Everything is saved under the card id and time written into the vCard, tagged with the
        // tag from the intent, together with the "_:" + contact id + ":-1;" string.
        ContactSaver.saveContactInfo(strCid, cardTime, builder.toString(), templateId, strDisplayName,
                sbTitle.toString(), sbCorpName.toString(), new TagInfo[] {tagInfo}, "_:" + contactId + ":-1;",
                null, cardBitmapPath, null, null);
    }

    /**
     * Checks or clears every row and passes a null state to updateImportButton, so the row count
     * itself becomes the shown selection count.
     */
    private void selectAllItems(boolean selectAll) {
        Adapter adapter = listView.getAdapter();
        if (adapter != null)
        {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++)
            {
                listView.setItemChecked(i, selectAll);
            }

            updateImportButton(selectAll, count, null);
        }
    }

    private void startImport() {
        new ImportContactsTask().execute();
    }

    /**
     * Shows the selection count on the import button and keeps the select-all menu in step. With a
     * check-state array the true entries are counted over the first contactCount positions;
     * without one, selectedNum is taken as the count.
     */
    private void updateImportButton(boolean checkenable, int selectedNum, SparseBooleanArray checkState) {
        if (checkenable)
        {
            if (checkState != null) {
                int selectCount = 0;
                // With contactCount 5 and positions 0 and 2 true and 1 false, selectCount is 2, so
                // the button shows the label followed by " (2)" and the menu stays on "select
                // all".
                for (int i = 0; i < contactCount; i++) {
                    if (checkState.get(i)) {
                        selectCount++;
                    }
                }
                if (selectCount > 0) {
                    importButton.setText(getString(R.string.import_contact_btn) + " (" + selectCount + ")");
                } else {
                    importButton.setText(getString(R.string.import_contact_btn));
                }
                updateSelectAllMenu(selectCount == contactCount);
                return;
            } else {
                importButton.setText(getString(R.string.import_contact_btn) + " (" + selectedNum + ")");
                updateSelectAllMenu(selectedNum == contactCount);
            }
        } else {
            importButton.setText(getString(R.string.import_contact_btn));
            // Nothing is checked, so the menu must offer "select all" again.
            updateSelectAllMenu(false);
        }
    }

    @Override
    public void onBackPressed() {
        ArrayList accounts = getSelectedSystemAccounts();
        if (accounts != null && accounts.size() > 0) {
            showDialog(101);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the import button is registered with this listener.
        if (v.getId() == R.id.importSaveButton) {
            startImport();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.import_contacts);
        tagInfo = (TagInfo) getIntent().getSerializableExtra("EXTRA_TAG_INFO");
        importButton = (TextView) findViewById(R.id.importSaveButton);
        importButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.importListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The adapter starts without a cursor; loadContacts supplies one after the permission
        // check, and the list shows only display names.
        ContactListAdapter adapter = new ContactListAdapter(this,
                R.layout.import_contact_list_item, null,
                new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME
                },
                new int[] {
                    R.id.nameTextView
                });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setFastScrollEnabled(true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 100:
                progressDialog = new ProgressDialogCompat(this);
                progressDialog.setMessage(getString(R.string.import_ing));
                // Not cancelable, so the dialog cannot be dismissed while the background import
                // runs.
                progressDialog.setCancelable(false);
                progressDialog.setMax(maxProgress);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                return progressDialog;
            case 101: {
                DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this);
                builder.setTitle(R.string.dlg_title);
                builder.setMessage(R.string.select_contact_change);
                // "Yes" imports the current selection; the import closes the activity when it
                // finishes.
                builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startImport();
                    }
                });
                builder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });

                return builder.create();
            }

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_all, menu);
        selectAllItem = menu.findItem(R.id.menu_select_all);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select_all) {
            // Toggles between checking every row and clearing them all, then switches the title to
            // the opposite action.
            allSelected = !allSelected;
            selectAllItems(allSelected);
            if (allSelected) {
                item.setTitle(R.string.c_label_unselect_all);
            } else {
                item.setTitle(R.string.c_label_select_all);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 is the request code onStart passes (0x7b); contacts are loaded only when
        // READ_CONTACTS is actually granted.
        if (requestCode == 123 && PermissionChecker.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Handler handler = new Handler();
        // After a 1000 ms delay the button and the menu are refreshed from the list's current
        // check state.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                SparseBooleanArray checkedArray = listView.getCheckedItemPositions();
                if (checkedArray != null) {
                    int size = checkedArray.size();
                    boolean checked = size > 0;

                    updateImportButton(checked, size, checkedArray);
                }
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks for READ_CONTACTS with request code 0x7b, which is 123, with a warning string shown
        // as the reason.
        PermissionUtils.checkPermission(this, Manifest.permission.READ_CONTACTS, 0x7b, true,
                getString(com.pelrofen.camera.R.string.cc659_open_contacts_permission_warning));
    }

    /**
     * Loads every contact's _ID and display name into the list. The projection order matters:
     * bindView reads column 0 as the id and column 1 as the name.
     */
    void loadContacts() {
        String cols[] = new String[] {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME
        };

        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, cols, null, null, null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                ContactListAdapter adapter = (ContactListAdapter) (listView.getAdapter());
                // changeCursor also closes the cursor the adapter held before, if any.
                adapter.changeCursor(c);
                // contactCount is updated only when the cursor has rows; an empty cursor is
                // closed, and both the list and the count keep their previous state.
                contactCount = c.getCount();
            }
            else
            {
                c.close();
            }
        }
        else
        {
            Toast.makeText(this, R.string.no_phone_contact, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected void onStop() {
        // Dropping the cursor here closes it while the screen is hidden; onStart runs the
        // permission check again when the screen returns.
        super.onStop();
        ContactListAdapter adapter = (ContactListAdapter) (listView.getAdapter());
        adapter.changeCursor(null);
    }

    /**
     * Cursor adapter that shows each contact's name in a CheckedTextView and tags the row with the
     * contact id.
     */
    class ContactListAdapter extends SimpleCursorAdapter {

        Cursor cursor;

        public ContactListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for changes in the
            // contacts data.
            super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
            cursor = c;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            log.debug("bindView id=" + cursor.getLong(0) + " name="
                    + cursor.getString(1));
            CheckedTextView nameView = (CheckedTextView) (view.findViewById(R.id.nameTextView));
            view.setTag(cursor.getLong(0));
            String name = cursor.getString(1);
            // Names are padded with three spaces, and contacts without a name show the no-name
            // label instead.
            nameView.setText("   "
                    + (name == null ? getString(R.string.no_name_label) : name));
            // Rows are reused while scrolling, so the check mark is taken from the list's state
            // for this position each time the row is bound.
            boolean isItemChecked = listView.isItemChecked(cursor.getPosition());
            nameView.setChecked(isItemChecked);
        }
    }

    /**
     * Pairs a contact id with the group string built in getSelectedSystemAccounts, such as
     * "_:42:3:7;".
     */
    class ContactAccounts {
        public long id;

        public String systemAccounts;

        public ContactAccounts(long id, String systemAccounts) {
            this.id = id;
            this.systemAccounts = systemAccounts;
        }
    }
}
