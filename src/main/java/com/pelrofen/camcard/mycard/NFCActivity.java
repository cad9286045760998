/*
 * An NFC screen that shows the user's own card and exchanges it with another device. onCreate
 * reads the card id from the launching intent and prepares the dispatch PendingIntent and filters.
 * onResume then builds a three-record NDEF message (vCard text, front image, back image) from the
 * card provider and the image files, and registers it for foreground push along with foreground
 * dispatch. onPause unregisters both. Incoming tags come back to this same instance through
 * onNewIntent. getNdefMessages checks that they hold one message of three records, saves the vCard
 * and the two images, and hands the vCard file to the import screen.
 */
package com.pelrofen.camcard.mycard;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardholder.UnZipCardFileActivity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.util.VCFUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NFCActivity extends Activity {
    /**
     * TAG is a static constant, so it is already set when this instance field is initialised, even
     * though it is declared below.
     */
    Logger logger = Log4A.getLogger(TAG);

    private static final int MSG_HIDE_VIEW = 100;
    private static final int MG_SHOW_VIEW = 101;
    /**
     * Preference key shared by the hint checkbox and the handler; it records the state of the hint
     * views.
     */
    private static final String SETTING_SHOW_NFC_HINT = "settings_show_nfc_hint";

    /**
     * Extra key for the card id. onCreate finishes the activity unless this extra is positive.
     */
    public static final String INTENT_SELECT_ID = "NFCActivitiy.select.id";

    /**
     * Row id of the card being shared. It stays 0 until onCreate reads the extra, and every
     * provider query in this class is keyed on it.
     */
    private long cardId = 0;
    private static final String TAG = "NFCActivity";
    private NfcAdapter mAdapter;
    private boolean isFromExchange = false;

    @Override
    public void setContentView(int layoutResID) {
        // On tablets the requested layout is inflated into the pad theme's content_container with
        // a shadow background. The wrapper is then attached with addContentView rather than
        // setContentView, so any findViewById calls still reach the inner views.
        if (CardUtils.isTabletDevice(this)) {
            View pview = View.inflate(this, R.layout.pad_theme_layout, null);
            LinearLayout   linearLayout = (LinearLayout)pview.findViewById(R.id.content_container);
            View view = View.inflate(this, layoutResID, null);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            view.setBackgroundResource(R.drawable.shadow);
            linearLayout.addView(view, params);
            ViewGroup.LayoutParams params1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            super.addContentView(pview, params1);
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * Switches the three hint views between GONE and VISIBLE and writes the matching flag to the
     * shared preference key. commit() writes synchronously on the UI thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HIDE_VIEW:
                    findViewById(R.id.nfcHint).setVisibility(View.GONE);
                    findViewById(R.id.nfcImageView).setVisibility(View.GONE);
                    findViewById(R.id.nfcManuel).setVisibility(View.GONE);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NFCActivity.this);
                    sp.edit().putBoolean(SETTING_SHOW_NFC_HINT, false).commit();
                    break;
                case MG_SHOW_VIEW:
                    findViewById(R.id.nfcHint).setVisibility(View.VISIBLE);
                    findViewById(R.id.nfcImageView).setVisibility(View.VISIBLE);
                    findViewById(R.id.nfcManuel).setVisibility(View.VISIBLE);
                    SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(NFCActivity.this);
                    sps.edit().putBoolean(SETTING_SHOW_NFC_HINT, true).commit();
                    break;
                default:
                    break;
            }
        }
    };

    private ImageView hintImageView;
    private TextView hintTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CardUtils.setOrientation(this);
        setContentView(R.layout.nfc_content);

        Intent intent = getIntent();
        // With no intent there is no card id to share, so the screen closes before any views or
        // NFC state are set up.
        if (intent == null) {
            finish();
            return;
        } else {
            cardId = intent.getLongExtra(INTENT_SELECT_ID, 0);
            isFromExchange = intent.getBooleanExtra("intent.is.from.exchange", false);
            // getLongExtra falls back to 0, so a missing or non-positive id also ends the activity
            // here.
            if (cardId <= 0) {
                finish();
                return;
            }
        }

        // NfcAdapter.getDefaultAdapter(Context) is only called from API 10 upward. The catch
        // covers a runtime that lacks the NFC classes; in that case mAdapter stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                mAdapter = NfcAdapter.getDefaultAdapter(this);
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }

        // onResume and onPause call mAdapter without a null check, so the activity must not stay
        // alive when no adapter was found.
        if (mAdapter == null) {
            finish();
            return;
        }

        // Ui
        final ImageView imageView = (ImageView)findViewById(R.id.mycardImageView);
        hintImageView = (ImageView)findViewById(R.id.nfcImageView);
        hintTextView = (TextView)findViewById(R.id.nfcManuel);
        // The displayed image is always the front one (isBackImage false), rotated by the angle
        // stored with it in the provider.
        final String imageFile = getCardImageFile(cardId, false);
        int rotation = getCardImageRotation(cardId, false);
        // RGB_565 uses two bytes per pixel instead of four, which halves the bitmap's memory for a
        // photo with no alpha.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmp = CardUtils.loadBitmap(imageFile, options, rotation);
        imageView.setImageBitmap(bmp);

        // A checked box hides the hint image and text, and the checked state is saved so the next
        // launch restores it.
        final CheckBox checkBox = (CheckBox)findViewById(R.id.nfcArrow);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                hintImageView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                hintTextView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(NFCActivity.this);
                sps.edit().putBoolean(SETTING_SHOW_NFC_HINT, isChecked).commit();
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is attached before setChecked, so restoring a saved true value also runs it
        // and hides the hints at startup. The default false leaves them visible.
        checkBox.setChecked(sp.getBoolean(SETTING_SHOW_NFC_HINT, false));


        TextView textView = (TextView)findViewById(R.id.nfcManuel);
        textView.setText(getString(R.string.c_hint_tip_for_nfc) + ":" + "\n" + getString(R.string.c_hint_tip_for_nfc_msg));
        // Handle all of our received NFC intents in this activity.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Intent filters for reading a note from a tag or exchanging over p2p.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // IMAGE_TYPE is a fixed, well-formed MIME string, so the wrap into RuntimeException only
        // matters if that constant is changed to an invalid type.
        try {
            ndef.addDataType(IMAGE_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        // The tag filter matches any discovered tag, whatever its content type. getNdefMessages
        // sorts out later whether the payload is usable.
        IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        intentFiltersArray = new IntentFilter[] {
                ndef, td,
        };
        // Limits technology-based dispatch to tags exposing the Ndef technology. The list is
        // passed to enableForegroundDispatch in onResume.
        techListsArray = new String[][] { new String[] { Ndef.class.getName() } };
    }

    /**
     * Builds the same three-record message as onResume and registers it for foreground push. The
     * byte arrays here are local ids; the same-named byte fields below are what the receiving side
     * compares against.
     */
    private void startNFC() {
        if (mAdapter != null) {
            logger.debug(TAG, "startNFC");
            byte[] VCF_ID = { 0x01 };
            byte[] FRONT_IMG_ID = { 0x02 };
            byte[] BACK_IMG_ID = { 0x03 };
            // Record ids 1, 2 and 3 tell the receiver which payload is the vCard, the front image
            // and the back image. getBytes() uses the platform default charset.
            NdefRecord vcardRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, VCF_TYPE.getBytes(),
                    VCF_ID, getVcardString(cardId).getBytes());
            String file = getCardImageFile(cardId, false);
            NdefRecord cardFrontImgRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, IMAGE_TYPE.getBytes(),
                    FRONT_IMG_ID, getImageBytesFromFile(file));

            file = getCardImageFile(cardId, true);
            NdefRecord cardBackImgRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, IMAGE_TYPE.getBytes(),
                    BACK_IMG_ID, getImageBytesFromFile(file));
            NdefMessage msg = new NdefMessage(new NdefRecord[] { vcardRecord, cardFrontImgRecord, cardBackImgRecord });
            mAdapter.enableForegroundNdefPush(this, msg);
        }
    }


    /**
     * Produces the vCard text for the card by passing the provider's sync_cid for it to VCFUtil.
     * The cid may be null when the card row is not found.
     */
    private String getVcardString(long cardId) {
        getContentResolver();
        String cid = getCardContactsCid(cardId);
        String vcfString = VCFUtil.vCardStream(cardId, this, cid);
        return vcfString;
    }
    /**
     * Reads the sync_cid column from the card table row whose id is cardId. Returns null if the
     * query yields no cursor or no rows.
     */
    private String getCardContactsCid(long cardId) {
        String cid = null;
        final Uri qUri = ContentUris.withAppendedId(
                CardContacts.CardTable.CONTENT_URI, cardId);
            final Cursor recs = getContentResolver().query(qUri,
                new String[] { "sync_cid" },
                null, null, null);
        if (recs != null) {
            if (recs.moveToFirst()) {
                cid = recs.getString(0);
            }
            recs.close();
        }
        return cid;
    }


    /**
     * Looks up the image path stored in data1 of the card's content row of type 12 (front) or 13
     * (back). Returns null if there is no such row, so a card without a back image yields null
     * here.
     */
    private String getCardImageFile(long cardId, boolean isBackImage) {
        String file = null;

        // 12: front image, 13: back image
        int contentType = 12;
        if (isBackImage) {
            contentType = 13;
        }
        final Uri qUri = ContentUris.withAppendedId(
                CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        final Cursor recs = getContentResolver().query(qUri,
                new String[] { "data1" },
                "content_mimetype" + " = " + contentType, null, null);
        if (recs != null) {
            if (recs.moveToFirst()) {
                file = recs.getString(0);
            }
            recs.close();
        }
        return file;
    }

    /**
     * Same lookup as getCardImageFile, but it reads the rotation in degrees from data4. It returns
     * 0 when no row exists.
     */
    private int getCardImageRotation(long cardId, boolean isBackImage) {
        int rotation = 0;

        // 12: front image, 13: back image
        int contentType = 12;
        if (isBackImage) {
            contentType = 13;
        }
        final Uri qUri = ContentUris.withAppendedId(
                CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        final Cursor recs = getContentResolver().query(qUri,
                new String[] { "data4" },
                "content_mimetype" + " = " + contentType, null, null);
        if (recs != null) {
            if (recs.moveToFirst()) {
                rotation = recs.getInt(0);
            }
            recs.close();
        }
        return rotation;
    }

    /**
     * Reads the whole file into one array, sized by available() and filled by a single read. On a
     * null path or a FileNotFoundException the one-byte array from the first line is returned. For
     * example, a card with no back image sends a 1-byte payload, which saveImageFile on the
     * receiving side skips because it requires more than one byte.
     */
    private byte[] getImageBytesFromFile(String file) {
        byte[] data = new byte[1];
        FileInputStream fis;
        if (file == null) {
            return data;
        }
        try {
            fis = new FileInputStream(file);
            int len = fis.available();
            logger.debug(TAG, "getImageBytesFromFile size=" + len);
            data = new byte[len];
            fis.read(data, 0, len);
            fis.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Turns off foreground dispatch only. Foreground push stays as it is.
     */
    private void stopNFC() {
        if (mAdapter != null) {
            logger.debug(TAG, "stopNFC");
            mAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Parses a received NFC message holding a vCard record and the front and back card images,
     * saves them and opens the vCard import.
     * @param intent The {@link Intent} containing the NFC data.
     */
    private void resolveIntent(Intent intent) {
        String action = intent.getAction();
        logger.debug(TAG, "resolveIntent intent action=" + action);
        // Only ACTION_TAG_DISCOVERED is handled here; NDEF and tech discoveries fall through to
        // the log line.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            logger.debug(TAG, "resolveIntent intent ACTION_TAG_DISCOVERED");
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs == null || rawMsgs.length != 1) {
                logger.debug(TAG, "resolveIntent rawMsgs is null or number of rawMsgs is not one");
                return;
            }

            // Parse the first message found in the NFC message
            NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
            logger.debug(TAG, "resolveIntent msg length=" + rawMsgs.length);
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage)rawMsgs[i];
            }
            NdefRecord records[] = msgs[0].getRecords();
            if (records == null || records.length != 3) {
                logger.debug(TAG, "resolveIntent records number is null or not 3");
                return;
            }

            String frontImage = null;
            String backImage = null;
            String vcardFile = null;
            for (int i = 0; i < records.length; i++) {
                if (records[i].getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                    byte[] id = records[i].getId();
                    byte[] type = records[i].getType();
                    String typeString = new String(type);
                    byte[] payload = records[i].getPayload();
                    // The vCard record must come before the image records, because the file names
                    // the images are saved under come from its photo fields.
                    if (id[0] == VCF_ID && VCF_TYPE.equals(typeString)) {
                        VCardEntry vce = VCard.parse(payload).get(0);
                        frontImage = vce.getCardPhoto();
                        backImage = vce.getBackPhoto();
                        vcardFile = saveVCardFile(payload);
                    } else if (id[0] == FRONT_IMG_ID && IMAGE_TYPE.equals(typeString)) {
                        saveImageFile(payload, frontImage);
                    } else if (id[0] == BACK_IMG_ID && IMAGE_TYPE.equals(typeString)) {
                        saveImageFile(payload, backImage);
                    }
                } else {
                    // Assigning the array length ends the loop, so parsing stops at the first
                    // record that is not MIME media.
                    i = records.length;
                }
            }
            if (vcardFile != null) {
                go2UnZipCardFileActivity(vcardFile);
            }

        } else {
            logger.debug(TAG, "Unknown intent " + intent);
        }
    }

    /**
     * Opens the import screen on the saved vCard as a file URI with the first vCard MIME type. The
     * extra tells that screen the card arrived over NFC.
     */
    private void go2UnZipCardFileActivity(String vcardFile) {
        logger.debug(TAG, "go2UnZipCardFileActivity vcardFile=" + vcardFile);
        Intent intent = new Intent(this, UnZipCardFileActivity.class);
        intent.setDataAndType(Uri.parse("file:///" + vcardFile), Const.MIMETYPE_VCARD[0]);
        intent.putExtra("UnZipCardFileActivity.intent.from.nfc", true);
        startActivity(intent);
    }

    private String saveVCardFile(byte[] payload) {
        logger.debug(TAG, "saveVCardFile ");
        String vcardFile = null;
        if (payload != null) {
            // Every received card is written to the same name, so each one replaces the previous
            // file. The path is returned only when the payload was written.
            vcardFile = Const.CARD_FOLDER + "nfc.vcf";
            {
                ISEncryptFile.FileOutputStream fos;
                try {
                    fos = new ISEncryptFile.FileOutputStream(vcardFile);
                    fos.write(payload, 0, payload.length);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    vcardFile = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    vcardFile = null;
                }
            }

        }
        return vcardFile;
    }

    /**
     * Writes an image payload under the temporary card folder, using the file name taken from the
     * received vCard. It returns the target path once the name passes the folder check, or null
     * when the payload is absent, one byte or less, or has no name.
     */
    private String saveImageFile(byte[] payload, String file) {
        logger.debug(TAG, "saveImageFile fileName=" + file);
        String realFile = null;
        // The length > 1 test skips the one-byte placeholder that getImageBytesFromFile sends for
        // a missing image.
        if (payload != null && payload.length > 1 && file != null) {
            realFile = Const.CARD_TMP_FOLDER + file;
            // The name comes from the received vCard, so it is resolved and checked before
            // writing. A name such as "../x.jpg" resolves outside the folder and is rejected.
            if (!isInsideFolder(Const.CARD_TMP_FOLDER, realFile)) {
                logger.debug(TAG, "saveImageFile invalid fileName=" + file);
                return null;
            }
            {
                ISEncryptFile.FileOutputStream fos;
                try {
                    fos = new ISEncryptFile.FileOutputStream(realFile);
                    fos.write(payload, 0, payload.length);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return realFile;
    }

    /**
     * Compares canonical paths, which resolves "..", "." and symbolic links. An IOException during
     * resolution counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that a folder "/a/tmp" does not accept "/a/tmp2/x".
            // Only paths under "/a/tmp/" pass.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When NFC is switched off, nothing is registered and the dialog asks the user to enable
        // it. Coming back from settings runs onResume again and repeats this check.
        if(!mAdapter.isEnabled()) {
            showNFCDialog();
            return;
        }

        // The message is rebuilt on every resume, re-querying the provider and re-reading both
        // image files, so changes to the card are reflected each time the screen returns.
        byte[] VCF_ID = { 0x01 };
        byte[] FRONT_IMG_ID = { 0x02 };
        byte[] BACK_IMG_ID = { 0x03 };
        NdefRecord vcardRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, VCF_TYPE.getBytes(),
                VCF_ID, getVcardString(cardId).getBytes());
        String file = getCardImageFile(cardId, false);
        NdefRecord cardFrontImgRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, IMAGE_TYPE.getBytes(),
                FRONT_IMG_ID, getImageBytesFromFile(file));
        file = getCardImageFile(cardId, true);
        NdefRecord cardBackImgRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, IMAGE_TYPE.getBytes(),
                BACK_IMG_ID, getImageBytesFromFile(file));
        NdefMessage msg = new NdefMessage(new NdefRecord[] { vcardRecord, cardFrontImgRecord, cardBackImgRecord });
        // Push and dispatch are enabled as a pair here and disabled as a pair in onPause.
        // Foreground dispatch may only be active while the activity is resumed.
        mAdapter.enableForegroundNdefPush(this, msg);
        // Uses the PendingIntent, filters and tech list built in onCreate, so onCreate must have
        // reached its end before this runs.
        mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray,
                techListsArray);
    }

    /**
     * Builds the NFC-off prompt and keeps it in the dialog field, so onPause can dismiss it.
     */
    private void showNFCDialog() {
        DialogHelper.Builder builder = new DialogHelper.Builder(this);
        builder.setTitle(R.string.dlg_title);
        builder.setMessage(R.string.c_msg_nfc_off);
        // The dialog cannot be cancelled with Back, so the user must pick a button. Cancel closes
        // the activity, and the other button opens the wireless settings screen.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancle_button,
                new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int which) {
                finish();
            }

        });

        builder.setPositiveButton(R.string.c_btn_turn_nfc_on,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                Intent ig = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(ig);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    private Dialog dialog;

    /**
     * Dismissing a showing dialog here keeps it from outliving the paused window. Registration is
     * then undone as required once the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        mAdapter.disableForegroundDispatch(this);
        mAdapter.disableForegroundNdefPush(this);
    }

    /**
     * Reads the vCard and both image files, then returns a message containing only the vCard
     * record.
     */
    private NdefMessage getCurrentCardNdefMessage() {
        byte[] VCF_ID = { 0x01 };
        byte[] FRONT_IMG_ID = { 0x02 };
        byte[] BACK_IMG_ID = { 0x03 };
        NdefRecord vcardRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, VCF_TYPE.getBytes(),
                VCF_ID, getVcardString(cardId).getBytes());
        String file = getCardImageFile(cardId, false);
        NdefRecord cardFrontImgRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, IMAGE_TYPE.getBytes(),
                FRONT_IMG_ID, getImageBytesFromFile(file));
        file = getCardImageFile(cardId, true);
        NdefRecord cardBackImgRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, IMAGE_TYPE.getBytes(),
                BACK_IMG_ID, getImageBytesFromFile(file));
        NdefMessage msg = new NdefMessage(new NdefRecord[] { vcardRecord });
        return msg;
    }

    /**
     * Writes the message to the tag only after connecting if needed, confirming the tag is
     * writable, and checking that its capacity is at least the serialized message size. In every
     * other case it logs and returns without writing.
     */
    private void writeNfcTag(NdefMessage msg, Tag tag) {
        logger.debug(TAG, "writeNfcTag ");
        if (msg != null && tag != null) {
            int size = msg.toByteArray().length;
            logger.debug(TAG, "writeNfcTag size=" + size);
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                try {
                    if (!ndef.isConnected()) {
                        ndef.connect();
                    }
                    if (!ndef.isWritable()) {
                        logger.debug(TAG, "isWritable false");
                        return;
                    }

                    if (ndef.getMaxSize() < size) {
                        logger.debug(TAG, "ndef.getMaxSize() < size ndef.getMaxSize()=" + ndef.getMaxSize());
                        return;
                    }
                    ndef.writeNdefMessage(msg);
                    Toast.makeText(this, "writeNfcTag success", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FormatException e) {
                    e.printStackTrace();
                }
            } else {
                logger.debug(TAG, "writeNfcTag ndef is null");
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * MIME types used both to build outgoing records and to match incoming ones. Matching is an
     * exact string comparison on the record type.
     */
    private final String VCF_TYPE = "text/x-vcard";
    private final String IMAGE_TYPE = "image/jpg";
    /**
     * Single-byte record ids compared against the first byte of each received record id; they
     * match the one-byte arrays used when sending.
     */
    private final byte VCF_ID = 0x01;
    private final byte FRONT_IMG_ID = 0x02;
    private final byte BACK_IMG_ID = 0x03;


    /**
     * Built once in onCreate and reused in every onResume. The SINGLE_TOP flag in the
     * PendingIntent makes tag intents arrive through onNewIntent instead of starting a new
     * instance.
     */
    PendingIntent pendingIntent;
    IntentFilter[] intentFiltersArray;
    String[][] techListsArray;

    /**
     * The entry point for NFC intents delivered through foreground dispatch while this activity is
     * on top.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.debug("Discovered tag  with intent: action=" + intent.getAction());

        // Let the activity know about the incoming intent.
        setIntent(intent);

        // The returned messages are not used here; the saving and import steps happen inside
        // getNdefMessages.
        getNdefMessages(intent);
    }

    /**
     * Accepts tag, NDEF and tech discovery intents. It returns the cast messages once exactly one
     * is present, and null when none or several arrive. The import screen opens only if three
     * records are present and the vCard record was saved.
     */
    NdefMessage[] getNdefMessages(Intent intent) {
        logger.debug(TAG, "getNdefMessages");
        NdefMessage[] msgs = null;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Exactly one NDEF message is expected, matching what onResume pushes.
            if (rawMsgs == null || rawMsgs.length != 1) {
                logger.debug(TAG, "resolveIntent rawMsgs is null or number of rawMsgs is not one");
                return msgs;
            }
            msgs = new NdefMessage[rawMsgs.length];
            logger.debug(TAG, "resolveIntent msg length=" + rawMsgs.length);
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
            NdefRecord records[] = msgs[0].getRecords();
            logger.debug(TAG, "resolveIntent records length=" + records.length);
            // Exactly three records are expected: vCard, front image and back image. Any other
            // count returns the message without saving anything.
            if (records == null || records.length != 3) {
                logger.debug(TAG, "resolveIntent records number is null or not 3");
                return msgs;
            }

            String frontImage = null;
            String backImage = null;
            String vcardFile = null;
            // Records are handled in order, so the vCard must come first to supply the names for
            // the images. If an image record comes before it, the name is still null and
            // saveImageFile skips it.
            for (int i = 0; i < records.length; i++) {
                logger.debug(TAG, "resolveIntent records i=" + i);
                if (records[i].getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                    byte[] id = records[i].getId();
                    byte[] type = records[i].getType();
                    String typeString = new String(type);
                    byte[] payload = records[i].getPayload();
                    logger.debug(TAG, "resolveIntent payLoads size=" + payload.length);
                    com.pelrofen.log.Logger.print(2105);
                    // Records without an id cannot be matched, and reading id[0] would fail, so
                    // they are passed over.
                    if (id.length == 0) {
                        continue;
                    }
                    // The vCard is parsed only to get the front and back photo names. Its raw
                    // bytes are saved unchanged as the import file.
                    if (id[0] == VCF_ID && VCF_TYPE.equals(typeString)) {
                        VCardEntry vce = VCard.parse(payload).get(0);
                        frontImage = vce.getCardPhoto();
                        backImage = vce.getBackPhoto();
                        vcardFile = saveVCardFile(payload);
                        String payLoadString = new String(payload);
                        logger.debug(TAG, "vcfString is " + payLoadString);
                    } else if (id[0] == FRONT_IMG_ID && IMAGE_TYPE.equals(typeString)) {
                        // frontImage is the name read from the vCard earlier in this loop. It is
                        // null if no vCard record has been handled yet.
                        saveImageFile(payload, frontImage);
                    } else if (id[0] == BACK_IMG_ID && IMAGE_TYPE.equals(typeString)) {
                        saveImageFile(payload, backImage);
                    }
                } else {
                    // The first record that is not MIME media ends the loop; records after it are
                    // not read.
                    break;
                }
            }
            // vcardFile is non-null only when the vCard record was present and written, so a
            // message without a usable vCard opens nothing.
            if (vcardFile != null) {
                go2UnZipCardFileActivity(vcardFile);
            }

        } else {
            // Other actions, such as a plain launch intent, are only logged, and null is returned.
            Log.e(TAG, "Unknown intent " + intent);
        }
        return msgs;
    }
}
