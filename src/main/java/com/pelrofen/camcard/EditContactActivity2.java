/*
 * Builds a card editing form from a vCard, lets the user flip between the two card images and edit
 * the rows, and saves the result on a background task. onCreate reads the extras and fills
 * cardEntities from the own card or from loadFromDraft. It then adds empty rows for the basic
 * fields the card lacks, chains the address boxes for keyboard focus, and shows the front image.
 * cardEntities is the one list behind every row: the entry listener removes rows from it, and the
 * save builds the card from it. Saving and deleting are protected hooks, so subclasses can replace
 * them while keeping the menu wiring.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.widget.ProgressDialogCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.address.AddressEntry;
import app.address.ContactEntry;
import app.address.DateEntry;
import app.address.NameEntry;
import app.address.OrgEntry;
import app.address.SingleEntry;
import app.net.ShortUuid;
import app.res.DialogHelper;
import app.sync.ContactSaver;
import app.util.CardEntryLoader;

/**
 * Card editor screen. Extras: edit_contact_from (editMode; 5 is a card typed in by hand, 6 the own
 * card), add_my_card (isMyCard), contact_id (contactId), and for a new card the image_path,
 * trimed_image_path and vcf_content of a capture. The own card is read from and written to
 * DIR_PRIVATE/mycard.vcf and sent to the server; any other card is saved through ContactSaver and
 * synced by CorpSyncService. Subclasses load their card in loadFromDraft and may replace the save
 * and the delete.
 */
public class EditContactActivity2 extends ActionBarActivity implements View.OnClickListener {
    /**
     * Log tag for the delete message in doDeleteCard.
     */
    private static final String TAG = "EditContactActivity2";

    /**
     * Where camera shots for a card are written before they are processed.
     */
    public static final File PHOTO_DIR = new File(Const.BCR_IMG_STORAGE_DIR);

    /**
     * The stored card's file name. Null or empty means a new card: saving then creates a fresh
     * ShortUuid and no delete item is offered. Nothing in this class assigns it.
     */
    protected String cardId = null;
    protected long pendingId = -1L;
    /**
     * Taken from the vCard's display name only while it is still empty, so a value set before
     * loading wins.
     */
    protected String cardName = null;
    /**
     * Chooses the own-card files for loading and the own-card upload for saving, instead of the
     * draft and ContactSaver.
     */
    protected boolean isMyCard = false;
    /**
     * True only when a back image file exists; it decides whether the side switch is visible.
     */
    protected boolean hasBackSide = false;
    /**
     * 5 unless the edit_contact_from extra says otherwise.
     */
    protected int editMode = 5;
    /**
     * -1 when no contact_id extra came in.
     */
    protected long contactId = -1L;
    /**
     * Every row of the form in the order it was added: the name, the loaded fields, then any empty
     * rows from addMissingEntries. The save turns this list into the card.
     */
    protected ArrayList<ContactEntry> cardEntities = new ArrayList<ContactEntry>();
    protected EditText note2Edit = null;
    protected View containerTagView = null;
    protected TextView switchSideText = null;

    private ImageView cardImageView = null;
    /**
     * Null when no path was given or its file does not exist.
     */
    private String frontImagePath = null;
    private String backImagePath = null;
    /**
     * Which side showCardSide showed last; onClick flips it.
     */
    private boolean frontSideShown = true;

    private View nameField = null;
    private ViewGroup mobileField = null;
    private ViewGroup phoneField = null;
    private ViewGroup emailField = null;
    private ViewGroup orgField = null;
    private ViewGroup addressField = null;
    private ViewGroup webField = null;
    private ViewGroup imField = null;
    private ViewGroup snsField = null;
    private ViewGroup eventdayField = null;
    private View nickField = null;
    private EditText nicknameBox = null;

