/*
 * Shows a business card received by QR exchange and lets the user save it as a contact.
 * onCreateAfterPrivacy reads the intent (a scanned string, an incoming exchange request, or a data
 * URI), sets exchangeMode, and starts CardLoadTask; when the user is logged out it first sends
 * them to login and resumes in onActivityResult. CardLoadTask fills the shared fields parsedCard,
 * the image paths, cardTemplate and exchangeUserId in the background, then shows them. The save
 * button runs CardSaveTask, which calls saveExchangedCard to read those same fields, store the
 * contact and answer the exchange according to exchangeMode.
 */
package com.pelrofen.camcard.qrexchange;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.actionbar.BasePrivacyInterruptActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.UrlConfig;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.entity.CytaTiaEntity;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.cytatia.CytaTiaUtil;
import app.sync.ContactSaver;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import eventlog.EventLogger;
import mecard.MeCardParser;
import app.mycard.sync.MyCardSyncTask;
import app.template.CardRenderer;
import com.pelrofen.camcard.enterprise.util.Const;
import app.net.ShortUuid;

/**
 * App名片交换显示名片界面
 */
public class ExchangeResultActivity extends BasePrivacyInterruptActivity
        implements View.OnClickListener, MyCardSyncTask.ResultListener {

    /**
     * Raw scanned string: a share URL, vCard text or MECARD text. onCreateAfterPrivacy picks the
     * load path from its prefix and content.
     */
    public static final String EXTRA_VCARD = "EXTRA_VCARD";

    /**
     * Serializable CytaTiaEntity describing an incoming exchange request. It is read only when
     * EXTRA_VCARD is empty, and it selects mode 2.
     */
    public static final String EXTRA_CYTATIA = "EXTRA_CYTATIA";

    /**
     * Written by CardLoadTask on its background thread, then read by onPostExecute and
     * saveExchangedCard; saving does nothing while it is null.
     */
    private VCardEntry parsedCard = null;
    /**
     * Set to null when no front image file exists and a rendered card is used instead;
     * saveExchangedCard then relies on cardTemplate.
     */
    private String frontImagePath = null;
    private String backImagePath = null;
    /**
     * Set by drawCardImage and by downloaded cards in modes 1, 3 and 4; when non-empty,
     * saveExchangedCard stores the template instead of copying the front image.
     */
    private String cardTemplate = null; // 名片模板ID
    /**
     * Rendered JPEG written by drawCardImage and deleted in onDestroy; only the most recent render
     * is tracked.
     */
    private String tempImagePath = null;
    private String displayName = null;

    private CytaTiaEntity exchangeEntity = null;
    /**
     * Share URL kept while the login screen (request code 1) is open, then replayed by
     * onActivityResult.
     */
    private String pendingShareUrl = null;
    /**
     * Data URI kept while the login screen (request code 2) is open, then replayed by
     * onActivityResult.
     */
    private Uri pendingUri = null;

    /**
     * User id for modes 1, 3 and 4; if the input had none, it is taken from the downloaded card's
     * uid. saveExchangedCard sends it with the exchange request.
     */
    private String exchangeUserId = null;
    /**
     * Assigned only in mode 4. Locals with the same name in doInBackground shadow it, so
     * saveExchangedCard sees null in the other modes.
     */
    private String profileKey = null;

    /**
     * 0: 解析名片数据, 1: 含X-IS-UID的名片数据, 2: 交换请求, 3: 通过user_id获取名片, 4: 通过profilekey获取名片
     */
    private int exchangeMode;
    /**
     * Label is set by onResult and by mode 2 in onCreateAfterPrivacy.
     */
    private Button saveButton = null;
    

    /**
     * Loads the card for the current exchangeMode. params[0] is vCard or MECARD text in modes 0
     * and 1, a user id in mode 3 and a profile key in mode 4; mode 2 takes no parameter. Returns 0
     * on success or fallback, -1 when no card can be shown, and -2 for a specific server error.
     */
    private class CardLoadTask extends AsyncTask<String, Void, Integer> {

        private ProgressDialogCompat progressDialog;
        private Bitmap frontBitmap;
        private Bitmap backBitmap;

        public CardLoadTask() {

        }

        @Override
        protected void onPreExecute() {

            // Not cancelable, so the user cannot act before the shared fields are filled.
            progressDialog = new ProgressDialogCompat(ExchangeResultActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.c_tips_obtaining));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            VCardEntry entry = null;
            // Mode 2 reads files from the temp folder, in a subfolder named after the user id or
            // the profile key.
            if (exchangeMode == 2) {
                try {
                    String exchUserId = exchangeEntity.userId;
                    String profileKey = exchangeEntity.profileKey;
                    // The ids are joined into folder paths, so any value that is more than one
                    // path component ends the load with -1; empty ids pass.
                    if (!isFileName(exchUserId) || !isFileName(profileKey)) {
                        return -1;
                    }
                    String destFolder = CytaTiaUtil.CYTATIA_TEMPF_FOLDER
                            + exchUserId;
                    String userId = exchUserId;
                    // The profile key folder wins when it exists, either already or after a
                    // download attempt; otherwise the user id folder is used. Example: with user
                    // id "u1" and key "p9", the code reads p9/p9.vcf if that folder appears, and
                    // u1/u1.vcf if it does not.
                    if (!TextUtils.isEmpty(profileKey)) {

                        File dir = new File(
                                CytaTiaUtil.CYTATIA_TEMPF_FOLDER
                                        + profileKey);
                        if (dir.exists()) {
                            destFolder = CytaTiaUtil.CYTATIA_TEMPF_FOLDER
                                    + profileKey;
                            userId = profileKey;
                        } else {
                            CytaTiaUtil.dowloadCardByProfileKey(
                                    getApplicationContext(), profileKey);
                            dir = new File(
                                    CytaTiaUtil.CYTATIA_TEMPF_FOLDER
                                            + profileKey);
                            if (dir.exists()) {
                                destFolder = CytaTiaUtil.CYTATIA_TEMPF_FOLDER
                                        + profileKey;
                                userId = profileKey;
                            }
                        }
                    }
                    File vcardFile = new File(destFolder + "/" + userId + ".vcf");
                    InputStream in = null;
                    try {
                        in = FileCryptUtil.getCorrectInputStream(vcardFile);
                        parsedCard = VCard.parse(in).get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        CardUtils.safeClose(in);
                    }

                    if (parsedCard == null) {
                        return -1;
                    }
                    // The request's own ids overwrite the ones in the file, so the saved contact
                    // carries the sender's uid and profile key.
                    if (!TextUtils.isEmpty(exchUserId)) {
                        parsedCard.setUid(exchUserId);
                    }

                    if (!TextUtils.isEmpty(profileKey)) {
                        parsedCard.setProfileKey(profileKey);
                    }

                    // Without a front image file the path is cleared and a template render is
                    // shown instead, which also sets cardTemplate.
                    frontImagePath = destFolder + "/frontImage.jpg";
                    if (new File(frontImagePath).exists()) {
                        frontBitmap = CardUtils.loadBitmap(frontImagePath,
                                new BitmapFactory.Options(), parsedCard.getAngle());
                    } else {
                        frontImagePath = null;
                        drawCardImage(parsedCard);
                    }

                    // A missing back image just leaves backImagePath null, and saveExchangedCard
                    // then skips the back side.
                    backImagePath = destFolder + "/backImage.jpg";
                    if (new File(backImagePath).exists()) {
                        backBitmap = CardUtils.loadBitmap(backImagePath,
                                new BitmapFactory.Options(), parsedCard.getBackAngle());
                    } else {
                        backImagePath = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        drawCardImage(parsedCard);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                if (exchangeMode == 0) {
                    // Text containing BEGIN:VCARD is parsed as a vCard, and text starting with
                    // MECARD: as a MeCard; anything else gives -1.
                    if (params[0].contains("BEGIN:VCARD")) {
                        entry = VCard.parse(params[0]).get(0);
                    } else if (params[0].startsWith("MECARD:")) {
                        entry = MeCardParser.parse(params[0]);
                    }
                    if (entry == null) {
                        return -1;
                    }
                } else if (exchangeMode == 1) {
                    // Mode 1 input was already found to contain X-IS-UID, so it is parsed as a
                    // vCard directly.
                    entry = VCard.parse(params[0]).get(0);
                    if (entry == null) {
                        return -1;
                    }
                }
                // Notes on the scanned entry are dropped; the entry becomes parsedCard only on the
                // local and fallback paths.
                if (entry != null) {
                    List<VCardEntry.NoteData> notes = entry.getNotesList();
                    if (notes != null) {
                        notes.clear();
                    }
                }
                if (exchangeMode == 0) {
                    try {
                        // An EXid other than "-1", together with a working network, triggers
                        // download of the full card; otherwise the scanned entry is shown with a
                        // rendered image.
                        String myCardId = entry.getEXid();
                        if (myCardId != null && !myCardId.equals("-1")
                                && CardUtils.isConnectOk(ExchangeResultActivity.this)) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            TianShuAPI.downloadUserCard(
                                    UrlConfig.getDownloadCardUrl(), myCardId,
                                    out);
                            // Example header "120,3000,0\r\n": j stops at the carriage return, the
                            // vCard takes 120 bytes from j+2, the front image takes 3000 bytes
                            // after that, and there is no back image.
                            byte[] data = out.toByteArray();
                            // 数据头为"名片长度,正面图长度,背面图长度"，以\r\n结束
                            int j = 0;
                            while (data[j] != 13) {
                                j++;
                            }
                            String str = new String(data, 0, j);
                            String[] ptr = str.split(",");
                            int requentCard = Integer.valueOf(ptr[0]);
                            int frontLen = Integer.valueOf(ptr[1]);
                            int backLen = Integer.valueOf(ptr[2]);
                            // A zero vCard length leaves parsedCard unchanged.
                            if (requentCard != 0) {
                                parsedCard = VCard.parse(data, j + 2, requentCard).get(0);
                            }
                            if (frontLen != 0) {
                                // Downloaded images are written to timestamp-named encrypted files
                                // in the temp folder, and each is decoded with the card's rotation
                                // angle.
                                frontImagePath = Const.CARD_TMP_FOLDER
                                        + "/" + System.currentTimeMillis()
                                        + ".jpg";
                                ISEncryptFile.FileOutputStream fileOutput = new ISEncryptFile.FileOutputStream(
                                        frontImagePath);
                                fileOutput.write(data, j + 2 + requentCard,
                                        frontLen);
                                fileOutput.flush();
                                fileOutput.close();
                                frontBitmap = CardUtils.loadBitmap(
                                        frontImagePath, new BitmapFactory.Options(),
                                        parsedCard.getAngle());
                            } else {
                                drawCardImage(parsedCard);
                            }
                            if (backLen != 0) {
                                backImagePath = Const.CARD_TMP_FOLDER
                                        + "/" + System.currentTimeMillis()
                                        + ".jpg";
                                ISEncryptFile.FileOutputStream fileOutput = new ISEncryptFile.FileOutputStream(
                                        backImagePath);
                                fileOutput.write(data, j + 2 + requentCard
                                        + frontLen, backLen);
                                fileOutput.flush();
                                fileOutput.close();
                                backBitmap = CardUtils.loadBitmap(
                                        backImagePath, new BitmapFactory.Options(),
                                        parsedCard.getBackAngle());
                            }
                        } else {
                            parsedCard = entry;
                            drawCardImage(parsedCard);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        parsedCard = entry;
                        try {
                            drawCardImage(parsedCard);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                } else {
                    // Chooses the ids for the download. Modes 1 and 3 use the user id as both the
                    // folder name and the file name; mode 4 uses the profile key for both.
                    String exchUserId = null;
                    String profileKey = null;
                    String exchCardId = null;
                    if (exchangeMode == 1) {
                        exchUserId = exchCardId = entry.getUid();
                    } else if (exchangeMode == 3) {
                        exchUserId = exchCardId = params[0];
                    } else if (exchangeMode == 4) {
                        profileKey = params[0];
                        exchCardId = profileKey;
                        // Copied to the activity field, because saveExchangedCard later needs the
                        // profile key.
                        ExchangeResultActivity.this.profileKey = profileKey;
                    }
                    if (!isFileName(exchUserId) || !isFileName(profileKey)) {
                        return -1;
                    }

                    try {
                        exchangeUserId = exchUserId;
                        // Old temp files for these ids are removed before downloading, so files
                        // from an earlier exchange are not read.
                        CytaTiaUtil.deleteCardTempFiles(exchUserId, profileKey);

                        String filePath = null;
                        // A null or empty returned path counts as a failed download.
                        if (!TextUtils.isEmpty(profileKey)) {
                            filePath = CytaTiaUtil
                                    .dowloadCardByProfileKey(
                                            getApplicationContext(), profileKey);
                        } else {
                            try {
                                filePath = CytaTiaUtil
                                        .dowloadCardByUserId(
                                                getApplicationContext(),
                                                exchUserId,
                                                CytaTiaUtil.CYTATIA_TEMPF_FOLDER);
                            } catch (TianShuException e2) {
                                // Error code 912 becomes result -2, which onPostExecute shows as
                                // its own dialog; other TianShuException codes leave filePath
                                // null.
                                if (e2.getErrorCode() == 912) {
                                    return -2;
                                } 
                            }
                        }
                        if (!TextUtils.isEmpty(filePath)) {
                            // Downloaded files sit in the temp folder under the card id: id.vcf,
                            // frontImage.jpg and backImage.jpg.
                            String cardDesFolder = CytaTiaUtil.CYTATIA_TEMPF_FOLDER
                                    + exchCardId;
                            InputStream in = null;
                            File vcardFile = new File(cardDesFolder + "/"
                                    + exchCardId + ".vcf");
                            try {
                                in = FileCryptUtil.getCorrectInputStream(vcardFile);
                                parsedCard = VCard.parse(in).get(0);
                                if (parsedCard != null) {
                                    cardTemplate = parsedCard.getCardTemplate();
                                    // In mode 4 no user id is known up front, so it comes from the
                                    // downloaded card's uid.
                                    if (TextUtils.isEmpty(exchUserId)) {
                                        exchUserId = parsedCard.getUid();
                                        exchangeUserId = exchUserId;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                CardUtils.safeClose(in);
                            }

                            frontImagePath = cardDesFolder + "/frontImage.jpg";
                            if (new File(frontImagePath).exists()) {
                                frontBitmap = CardUtils.loadBitmap(
                                        frontImagePath, new BitmapFactory.Options(),
                                        parsedCard.getAngle());
                            } else {
                                frontImagePath = null;
                                drawCardImage(parsedCard);
                            }
                            backImagePath = cardDesFolder + "/backImage.jpg";
                            if (new File(backImagePath).exists()) {
                                backBitmap = CardUtils.loadBitmap(backImagePath,
                                        new BitmapFactory.Options(), parsedCard.getBackAngle());
                            } else {
                                backImagePath = null;
                            }
                        } else {
                            // Modes 3 and 4 have no scanned entry to fall back on and return -1;
                            // mode 1 shows its scanned entry instead.
                            if (exchangeMode == 3 || exchangeMode == 4) {
                                return -1;
                            }
                            parsedCard = entry;
                            drawCardImage(parsedCard);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        parsedCard = entry;
                        try {
                            drawCardImage(parsedCard);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    // The ids are re-applied after loading so that the saved contact keeps them,
                    // even when the file carried different ones.
                    if (parsedCard != null) {
                        if (!TextUtils.isEmpty(exchUserId)) {
                            parsedCard.setUid(exchUserId);
                        }
                        if (!TextUtils.isEmpty(profileKey)) {
                            parsedCard.setProfileKey(profileKey);
                        }
                    }
                }
            }
            // Fallback paths also reach here, so 0 can mean only a rendered image was produced.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Dismissing can throw if the window is already gone; the error is only logged.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On -1 nothing is shown and the dialog closes the activity. On -2 there is no return,
            // so the views below are still filled behind the dialog.
            if (result == -1) {
                new DialogHelper.AlertDialogBuilder(
                        ExchangeResultActivity.this)
                        .setTitle(R.string.c_text_tips)
                        .setMessage(R.string.c_text_qrsharecard_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.mycard_first_time_iknow,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dlg,
                                            int whichButton) {
                                        ExchangeResultActivity.this.finish();
                                    }
                                })
                        .create().show();
                return;
            } else if (result == -2) { 
                new DialogHelper.AlertDialogBuilder(
                        ExchangeResultActivity.this)
                        .setTitle(R.string.c_text_tips)
                        .setMessage(R.string.c_tips_other_version_low)
                        .setCancelable(false)
                        .setPositiveButton(R.string.mycard_first_time_iknow,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dlg,
                                            int whichButton) {
                                        ExchangeResultActivity.this.finish();
                                    }
                                })
                        .create().show();
            } 

            // Only loaded bitmaps replace the layout defaults, and the back image view becomes
            // visible only when a back bitmap exists.
            if (frontBitmap != null) {
                ((ImageView) findViewById(R.id.img_card))
                        .setImageBitmap(frontBitmap);
            }

            if (backBitmap != null) {
                ImageView img_card_back = (ImageView) findViewById(R.id.img_card_back);
                img_card_back.setImageBitmap(backBitmap);
                img_card_back.setVisibility(View.VISIBLE);
            }

            // Shows the display name, the title and company of the first organization, and the
            // first embedded photo as the avatar.
            if (parsedCard != null) {
                displayName = parsedCard.getDisplayName();
                List<VCardEntry.OrganizationData> list = parsedCard.getOrganizationList();
                ((TextView) findViewById(R.id.label_name)).setText(displayName);
                if (list != null && list.size() > 0) {
                    VCardEntry.OrganizationData o = list.get(0);
                    ((TextView) findViewById(com.pelrofen.camera.R.id.label_title)).setText(o.titleName);
                    ((TextView) findViewById(R.id.label_company))
                            .setText(o.companyName);
                }
                List<VCardEntry.PhotoData> photoList = parsedCard.getPhotoList();
                if (photoList != null && photoList.size() > 0) {
                    ImageView icon = (ImageView) findViewById(R.id.icon_head);
                    byte[] data = photoList.get(0).photoBytes;
                    Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                    icon.setImageBitmap(photo);
                }
            }
        }

        /**
         * Re-initializes CardRenderer from the bundled card.zip on every call and renders the
         * entry, or an empty VCardEntry when null, with the first template. It sets cardTemplate
         * to that template's id, keeps the bitmap as frontBitmap, and writes it at JPEG quality 80
         * to a new tempImagePath. It throws IOException if the asset cannot be opened.
         */
        private void drawCardImage(VCardEntry entry) throws IOException {
            VCardEntry card = entry;
            if (card == null) {
                card = new VCardEntry();
            }
            InputStream inStream = getAssets().open("card.zip");
            CardRenderer.init(null, inStream);
            cardTemplate = CardRenderer.getCardTemplates()
                    .get(0).getId();
            
            frontBitmap = CardRenderer.drawCard(card);
            tempImagePath = Const.CARD_TMP_FOLDER + "/"
                    + System.currentTimeMillis() + ".jpg";
            ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(tempImagePath);
            frontBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            CardUtils.safeClose(fos);
        }

    }

    /**
     * Runs saveExchangedCard off the main thread; whatever it returns, the sync service is then
     * started and the activity closes.
     */
    private class CardSaveTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialogCompat progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialogCompat(ExchangeResultActivity.this);
            progressDialog.setMessage(getString(R.string.save_patch_result));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            return saveExchangedCard();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Started even when saving returned false.
            ServiceStarter.safeStartService(ExchangeResultActivity.this, new Intent(ExchangeResultActivity.this,
                    CorpSyncService.class));
            ExchangeResultActivity.this.finish();
        }

    }
    
    /**
     * Only calls the base class; layout and loading happen in onCreateAfterPrivacy instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onCreateAfterPrivacy() {
        super.onCreateAfterPrivacy();
        setContentView(R.layout.exchange_result_show);
        CardUtils.setOrientation(this);
        if (CardUtils.isTabletDevice(this)) {
            // On tablets the window is wrapped as a dialog.
            wrapDialog(getWindow());
        }
        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        Button btndelete = (Button) findViewById(R.id.btn_delete);
        btndelete.setOnClickListener(this);
        // MyCardSyncTask reports back through onResult, which chooses the save button's label.
        new MyCardSyncTask(this, this).execute();
        Intent intent = getIntent();
        String vcardStr = intent.getStringExtra(EXTRA_VCARD);
        exchangeEntity = (CytaTiaEntity) intent
                .getSerializableExtra(EXTRA_CYTATIA);
        Uri uri = intent.getData();
        // Checks run in this order: EXTRA_VCARD, then EXTRA_CYTATIA, then the data URI. A share
        // URL goes through fetchCardFromShareUrl; a vCard with X-IS-UID uses mode 1 only when the
        // user is logged in, otherwise it is parsed locally in mode 0. With none of the three, no
        // card is loaded.
        if (!TextUtils.isEmpty(vcardStr)) {
            if (vcardStr.startsWith(UrlConfig.getQRShareUrlStart())) {
                fetchCardFromShareUrl(vcardStr);
            } else if (vcardStr.contains("X-IS-UID")
                    && !CardUtils.isAccountLogOut(ExchangeResultActivity.this)) {
                exchangeMode = 1;
                new CardLoadTask().execute(vcardStr);
            } else {
                exchangeMode = 0;
                new CardLoadTask().execute(vcardStr);
            }
        } else if (exchangeEntity != null) {
            // An exchange request turns save into accept and shows the delete button, which
            // declines.
            saveButton.setText(R.string.c_text_cytatia_accept_request);
            btndelete.setVisibility(View.VISIBLE);
            exchangeMode = 2;
            new CardLoadTask().execute();
        } else if (uri != null) {
            // A URI containing "profilekey=" anywhere is loaded by profile key (mode 4); any other
            // URI is loaded by user_id (mode 3).
            if (uri.toString().contains("profilekey=")) {
                fetchCardFromUri(uri, 1);
            } else {
                fetchCardFromUri(uri, 0);
            }
        }
    }

    /**
     * True for null, empty, or a single path component other than "." and "..". Example: "abc"
     * passes, while "a/b" fails because getName returns "b".
     */
    private static boolean isFileName(String name) {
        return TextUtils.isEmpty(name)
                || (new File(name).getName().equals(name)
                        && !".".equals(name) && !"..".equals(name));
    }

    /**
     * When logged out, stores the URI and opens login with request code 2. Otherwise mode 0
     * selects exchangeMode 3 and reads user_id; mode 1 selects exchangeMode 4 and reads the
     * profilekey query parameter.
     */
    private void fetchCardFromUri(Uri uri, int mode) {
        if (CardUtils.isAccountLogOut(this)) {
            pendingUri = uri;
            Intent intent = new Intent(ExchangeResultActivity.this, LoginAccountActivity.class);
            intent.putExtra("LoginAccountFragment.Login_from", 0);
            startActivityForResult(intent, 2);
        } else {
            String urlPath = uri.toString();
            String flag = "user_id=";
            String cardID = null;
            if (mode == 0) {
                exchangeMode = 3;
                int index = urlPath.indexOf(flag);
                // Takes everything after "user_id=" up to the next "&" or the end of the URL.
                // For example, "...?user_id=abc" gives "abc".
                int end = urlPath.indexOf('&', index + flag.length());
                cardID = urlPath.substring(index + flag.length(), end < 0 ? urlPath.length() : end);

            } else {
                exchangeMode = 4;
                // getQueryParameter returns the decoded value, or null when the parameter is
                // absent.
                cardID = uri.getQueryParameter("profilekey");
            }

            new CardLoadTask().execute(cardID);
        }
    }

    @Override
    public void onResumeAfterPrivacy() {
        super.onResumeAfterPrivacy();
    }

    /**
     * Request code 1 replays the share URL and 2 replays the URI; any result other than OK,
     * including a cancelled login, closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                fetchCardFromShareUrl(pendingShareUrl);
            } else if (requestCode == 2) {
                if (pendingUri.toString().contains("profilekey=")) {
                    fetchCardFromUri(pendingUri, 1);
                } else {
                    fetchCardFromUri(pendingUri, 0);
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Returns false with nothing saved when no card was loaded. Otherwise it gives the card a
     * fresh short id and creation time, saves it, and on success answers the exchange according to
     * exchangeMode.
     */
    private boolean saveExchangedCard() {
        if (parsedCard == null) {
            return false;
        }
        String cardID = ShortUuid.gen();
        long now = System.currentTimeMillis();
        parsedCard.setCid(cardID);
        parsedCard.setTimeCreate(now);
        String exchUserId = null;
        String oldFrontPath = null;
        String oldFrontOriPath = null;
        String oldBackPath = null;
        String oldBackOriPath = null;
        // Modes 1, 3 and 4 use the id found during loading, and mode 2 uses the request's sender;
        // mode 0 has no user id.
        if (exchangeMode == 1 ||
                exchangeMode == 3 || 
                exchangeMode == 4) {
            exchUserId = exchangeUserId;
        } else if (exchangeMode == 2) {
            exchUserId = exchangeEntity.userId;
        }
        // A template takes precedence over the front image: whenever cardTemplate is set,
        // including after any render, the front file is not copied. The back image is handled
        // separately either way.
        if (!TextUtils.isEmpty(cardTemplate)) {
            parsedCard.setCardTemplate(cardTemplate);
        } else if (!TextUtils.isEmpty(frontImagePath)) {
            File imgSour = new File(frontImagePath);
            if (imgSour.exists()) {
                String imgName = cardID + "_front" + ".jpg";
                String imgPathTrim = Const.DIR_IMG_TRIM + imgName;
                String imgPathOri = Const.DIR_IMG_ORI + imgName;
                oldFrontPath =  imgPathTrim;
                oldFrontOriPath = imgPathOri;
                // The original goes to DIR_IMG_ORI as a copy, and the temp file is moved into
                // DIR_IMG_TRIM. Both are named after the new card id, for example "k3x_front.jpg",
                // and that name is added to the card as a photo.
                CardUtils.copyFile(imgSour.getAbsolutePath(),imgPathOri);
                imgSour.renameTo(new File(imgPathTrim));
                parsedCard.addPhoto(imgName);

            }
        }
        if (!TextUtils.isEmpty(backImagePath)) {
            File imgSour = new File(backImagePath);
            if (imgSour.exists()) {
                String imgName = cardID + "_back" + ".jpg";
                String imgPathTrim = Const.DIR_IMG_TRIM + imgName;
                String imgPathOri = Const.DIR_IMG_ORI + imgName;
                oldBackPath =  imgPathTrim;
                oldBackOriPath = imgPathOri;
                CardUtils.copyFile(imgSour.getAbsolutePath(),imgPathOri);
                imgSour.renameTo(new File(imgPathTrim));
                parsedCard.addPhoto(imgName);
            }
        }
        // 名片来源：18默认, 交换方式2为19, 交换方式3为20
        int cardSource = 18;
        if (exchangeEntity != null) {
            if (exchangeEntity.mode == 2) {
                cardSource = 19;
            } else if (exchangeEntity.mode == 3) {
                cardSource = 20;
            }
        }
        parsedCard.setCardSource(cardSource);
        // For each side, the original and trimmed paths are passed; null means that side has no
        // image.
        boolean result = ContactSaver.saveContactInfo(parsedCard, null, oldFrontOriPath, oldFrontPath,
                oldBackOriPath, oldBackPath);

        // The exchange is confirmed and answered only after the contact is stored.
        if (result) {
            if (exchangeEntity != null && !TextUtils.isEmpty(exchangeEntity.msg_id)) {
                // run() is called directly, so the confirmation happens on this background thread.
                new QRExchangeActivity.MessageConfirmTask(exchangeEntity.msg_id, (Application)getApplicationContext())
                       .run();
            }

            // Mode 1 cancels the pending item and requests an exchange back. Mode 2 answers with
            // the request's token, using reack for msg_type 2 and ack otherwise, then cleans up.
            // Mode 0 only logs. Modes 3 and 4 delete the temp files and request an exchange.
            if (exchangeMode == 1) {
                EventLogger.print(5150);
                CytaTiaUtil.cancelCytaTia(this, exchUserId, profileKey);
                CytaTiaUtil.requestExchangeCard(exchUserId, cardID, 1);

            } else if (exchangeMode == 2) {

                if (exchangeEntity.msg_type == 2) {
                    EventLogger.print(5184);
                    CytaTiaUtil.reackExchangeCard(
                            exchangeEntity.exchange_token, cardID, 1);
                } else {
                    EventLogger.print(5183);
                    CytaTiaUtil.ackExchangeCard(
                            exchangeEntity.exchange_token, cardID, 1);
                }

                CytaTiaUtil.cancelCytaTia(this, exchUserId, profileKey);

                CytaTiaUtil.deleteCardTempFiles(
                        exchangeEntity.userId, exchangeEntity.profileKey);
            } else if (exchangeMode == 0) {
                EventLogger.print(5151);
            } else if (exchangeMode == 3 || exchangeMode == 4) { 
                CytaTiaUtil.deleteCardTempFiles(exchUserId, profileKey);
                CytaTiaUtil.requestExchangeCard(exchUserId, cardID, 1);
            }
        }

        return result;
    }

    @Override
    protected void onDestroy() {

        // Removes only the last rendered image; downloaded temp folders are cleared through
        // deleteCardTempFiles instead.
        if (tempImagePath != null) {
            File f = new File(tempImagePath);
            if (f.exists()) {
                f.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The delete button is shown only in mode 2, where exchangeEntity is set; it cancels the
        // request and closes without saving.
        if (id == R.id.btn_delete) {
            CytaTiaUtil.cancelCytaTia(this, 
                    exchangeEntity.userId, exchangeEntity.profileKey);
            finish();
        } else if (id == R.id.btn_save) {
            EventLogger.print(5104);
            // Saving runs whatever the load result was; saveExchangedCard returns false when no
            // card was loaded.
            new CardSaveTask().execute();
        }
    }

    /**
     * When logged out, stores the URL and opens login with request code 1. When offline, it shows
     * NetworkErrorActivity and closes.
     */
    private void fetchCardFromShareUrl(String shareUrl) {
        if (CardUtils.isAccountLogOut(this)) {
            pendingShareUrl = shareUrl;
            Intent intent = new Intent(ExchangeResultActivity.this, LoginAccountActivity.class);
            intent.putExtra("LoginAccountFragment.Login_from", 0);
            startActivityForResult(intent, 1);
        } else {
            if (CardUtils.isConnectOk(this)) {
                String cardID = null;
                // A URL with "profilekey=" uses mode 4 and reads that query parameter.
                if (shareUrl.startsWith(UrlConfig.getQRShareUrlStart())
                        && shareUrl.contains("profilekey=")) {
                    exchangeMode = 4;
                    
                    try {
                        cardID = Uri.parse(shareUrl).getQueryParameter("profilekey");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    CardUtils.info("ExchangeResultActivity", "profileKey=" + cardID);
                } else {
                    exchangeMode = 3;
                    // Otherwise the id runs from after "profile=" (8 characters) up to the first
                    // underscore. Example: "...profile=abc_def" gives "abc".
                    int index = shareUrl.indexOf("profile=");
                    cardID = shareUrl.substring(index + 8,
                            shareUrl.indexOf("_"));
                }
                new CardLoadTask().execute(cardID);
            } else {
                startActivity(new Intent(this, NetworkErrorActivity.class));
                finish();
            }
        }
    }

    /**
     * If the user has their own card and the network works, the button label becomes exchange;
     * otherwise it reads save. With no own card, a hint to create one is also shown.
     */
    @Override
    public void onResult(boolean result, VCardEntry mycard) {
        if (mycard != null) {
            if (CardUtils.isConnectOk(this)) {
                saveButton.setText(R.string.c_text_exchange_title);
            } else {
                saveButton.setText(R.string.button_save);
            }
        } else {
            saveButton.setText(R.string.button_save);
            TextView createGuide = (TextView) findViewById(R.id.guide_create_mycard);
            createGuide.setVisibility(View.VISIBLE);
            createGuide.setText(R.string.c_tips_exchange_card_create_mycard);
        }
    }
}
