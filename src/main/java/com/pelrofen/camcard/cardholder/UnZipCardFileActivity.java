/*
 * Imports shared business cards into the app from an incoming URI. Share links and http URLs are
 * first downloaded to a local file. The stream is then read either as plain vCard text or as an
 * AES-encrypted zip of vCard files and card images, and each parsed entry becomes an IntroCards
 * item in mCardItemList. The user pages through the items and saves or skips each one; the chosen
 * positions and their target accounts build up in selectIntroCardPosList and mSaveAccountArrayList
 * until the last card, when SaveCardTask writes them through the static saveIntroCards2* methods
 * into the card provider. saveIntroCards2Phone builds a separate raw-contact batch for the system
 * contacts provider, and files extracted into the tmp folder are deleted when the user gives up or
 * the activity is destroyed.
 */
package com.pelrofen.camcard.cardholder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.BasePrivacyInterruptActivity;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import app.net.ShortUuid;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.IntroCardUtil;
import android.text.TextUtils;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.AccountSelectedDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The screen that drives the whole import and save flow. It also listens to the account picker
 * dialog, so onOkBtnClick feeds the accounts the user chose back into the same save path that the
 * buttons use.
 */
public class UnZipCardFileActivity extends BasePrivacyInterruptActivity implements
        View.OnClickListener, AccountSelectedDialog.OnChooseClickListener {
    /**
     * Log tag, also passed to CardUtils logging calls and used as a prefix in debug output.
     */
    private static final String TAG = "UnZipCardFileActivity";
    /**
     * Instance logger; its debug output covers URIs, zip entry names, padding sizes and account
     * listings during import.
     */
    Logger logger = Log4A.getLogger(TAG);

    /**
     * Ids for the managed dialogs built in onCreateDialog. The spinner is shared by DownloadTask
     * and ImportCardTask, the horizontal bar is used by SaveCardTask, and the last one is the
     * give-up confirmation.
     */
    private static final int IMPORT_CARD_PRG_DLG = 10;
    private static final int SAVE_CARD_PRG_DLG = 11;
    private static final int EXIT_REMIND_DLG = 12;

    /**
     * Set by MainApplication when this screen opens while the app is in the background; the
     * application itself puts the gesture lock in front of it.
     */
    private boolean needJumpGestureLock = false;

    /**
     * Both dialogs are assigned only inside onCreateDialog, so they stay null until showDialog has
     * first asked for each id; the handler checks for null for that reason.
     */
    private ProgressDialogCompat mPrgDlg;
    private ProgressDialogCompat mSavePrgDlg;

    // name
    private TextView nameTextView;
    // card image
    private ImageView cardImageView;

    // name
    private TextView mNameTextView;
    // 职位
    private TextView mTitleTextView;
    // 公司
    private TextView mCompanyTextView;
    // 头像
    private ImageView mAvatarImageView;
    
    // save all the intro cards
    MenuItem saveAllItem;
    /**
     * One entry per parsed vCard, in stream or zip order. Its indices are the same indices used by
     * currentPos, selectIntroCardPosList and mSaveAccountArrayList, so the list must not be
     * reordered after initUI has run. unZipFolder replaces it with a fresh list on each call.
     */
    private ArrayList<IntroCards> mCardItemList = new ArrayList<IntroCards>();
    /**
     * Snapshot of mCardItemList.size() taken in initUI. It stays 0 until an import succeeds, which
     * is what lets onKeyDown finish at once and makes deleteIntroCardsFile skip the loop over
     * items.
     */
    private int introCardSize = 0;

    /**
     * Index of the card shown on screen; it only moves forward, from 0 to introCardSize - 1.
     */
    private int currentPos = 0;
    private boolean showBackCard = false;

    /**
     * Read by onOkBtnClick: when true the accounts chosen in the picker are applied to every card
     * and saving starts at once; otherwise they apply to the current card only.
     */
    private boolean mIsSaveAll = false;

    /**
     * Upper bound for the save progress bar. SaveCardTask sets it to the number of selected cards
     * before it shows the dialog, so the handler's arg1 value (index + 1) reaches the maximum on
     * the last card.
     */
    private int maxProgress = 100;
    private static final int MSG_UPDATE_PRG_DLG = 100;

    /**
     * Filled by initDeviceAccountTypeAndName and then read by getContactsGroup when it queries the
     * groups of the local phone account, so it must be set before that query.
     */
    private String deviceAccountType;

    /**
     * Indexed by card position; each slot holds the accounts chosen for that card. Skipped cards
     * leave their slot null. The array is allocated in initUI with one slot per imported card.
     */
    private ArrayList<AccountData> mSaveAccountArrayList[];
    /**
     * Positions the user chose to save, in the order they were chosen; saveIntroCards reads back
     * only these positions.
     */
    private ArrayList<Integer> selectIntroCardPosList;
    /**
     * Created while the activity is being constructed on the main thread, so messages that
     * SaveCardTask posts from its background thread are handled on the UI thread, where the
     * progress dialog may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_PRG_DLG:
                if (mSavePrgDlg != null) {
                    mSavePrgDlg.setProgress(msg.arg1);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Boolean intent extra that marks a card received over NFC. It switches the screen title in
     * updateContentView and selects the NFC card_source value when the card is saved.
     */
    public static final String INTENT_FROM_NFC = "UnZipCardFileActivity.intent.from.nfc";
    boolean fromNfc = false;

    /**
     * Set by ImportCardTask when the plain vCard path succeeded. It selects the vCard title in
     * updateContentView and the vCard card_source value in saveIntroCards2CamCard.
     */
    boolean fromVcf = false;

    /**
     * Guards onResume, which runs on every return to the screen, so that the import starts only
     * once for each activity instance.
     */
    private boolean mImportStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the views are wired here. The import itself waits for onResume, so a logged-out
        // user sees the login prompt before anything is read.
        super.onCreate(savedInstanceState);
        CardUtils.setOrientation(this);
        // On tablets the window is wrapped to look like a dialog, using the base activity's
        // wrapDialog.
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.import_intro_cards);
        nameTextView = (TextView) findViewById(R.id.import_intro_card_name);
        cardImageView = (ImageView) findViewById(R.id.import_intro_card_image);

        mNameTextView = (TextView) findViewById(R.id.import_label_name);
        mTitleTextView = (TextView) findViewById(R.id.import_label_title);
        mCompanyTextView = (TextView) findViewById(R.id.import_label_company);
        mAvatarImageView = (ImageView) findViewById(R.id.import_icon_head);

        findViewById(R.id.import_intro_save_btn).setOnClickListener(this);
        findViewById(R.id.import_intro_skip_btn).setOnClickListener(this);

        // Created here rather than when the field is declared; onClick, setSelectAll and
        // saveIntroCards all assume the list is non-null.
        selectIntroCardPosList = new ArrayList<Integer>();
        // The home icon is hidden and the up affordance shown; a selected item that is not
        // save-all falls through to the base class in onOptionsItemSelected.
        getActionBarHelper().setDisplayShowHomeEnabled(false);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Picks the source URI from the intent data, or failing that from the "extra_data" string
     * extra, together with the intent's MIME type and NFC flag. Without a URI the screen simply
     * closes.
     */
    private void importIntroCards() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null && intent.getStringExtra("extra_data") != null) {
            uri = Uri.parse(intent.getStringExtra("extra_data"));
        }
        String type = intent.getType();

        fromNfc = intent.getBooleanExtra(INTENT_FROM_NFC, false);

        if (uri != null) {
            // This is a plain substring test, so any URI whose text contains the share scheme name
            // or "http" anywhere goes through DownloadTask. DownloadTask stores the payload under
            // the tmp folder and then starts ImportCardTask on the file URI; every other URI goes
            // straight to ImportCardTask.
            if (uri.toString().contains("camcardshare")
                    || uri.toString().contains("http")) {
                new DownloadTask().execute(uri);
            } else {
                // The MIME type decides in ImportCardTask whether the stream is parsed as vCard
                // text first or tried as an encrypted zip.
                ImportCardTask task = new ImportCardTask(type, fromNfc);
                task.execute(uri);
            }
            
            logger.debug("onCreate uri=" + uri);
        } else {
            finish();
        }
    }

    /**
     * Runs on the UI thread after ImportCardTask reports success. It sizes the per-card state and
     * shows the first card, or reports failure when the import produced no items. Example: 3 cards
     * give introCardSize 3, an account array of length 3 and currentPos 0.
     */
    private void initUI() {
        introCardSize = mCardItemList.size();
        // With a single card, skipping and saving all make no sense, so both the skip button and
        // the save-all menu item are hidden.
        if (introCardSize == 1) {
            findViewById(R.id.import_intro_skip_btn).setVisibility(View.GONE);

            // The menu may not have been inflated yet at this point; in that case
            // onPrepareOptionsMenu hides the item later, using the same introCardSize test.
            if (saveAllItem != null) {
                saveAllItem.setVisible(false);
            }
        }

        // Unchecked generic array creation: each slot stays null until the card at that position
        // is saved.
        mSaveAccountArrayList = new ArrayList[introCardSize];
        currentPos = 0;
        // Reached with an empty list when unZipFolder extracted zip entries but none of them
        // parsed as a vCard.
        if (introCardSize > currentPos) {
            updateContentView();
        } else {
            showImportFailedMsg();
        }
    }

    /**
     * Shows the failure toast, disables both buttons so no further clicks run before the activity
     * goes away, and finishes.
     */
    private void showImportFailedMsg() {
        Toast.makeText(this, R.string.import_file_fail, Toast.LENGTH_LONG)
                .show();
        findViewById(R.id.import_intro_save_btn).setEnabled(false);
        findViewById(R.id.import_intro_skip_btn).setEnabled(false);

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The login check runs on every resume. While the user is logged out the import is not
        // started and mImportStarted stays false, so the import begins on the first resume after a
        // successful login.
        if (CardUtils.isAccountLogOut(this)) {
            IntroCardUtil.showNeedLoginDialog(this);
        } else if (!mImportStarted) {
            mImportStarted = true;
            importIntroCards();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The legacy managed-dialog API calls this once per id and reuses the dialog on later
        // showDialog calls. As a result mPrgDlg and mSavePrgDlg are assigned only the first time,
        // and the save dialog's max is taken from maxProgress at that moment.
        Dialog ret;
        switch (id) {
        case IMPORT_CARD_PRG_DLG:
            mPrgDlg = new ProgressDialogCompat(this);
            // spinner
            mPrgDlg.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
            mPrgDlg.setMessage(getString(R.string.import_ing));
            // Both progress dialogs cannot be cancelled, so the user cannot dismiss them while a
            // background task is still writing files or rows.
            mPrgDlg.setCancelable(false);
            ret = mPrgDlg;
            break;
        case SAVE_CARD_PRG_DLG:
            mSavePrgDlg = new ProgressDialogCompat(this);
            // horizontal
            mSavePrgDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            mSavePrgDlg.setMessage(getString(R.string.save_patch_result));
            mSavePrgDlg.setCancelable(false);
            mSavePrgDlg.setMax(maxProgress);
            ret = mSavePrgDlg;
            break;
        case EXIT_REMIND_DLG:
        	// Confirmation shown on back press once cards are loaded. Cancel just closes it; OK
        	// deletes each item's extracted vCard file and its front and back images in the tmp
        	// folder, then finishes.
        	ret = new DialogHelper.Builder(this)
            .setMessage(R.string.import_intro_give_up)
            .setNegativeButton(R.string.button_cancel, null)
            .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    // vcardFileName is null for items built by importVcfCards;
                                    // deleteTmpFile ignores null.
                                    for (IntroCards introCard : mCardItemList) {
                                        deleteTmpFile(introCard.vcardFileName);

                                        // Image names come from the vCard, so they are deleted
                                        // only when their canonical path resolves inside the tmp
                                        // folder.
                                        if (isInTmpFolder(introCard.backCardPath)) {
                                            deleteTmpFile(Const.CARD_TMP_FOLDER + introCard.backCardPath);
                                        }
                                        if (isInTmpFolder(introCard.cardPath)) {
                                            deleteTmpFile(Const.CARD_TMP_FOLDER + introCard.cardPath);
                                        }

                                    }
                                    finish();
                                }
                            }).create();
            break;
        default:
            ret = super.onCreateDialog(id);
            break;
        }
        return ret;
    }

    /**
     * Resolves the folder and the joined path to canonical form, which removes "." and ".."
     * segments and follows links, then checks the prefix. The base gets a trailing separator so
     * that a sibling folder with the same prefix does not match. Example: with base /x/tmp, the
     * name "../tmpx/a.jpg" resolves to /x/tmpx/a.jpg, which does not start with "/x/tmp/", so the
     * result is false. A null name or an IOException also gives false.
     */
    private static boolean isInTmpFolder(String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(Const.CARD_TMP_FOLDER).getCanonicalPath();
            String target = new File(Const.CARD_TMP_FOLDER + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes an absolute or relative file path when it exists. Null input is ignored, and the
     * boolean returned by delete is not checked.
     */
    private void deleteTmpFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Renders the card at currentPos: the title, the name line, the first organization's title and
     * company, the avatar, and the card face, which is either the extracted image or a drawing
     * made from the card template.
     */
    private void updateContentView() {
        String title = "";
        if (fromNfc) {
            title = getString(R.string.c_title_camcard_receive);
        } else {
            // The title shows how many cards remain including this one. Example: 5 cards at
            // currentPos 2 give 5 - 2 = 3.
            title = getString(R.string.import_intro_title, introCardSize
                    - currentPos);
        }

        // The vCard title is used only when the card did not come over NFC; the NFC title wins
        // when both flags are set.
        if (!fromNfc && fromVcf) {
            title = getString(R.string.c_label_save_vcf_contacts, introCardSize
                    - currentPos);
        }

        setTitle(title);
        IntroCards introCard = mCardItemList.get(currentPos);

        int frontAngle = introCard.frontAngle;

        // set name
        nameTextView.setText(introCard.name);

        CardUtils.debug("UnZipCardFileActivity", "introCard.vcard=" + introCard.vcard);
        mNameTextView.setText(introCard.vcard.getDisplayName());
        String titleName = "";
        String company = "";
        // Only the first organization entry fills the title and company labels; without one, both
        // labels are cleared to "".
        if (introCard.vcard.getOrganizationList() != null
        		&& introCard.vcard.getOrganizationList().size() > 0) {
        	titleName = introCard.vcard.getOrganizationList().get(0).titleName;
        	company = introCard.vcard.getOrganizationList().get(0).companyName;
        }

        mTitleTextView.setText(titleName);
        mCompanyTextView.setText(company);
        
        Bitmap headBitmap = null;
        List<VCardEntry.PhotoData> photos = introCard.vcard.getPhotoList();
        // Only the first photo is used as the avatar. decodeByteArray returns null for bytes it
        // cannot decode, which falls back to the default avatar below.
        if (photos != null && photos.size() > 0) {
        	headBitmap = BitmapFactory.decodeByteArray(photos.get(0).photoBytes, 
        			0, photos.get(0).photoBytes.length);
        }
        
        if (headBitmap != null) {
        	mAvatarImageView.setImageBitmap(headBitmap);
        } else {
        	mAvatarImageView.setImageResource(R.drawable.avatar);
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, halving the memory
        // used by the preview bitmap.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // set card image
        if (introCard.cardPath != null) {
            Bitmap bmp = CardUtils.loadBitmap(Const.CARD_TMP_FOLDER
                    + introCard.cardPath, opts, frontAngle);
            logger.debug("updateContentView cardPath=" + introCard.cardPath);
            if (bmp != null) {
                cardImageView.setImageBitmap(bmp);
            } else {
                cardImageView.setImageResource(R.drawable.qr_nocard);
            }
        } else {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth() - 40;
            int height = width * 384 / 640;
            // Without an image the card is drawn from the vCard fields and its template id;
            // importVcfCards has already initialised CardDraw with the bundled templates.
            Bitmap bitmap = CardDraw.drawCard(introCard.vcard,
                    introCard.templateId);
            if (bitmap != null) {
                cardImageView.setImageBitmap(bitmap);
            } else {
                cardImageView.setImageResource(R.drawable.qr_nocard);
            }
        }

    }

    // unzip folder
    private boolean unZipFolder(InputStream is) {
        // Decrypts the stream with AES in CBC mode without padding, using the key and IV from
        // Const. The first 8 decrypted bytes are a count header; the rest is written out as a zip
        // file whose entries are then extracted into the tmp folder. Returns true once at least
        // one entry has been extracted; any exception is logged and the value reached so far is
        // returned.
        boolean isSuccuss = false;
        // The list is replaced here, so a second call starts from an empty set of cards.
        mCardItemList = new ArrayList<IntroCards>();

        try {

            SecretKeySpec skp = new SecretKeySpec(Const.INTRO_KEY, "AES");
            // NoPadding needs the ciphertext length to be a whole number of 16-byte blocks, which
            // is why the stream may be padded below before it is decrypted.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skp, new IvParameterSpec(
                    Const.INTRO_VECTOR));

            logger.debug("copyFileWithCipher  supposed len is "
                    + is.available());

            String tmpFile = Const.CARD_FOLDER + "tmpIntroCards.is";
            // The total length is taken from available(), which is read before any bytes are
            // consumed.
            long tmpLen = is.available();
            // Example: a 1000-byte stream gives 1000 % 16 = 8, so addSize becomes 16 - 8 = 8 and
            // the padded copy is 1008 bytes, exactly 63 blocks.
            int addSize = (int) (tmpLen % 16);

            logger.debug("copyFileWithCipher  addSize is " + addSize);

            // A remainder of 0 gives 16, which the test below excludes, so an already aligned
            // stream goes straight into the cipher without a temporary copy.
            addSize = 16 - addSize;

            if (addSize > 0 && addSize != 16) {
                // add the padding to the end of the stream

                ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(
                        tmpFile);
                // The whole input is copied to an encrypted temporary file, followed by addSize
                // zero bytes to reach the next block boundary.
                byte[] buffer = new byte[1024];
                int tmpsize = is.read(buffer);

                while (tmpsize != -1) {
                    fos.write(buffer, 0, tmpsize);
                    tmpsize = is.read(buffer);

                }

                buffer = new byte[addSize];
                for (int i = 0; i < addSize; i++) {
                    buffer[i] = 0;
                }

                fos.write(buffer, 0, addSize);
                fos.close();
                is = FileCryptUtil.getCorrectInputStream(tmpFile);
            }
            // CipherInputStream decrypts as it is read, so nothing is decrypted before the header
            // read below.
            CipherInputStream cis = new CipherInputStream(is, cipher);

            ISEncryptFile.FileOutputStream tmpfos = new ISEncryptFile.FileOutputStream(
                    Const.INTRO_CARDS_ZIP_FILE);

            byte[] numData = new byte[8];
            // The 8-byte header is decrypted first and converted to a long; its value is only
            // logged, and the zip data starts right after it.
            cis.read(numData);

            long number = CardUtils.convert8ByteToLong(numData);
            logger.debug("number=" + number);
            byte[] tmpdata = new byte[1024];
            int len = cis.read(tmpdata);

            // Everything after the header is copied to the zip file in Const, which onDestroy
            // deletes.
            while (len != -1) {
                tmpfos.write(tmpdata, 0, len);
                len = cis.read(tmpdata);
            }

            cis.close();
            tmpfos.flush();
            tmpfos.close();

            // The padded temporary copy is no longer needed once the zip file has been written.
            File tmpF = new File(tmpFile);
            if (tmpF.exists()) {
                tmpF.delete();
            }
            ZipEntry zipEntry;
            ZipInputStream zipInputStream = new ZipInputStream(
                    FileCryptUtil.getCorrectInputStream(Const.INTRO_CARDS_ZIP_FILE));
            // Each entry is written under the tmp folder using its entry name as the file name.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                logger.debug("unZipFolder fileName=" + fileName);
                // skip entries that would be written outside the tmp folder
                if (fileName.contains("..")) {
                    // Entries skipped here do not set isSuccuss, so a zip whose every entry
                    // contains ".." counts as a failure.
                    continue;
                }
                ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(
                        Const.CARD_TMP_FOLDER + fileName);
                byte[] data = new byte[1024];
                int lens = zipInputStream.read(data);
                // Each chunk is flushed as it is written; the output stream is closed before the
                // file is parsed below.
                while (lens != -1) {
                    fos.write(data, 0, lens);
                    fos.flush();
                    lens = zipInputStream.read(data);
                }
                fos.close();
                // Only names containing ".vcf" become cards. Image entries stay as files in the
                // tmp folder, where the vCard's photo fields refer to them by name.
                if (fileName != null && fileName.contains(".vcf")) {
                    addIntroCards(Const.CARD_TMP_FOLDER + fileName);
                }
                // Success means some entry was extracted, even if no vCard parsed; in that case
                // initUI later reports the failure for the empty list.
                isSuccuss = true;
            }
            zipInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return isSuccuss;
    }

    /**
     * Parses one extracted vCard file and appends an item built from its first entry. The file
     * path is kept so the file can be deleted later. Parse errors are logged and the card is
     * dropped without affecting the other entries.
     */
    private void addIntroCards(String vcardFile) {
        if (mCardItemList == null) {
            mCardItemList = new ArrayList<IntroCards>();
        }

        try {
            InputStream fis = FileCryptUtil.getCorrectInputStream(vcardFile);
            List<VCardEntry> vcards = VCard.parse(fis);
            fis.close();
            if (vcards.size() > 0) {
                VCardEntry vcard = vcards.get(0);
                IntroCards introCards = new IntroCards();
                introCards.name = vcard.getDisplayName();

                // Front and back photo values are names relative to the tmp folder, which is how
                // updateContentView and the save code join them.
                introCards.cardPath = vcard.getCardPhoto();
                introCards.backCardPath = vcard.getBackPhoto();
                introCards.vcardFileName = vcardFile;
                introCards.frontAngle = vcard.getAngle();
                CardUtils.debug("UnZipCardFileActivity", "vcard.getCardTemplate()=" + vcard.getCardTemplate());
                introCards.templateId = vcard.getCardTemplate();
                introCards.vcard = vcard;

                mCardItemList.add(introCards);
            } else {
                logger.debug("addIntroCards read failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses every entry in a plain vCard stream into items, and initialises CardDraw with the
     * card.zip templates bundled in the assets so that cards without an image can be drawn.
     * Returns true when at least one entry was parsed; a null parse, a template load failure or
     * any exception gives false.
     */
    private boolean importVcfCards(InputStream fis, boolean fromNfc) {
        try {
            if (mCardItemList == null) {
                mCardItemList = new ArrayList<IntroCards>();
            }
            ArrayList<VCardEntry> vCardEntries = VCard.parse(fis);

            if (vCardEntries == null) {
                return false;
            }
            List<CardTemplate> templates;
            try {
                // CardDraw.init receives the asset stream each time this runs; an IOException
                // while opening card.zip aborts the import with false.
                InputStream is = getAssets().open("card.zip");
                CardDraw.init(null, is);
                templates = CardDraw.getCardTemplates();
            } catch (IOException e) {
                e.printStackTrace();
                logger.debug("addvcf failed because of open card.zip failed");
                return false;
            }

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth() - 40;
            int height = width * 384 / 640;

            logger.debug(TAG, "vCardEntries size " + vCardEntries.size());

            // The first bundled template is the default. An empty template list makes get(0)
            // throw, and the outer catch turns that into false.
            String tmpId = templates.get(0).getId();

            for (VCardEntry vcard : vCardEntries) {

                IntroCards introCards = new IntroCards();
                introCards.name = vcard.getDisplayName();

                introCards.cardPath = vcard.getCardPhoto();
                introCards.backCardPath = vcard.getBackPhoto();
                introCards.vcard = vcard;
                introCards.templateId = vcard.getCardTemplate();

                // isEmpty covers both null and "". The default id is set on the item for drawing
                // and also added to the vCard, so saveIntroCards2CardContent stores it as the
                // template row.
                if (TextUtils.isEmpty(introCards.templateId)) {
                    introCards.templateId = tmpId;
                    vcard.addCardTemplate(tmpId);
                }

                // Unlike zip imports, vcardFileName stays null here, so there is no file to delete
                // later.
                mCardItemList.add(introCards);

            }

            // The null case already returned above, so only the size decides the result here.
            if (vCardEntries != null && vCardEntries.size() > 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Save records the current card with the default accounts and moves on; skip moves on
        // without recording anything. On the last card both paths lead to go2SaveIntroCards.
        int viewId = v.getId();
        if (viewId == R.id.import_intro_save_btn) {
            go2NextIntroCard(true);
        } else if (viewId == R.id.import_intro_skip_btn) {
            saveCurrentAccount(false, null);
        }
    }

    /**
     * Replaces any earlier per-card choices: every position from 0 to introCardSize - 1 is
     * selected, and all slots share one account list. That list is either the picker's list or the
     * default from AccountSelectedDialog.getAccountsInfo. Example: 3 cards give positions [0, 1,
     * 2], each pointing at the same list instance.
     */
    private void setSelectAll(List<AccountData> accounts) {
    	selectIntroCardPosList.clear();
    	
    	ArrayList<AccountData> tmpList = null;
    	if (accounts != null) {
    		// A raw cast: a non-null list that is not an ArrayList throws ClassCastException here.
    		tmpList = (ArrayList) accounts;
    	} else {
    		tmpList = AccountSelectedDialog.getAccountsInfo(getApplicationContext(), true, true);
    	}
    	
        for (int index = 0; index < introCardSize; index++) {
            selectIntroCardPosList.add(index);
            mSaveAccountArrayList[index] = tmpList;
        }
    }

    private void go2NextIntroCard(boolean isSave) {
        saveCurrentAccount(isSave, null);
    }

    /**
     * isSave is true for save current card, false for skip it
     */
    private void saveCurrentAccount(boolean isSave, ArrayList<AccountData> accountDatas) {
        // When isSave is true, records currentPos and its accounts; null accounts mean the call
        // came from the save button, so the default account list is used. The last card triggers
        // saving; any other card advances and redraws. Example: with 3 cards, a call at currentPos
        // 2 saves, while a call at 1 moves to 2.
        if (isSave) {
        	ArrayList<AccountData> list = accountDatas;
        	if (accountDatas == null) {// from onclick
        		// The two true flags are passed unchanged from the save-button path and the
        		// save-all path; their meaning lies in AccountSelectedDialog.
        		list = AccountSelectedDialog.getAccountsInfo(getApplicationContext(), true, true);
        	}
            selectIntroCardPosList.add(currentPos);
            mSaveAccountArrayList[currentPos] = list;
        }
        // This comparison runs before any increment, so the last card is saved or skipped before
        // the save starts.
        if (currentPos == introCardSize - 1) {
            go2SaveIntroCards();
        } else {
            currentPos++;
            if (currentPos == introCardSize) {
                findViewById(R.id.import_intro_skip_btn).setEnabled(false);
            }
            updateContentView();
        }
    }

    /**
     * If every card was skipped there is nothing to write and the screen just closes; otherwise
     * the write runs off the UI thread.
     */
    private void go2SaveIntroCards() {
        if (selectIntroCardPosList.size() > 0) {
            SaveCardTask task = new SaveCardTask();
            task.execute();
        } else {
            finish();
        }
    }

    /**
     * Runs on SaveCardTask's background thread. For each selected position it gets the vCard,
     * draws and stores a front image if the tmp folder lacks one, writes the card through
     * saveIntroCards2CamCard using the last chosen account, sets sync_state 5 on the row, deletes
     * the extracted vCard file, requests a sync and posts progress. Returns true if at least one
     * card was written.
     */
    private boolean saveIntroCards() {
        boolean isSuccess = false;
        int size = selectIntroCardPosList.size();
        int index;
        for (index = 0; index < size; index++) {
            int selectPos = selectIntroCardPosList.get(index);
            ArrayList<AccountData> mAccountList = mSaveAccountArrayList[selectPos];
            IntroCards introCard = mCardItemList.get(selectPos);
            VCardEntry vcard;
            // vcardFileName is null when import from file
            String vcfFile = introCard.vcardFileName;
            try {
            	// Items from addIntroCards and importVcfCards always carry a parsed vCard;
            	// re-reading the file is only a fallback for items without one.
            	if (introCard.vcard == null) {
            		FileInputStream fis = new FileInputStream(vcfFile);
            		ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            		byte[] b = new byte[100];
            		int n;
            		while ((n = fis.read(b)) != -1) {
            			out.write(b, 0, n);
            		}
            		vcard = VCard.parseOneCard(out.toByteArray());
            		fis.close();
            		out.close();
            	} else {
            		vcard = introCard.vcard;
            	}
            	
            	if (vcard != null) {
            		// 还未保存过card图片
                	if (!(new File(Const.CARD_TMP_FOLDER + vcard.getCardPhoto())).exists()) {
                		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                		int width = windowManager.getDefaultDisplay().getWidth() - 40;
                		int height = width * 384 / 640;
                		Bitmap bitmap = CardDraw.drawCard(introCard.vcard, introCard.templateId);
                		if (bitmap != null) {
                			String name = (ShortUuid.gen()) + ".jpg";
                			String path = Const.CARD_TMP_FOLDER + name;
                			CardUtils.storeBitmap(path, bitmap);
                			bitmap.recycle();
                			
                			introCard.cardPath = name;
                			vcard.addPhoto(name);
                		}
                	} 
                	
                	// Content-type maps are cleared on every account except the last, and only the
                	// last account is passed on. Example: 3 accounts clear indexes 0 and 1, and
                	// index 2 is used.
                	int accountNum = mAccountList.size();
                	// This empty string becomes the sys_contact_id of a newly inserted card row.
                	String mGroupIds = "";
                	
                	for (int indx = 0; indx < (accountNum - 1); indx++) {
                		mAccountList.get(indx).clearContentTypeMap();
                	}
                	
                	if (accountNum > 0) {
                		accountNum--;
                	}
                	
                	AccountData account = mAccountList.get(accountNum);
                	
                	logger.debug("image file = " + introCard.cardPath);
                	
                	// Returns the card row id, which the sync_state update below targets by _id.
                	long cardid = saveIntroCards2CamCard(vcard, introCard, mGroupIds, account);

                	// 在CamCard上操作联系人，因此修改其SyncState值
                	ContentValues values = new ContentValues();
                	ContentResolver resolver = UnZipCardFileActivity.this.getContentResolver();
                	// Applied after all content rows are inserted, so this update lands on the
                	// finished row; the selection matches only this card's _id.
                	values.put("sync_state", 5);
                	String selection = "_id=" + cardid;
                	resolver.update(CardContacts.CardTable.CONTENT_URI, values, selection, null);
                	
                	isSuccess = true;
                }
            	
            	// Only zip imports set vcardFileName; the file is removed once the card has been
            	// written.
            	if (vcfFile != null) {
                    File file = new File(vcfFile);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            	
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // sync
            CardContacts.requestSync(getApplicationContext());
            // update progress
            Message msg = mHandler.obtainMessage(MSG_UPDATE_PRG_DLG, index + 1,
                    0);
            mHandler.sendMessage(msg);
        }

        return isSuccess;
    }

    public long saveIntroCards2CamCard(VCardEntry vcard, IntroCards introCard, String cardContactsId, AccountData account) {
    	// Three fixed card_source values are stored on the row: NFC takes precedence, then vCard
    	// import, then zip import. Example: fromNfc false and fromVcf true give 12.
    	int source = fromNfc ? 16 : fromVcf ? 12 : 7;
    	return UnZipCardFileActivity.saveIntroCards2CamCard(getApplication(), vcard, introCard, cardContactsId, account, source);
    }
    
    static public long saveIntroCards2CamCard(Application app, VCardEntry vcard, IntroCards introCard, String cardContactsId, AccountData account, int source) {
    	// -1 means the card is new: its row is inserted and group relations are added.
    	return UnZipCardFileActivity.saveIntroCards2CamCard(app, vcard, introCard, cardContactsId, account, source, -1);
    }
    
    /**
     * Writes one card in three steps: the card table row, then its content rows, then group
     * relations. A positive cardId updates an existing card: its table row is updated and all
     * content rows except mimetype 8 are deleted before new ones are inserted, while relations
     * stay as they are. A negative id inserts a new card with relations; 0 also inserts but adds
     * no relations, since neither id test matches.
     */
    static public long saveIntroCards2CamCard(Application app, VCardEntry vcard, IntroCards introCard, String cardContactsId, AccountData account, int source, long cardId) {
    	// The insert or update runs first because every content and relation row needs the
    	// resulting card id.
    	long cardContactId = UnZipCardFileActivity.saveIntroCards2CardTable(app, vcard, introCard, cardContactsId, source, cardId);
    	
    	if (cardId > 0) {
    		Uri rawUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);
        	// Rows of content_mimetype 8, the note rows written by saveIntroCards2CardContent,
        	// survive the rewrite of an existing card.
        	app.getContentResolver().delete(rawUri, "content_mimetype!=8", null);
    	}
    	UnZipCardFileActivity.saveIntroCards2CardContent(app, vcard, cardContactId, introCard);
    	if (cardId < 0) {
    		UnZipCardFileActivity.saveIntroCards2CardRelations(app, cardContactId, account);
    	}
    	
    	return cardContactId;
    }
    
    /**
     * Collects one insert per vCard field under the card's person URI and applies them in a single
     * batch. Images are moved from the tmp folder into storage and the sync folder, and thumbnails
     * are written alongside. Batch exceptions are logged and not rethrown, so the caller still
     * returns the card id.
     */
    static public void saveIntroCards2CardContent(Application app, VCardEntry vcard,
            long cardId, IntroCards introCard) {
        String templateId = introCard.templateId;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder optionBuilder = null;
        
        Uri contentUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON,
                cardId);

        ((BcrApplication) app).getCurrentAccount();
		// The cast throws ClassCastException unless app is a BcrApplication; the returned account
		// is not used.
		String folderPath = Const.BCR_IMG_SYNC_DIR;
		
		SyncUtil.ImageSyncOperation imgSync = new SyncUtil.ImageSyncOperation(app.getApplicationContext());
		
		// Created up front because CardUtils.syncFile writes into this folder for both the front
		// and back images.
		File folderFile = new File(folderPath);
		if (!folderFile.exists()) {
			folderFile.mkdirs();
		}
		
        
        optionBuilder = ContentProviderOperation.newInsert(contentUri);
        // Mimetype 1 is the structured name row; data1 holds the display name, and data8 and data7
        // hold pinyin keys for the family and given names.
        optionBuilder.withValue("content_mimetype", 1);
        // >>> 组装 vcard 对应的 name
        optionBuilder.withValue("data3", vcard.getFamilyName());
        optionBuilder.withValue("data2", vcard.getGivenName());
        optionBuilder.withValue("data5", vcard.getMiddleName());
        optionBuilder.withValue("data6", vcard.getSuffix());
        optionBuilder.withValue("data4", vcard.getPrefix());
        optionBuilder.withValue("data1", vcard.getDisplayName());
        optionBuilder.withValue("data8",
                CardUtils.getStringPinyin(vcard.getFamilyName(), true));

        optionBuilder.withValue("data7",
                CardUtils.getStringPinyin(vcard.getGivenName(), false));
        ops.add(optionBuilder.build());

        // photo
		List<VCardEntry.PhotoData> photoList = vcard.getPhotoList();
		// Only the first photo is stored. It is decoded and written as a thumbnail file named by
		// the current date, and that path goes into data1 of a mimetype 15 row. An
		// OutOfMemoryError is caught, so the row is skipped and the rest of the batch continues.
		if (photoList != null && photoList.size() > 0) {
			byte[] bitData = photoList.get(0).photoBytes;
			if (bitData != null) {
				try {
					Bitmap head = BitmapFactory.decodeByteArray(bitData, 0,
							bitData.length);

					String thumb = Const.BCR_IMG_THUMBNAIL_FOLDER
							+ CardUtils.getDateAsName();

					CardUtils.storeBitmap(thumb, head);

					optionBuilder = ContentProviderOperation
							.newInsert(contentUri);
					optionBuilder.withValue("content_mimetype", 15);
					optionBuilder.withValue("data1", thumb);
					ops.add(optionBuilder.build());
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					System.gc();
				}
			}
		}

        String path;
        int frontAngle = vcard.getAngle(); 
        // The front image name comes from the vCard, or from introCard.cardPath when the vCard has
        // none, for example an image drawn in saveIntroCards. Names that resolve outside the tmp
        // folder are dropped, and then no front row is written.
        path = vcard.getCardPhoto();
        if (TextUtils.isEmpty(path)) {
            path = introCard.cardPath;
        }
        if (path != null && !isInTmpFolder(path)) {
            path = null;
        }

	    CardUtils.info(TAG, "front path=" + path);
        if (path != null) {
            File src = new File(Const.CARD_TMP_FOLDER + path);
            File dst = new File(Const.BCR_IMG_STORAGE_DIR
                    + ShortUuid.gen() + ".jpg");
            if (src.exists()) {
                // The image is moved, not copied, into storage under a new uuid name; the result
                // of renameTo is not checked.
                src.renameTo(dst);
            }

            String mOrgCardImg = null;
            String mTrimedCardImg ;
            
            // An untemplated card has a real photo. syncFile places it in the sync folder under
            // the returned name; data2 gets that sync path, data1 the storage path with the same
            // name, and the name is queued for image sync. A templated card stores only the moved
            // file in data1 and leaves data2 null.
            if (android.text.TextUtils.isEmpty(vcard.getCardTemplate())) {
            	String name = CardUtils.syncFile(dst.getAbsolutePath(), null, folderPath);
    			mOrgCardImg = folderPath + name;
    			mTrimedCardImg = Const.BCR_IMG_STORAGE_DIR + name;
    			
    			imgSync.addFileLocal(null, name);
            } else {
            	mTrimedCardImg = dst.getAbsolutePath();
            }
            optionBuilder = ContentProviderOperation.newInsert(contentUri);
            optionBuilder.withValue("content_mimetype", 12);
            // Only angles from 1 to 359 are stored, so 0 and 360 both mean no rotation and leave
            // data4 unset.
            if (frontAngle > 0 && frontAngle < 360) {
                optionBuilder.withValue("data4", frontAngle);
            }
            
            CardUtils.info(TAG, "mTrimedCardImg=" + mTrimedCardImg);
			optionBuilder.withValue("data1", mTrimedCardImg);
            
            optionBuilder.withValue("data2", mOrgCardImg);
            try {
                BitmapFactory.Options options=new BitmapFactory.Options();
                // inSampleSize 2 decodes at half width and height, for example 1600x1000 as
                // 800x500, before getCardThumbFromBitmap shrinks it into the stored thumbnail.
                options.inSampleSize = 2;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap thumbBitmap = CardUtils.loadBitmap(mTrimedCardImg, options, frontAngle);
                if (thumbBitmap != null) {
                    thumbBitmap = CardUtils.getCardThumbFromBitmap(app, thumbBitmap);
                }
                String filename = Const.BCR_IMG_THUMBNAIL_FOLDER + CardUtils.getDateAsName() + "thumb.jpg";
                // data5 is set only when the thumbnail file was actually written, so a failed
                // store leaves the row without a thumbnail path.
                if (CardUtils.storeBitmap(filename, thumbBitmap)) {
                	String thumbImgPath = filename;
                	optionBuilder.withValue("data5", thumbImgPath);
                }
                
                if (thumbBitmap != null) {
                    thumbBitmap.recycle();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
            	err.printStackTrace();
            }
            ops.add(optionBuilder.build());
        }

        path = vcard.getBackPhoto();
        int backAngle = vcard.getBackAngle();

        // Unlike the front path, this fallback applies only when the value is null; an empty back
        // photo name is kept.
        if (path == null) {
            path = introCard.backCardPath;
        }
        if (path != null && !isInTmpFolder(path)) {
            path = null;
        }

        File backSrcFile = new File(Const.CARD_TMP_FOLDER + path);
        // The File is built even for a null path, but the path != null test keeps it from being
        // used. The back image always goes through syncFile, whether or not a template is set.
        if (path != null && backSrcFile.exists()) {
            File src = backSrcFile;
            File dst = new File(Const.BCR_IMG_STORAGE_DIR
                    + ShortUuid.gen() + ".jpg");
            if (src.exists()) {
                src.renameTo(dst);
            }
            
			String name = CardUtils.syncFile(dst.getAbsolutePath(), null, folderPath);
			String mOrgCardImg = folderPath + name;
			String mTrimedCardImg = Const.BCR_IMG_STORAGE_DIR + name;
			
			imgSync.addFileLocal(null, name);
			
            optionBuilder = ContentProviderOperation.newInsert(contentUri);
            optionBuilder.withValue("content_mimetype", 13);
                
            if (backAngle > 0 && backAngle < 360) {
                optionBuilder.withValue("data4", backAngle);
            }
            optionBuilder.withValue("data1", mTrimedCardImg);
            
            optionBuilder.withValue("data2", mOrgCardImg);
            ops.add(optionBuilder.build());
        }

        // List fields map one to one: each entry becomes its own row, with its type and label
        // copied unchanged.
        List<VCardEntry.PhoneData> phones = vcard.getPhoneList();
        if (phones != null) {
            for (VCardEntry.PhoneData d : phones) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 2);
                optionBuilder.withValue("data2", d.type);
                optionBuilder.withValue("data3", d.label);
                optionBuilder.withValue("data1", d.data);
                ops.add(optionBuilder.build());
            }
        }
        
        List<VCardEntry.EmailData> emails = vcard.getEmailList();
        if (emails != null) {
            for (VCardEntry.EmailData d : emails) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 5);
                optionBuilder.withValue("data2", d.type);
                optionBuilder.withValue("data3", d.label);
                optionBuilder.withValue("data1", d.data);
                ops.add(optionBuilder.build());
            }
        }

        List<VCardEntry.PostalData> addr = vcard.getPostalList();
        if (addr != null) {
            for (VCardEntry.PostalData d : addr) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 3);
                optionBuilder.withValue("data2", d.type);
                optionBuilder.withValue("data3", d.label);
                optionBuilder.withValue("data9", d.country);
                // Address parts go into separate columns, and data1 holds the whole address
                // formatted with the default vCard type.
                optionBuilder.withValue("data6", d.localty);
                optionBuilder.withValue("data7", d.region);
                optionBuilder.withValue("data4", d.street);
                optionBuilder.withValue("data8", d.postalCode);
                optionBuilder.withValue("data5", d.extendedAddress);
                optionBuilder.withValue("data1",
                        d.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT));

                ops.add(optionBuilder.build());
            }
        }

        List<VCardEntry.OrganizationData> orgs = vcard.getOrganizationList();
        if (orgs != null) {
        	// If no organization is marked primary, the first one written is flagged primary;
        	// otherwise each keeps its own flag. Example: [A false, B false] gives A true and B
        	// false; [A false, B true] gives A false and B true.
        	boolean hasPrimary = false;
			for (VCardEntry.OrganizationData data : orgs) {
				if (data.isPrimary) {
					hasPrimary = true;
					break;	
				}
			}
            for (VCardEntry.OrganizationData d : orgs) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 4);
                optionBuilder.withValue("data2", d.type);
                optionBuilder.withValue("data3", d.label);
                optionBuilder.withValue("data6", d.companyName);
                optionBuilder.withValue("data5", d.departmentName);
                optionBuilder.withValue("data1", d.getFormattedString());
                optionBuilder.withValue("data4", d.titleName);
                
                if(!hasPrimary){
                    hasPrimary = true;
                    optionBuilder.withValue("is_primary", true);
                } else {
                    optionBuilder.withValue("is_primary", d.isPrimary);
                }
                
                ops.add(optionBuilder.build());
            }
        }

        List<VCardEntry.ImData> ims = vcard.getImList();
        if (ims != null) {
            for (VCardEntry.ImData d : ims) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 6);
                // The IM protocol is written to both data4 and data2, and the custom protocol to
                // both data3 and data5.
                optionBuilder.withValue("data4", d.protocol);
                optionBuilder.withValue("data2", d.protocol);
                optionBuilder.withValue("data3", d.customProtocol);
                optionBuilder.withValue("data5", d.customProtocol);
                optionBuilder.withValue("data1", d.data);
                ops.add(optionBuilder.build());
            }
        }

        List<VCardEntry.WebSiteData> webs = vcard.getWebsiteList();
        if (webs != null) {
            for (VCardEntry.WebSiteData d : webs) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 7);
                optionBuilder.withValue("data2", d.type);
                optionBuilder.withValue("data3", d.label);
                optionBuilder.withValue("data1", d.data);
                ops.add(optionBuilder.build());
            }
        }

        List<VCardEntry.SnsData> sns = vcard.getSnsList();
        if (sns != null) {
            for (VCardEntry.SnsData d : sns) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 10);
                optionBuilder.withValue("data2", d.type);
                optionBuilder.withValue("data3", d.label);
                optionBuilder.withValue("data1", d.data);
                ops.add(optionBuilder.build());
            }
        }

        List<String> nicks = vcard.getNickNameList();
        if (nicks != null) {
            // The loop breaks after the first element, so only the first nickname is stored.
            for (String d : nicks) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 9);
                optionBuilder.withValue("data1", d);
                ops.add(optionBuilder.build());
                break;
            }
        }

        List<String> notes = vcard.getNotes();
        if (notes != null) {
            // Likewise only the first note becomes a mimetype 8 row, which an update of an
            // existing card keeps.
            for (String d : notes) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 8);
                optionBuilder.withValue("data1", d);
                ops.add(optionBuilder.build());
                break;
            }
        }

        List<VCardEntry.EventData> anniversary = vcard.getAnniversaryList();
        if (anniversary != null) {
            for (VCardEntry.EventData d : anniversary) {
                optionBuilder = ContentProviderOperation.newInsert(contentUri);
                optionBuilder.withValue("content_mimetype", 11);
                optionBuilder.withValue("data1", d.data);
                optionBuilder.withValue("data3", d.label);
                optionBuilder.withValue("data2", d.type);
                ops.add(optionBuilder.build());
            }
        }
        
        // template
        if (templateId != null) {
            optionBuilder = ContentProviderOperation.newInsert(contentUri);
            optionBuilder.withValue("content_mimetype", 14);
            optionBuilder.withValue("data1", templateId);
            ops.add(optionBuilder.build());
		}
        
        CardUtils.info(TAG, "vcard.getUid()=" + vcard.getUid());
        // The vCard uid is stored as its own row when the vCard has one.
        if (vcard.getUid() != null) {
        	optionBuilder = ContentProviderOperation.newInsert(contentUri);
        	optionBuilder.withValue("content_mimetype", 19);
        	optionBuilder.withValue("data1", vcard.getUid());
        	ops.add(optionBuilder.build());
        }
        
        // All rows go to CardContacts.AUTHORITY in one applyBatch call.
        try {
            app.getContentResolver().applyBatch(
                    CardContacts.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    static public void saveIntroCards2CardRelations(Application app, long cardId, AccountData account) {
        // Relations are written only for accounts of the app's card-holder type that have a group
        // list; any other account returns without touching the provider.
        if (account == null || !"com.pelrofen.camcard.CardHolder".equals(account.getType()) || account.getGroups() == null) {
            return ;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder optionBuilder = null;
        int size = account.getGroups().size();

        // One relation row is added per checked group. Groups with id -1 are skipped, so an
        // account with none checked applies an empty batch.
        for (int i = 0; i < size; i++) {
            GroupData groupData = account.getGroups().get(i);
            if (!groupData.isChecked()) {
                continue;
            }
            if (groupData.getId() == -1) {
                continue;
            }

            optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardRelation.CONTENT_URI);
            optionBuilder.withValue("contact_id", cardId);
            optionBuilder.withValue("group_id", groupData.getId());
            ops.add(optionBuilder.build());

        }
        try {
            app.getContentResolver().applyBatch(
                    CardContacts.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    static public long saveIntroCards2CardTable(Application app, VCardEntry vcard, IntroCards introCard
    		, String cardContactsId ,int source, long cardId) {
    	// Returns the row id: the id parsed from the insert URI for new rows, or cardId on update.
    	// If the insert returns a null URI, the incoming cardId (for example -1) is returned.
    	long id = cardId;
        ContentValues values = new ContentValues();
        // Rows written here always get recognize_state 4.
        values.put("recognize_state", 4);
        
        // New rows take the sys_contact_id passed in. For an existing card the stored value is
        // read back and written again, so the update keeps it.
        if (cardId <= 0) {
        	values.put("sys_contact_id", cardContactsId);
        } else {
        	boolean findFlag = false;
        	Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardId);
        	Cursor cursor = app.getApplicationContext().getContentResolver().query(uri, new String[]{"sys_contact_id"}, null, null, null);
        	if (cursor != null) {
        		if (cursor.moveToFirst()) {
        			findFlag = true;
        			values.put("sys_contact_id", cursor.getString(0));
        		}
        		cursor.close();
        	}
        	// When no row is found for the id, the card is inserted instead. Only this method's
        	// copy of cardId is reset; the caller's value stays the same.
        	if (!findFlag) {
        		// card no longer exists, insert it as a new one
        		cardId = -1;
        	}
        }

        values.put("card_source", source);
        // hypercard
        String hcid = vcard.getHyperCardId();
        // A non-empty hypercard id is stored with hypercard_updated set to 2.
        if (!TextUtils.isEmpty(hcid)) {
            values.put("hypercard_id", hcid);
            values.put("hypercard_updated", 2);
        }
        
        // key to make search fast
        String tmp = vcard.getDisplayName();
        // The sort key is the display name converted by getStringPinyin, used for fast search
        // ordering.
        if (tmp != null) {
            values.put("sort_name_pinyin", CardUtils
                    .getStringPinyin(tmp, false));
        }

        // The company sort key is the vCard's own company pinyin when that is not blank. Otherwise
        // it is derived from the primary organization's company, or the first organization's when
        // none is primary. A vCard with no organization list stores "".
        tmp = vcard.getPyCorp();
        if (tmp != null && tmp.trim().length() > 0) {
            values.put("sort_comapny_pinyin", tmp);
        } else {
            List<VCardEntry.OrganizationData> orgs = vcard.getOrganizationList();
            if (orgs != null) {
                String company = null;
                for (VCardEntry.OrganizationData d : orgs) {
                    if (d.isPrimary) {
                        company = d.companyName;
                        break;
                    }
                }

                if (company == null && orgs != null) {
                    if (orgs.size() > 0) {
                        company = orgs.get(0).companyName;
                    }
                }
                values.put("sort_comapny_pinyin", CardUtils
                        .getCompanyPinyin(company));
            } else {
                values.put("sort_comapny_pinyin", "");
            }

        }
        
        if (cardId > 0) {
        	Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, cardId);
        	app.getContentResolver().update(uri, values, null, null);
		} else {
			Uri uri = app.getContentResolver().insert(
					CardContacts.CardTable.CONTENT_URI, values);
			
			if (uri != null) {
				id = ContentUris.parseId(uri);
			}
		}

        return id;
    }

    /**
     * Builds the structured-name insert for the raw contact at batch index 0, setting only the
     * name parts that are non-empty. A null vCard yields null, which saveIntroCards2Phone skips.
     */
    static private ContentProviderOperation.Builder saveIntroCardsName2Phone(
    		VCardEntry vcard) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (vcard != null) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            // Back reference 0 fills RAW_CONTACT_ID with the id produced by the batch's first
            // operation, which saveIntroCards2Phone always adds first.
            optionBuilder.withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    0);
            optionBuilder
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (!TextUtils.isEmpty(vcard.getFamilyName())) {
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        vcard.getFamilyName());
            }
            if (!TextUtils.isEmpty(vcard.getGivenName())) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                vcard.getGivenName());
            }
            if (!TextUtils.isEmpty(vcard.getMiddleName())) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                vcard.getMiddleName());
            }
            if (!TextUtils.isEmpty(vcard.getSuffix())) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                                vcard.getSuffix());
            }
            if (!TextUtils.isEmpty(vcard.getPrefix())) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                                vcard.getPrefix());
            }
        }
        return optionBuilder;
    }

    /**
     * Returns null for a missing or empty number. Otherwise it maps the vCard type codes 0 to 20
     * onto Phone.TYPE_* constants; 0 becomes a custom type carrying the entry's label, and unknown
     * codes leave TYPE unset. Example: type 17 maps to TYPE_WORK_MOBILE.
     */
    static private ContentProviderOperation.Builder saveIntroCardsPhoneNumber2Phone(
            VCardEntry.PhoneData d) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (d != null && !TextUtils.isEmpty(d.data)) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            optionBuilder.withValueBackReference(
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
            optionBuilder
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            optionBuilder.withValue(
                    ContactsContract.CommonDataKinds.Phone.NUMBER, d.data);
            // type
            switch (d.type) {
            case 0:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.LABEL,
                                d.label);
                break;
            case 1:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                break;
            case 2:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                break;
            case 3:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                break;
            case 4:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
                break;
            case 5:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
                break;
            case 6:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
                break;
            case 7:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                break;
            case 8:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK);
                break;
            case 9:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_CAR);
                break;
            case 10:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
                break;
            case 11:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_ISDN);
                break;
            case 12:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
                break;
            case 13:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX);
                break;
            case 14:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_RADIO);
                break;
            case 15:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_TELEX);
                break;
            case 16:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD);
                break;
            case 17:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                break;
            case 18:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER);
                break;
            case 19:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT);
                break;
            case 20:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MMS);
                break;
            default:
                break;
            }
        }

        return optionBuilder;
    }

    /**
     * Same pattern for email: codes 0 to 4 map onto Email types, 0 carries the custom label, and
     * an empty address gives null.
     */
    static private ContentProviderOperation.Builder saveIntroCardsEmail2Phone(
            VCardEntry.EmailData d) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (d != null && !TextUtils.isEmpty(d.data)) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            optionBuilder.withValueBackReference(
                    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0);
            optionBuilder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            optionBuilder.withValue(ContactsContract.CommonDataKinds.Email.DATA,
                    d.data);

            // type
            switch (d.type) {
            case 0:
                optionBuilder
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                optionBuilder
                        .withValue(ContactsContract.CommonDataKinds.Email.LABEL,
                                d.label);
                break;
            case 1:
                optionBuilder
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                break;
            case 2:
                optionBuilder
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                break;
            case 3:
                optionBuilder
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                break;
            case 4:
                optionBuilder
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
                break;
            default:
                break;
            }
        }

        return optionBuilder;
    }

    /**
     * Only a null entry is rejected, so an address whose parts are all empty still produces a row
     * with just its mimetype and type. Empty parts are left out, and the extended address goes to
     * the neighborhood column.
     */
    static private ContentProviderOperation.Builder saveIntroCardsAddress2Phone(
            VCardEntry.PostalData d) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (d != null) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            optionBuilder
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                            0);
            optionBuilder
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

            if (!TextUtils.isEmpty(d.street)) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                d.street);
            }
            if (!TextUtils.isEmpty(d.country)) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                d.country);
            }
            if (!TextUtils.isEmpty(d.postalCode)) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                d.postalCode);
            }
            if (!TextUtils.isEmpty(d.localty)) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                d.localty);
            }
            if (!TextUtils.isEmpty(d.region)) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                d.region);
            }
            if (!TextUtils.isEmpty(d.extendedAddress)) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
                                d.extendedAddress);
            }

            // type
            switch (d.type) {
            case 0:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                                d.label);
                break;
            case 1:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                break;
            case 2:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
                break;
            case 3:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
                break;
            default:
                break;
            }
        }

        return optionBuilder;
    }

    /**
     * Builds an organization row holding the company when one is present, a single title value,
     * and a type from codes 0 to 2. Code 0 adds the custom label.
     */
    static private ContentProviderOperation.Builder saveIntroCardsOrganization2Phone(
            VCardEntry.OrganizationData d) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (d != null) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            optionBuilder
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                            0);
            optionBuilder
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            if (!TextUtils.isEmpty(d.companyName)) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.COMPANY,
                                d.companyName);
            }
            if (!TextUtils.isEmpty(d.departmentName)) {
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.TITLE,
                                d.departmentName);
            } else {
                if (!TextUtils.isEmpty(d.titleName)) {
                    optionBuilder
                            .withValue(
                                    ContactsContract.CommonDataKinds.Organization.TITLE,
                                    d.titleName);
                }
            }

            // type
            switch (d.type) {
            // work(1),other(2),custom(0),
            case 0:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.TYPE,
                                ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM);
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.LABEL,
                                d.label);
                break;
            case 1:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.TYPE,
                                ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
                break;
            case 2:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.TYPE,
                                ContactsContract.CommonDataKinds.Organization.TYPE_OTHER);
                break;
            default:
                break;
            }
        }

        return optionBuilder;
    }

    /**
     * Returns null for an empty handle. Protocol codes 0 to 8 map onto Im.PROTOCOL_* constants;
     * code 0 also writes the custom protocol, and every IM row gets TYPE_WORK.
     */
    static private ContentProviderOperation.Builder saveIntroCardsIm2Phone(
            VCardEntry.ImData d) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (d != null && !TextUtils.isEmpty(d.data)) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            optionBuilder
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                            0);
            optionBuilder.withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

            optionBuilder.withValue(
                    ContactsContract.CommonDataKinds.Im.DATA, d.data);

            switch (d.protocol) {
            case 0:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                        d.customProtocol);
                break;
            case 1:
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM);
                break;
            case 2:
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);
                break;
            case 3:
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);
                break;
            case 4:
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);
                break;
            case 5:
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);
                break;
            case 6:
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
                break;
            case 7:
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
                break;
            case 8:
                optionBuilder.withValue(
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
                break;
            default:
                break;
            }
            optionBuilder.withValue(
                    ContactsContract.CommonDataKinds.Im.TYPE,
                    ContactsContract.CommonDataKinds.Im.TYPE_WORK);
        }

        return optionBuilder;
    }

    /**
     * Returns null for an empty URL. Type codes 0 to 7 map onto Website types, and 0 carries the
     * custom label.
     */
    static private ContentProviderOperation.Builder saveIntroCardsWebsite2Phone(
            VCardEntry.WebSiteData d) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (d != null && !TextUtils.isEmpty(d.data)) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            optionBuilder
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                            0);
            optionBuilder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

            optionBuilder.withValue(
                    ContactsContract.CommonDataKinds.Website.URL, d.data);

            switch (d.type) {
            case 0:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.LABEL,
                                d.label);
                break;
            case 1:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
                break;
            case 2:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_BLOG);
                break;
            case 3:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_PROFILE);
                break;
            case 4:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                break;
            case 5:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                break;
            case 6:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_FTP);
                break;
            case 7:
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
                break;
            default:
                break;
            }
        }

        return optionBuilder;
    }

    /**
     * Wraps a whole note string, which may combine several overflow lines, into one Note row;
     * empty input gives null.
     */
    static private ContentProviderOperation.Builder saveIntroCardsNote2Phone(
            String d) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (d != null && !TextUtils.isEmpty(d)) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            optionBuilder
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
                            0);
            optionBuilder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            optionBuilder.withValue(
                    ContactsContract.CommonDataKinds.Note.NOTE, d);
        }

        return optionBuilder;
    }

    /**
     * Single nickname row; null or empty input gives null so the caller adds nothing.
     */
    static private ContentProviderOperation.Builder saveIntroNickname2Phone(
            String d) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (d != null && !TextUtils.isEmpty(d)) {
            optionBuilder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            optionBuilder
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
                            0);
            optionBuilder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            optionBuilder.withValue(
                    ContactsContract.CommonDataKinds.Nickname.NAME, d);
        }

        return optionBuilder;
    }

    /**
     * Uses the vCard's first photo as the contact photo. If that cannot be decoded, it loads the
     * card image at cardImagePath at half size, rotated by the front angle, and trims it with
     * trimBitmap. The result is stored as JPEG at quality 85; with no bitmap at all it returns
     * null.
     */
    static private ContentProviderOperation.Builder saveIntroCardsHeadImage2Phone(
            VCardEntry vcard, String cardImagePath) {
        ContentProviderOperation.Builder optionBuilder = null;
        if (vcard != null) {
            List<VCardEntry.PhotoData> photoList = vcard.getPhotoList();
            Bitmap headBmp = null;
            
            if (photoList != null && photoList.size() > 0) {
				byte[] bitData = photoList.get(0).photoBytes;
				if (bitData != null) {
					try {
						headBmp = BitmapFactory.decodeByteArray(bitData, 0,
								bitData.length);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						System.gc();
					}
				}
			}

            if (headBmp == null) {
                // A missing card image surfaces as a NullPointerException, which is caught here.
                try {
                    int rotate = vcard.getAngle();
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap thumbBitmap = CardUtils.loadBitmap(cardImagePath, options, rotate);
                    headBmp = CardUtils.trimBitmap(thumbBitmap, 1, 1);
                    thumbBitmap.recycle();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            if (headBmp != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                headBmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                byte[] bs = bos.toByteArray();
                optionBuilder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                optionBuilder
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
                                0);
                optionBuilder
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                optionBuilder
                        .withValue(
                                ContactsContract.CommonDataKinds.Photo.PHOTO,
                                bs);
                headBmp.recycle();

            }
        }

        return optionBuilder;
    }

    // exchangeCard : true 从 BCR_IMG_STORAGE_DIR 中获取图片
    // false 从 CARD_TMP_FOLDER 中获取图片
    static public long saveIntroCards2Phone(Context context, VCardEntry vcard,
            AccountData account, String cardImagePath, boolean exchangeCard) {
        // Builds and applies one batch for the system contacts provider. The raw contact insert is
        // always at index 0, so later rows back-reference it. For Exchange accounts fields are
        // squeezed into the available type slots, and what does not fit is appended to the note.
        // Returns the new raw contact id, or -1 when the batch fails.
        long cardContactsId = -1;

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder optionBuilders;

        String accountType = null;
        String accountName = null;
		// local account keeps no account type and name
		if (account != null) {
			// Accounts of type "local" keep a null account type and name, which leaves the raw
			// contact as a device-only contact.
			if (!account.getType().equals("local")) {
				accountType = account.getType();
				accountName = account.getName();
			}
		}

        optionBuilders = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        optionBuilders.withValue("account_type", accountType);
        optionBuilders.withValue("account_name", accountName);
        // For a local contact, a checked group whose name equals the localised favorites string
        // stars the contact. Each checked group with a positive id adds a membership row that
        // refers back to index 0.
        if (accountType == null && accountName == null) {
            if (account.getGroups() != null && account.getGroups().size() > 0) {
                int size = account.getGroups().size();
                GroupData groupData;
                for (int index = 0; index < size; index++) {
                    groupData = account.getGroups().get(index);
                    if (groupData.isChecked()
                            && context.getString(R.string.group_favorites).equals(groupData.getName())) {
                        optionBuilders.withValue("starred", true);
                        break;
                    }
                }

                // The raw contact insert goes into ops before the membership rows, because those
                // rows back-reference index 0.
                ops.add(optionBuilders.build());
                for (int indx = 0; indx < size; indx++) {
                    groupData = account.getGroups().get(indx);
                    if (groupData.isChecked() && groupData.getId() > 0) {
                        ContentProviderOperation.Builder groupBuilders = ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI);
                        groupBuilders
                                .withValueBackReference(
                                        ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                                        0);
                        groupBuilders
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                        groupBuilders
                                .withValue(
                                        ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                                        groupData.getId());
                        ops.add(groupBuilders.build());
                    }
                }
            }else {
                ops.add(optionBuilders.build());
            }
        } else {
            ops.add(optionBuilders.build());
        }

        boolean isExchangeAccount = account.isExchangeAccount();
        
        // The fourth entry of the email label array becomes the label given to entries that are
        // moved to another type slot.
        String custom = context.getResources().getStringArray(R.array.type_email_label)[3];

        // Records which type slots this contact already uses, keyed as "phone", "email" or
        // "address" plus the type number.
        HashMap<String, Integer> contentTypeMap = new HashMap<String, Integer>();
        
        StringBuilder addNote = new StringBuilder();

        optionBuilders = saveIntroCardsName2Phone(vcard);
        if (optionBuilders != null) {
            ops.add(optionBuilders.build());
        }

        List<VCardEntry.PhoneData> phones = vcard.getPhoneList();
        if (phones != null) {
            
            // Replacement slots, tried in this order; the vCard phone codes used as keys are the
            // same numbers as these Phone constants.
            int[] subtypes = 
                { 
                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
                    ContactsContract.CommonDataKinds.Phone.TYPE_PAGER,
                    ContactsContract.CommonDataKinds.Phone.TYPE_CAR,
                    ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MMS,
                    ContactsContract.CommonDataKinds.Phone.TYPE_RADIO,
                    ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT
                };
            ArrayList<VCardEntry.PhoneData> tmpList = new ArrayList<VCardEntry.PhoneData>();
            for (VCardEntry.PhoneData d : phones) {
            	if (isExchangeAccount) {
            		// On Exchange, the first phone of each type keeps its type, and later
            		// duplicates or custom (type 0) entries wait in tmpList. Example: types [2, 2,
            		// 0] write the first mobile number, then the second gets TYPE_HOME and the
            		// custom one gets TYPE_WORK, because mobile is already taken.
            		if (contentTypeMap.containsKey("phone" + d.type) || d.type == 0) {
                		tmpList.add(d);
                	} else {
                		contentTypeMap.put("phone" + d.type, 1);
                		
                		optionBuilders = saveIntroCardsPhoneNumber2Phone(d);
                        if (optionBuilders != null) {
                            ops.add(optionBuilders.build());
                        }
                	}
				} else {
					optionBuilders = saveIntroCardsPhoneNumber2Phone(d);
					if (optionBuilders != null) {
						ops.add(optionBuilders.build());
					}
				}
            }
            for (VCardEntry.PhoneData d : tmpList) {
            	int mType = 0;
            	for (int type : subtypes) {
            		if (!contentTypeMap.containsKey("phone" + type)) {
						mType = type;
						
						contentTypeMap.put("phone" + type, 1);
						break;
					}
				}
            	// Once all eleven slots are taken, the number is appended to the note as the phone
            	// label, the entry's label and the number.
            	if (mType != 0) {// replace type
            		VCardEntry.PhoneData phone = new VCardEntry.PhoneData(mType, 
            				d.data, custom, false);
            		optionBuilders = saveIntroCardsPhoneNumber2Phone(phone);
                    if (optionBuilders != null) {
                        ops.add(optionBuilders.build());
                    }
				} else {// append note
					String l = d.label;
					
					if (TextUtils.isEmpty(l)) {
						l = CardUtils.getLabel(context.getResources(), 
								2, d.type);
					}
					addNote.append((context.getString(R.string.label_phone) + " " 
							+ l + ": " + d.data)).append("\n");
				}
            }
        }

        List<VCardEntry.EmailData> emails = vcard.getEmailList();
        if (emails != null) {
            // Email slots: home, work, other and mobile, the same numbers as the vCard email codes
            // 1 to 4.
            int[] subtypes = 
                { ContactsContract.CommonDataKinds.Email.TYPE_HOME,
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK,
                    ContactsContract.CommonDataKinds.Email.TYPE_OTHER,
                    ContactsContract.CommonDataKinds.Email.TYPE_MOBILE };
            
            ArrayList<VCardEntry.EmailData> tmpList = new ArrayList<VCardEntry.EmailData>();
            for (VCardEntry.EmailData d : emails) {
                if (isExchangeAccount) {
            		// Same scheme as phones: the first email of each type is written directly, and
            		// duplicates or custom entries get the next free slot or go to the note.
            		if (contentTypeMap.containsKey("email" + d.type) || d.type == 0) {
						tmpList.add(d);
					} else {
						contentTypeMap.put("email" + d.type, 1);
						
						optionBuilders = saveIntroCardsEmail2Phone(d);
	                    if (optionBuilders != null) {
	                        ops.add(optionBuilders.build());
	                    }
					}
				} else {
	                optionBuilders = saveIntroCardsEmail2Phone(d);
	                if (optionBuilders != null) {
	                    ops.add(optionBuilders.build());
	                }
                }
            }
            
            for (VCardEntry.EmailData d : tmpList) {
            	int mType = 0;
            	for (int type : subtypes) {
            		if (!contentTypeMap.containsKey("email" + type)) {
						mType = type;
						
						contentTypeMap.put("email" + type, 1);
						break;
					}
				}
            	if (mType != 0) {// replace type
            		VCardEntry.EmailData email = new VCardEntry.EmailData(mType, 
            				d.data, custom, false);
            		optionBuilders = saveIntroCardsEmail2Phone(email);
                    if (optionBuilders != null) {
                        ops.add(optionBuilders.build());
                    }
				} else {// append note
					String l = d.label;
					
					if (TextUtils.isEmpty(l)) {
						l = CardUtils.getLabel(context.getResources(), 
								5, d.type);
					}
					addNote.append((context.getString(R.string.label_email) + " " 
							+ l + ": " + d.data)).append("\n");
				}
            }
        }

        List<VCardEntry.PostalData> addr = vcard.getPostalList();
        if (addr != null) {
            int[] subtypes = 
                    { ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER };
            ArrayList<VCardEntry.PostalData> tmpList = new ArrayList<VCardEntry.PostalData>();
            int addrNum = 0;
            for (VCardEntry.PostalData d : addr) {
            	if (isExchangeAccount) {
            		// On Exchange, only the first two addresses can become rows; from the third
            		// one on they are written as note text. Example: 4 addresses put the 3rd and
            		// 4th in the note.
            		if (++addrNum > 2) {
            			String l = d.label;
            			
            			if (TextUtils.isEmpty(l)) {
							l = CardUtils.getLabel(context.getResources(), 
									3, d.type);
						}
            			
            			addNote.append(l + ": " + d.street + " " +
            					d.localty + " " + d.region + " " + d.country + " "
            					+ d.postalCode + " ").append("\n").append((d.extendedAddress + " " + d.pobox)).append("\n");
					} else {
						// Within the first two addresses, a duplicate type or custom type is moved
						// to the first free slot among home, work and other.
						if (contentTypeMap.containsKey("address" + d.type) || d.type == 0) {
							tmpList.add(d);
						} else {
							contentTypeMap.put("address" + d.type, 1);
							
							optionBuilders = saveIntroCardsAddress2Phone(d);
		                    if (optionBuilders != null) {
		                        ops.add(optionBuilders.build());
		                    }
						}
					}
				} else {
	                optionBuilders = saveIntroCardsAddress2Phone(d);
	                if (optionBuilders != null) {
	                    ops.add(optionBuilders.build());
	                }
                }
            }
            
            for (VCardEntry.PostalData d : tmpList) {
            	int mType = 0;
            	for (int type : subtypes) {
            		if (!contentTypeMap.containsKey("address" + type)) {
						mType = type;
						
						contentTypeMap.put("address" + type, 1);
						break;
					}
				}
            	if (mType != 0) {// replace type
            		// The replacement PostalData is rebuilt from the parts in this order: pobox,
            		// extended, street, locality, region, postal code, country.
            		ArrayList<String> propValueList = new ArrayList<String>();
            		propValueList.add(d.pobox);
            		propValueList.add(d.extendedAddress);
            		propValueList.add(d.street);
            		propValueList.add(d.localty);
            		propValueList.add(d.region);
            		propValueList.add(d.postalCode);
            		propValueList.add(d.country);
            		VCardEntry.PostalData postal = new VCardEntry.PostalData(mType, 
            				propValueList, custom, false);
            		optionBuilders = saveIntroCardsAddress2Phone(postal);
                    if (optionBuilders != null) {
                        ops.add(optionBuilders.build());
                    }
				} else {// append note
					String l = d.label;
					
					if (TextUtils.isEmpty(l)) {
						l = CardUtils.getLabel(context.getResources(), 
								3, d.type);
					}
					addNote.append(l + ": " + d.street + " " +
	    					d.localty + " " + d.region + " " + d.country + " "
	    					+ d.postalCode + " ").append("\n").append((d.extendedAddress + " " + d.pobox)).append("\n");
				}
            }
            
        }

        // work, other, custom
        List<VCardEntry.OrganizationData> orgs = vcard.getOrganizationList();
        if (orgs != null) {
        	boolean hasOrg = false;
            for (VCardEntry.OrganizationData d : orgs) {
            	// On Exchange only the first organization becomes a row, and later ones are
            	// described in the note; other accounts get a row for each.
            	if (hasOrg && isExchangeAccount) {
            		String l = d.label;
					
					if (TextUtils.isEmpty(l)) {
						l = CardUtils.getLabel(context.getResources(), 
								4, d.type);
					}
            		addNote.append(context.getString(R.string.label_org) + l + ": "
					+ d.companyName + " " + d.departmentName + " " + d.titleName).append("\n");
				} else {
					hasOrg = true;
					
					optionBuilders = saveIntroCardsOrganization2Phone(d);
	                if (optionBuilders != null) {
	                    ops.add(optionBuilders.build());
	                }
                }
            }
        }

        List<VCardEntry.ImData> ims = vcard.getImList();
        if (ims != null) {
        	boolean hasIm = false;
            for (VCardEntry.ImData d : ims) {
            	// On Exchange, after the first IM row is added the next IM goes to the note and
            	// the loop stops, so at most one IM ends up in the note.
            	if (hasIm && isExchangeAccount) {
            		String l = d.customProtocol;
            		CardUtils.error(TAG, "type=" + d.type);
					if (TextUtils.isEmpty(l)) {
						l = CardUtils.getLabel(context.getResources(), 
								6, d.type);
					}
					addNote.append(context.getString(R.string.label_im) + " " + l + ": "
					+ d.data).append("\n");
					break;
				} else {
	                optionBuilders = saveIntroCardsIm2Phone(d);
	                if (optionBuilders != null) {
	                    ops.add(optionBuilders.build());
	                    hasIm = true;
	                }
	            }
	        }
        }

        // home, blog, profile, work, other, ftp, custom
        List<VCardEntry.WebSiteData> webs = vcard.getWebsiteList();
        if (webs != null) {
        	boolean hasWeb = false;
            for (VCardEntry.WebSiteData d : webs) {
            	// On Exchange only the first website becomes a row; the rest are appended to the
            	// note with their label.
            	if (hasWeb && isExchangeAccount) {
            		String l = d.label;
					
					if (TextUtils.isEmpty(l)) {
						l = CardUtils.getLabel(context.getResources(), 
								7, d.type);
					}
					addNote.append(context.getString(R.string.label_web) + l + ": "
					+ d.data).append("\n");
				} else {
					hasWeb = true;
					
					optionBuilders = saveIntroCardsWebsite2Phone(d);
	                if (optionBuilders != null) {
	                    ops.add(optionBuilders.build());
	                }
                }
            }
        }

        // nickname
        List<String> nicks = vcard.getNickNameList();
        if (nicks != null) {
            for (String d : nicks) {
                optionBuilders = saveIntroNickname2Phone(d);
                if (optionBuilders != null) {
                    ops.add(optionBuilders.build());
                    // On Exchange the loop stops after the first nickname that produced a row.
                    if (isExchangeAccount) {
						break;
					}
                	
                }
            }
        }

        // memo
        List<String> notes = vcard.getNotes();
        if (notes != null) {
            for (String d : notes) {
                // Only the first vCard note is added, after any overflow lines collected above.
                addNote.append(d).append("\n");
                break;
            }
        }
        
        String note = addNote.toString();
        // All overflow lines and the note end up in a single note row.
        if (!TextUtils.isEmpty(note)) {
        	optionBuilders = saveIntroCardsNote2Phone(note);
            if (optionBuilders != null) {
                ops.add(optionBuilders.build());
            }
		}

        // head image
        optionBuilders = saveIntroCardsHeadImage2Phone(vcard, exchangeCard ? Const.BCR_IMG_STORAGE_DIR + cardImagePath :Const.CARD_TMP_FOLDER + cardImagePath);
        if (optionBuilders != null) {
            ops.add(optionBuilders.build());
        }

        try {
            ContentProviderResult[] result = context.getContentResolver()
                    .applyBatch("com.android.contacts", ops);
            // result[0] is the raw contact insert, so its URI carries the new raw contact id.
            cardContactsId = ContentUris.parseId(result[0].uri);
        } catch (SQLiteFullException e) {
            e.printStackTrace();

        } catch (SQLiteException e) {
            e.printStackTrace();

        } catch (RemoteException e) {
            e.printStackTrace();

        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        
        return cardContactsId;
    }

    /**
     * True when any group of the account is checked; the account must have a non-null group list.
     */
    private boolean isSaveAccount(AccountData account) {
        boolean isSave = false;
        for (GroupData groupData : account.getGroups()) {
            if (groupData.isChecked()) {
                isSave = true;
                break;
            }
        }
        return isSave;
    }

    private SaveAccount getCamCardAccount() {
        SaveAccount account = null;
        // Lists the app's groups that match is_visible = 0 and sync_state != 2 as one SaveAccount.
        Cursor cursor = getContentResolver().query(CardContacts.Groups.CONTENT_URI,
                new String[] { "_id", "group_name", "is_visible"},
                "is_visible = 0 AND sync_state != 2", 
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Slot 0 is a checked placeholder with id -1 and the my-contacts name, followed by
                // one slot per row. Example: 3 rows give 4 slots. An empty cursor returns null.
                int size = cursor.getCount() + 1;
                account = new SaveAccount(size);
                
                account.accounName = getString(R.string.app_name);
                account.isContactsAccount = false;
                
                account.groupIds[0] = -1;
                account.groupNames[0] = getString(R.string.contact_group_my_contact);
                account.checkStatus[0] = true;
                
                // The cursor already sits on the first row, so each pass reads and then advances.
                for (int index = 1; index < size; index++) {
                    account.groupIds[index] = cursor.getLong(0);
                    account.groupNames[index] = cursor.getString(1);
                    
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } else {
            // Without a cursor the account has only the placeholder slot.
            account = new SaveAccount(1);
            
            account.accounName = getString(R.string.app_name);
            account.isContactsAccount = false;
            
            account.groupIds[0] = -1;
            account.groupNames[0] = getString(R.string.contact_group_my_contact);
            account.checkStatus[0] = true;
        }
        
        return account;
    }

	/**
	 * Builds one SaveAccount per system account, leaving out the listed names and types, and
	 * places the local phone account first. initDeviceAccountTypeAndName must run before the local
	 * account is built, because that lookup queries by deviceAccountType.
	 */
	private ArrayList<SaveAccount> getPhoneContactsAccounts() {
		ArrayList<SaveAccount> accountList = new ArrayList<SaveAccount>();
		AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = am.getAccounts();
		int size = accounts.length;
		
		SaveAccount account;

		ArrayList<String> accountTypeList = new ArrayList<String>();
		ArrayList<String> accountNameList = new ArrayList<String>();
		for (int index = 0; index < size; index++) {
			String systemAccountType = accounts[index].type;
			logger.debug("getAccountsInfo accounts[i].name="
					+ accounts[index].name + " systemAccountType="
					+ systemAccountType);
			// Avoid Weather, Stocks, News
			if (accounts[index].name.equals("Weather")
					|| accounts[index].name.equals("Stocks")
					|| accounts[index].name.equals("News")
					|| accounts[index].name.contains("TouchDown")
					|| accounts[index].type
							.equals("com.motorola.android.buacontactadapter")
					|| accounts[index].type
							.equals("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT")) {
				continue;
			}

			// The kept types and names let initDeviceAccountTypeAndName recognise groups that
			// belong to none of them.
			accountTypeList.add(accounts[index].type);
			accountNameList.add(accounts[index].name);
			account = getContactsGroup(accounts[index], false);
			if (account != null) {
				accountList.add(account);
				logger.debug("getPhoneContactsAccounts add account.name="
						+ account.accounName + " account.type="
						+ account.accountType);
			}
		}

		initDeviceAccountTypeAndName(accountTypeList, accountNameList);

		Account phonAccount = null;
		phonAccount = new Account(getString(R.string.local_account),
				getString(R.string.local_account));
		account = getContactsGroup(phonAccount, true);
		// If the local lookup fails, a bare account with the local name and a null type is used
		// instead.
		if (account == null) {
			account = new SaveAccount();
			account.accounName = getString(R.string.local_account);
			account.accountType = null;
		}

		// 把本机联系人添加为第一个账户
		accountList.add(0, account);

		return accountList;
	}
	
	/**
	 * Scans visible, non-deleted contact groups. Any group whose type and name both appear in
	 * neither list sets deviceAccountType, and the last such group wins. If none match, the
	 * previous value stays; a null cursor clears it.
	 */
	private void initDeviceAccountTypeAndName(
			ArrayList<String> accountTypeList,
			ArrayList<String> accountNameList) {
		Cursor cursor = getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI,
				new String[] { ContactsContract.Groups._ID,
						ContactsContract.Groups.ACCOUNT_NAME,
						ContactsContract.Groups.ACCOUNT_TYPE },
				ContactsContract.Groups.DELETED
						+ " = 0 AND "
						+ ContactsContract.Groups.GROUP_VISIBLE
						+ " = 1",
				null,
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String accountName = cursor.getString(1);
				String accountType = cursor.getString(2);
				if (!accountTypeList.contains(accountType)
						&& !accountNameList.contains(accountName)) {
					deviceAccountType = accountType;
				}
			}
			cursor.close();
		} else {
			deviceAccountType = null;
		}

	}

	/**
	 * 载入 accounts 这个系统帐户下的分组
	 * 
	 * @return 这个帐户下的所有分组，查询失败时为null
	 */
	private SaveAccount getContactsGroup(Account accounts,
			boolean isPhoneAccount) {
		// Loads the groups of one account: for a system account by its name and type, or for the
		// local account from the visible groups typed DeviceOnly or deviceAccountType. Titles are
		// deduplicated, "Frequent Contacts" is dropped, and system groups get localised names. A
		// my-contacts slot with id -1 is appended last; a null cursor returns null.
		String CONTACT_PROJECTION[] = new String[] { ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_NAME,
				ContactsContract.Groups.ACCOUNT_TYPE };

		Cursor cursor = null;
		if (!isPhoneAccount) {// not local phone contact
			cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
					CONTACT_PROJECTION,
					ContactsContract.Groups.DELETED + " = 0 AND "
							+ ContactsContract.Groups.ACCOUNT_NAME + " = ? AND "
							+ ContactsContract.Groups.ACCOUNT_TYPE + " = ?",
					new String[] { accounts.name, accounts.type }, null);
		} else {
			cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
					CONTACT_PROJECTION,
					ContactsContract.Groups.DELETED
							+ " = 0 AND "
							+ ContactsContract.Groups.GROUP_VISIBLE
							+ " = 1 AND "
							+ ContactsContract.Groups.ACCOUNT_TYPE + " IN ('DeviceOnly', ?)",
					new String[] { String.valueOf(deviceAccountType) }, null);
		}

		ArrayList<String> groupInfo = new ArrayList<String>();
		ArrayList<String> groupName = new ArrayList<String>();
		ArrayList<Integer> groupIDs = new ArrayList<Integer>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String title = cursor.getString(1);
				long id = cursor.getLong(0);
				if (title != null && !groupInfo.contains(title)
						&& !title.equals("Frequent Contacts")) {
					groupInfo.add(title);

					if (title.equals("System Group: Family")) {
						title = getString(R.string.group_family);
					} else if (title.equals("System Group: Friends")) {
						title = getString(R.string.friends_category);
					} else if (title.equals("System Group: Coworkers")) {
						title = getString(R.string.group_coworkers);
					} else if (title.contains("Favorite_")) {// Favorites
						title = getString(R.string.group_favorites);
					}

					groupName.add(title);
					// Group ids are narrowed to int here before they are stored in the long array.
					groupIDs.add((int) id);
				}
			}
			cursor.close();
		} else {
			return null;
		}

		int num = groupName.size();

		SaveAccount account ;
		if (num >= 0) {
			// Example: 2 groups give 3 slots, with indexes 0 and 1 for the groups and index 2 for
			// the placeholder.
			account = new SaveAccount(num+1);
			for (int indx = 0; indx < num; indx++) {
				account.groupIds[indx] = groupIDs.get(indx);
				account.groupNames[indx] = groupName.get(indx);
			}
			account.groupIds[num] = -1;
			account.groupNames[num] = getString(R.string.contact_group_my_contact);
		} else  {
			account = new SaveAccount();
		}
		
		account.accounName = accounts.name;
		account.accountType = accounts.type;
		account.isContactsAccount = true;

		return account;
	}

    /**
     * Saves the selected cards off the UI thread. The progress maximum is set before the dialog is
     * shown, then the activity finishes with a success or failure toast.
     */
    class SaveCardTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // This must be set before showDialog, because the bar takes its maximum from
            // maxProgress when the dialog is first created.
            maxProgress = selectIntroCardPosList.size();
            showDialog(SAVE_CARD_PRG_DLG);
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean isSuccess = saveIntroCards();
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Object result) {
            // dismissDialog throws IllegalArgumentException when the dialog is not shown, and that
            // case is caught.
            try {
            	dismissDialog(SAVE_CARD_PRG_DLG);
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            if (((Boolean)result).booleanValue()) {
                Toast.makeText(UnZipCardFileActivity.this, R.string.contactSavedToast, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UnZipCardFileActivity.this, R.string.contactSavedFailedToast, Toast.LENGTH_SHORT).show();
            }
            finish();
        }

    }


    /**
     * Opens the URI on a background thread and fills mCardItemList. A vCard MIME type or a path
     * ending in "vcf" is parsed as vCard text. Anything else is first tried as an encrypted zip
     * and, if that fails, reopened and parsed as vCard text. fromVcf records whether the vCard
     * path produced the cards.
     */
    class ImportCardTask extends AsyncTask<Uri, Integer, Boolean> {

        String type;
        /**
         * This copy shadows the activity's fromNfc; the activity field was already set in
         * importIntroCards.
         */
        boolean fromNfc = false;

        public ImportCardTask(String type, boolean fromNfc) {
            this.type = type;
            this.fromNfc = fromNfc;
        }

        @Override
        protected void onPreExecute() {
            showDialog(IMPORT_CARD_PRG_DLG);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {

            boolean isSuccess = false;
            Uri u = params[0];
            InputStream is;
            try {
                is = getContentResolver().openInputStream(u);
            } catch (Exception e) {
                // An unreadable URI returns false, which onPostExecute reports as a failed import.
                e.printStackTrace();

                return false;
            }

            String path = null;
            if (u == null) {
                path = null;
            } else {
                path = u.getPath();
            }

            logger.debug(TAG, "type " + type);
            if (CardUtils.isVCardType(type) || (path != null && path.endsWith("vcf"))) {
                isSuccess = importVcfCards(is, fromNfc);
                CardUtils.safeClose(is);
                fromVcf = isSuccess;
            } else {
                isSuccess = unZipFolder(is);
                CardUtils.safeClose(is);
                if (!isSuccess) {
                    // The first stream has been consumed by the zip attempt, so the URI is opened
                    // again for the vCard fallback.
                    try {
                        is = getContentResolver().openInputStream(u);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    isSuccess = importVcfCards(is, fromNfc);
                    CardUtils.safeClose(is);
                    fromVcf = isSuccess;
                }

            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Back on the UI thread: a successful import shows the cards, a failed one closes the
            // screen with a toast.
            dismissDialog(IMPORT_CARD_PRG_DLG);
            if (result) {
                initUI();
            } else {
                showImportFailedMsg();
            }
        }

    }

    /**
     * Downloads a shared card file into the tmp folder and hands the file URI to ImportCardTask. A
     * null type there means the file is tried as an encrypted zip first.
     */
    class DownloadTask extends AsyncTask<Uri, Void, Uri> {
        private ProgressDialogCompat mProgressDialog;

        @Override
        protected void onPreExecute() {
            showDialog(IMPORT_CARD_PRG_DLG);
        }

        @Override
        protected void onPostExecute(Uri result) {
            // If the activity is already finishing, the dialog is left as is and no import starts.
            if (!isFinishing()) {
                dismissDialog(IMPORT_CARD_PRG_DLG);
                // A failed download returns null, and opening a null URI fails inside
                // ImportCardTask, which then shows the failed-import message.
                new ImportCardTask(null, false).execute(result);
            }

        }

        @Override
        protected Uri doInBackground(Uri... params) {
            Uri uri = null;

            String urlString = params[0].toString();
            String downloadUrl;

            // A share URI loses its scheme prefix. Any other URI keeps the text after "dat_url=",
            // which is 8 characters long. If the marker is missing, indexOf gives -1 and the text
            // is taken from index 7.
            if (urlString.contains("camcardshare")) {
                downloadUrl = urlString.replace("camcardshare://", "");
            } else {
                downloadUrl = urlString.substring(urlString
                        .indexOf("dat_url=") + 8);
            }

            CardUtils.debug(TAG, "downloadUrl " + downloadUrl);

            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream fos = null;

            try {
                // The extracted text is URL-decoded before it is opened, since it is carried in
                // encoded form inside the outer URI.
                URL url = new URL(URLDecoder.decode(downloadUrl));
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                inputStream = connection.getInputStream();

                // A millisecond-stamped name under the tmp folder keeps repeated downloads from
                // overwriting each other.
                final File file = new File(Const.CARD_TMP_FOLDER
                        + System.currentTimeMillis() + ".dat");

                fos = new FileOutputStream(file);
                byte temp[] = new byte[1024];
                int readLength = 0;

                while ((readLength = inputStream.read(temp)) != -1) {
                    fos.write(temp, 0, readLength);
                    fos.flush();
                }

                fos.close();
                inputStream.close();
                connection.disconnect();

                uri = Uri.fromFile(file);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // The finally block closes the streams and disconnects again, which covers the
                // exception path where the closes in the try block never ran.
                CardUtils.safeClose(fos);
                CardUtils.safeClose(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return uri;
        }
    }

    /**
     * One account with its groups held in three parallel arrays: groupIds, groupNames and
     * checkStatus share an index per group. The sized constructor clears every check flag, the
     * no-argument one leaves the arrays null, and the copy constructor copies the arrays element
     * by element.
     */
    class SaveAccount {
        private boolean isSaveAccount;
		
		public SaveAccount(int groupSize) {
            isSaveAccount = false;
            
			groupNames = new String[groupSize];
			groupIds = new long[groupSize];
			checkStatus = new boolean[groupSize];
            for (int index = 0; index < groupSize; index++) {
                checkStatus[index] = false;
            }
            cardId = 0;
		}
        
        public SaveAccount() {
            isSaveAccount = false;
            
            cardId = 0;
        }
        
        public SaveAccount(SaveAccount account) {
            isSaveAccount = account.isSaveAccount;

            accounName = account.accounName;
            accountType = account.accountType;
            accountTypeLabel = account.accountTypeLabel;
            accountId = account.accountId;
            isContactsAccount = account.isContactsAccount;

            if (account.groupIds != null) {
                int groupSize = account.groupIds.length;
                groupNames = new String[groupSize];
                groupIds = new long[groupSize];
                checkStatus = new boolean[groupSize];
                
                for (int index = 0; index < groupSize; index++) {
                    checkStatus[index] = account.checkStatus[index];
                    groupIds[index] = account.groupIds[index];
                    groupNames[index] = account.groupNames[index];
                }
            }
            
            cardId = account.cardId;
        }
        
        public String accounName = "";
        public String accountType;
        public String accountTypeLabel;
        public long accountId = 0;
        public boolean isContactsAccount = false;
        
        public long[] groupIds;
        public String[] groupNames;
        public boolean[] checkStatus;
        
        public long cardId = 0;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save-all item is kept so that initUI and onPrepareOptionsMenu can hide it when there
		// is only one card.
		getMenuInflater().inflate(R.menu.unzipcardfile, menu);
		saveAllItem = menu.findItem(R.id.menu_save_all);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Covers the case where initUI ran before the menu existed, so its own hiding step found
		// saveAllItem still null.
		if (introCardSize == 1) {
			saveAllItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = true;
		
		// Save-all selects every card with the default accounts and starts saving immediately,
		// skipping the rest of the paging.
		if (item.getItemId() == R.id.menu_save_all) {
			setSelectAll(null);
			go2SaveIntroCards();
		} else {
			isSelected = super.onOptionsItemSelected(item);
		}
		
		return isSelected;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOkToss = true;
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
              // Once cards are loaded, back asks for confirmation, whose OK button deletes the
              // extracted files; before that it simply finishes.
              if (introCardSize > 0) {
                  showDialog(EXIT_REMIND_DLG);
              } else {
                  finish();
              }
              break;
          default:
              isOkToss = super.onKeyDown(keyCode, event);
              break;
        }
        
        return isOkToss;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isOkToss = true;
        switch (keyCode) {
          // Back is consumed on key-up as well, so the default up handling does not run after
          // onKeyDown has shown the dialog.
          case KeyEvent.KEYCODE_BACK:
              break;
          default:
              isOkToss = super.onKeyUp(keyCode, event);
              break;
        }
        
        return isOkToss;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes whatever extraction left behind: each item's vCard file, its front and back
        // images inside the tmp folder, and the decrypted zip file.
        deleteIntroCardsFile();
    }

    private void deleteIntroCardsFile() {
        IntroCards introCard;
        for (int index = 0; index < introCardSize; index++) {
            introCard = mCardItemList.get(index);
            if (introCard.vcardFileName != null) {
                File file = new File(introCard.vcardFileName);
                if (file.exists()) {
                    file.delete();
                }
            }
            
            // A null image name still builds a File ending in "null", but isInTmpFolder(null)
            // returns false, so nothing is deleted.
            File file = new File(Const.CARD_TMP_FOLDER + introCard.cardPath);
            if (isInTmpFolder(introCard.cardPath) && file.exists()) {
                file.delete();
            }
            File backFile = new File(Const.CARD_TMP_FOLDER + introCard.backCardPath);
            if (isInTmpFolder(introCard.backCardPath) && backFile.exists()) {
                backFile.delete();
            }
        }
        File file = new File(Const.INTRO_CARDS_ZIP_FILE);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onChildItemClick() {
   
    }

    /**
     * The picker's checked accounts go either to every card, followed by an immediate save, or to
     * the current card only, which then advances as in saveCurrentAccount.
     */
    @Override
    public void onOkBtnClick(List<AccountData> checkedAccounts, boolean isBeforeSave) {
        if (mIsSaveAll) {
        	setSelectAll(checkedAccounts);
			go2SaveIntroCards();
		} else {
			saveCurrentAccount(true, (ArrayList)checkedAccounts);
		}
    }

    @Override
    public void onCancelBtnClick() {
    }

    /**
     * Records whether the gesture lock should be shown in front of this screen; the flag is only
     * stored in needJumpGestureLock.
     */
    public void setIsNeedJumpGestureLockActivity(boolean need) {
        needJumpGestureLock = need;
    }
}