    /**
     * One listener is shared by every bound or attached row; only deletions change anything.
     */
    private ContactEntry.EntryListener entryListener = new ContactEntry.EntryListener() {
        @Override
        public void OnDelete(ContactEntry entry) {
            // An entry that was only inserted here leaves the list; a stored one stays, marked
            // deleted.
            if (!entry.isDeleted()) {
                cardEntities.remove(entry);
            }
            // Removing an address changes which boxes follow each other, so the remaining
            // addresses are chained again.
            if (entry.getType() == ContactEntry.TYPE_ADDRESS) {
                changeAddressItemNextFocusDown(cardEntities);
            }
        }

        @Override
        public void onTextChange(ContactEntry entry) {
        }

        @Override
        public void onFocus(ContactEntry entry, View view, int[] bounds) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_editcontact2);

        // Without an intent the defaults stay: mode 5, not the own card, contact id -1.
        Intent intent = getIntent();
        if (intent != null) {
            editMode = intent.getIntExtra("edit_contact_from", 5);
            isMyCard = intent.getBooleanExtra("add_my_card", false);
            contactId = intent.getLongExtra("contact_id", -1L);
        }

        cardImageView = (ImageView) findViewById(R.id.iv_card_image);
        switchSideText = (TextView) findViewById(R.id.tv_switch_side);
        switchSideText.setOnClickListener(this);
        // Stays hidden until setCardImages finds a back image file.
        switchSideText.setVisibility(View.GONE);
        note2Edit = (EditText) findViewById(R.id.edt_note2);
        containerTagView = findViewById(R.id.container_tag);
        containerTagView.setVisibility(View.GONE);

        nameField = findViewById(R.id.name_field);
        mobileField = (ViewGroup) findViewById(R.id.mobile_field);
        phoneField = (ViewGroup) findViewById(R.id.phone_field);
        emailField = (ViewGroup) findViewById(R.id.email_field);
        orgField = (ViewGroup) findViewById(R.id.org_field);
        addressField = (ViewGroup) findViewById(R.id.address_field);
        webField = (ViewGroup) findViewById(R.id.web_field);
        imField = (ViewGroup) findViewById(R.id.im_field);
        snsField = (ViewGroup) findViewById(R.id.sns_field);
        eventdayField = (ViewGroup) findViewById(R.id.eventday_field);
        nickField = findViewById(R.id.nick_field);
        nicknameBox = (EditText) findViewById(R.id.et_box_nickname);

        // The own card ignores any capture extras the intent may carry.
        if (isMyCard) {
            loadMyCard();
        } else {
            loadFromDraft();
        }
        // Must come after loading, so empty rows are added only for kinds the loaded card lacks.
        addMissingEntries();
        // Runs once all rows exist, because only attached addresses have boxes to chain.
        changeAddressItemNextFocusDown(cardEntities);
        // Starts on the front; when there is no front image, the image view is hidden.
        showCardSide(true);
    }

    /**
     * Fills the form for a card that is not the own card. Here that is the vCard a capture passed
     * in vcf_content, with the capture's images; subclasses read their stored card instead.
     */
    protected void loadFromDraft() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // The trimmed capture is preferred; the raw capture path is the fallback when the trimmed
        // path is missing or empty.
        String frontPath = intent.getStringExtra("trimed_image_path");
        if (TextUtils.isEmpty(frontPath)) {
            frontPath = intent.getStringExtra("image_path");
        }
        String vcfContent = intent.getStringExtra("vcf_content");
        if (!TextUtils.isEmpty(vcfContent)) {
            // A capture has no back image, so the back path is null.
            loadMyCardVcf(vcfContent, frontPath, null);
        } else {
            // With no vCard the form gets only the image, and addMissingEntries supplies the empty
            // rows.
            setCardImages(frontPath, null);
        }
    }

    private void loadMyCard() {
        // When there is no stored own card, setCardImages never runs, so both paths stay null, the
        // image is hidden and there is no side switch.
        String vcfContent = FileUtil.readFileString(Const.DIR_PRIVATE + "mycard.vcf");
        if (!TextUtils.isEmpty(vcfContent)) {
            loadMyCardVcf(vcfContent, Const.DIR_PRIVATE + "mycard_front.jpg", Const.DIR_PRIVATE + "mycard_back.jpg");
        }
    }

    /**
     * Puts the fields of the first card in vcfContent into the form and shows the given images;
     * an image path whose file does not exist is ignored.
     */
    protected void loadMyCardVcf(String vcfContent, String frontPath, String backPath) {
        ArrayList<VCardEntry> entries = VCard.parse(vcfContent);
        if (entries != null && entries.size() > 0) {
            // Only the first parsed card is used, even if the text holds several.
            VCardEntry entry = entries.get(0);
            if (TextUtils.isEmpty(cardName)) {
                cardName = entry.getDisplayName();
            }
            // A name row is added whenever a card was parsed, even if all of its parts are empty.
            addName(new NameEntry(entry.getPrefix(), entry.getGivenName(), entry.getMiddleName(),
                    entry.getFamilyName(), entry.getSuffix()));
            List<VCardEntry.PhoneData> phones = entry.getPhoneList();
            if (phones != null) {
                for (VCardEntry.PhoneData phone : phones) {
                    // The first argument to label is a fixed kind code per field: 2 for phones
                    // here, 5 for e-mails, 4 for companies, 3 for addresses, 7 for websites, 6 for
                    // IM, 10 for SNS and 11 for events.
                    addEntry(new ContactEntry(ContactEntry.TYPE_PHONE, phone.type, label(2, phone.type, phone.label), phone.data));
                }
            }
            List<VCardEntry.EmailData> emails = entry.getEmailList();
            if (emails != null) {
                for (VCardEntry.EmailData email : emails) {
                    addEntry(new ContactEntry(ContactEntry.TYPE_EMAIL, email.type, label(5, email.type, email.label), email.data));
                }
            }
            List<VCardEntry.OrganizationData> orgs = entry.getOrganizationList();
            if (orgs != null) {
                for (VCardEntry.OrganizationData org : orgs) {
                    OrgEntry orgEntry = new OrgEntry(org.type, label(4, org.type, org.label), org.companyName,
                            org.departmentName, org.titleName);
                    // The company row keeps the vCard's primary flag, which a plain ContactEntry
                    // constructor cannot take.
                    orgEntry.setPrimary(org.isPrimary);
                    addEntry(orgEntry);
                }
            }
            List<VCardEntry.PostalData> postals = entry.getPostalList();
            if (postals != null) {
                for (VCardEntry.PostalData postal : postals) {
                    addEntry(new AddressEntry(postal.type, label(3, postal.type, postal.label), postal.street,
                            postal.extendedAddress, postal.localty, postal.region, postal.country, postal.postalCode));
                }
            }
            List<VCardEntry.WebSiteData> webs = entry.getWebsiteList();
            if (webs != null) {
                for (VCardEntry.WebSiteData web : webs) {
                    addEntry(new ContactEntry(ContactEntry.TYPE_WEBSITE, web.type, label(7, web.type, web.label), web.data));
                }
            }
            List<VCardEntry.ImData> ims = entry.getImList();
            if (ims != null) {
                for (VCardEntry.ImData im : ims) {
                    // For IM the protocol is used as the subtype and the custom protocol name as
                    // the label.
                    addEntry(new ContactEntry(ContactEntry.TYPE_IM, im.protocol, label(6, im.protocol, im.customProtocol), im.data));
                }
            }
            List<VCardEntry.SnsData> snss = entry.getSnsList();
            if (snss != null) {
                for (VCardEntry.SnsData sns : snss) {
                    addEntry(new SingleEntry(ContactEntry.TYPE_SNS, sns.type, label(10, sns.type, sns.label), sns.data));
                }
            }
            List<VCardEntry.EventData> events = entry.getAnniversaryList();
            if (events != null) {
                for (VCardEntry.EventData event : events) {
                    addEntry(new DateEntry(event.type, label(11, event.type, event.label), event.data, false));
                }
            }
            List<String> nickNames = entry.getNickNameList();
            if (nickNames != null && nickNames.size() > 0) {
                // Only the first nickname is kept. It is bound to the single nickname box and made
                // visible here rather than going through addEntry, which has no nickname case.
                ContactEntry nick = new ContactEntry(ContactEntry.TYPE_NICKNAME, 0, null, nickNames.get(0));
                nick.bind(nicknameBox, entryListener);
                nickField.setVisibility(View.VISIBLE);
                cardEntities.add(nick);
            }
            // The note is set only when the card has one, so an empty note leaves the box as it
            // was.
            if (!TextUtils.isEmpty(entry.getNote2())) {
                note2Edit.setText(entry.getNote2());
            }
        }
        // Images are set even when the text parsed to no card at all.
        setCardImages(frontPath, backPath);
    }

    private void setCardImages(String frontPath, String backPath) {
        // A missing file becomes null, so showCardSide hides the image instead of trying to load
        // it.
        frontImagePath = (frontPath != null && new File(frontPath).exists()) ? frontPath : null;
        backImagePath = (backPath != null && new File(backPath).exists()) ? backPath : null;
        hasBackSide = backImagePath != null;
        switchSideText.setVisibility(hasBackSide ? View.VISIBLE : View.GONE);
    }

    private String label(int type, int subType, String label) {
        return CardUtils.getLabel(getResources(), type, subType, label);
    }

    private void addName(NameEntry entry) {
        // The name is bound to the one fixed name view, not attached to a section as other rows
        // are.
        entry.bind(nameField, entryListener);
        cardEntities.add(entry);
    }

    /**
     * Attaches the entry to the section its type belongs to and keeps it in cardEntities.
     */
    private void addEntry(ContactEntry entry) {
        switch (entry.type) {
            case ContactEntry.TYPE_PHONE:
                // Mobile numbers (2 and 17) have a section of their own.
                if (entry.subtype == 2 || entry.subtype == 17) {
                    entry.attach(this, mobileField, true, entryListener, null, true);
                } else {
                    entry.attach(this, phoneField, true, entryListener, null, true);
                }
                break;
            case ContactEntry.TYPE_EMAIL:
                entry.attach(this, emailField, true, entryListener, null, true);
                break;
            case ContactEntry.TYPE_ORG:
                entry.attach(this, orgField, true, entryListener, null, true);
                break;
            case ContactEntry.TYPE_ADDRESS:
                ((AddressEntry) entry).attach(this, addressField, true, entryListener, null, true, CardUtils.isAsiaLocale());
                break;
            case ContactEntry.TYPE_WEBSITE:
                entry.attach(this, webField, true, entryListener, null, true);
                break;
            case ContactEntry.TYPE_IM:
                entry.attach(this, imField, true, entryListener, null, true);
                break;
            case ContactEntry.TYPE_SNS:
                // SNS rows use the shorter attach form without the two boolean flags the other
                // sections pass.
                entry.attach(this, snsField, entryListener, null);
                break;
            case ContactEntry.TYPE_EVENTDAY:
                entry.attach(this, eventdayField, true, entryListener, null, true);
                break;
            // Any other type is dropped: it is neither attached nor added to cardEntities.
            default:
                return;
        }
        cardEntities.add(entry);
    }

    /**
     * A new or empty card still gets a name, a mobile, an e-mail and a company row to fill in.
     */
    private void addMissingEntries() {
        boolean hasName = false;
        boolean hasPhone = false;
        boolean hasEmail = false;
        boolean hasOrg = false;
        // Any phone counts, not only mobiles, so a card with only an office number gets no empty
        // mobile row.
        for (ContactEntry entry : cardEntities) {
            hasName |= entry.type == ContactEntry.TYPE_NAME;
            hasPhone |= entry.type == ContactEntry.TYPE_PHONE;
            hasEmail |= entry.type == ContactEntry.TYPE_EMAIL;
            hasOrg |= entry.type == ContactEntry.TYPE_ORG;
        }
        if (!hasName) {
            addName(new NameEntry(null, null, null, null, null));
        }
        if (!hasPhone) {
            // Subtype 2 puts this empty phone row in the mobile section through addEntry.
            addEntry(new ContactEntry(ContactEntry.TYPE_PHONE, 2, label(2, 2, null), null));
        }
        if (!hasEmail) {
            addEntry(new ContactEntry(ContactEntry.TYPE_EMAIL, 2, label(5, 2, null), null));
        }
        if (!hasOrg) {
            // The empty company row uses subtype 1 with kind code 4 for its label.
            addEntry(new OrgEntry(1, label(4, 1, null), null, null, null));
        }
    }

    private void showCardSide(boolean front) {
        frontSideShown = front;
        String path = front ? frontImagePath : backImagePath;
        // A null path or a null bitmap both lead to the hidden image view.
        Bitmap bitmap = path == null ? null : CardUtils.loadBitmap(path);
        if (bitmap != null) {
            cardImageView.setImageBitmap(bitmap);
            cardImageView.setVisibility(View.VISIBLE);
        } else {
            cardImageView.setVisibility(View.GONE);
        }
        // The text follows the side shown; c_edit_show_front_side is used while the back is shown.
        switchSideText.setText(front ? R.string.cc153_3 : R.string.c_edit_show_front_side);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_switch_side) {
            showCardSide(!frontSideShown);
        }
    }

    /**
     * True when the form has no name entry or all its name boxes are empty.
     */
    protected boolean isNameEmpty() {
        for (ContactEntry entry : cardEntities) {
            if (entry instanceof NameEntry) {
                // fresh runs before isEmpty on each name entry. The loop returns at the first name
                // entry that is not empty.
                entry.fresh();
                if (!entry.isEmpty()) {
                    return false;
                }
            }
        }
        // Also true when cardEntities holds no NameEntry at all.
        return true;
    }

    /**
     * The own card is written to DIR_PRIVATE and sent to the server; any other card is saved as a
     * new local card and queued for sync.
     */
    protected void saveEdits() {
        // Saving is refused without a name; the toast is shown and the screen stays open with the
        // edits.
        if (isNameEmpty()) {
            Toast.makeText(this, R.string.c_edit_name_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The save runs off the main thread; its result decides whether the screen closes.
        new SaveTask().execute();
    }

    /**
     * As an inner class, the task holds its activity until it finishes.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialogCompat progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialogCompat(EditContactActivity2.this);
            // A touch outside cannot dismiss the dialog; only onPostExecute does.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.save_patch_result));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isMyCard) {
                return saveMyCard();
            }
            // cardId is a file name ("<vcfId>.vcf"); ContactSaver adds the extension itself.
            String vcfId = TextUtils.isEmpty(cardId) ? ShortUuid.gen() : CCEUtils.getVcfId(cardId);
            // ContactSaver gets the rows, the note2 text and both image paths; the other arguments
            // are fixed here.
            boolean saved = ContactSaver.save(vcfId, EditContactActivity2.this, cardEntities, null,
                    note2Edit.getText().toString(), null, frontImagePath, null, backImagePath, null, null,
                    4, 1, null);
            // Sync starts only after a successful save, so a failed save queues nothing.
            if (saved) {
                ServiceStarter.safeStartService(EditContactActivity2.this,
                        new Intent(EditContactActivity2.this, CorpSyncService.class));
            }
            return saved;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            progressDialog.dismiss();
            // RESULT_OK tells the caller the card was stored. On failure the screen stays open so
            // the edits are not lost.
            if (saved) {
                Toast.makeText(EditContactActivity2.this, R.string.contactSavedToast, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(EditContactActivity2.this, R.string.c_msg_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the own card to the server and, only when that succeeded, writes it to DIR_PRIVATE.
     */
    private boolean saveMyCard() {
        // The stored own card is read first, or an empty entry is used, and is passed to
        // getMyCardVcfConent together with the edited rows.
        VCardEntry stored = CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf");
        if (stored == null) {
            stored = new VCardEntry();
        }
        String vcfContent = CardEntryLoader.getMyCardVcfConent(cardEntities, null, stored, null);
        try {
            // A BaseException from the upload ends the save with false and leaves the local file
            // unchanged.
            MainApplication.getCCSApi().uploadFileV1(true, null, vcfContent,
                    CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, null, null, null, null);
        } catch (BaseException e) {
            e.printStackTrace();
            return false;
        }
        // The local copy is written only after the upload returned without an exception.
        FileUtil.saveFile(vcfContent, Const.DIR_PRIVATE + "mycard.vcf", false);
        return true;
    }

    /**
     * Whether the delete item is offered. The own card and a card not stored yet cannot be
     * deleted here.
     */
    protected boolean canDeleteCard() {
        // Null or empty cardId means the card has not been stored yet.
        return !isMyCard && !TextUtils.isEmpty(cardId);
    }

    /**
     * Runs after the user confirmed the delete; intent is the one that opened this screen.
     */
    protected void doDeleteCard(Intent intent) {
        // Here it only logs, since this class never offers the delete item; a subclass that offers
        // it replaces this.
        CardUtils.debug(TAG, "delete is not offered for " + cardId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contactedit, menu);
        // The delete item is added in code, and only when canDeleteCard allows it.
        if (canDeleteCard()) {
            menu.add(Menu.NONE, R.id.menu_delete, Menu.NONE, R.string.card_delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            saveEdits();
            return true;
        } else if (id == R.id.menu_delete) {
            // Delete asks for confirmation first; only OK calls doDeleteCard, and cancel just
            // closes the dialog.
            new DialogHelper.AlertDialogBuilder(this).setTitle(R.string.confirm_delete_title)
                    .setMessage(R.string.c_edit_delete_card_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doDeleteCard(getIntent());
                        }
                    }).create().show();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chains the boxes of every attached address entry, in the order its layout shows them, so
     * "next" on the keyboard moves through one address before leaving it. The ids repeat in each
     * address row, and focus search looks in the nearest row first.
     */
    public static void changeAddressItemNextFocusDown(List entities) {
        // A null list does nothing; items that are not AddressEntry are skipped, which is why the
        // list is raw.
        if (entities == null) {
            return;
        }
        for (Object o : entities) {
            if (!(o instanceof AddressEntry)) {
                continue;
            }
            AddressEntry address = (AddressEntry) o;
            // An address that is not attached to a layout has no boxes to chain.
            if (address.getParent() == null) {
                continue;
            }
            TextView[] boxes;
            // The Asian order runs from country through street to postcode; the other order runs
            // from street through postcode to country.
            if (address.isAsia) {
                boxes = new TextView[]{address.getCountryTextView(), address.getProvinceTextView(),
                        address.getCityTextView(), address.getStreetTextView(),
                        address.getExtendedAddressTextView(), address.getPostcodeTextView()};
            } else {
                boxes = new TextView[]{address.getStreetTextView(), address.getExtendedAddressTextView(),
                        address.getCityTextView(), address.getProvinceTextView(),
                        address.getPostcodeTextView(), address.getCountryTextView()};
            }
            TextView previous = null;
            for (TextView box : boxes) {
                // Hidden boxes are skipped, so focus jumps over them: in the non-Asian order, with
                // the extended address hidden, street links straight to city.
                if (box.getVisibility() != View.VISIBLE) {
                    continue;
                }
                if (previous != null) {
                    // Links are made only inside one address; the last visible box of each address
                    // keeps whatever next-focus setting it already had.
                    previous.setNextFocusDownId(box.getId());
                }
                previous = box;
            }
        }
    }
}
