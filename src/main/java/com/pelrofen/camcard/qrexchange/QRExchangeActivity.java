/*
 * Shows the user's own card with a QR code for exchanging it, lets enterprise admins replace the
 * logo shown with that code, saves the card view to the gallery, and answers incoming exchange
 * requests. onResume runs MyCardSyncTask; its onResult fills the card views and starts
 * QrEncodeTask, which draws the code from ShareUrlLoader.origin_url or closes the screen. An
 * exchange message downloads the sender's card, stores sender, mode, token and message time in
 * fields, and shows a dialog; saving runs SaveCardTask, whose saveExchangedCard reads those
 * fields. exchangeDialogShown links these steps: it is set when a dialog opens and cleared after
 * save or ignore.
 */
package com.pelrofen.camcard.qrexchange;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.fragment.GetImageTask;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.MyCardFragment;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.util.Const;
import app.mycard.sync.MyCardSyncTask;
import com.pelrofen.camcard.settings.LanguageSettingDelegate;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.nativelib.QREngine;
import app.net.ShortUuid;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.message.data.BaseMessage;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;
import app.message.MessageHandler;
import app.files.MessageUtil;
import app.files.PhotoIntents;
import app.files.ShareUrlLoader;
import executor.AppExecutors;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.RoundRectImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 二维码交换
 */
public class QRExchangeActivity extends ActionBarActivity implements View.OnClickListener, MessageHandler,
        MyCardSyncTask.ResultListener {

    public static final String EXTRA_CARD_ID = "QRExchangeActivity.card_id";
    boolean exchangeDialogShown = false;// 已显示交换名片对话框时不再处理交换消息
    /**
     * Set by takePhoto before the camera starts. The request-3023 result hands this file to the
     * crop step.
     */
    private File photoFile = null;
    Handler handler = new MyHandler(this);
    /**
     * message, userId, exchangeToken, cardMode and profileKey hold the pending exchange.
     * showCytaTiaDialog sets them and saveExchangedCard reads them; message is the request's
     * server time, later used to confirm it.
     */
    private String message = null;
    private String userId = null;
    private String exchangeToken = null;
    /**
     * Assigned in showCardInfo, which onResult runs before starting QrEncodeTask, so the task
     * finds it set.
     */
    private ImageView ccbLogoView;
    /**
     * Assigned in showCardInfo. Until the first sync result arrives it is null, and
     * saveQrImageToGallery then does nothing.
     */
    private View cardInfoView;
    /**
     * Exchange mode from the request. saveExchangedCard maps 2 and 3 to their own card source and
     * any other value to the default.
     */
    private int cardMode;
    String profileKey = null;

    /**
     * 在后台加载 logo 图片
     */
    private void loadLogoImage() {
        // Runs on the network IO executor. showCardInfo calls this on every sync result, and
        // ProcessImageRunnable calls it after a new logo is stored.
        Runnable runnable = new LoadLogoRunnable(this);
        AppExecutors.get().networkIO().execute(runnable);
    }

    private void loadImage(String img) {
        // This is reached from a worker thread through runOnUiThread, so by then the screen may be
        // finishing or the views not yet looked up.
        if (isFinishing() || ccbLogoView == null) return;
        Glide.with(this).load(img).into(ccbLogoView);
    }

    /**
     * Fills name, title, company and head image from the card and starts the logo load. It also
     * looks up ccbLogoView and cardInfoView, which later steps need.
     */
    private void showCardInfo(VCardEntry vCardEntry) {
        TextView nameView = (TextView) findViewById(R.id.label_name);
        TextView titleView = (TextView) findViewById(R.id.label_title);
        TextView companyView = (TextView) findViewById(R.id.label_company);
        ccbLogoView = (ImageView) findViewById(R.id.img_ccb_logo);
        cardInfoView = findViewById(R.id.ll_card_info);
        RoundRectImageView icon = (RoundRectImageView) findViewById(R.id.icon_head);

        loadLogoImage();

        // An empty name leaves the layout's existing text in place.
        if (!TextUtils.isEmpty(vCardEntry.getDisplayName())) {
            nameView.setText(vCardEntry.getDisplayName());
        }

        List<VCardEntry.OrganizationData> orgList = vCardEntry.getOrganizationList();
        if (orgList != null) {
            boolean hasPrimary = false;
            String defaultTitleName = null;// 没有主要职位时显示的职位
            String defaultCompanyName = null;// 对应的公司名
            // A primary entry sets both labels wherever it appears in the list. Before such a
            // label is set, the first entry with both company and title is shown directly.
            // Otherwise the fallback starts at the first entry with a company, moves to the first
            // with a title, and is overwritten by any entry with both. Example: [{company A, no
            // title}, {no company, title T}] gives fallback (no title, A), then (T, null).
            for (VCardEntry.OrganizationData org : orgList) {
                if (org.isPrimary) {
                    companyView.setText(org.companyName);
                    titleView.setText(org.titleName);
                    hasPrimary = true;
                } else if (!hasPrimary) {
                    if (!TextUtils.isEmpty(org.companyName)
                            && !TextUtils.isEmpty(org.titleName)) {
                        titleView.setText(org.titleName);
                        companyView.setText(org.companyName);
                        hasPrimary = true;
                    }
                    if (TextUtils.isEmpty(defaultCompanyName)
                            && !TextUtils.isEmpty(org.companyName)
                            && TextUtils.isEmpty(defaultTitleName)) {
                        defaultTitleName = org.titleName;
                        defaultCompanyName = org.companyName;
                    }
                    if (TextUtils.isEmpty(defaultTitleName)
                            && !TextUtils.isEmpty(org.titleName)) {
                        defaultTitleName = org.titleName;
                        defaultCompanyName = org.companyName;
                    }
                    if (!TextUtils.isEmpty(org.companyName) && !TextUtils.isEmpty(org.titleName)) {
                        defaultTitleName = org.titleName;
                        defaultCompanyName = org.companyName;
                    }
                }
            }
            // Fallback values can still be null, which leaves the labels empty; the example above
            // shows title T and an empty company.
            if (!hasPrimary) {
                titleView.setText(defaultTitleName);
                companyView.setText(defaultCompanyName);
            }
        }

        List<VCardEntry.PhotoData> photos = vCardEntry.getPhotoList();
        if (photos != null && photos.size() > 0) {
            // Only the first photo is used, decoded from its bytes. With no photo the bundled
            // avatar is shown.
            icon.setImageBitmap(BitmapFactory.decodeByteArray(photos.get(0).photoBytes, 0, photos.get(0).photoBytes.length));
        } else {
            icon.setImageResource(R.drawable.avatar);
        }
    }

    /**
     * True only when the account API and its login info both exist and role is 1. Any null along
     * the chain counts as false.
     */
    private boolean isEnterpriseAdmin() {
        return TianShuAPI.getAccountAPI() != null && TianShuAPI.getAccountAPI().getLoginInfo() != null
                && TianShuAPI.getAccountAPI().getLoginInfo().role == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(this.getWindow());
        }
        // The QR content is ShareUrlLoader.origin_url, so its load starts here. If it is still
        // null when QrEncodeTask runs, the screen closes.
        if (TextUtils.isEmpty(ShareUrlLoader.origin_url)) {
            ShareUrlLoader.loadShareUrl();
        }
        CardUtils.setOrientation(this);

        setContentView(R.layout.qr_exchange);
        // Only accounts passing isEnterpriseAdmin see the option to change the logo.
        findViewById(R.id.tv_qr_img_change).setVisibility(isEnterpriseAdmin()? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_qr_img_change).setOnClickListener(QRExchangeActivity.this);
        findViewById(R.id.tv_save_qr_code).setOnClickListener(QRExchangeActivity.this);
        findViewById(R.id.tv_scan_qr_code).setOnClickListener(QRExchangeActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Logo flow: 3022 is the gallery pick from openGallery and 3023 the camera shot from
            // takePhoto. Both lead to 3021, the crop, whose file becomes the logo.
            if (requestCode == 3022) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    decodeSelectedImage(selectedImage);
                }
            } else if (requestCode == 3023) {
                // The camera wrote the shot to photoFile, so the result intent's data is not
                // needed here.
                PhotoIntents.doCropPhoto(photoFile, this, 3021);
            } else if (requestCode == 3021) {
                String cropFile = null;
                String path = PhotoIntents.getTempCropFilePath();
                // The crop result is looked for first at the fixed temp path, then at the returned
                // URI. If neither yields a path, a load error is shown.
                if ((new File(path)).exists()) {
                    cropFile = path;
                } else if (data.getData() != null) {
                    cropFile = CardUtils.getPathFromUri(this, data.getData());
                }
                if (cropFile != null) {
                    // Errors while starting the copy are only logged.
                    try {
                        processPickedImage(cropFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The copy runs off the UI thread; ProcessImageRunnable reports back on the UI thread.
     */
    private void processPickedImage(String path) {
        Runnable runnable = new ProcessImageRunnable(this, path);
        AppExecutors.get().networkIO().execute(runnable);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_scan_qr_code) {
            // Logs event 5106, then starts the permission-checked scan.
            eventlog.EventLogger.print(5106);
            ScanPermissionHelper.scanQrCodeWithCheck(QRExchangeActivity.this);
        } else if (id == R.id.tv_save_qr_code) {
            saveQrImageToGallery();
        } else if (id == R.id.tv_qr_img_change) {
            // Only the first two options are offered, and their order matters:
            // ImageSourceClickListener treats index 0 as camera and 1 as gallery.
            String[] chooses = getResources().getStringArray(R.array.a_add_contact_backside_img_options);
            CharSequence[] items = new CharSequence[]{chooses[0], chooses[1]};
            final app.res.DialogHelper.Builder dialog = new app.res.DialogHelper.Builder(QRExchangeActivity.this).setItems(items,
                    new ImageSourceClickListener(this));
            dialog.create().show();
        } else if (id == R.id.tv_scan_language) {
            startActivity(new Intent(this, LanguageSettingDelegate.LanguageSettingActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 26 belongs to the scan flow and goes to ScanPermissionHelper. Requests 3026 and
        // 3024 come from ImageSourceClickListener; once granted, they resume the gallery pick or
        // the camera shot.
        if (requestCode == 26) {
            ScanPermissionHelper.onRequestPermissionsResult(QRExchangeActivity.this, requestCode, grantResults);
        } else {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 3026) {
                        openGallery();
                    } else if (requestCode == 3024) {
                        takePhoto(3023);
                    }
                }
            }
        }
    }

    /**
     * Opens the image recognizer with the add_qr_code flag set and -1 as its second argument.
     */
    void scanQrCode() {
        Intent intent = new Intent();
        intent.putExtra("add_qr_code", true);
        com.pelrofen.camcard.ImageRecognizeLauncher.recognizeImage(this, -1, intent);
    }

    void openGallery() {
        PhotoIntents.go2Gallery(this, 3022);
    }

    /**
     * Fills the shared permission-denied string with the camera name.
     */
    void showCameraPermissionDenied() {
        String text = QRExchangeActivity.this.getResources().getString(R.string.ccb_permission_denied,
                getResources().getString(R.string.ccb_camera));
        Toast.makeText(QRExchangeActivity.this, text, Toast.LENGTH_SHORT).show();
    }

    void showCameraPermissionNeverAskAgain() {
        com.pelrofen.camcard.enterprise.util.CCEUtils.showPermissionDeniedNeverAskAgainDialog(QRExchangeActivity.this, Manifest.permission.CAMERA);
    }


    @Override
    public boolean handleMessage(BaseMessage message, String server_time) {
        // Once a dialog has been shown, later exchange messages are left unhandled until it is
        // answered.
        if (exchangeDialogShown)
            return false;
        // The cast assumes only exchange requests reach this handler.
        RequestExchangeMessage mgs = (RequestExchangeMessage) message;
        int mode = mgs.getMode();
        String exchangeToken = mgs.getExchangeToken();
        String targetUserId = mgs.getFromUserid();
        // Old temp files for this sender and profile key are removed before the new download, so
        // the save step cannot pick up images from an earlier exchange.
        app.cytatia.CytaTiaUtil.deleteCardTempFiles(targetUserId, mgs.From_profile_key);
        String path = app.cytatia.CytaTiaUtil.dowloadCardByProfileKey(getApplicationContext(), mgs.From_profile_key);
        // A failed download returns false and leaves exchangeDialogShown unset, so a later message
        // can try again.
        if (TextUtils.isEmpty(path))
            return false;
        showCytaTiaDialog(path, targetUserId, mode, exchangeToken, server_time, mgs.From_profile_key);
        return true;
    }

    public void showCytaTiaDialog(String cardPath, String targetUserId, int mode, String exchangeToken, String msgTime, String profilekey) {
        // The flag is set before the dialog is posted, so messages arriving meanwhile are refused.
        // The fields below are what saveExchangedCard reads later.
        exchangeDialogShown = true;
        userId = targetUserId;
        cardMode = mode;
        this.exchangeToken = exchangeToken;
        message = msgTime;
        profileKey = profilekey;
        // Building a dialog needs the UI thread; runOnUiThread lets callers on any thread open it.
        runOnUiThread(new ExchangeDialogRunnable(this, cardPath, targetUserId, exchangeToken, msgTime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the user's card each time the screen returns; onResult then refreshes the views
        // and the QR code.
        new MyCardSyncTask(this, this).execute();
    }

    /**
     * Turns ShareUrlLoader.origin_url into a QR bitmap off the UI thread. The card passed to
     * execute does not change what the code holds.
     */
    private class QrEncodeTask extends AsyncTask<VCardEntry, Integer, Bitmap> {

        private Context context;

        public QrEncodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(VCardEntry... params) {
            String encodeContent = ShareUrlLoader.origin_url;
            // With no URL there is nothing to encode, and onPostExecute then closes the screen.
            if (encodeContent == null)
                return null;
            Bitmap bitmap = QREngine.encodeToBitmap(encodeContent);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // The logo view becomes visible only together with the code.
                QRExchangeActivity.this.ccbLogoView.setVisibility(View.VISIBLE);
                ((ImageView) QRExchangeActivity.this.findViewById(R.id.imageView1)).setImageBitmap(bitmap);
            } else {
                QRExchangeActivity.this.finish();
            }
        }
    }

    /**
     * Saves the pending exchanged card behind a progress dialog the user cannot cancel. Afterwards
     * it reopens exchangeDialogShown for new messages and starts CorpSyncService.
     */
    class SaveCardTask extends AsyncTask<Void, Void, Void> {

        com.pelrofen.widget.ProgressDialogCompat progressDialog = null;

        @Override
        protected Void doInBackground(Void... params) {
            saveExchangedCard();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new com.pelrofen.widget.ProgressDialogCompat(QRExchangeActivity.this);
            progressDialog.setMessage(getString(R.string.save_patch_result));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss is wrapped in try because the dialog's window may already be gone if the
            // screen closed during the save.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when saveExchangedCard returned early, so a failed save does not block
            // later requests.
            exchangeDialogShown = false;
            Intent intent = new Intent(QRExchangeActivity.this, CorpSyncService.class);
            ServiceStarter.safeStartService(QRExchangeActivity.this, intent);
        }
    }

    /**
     * Reads the exchanged vCard from the temp folder and gives it a new id and creation time. It
     * moves any downloaded front and back images into the image folders, drawing a front image
     * when none came. It then stores the contact and confirms the message on success. Once the
     * vCard has parsed, it acknowledges the exchange with status 1 and cancels it.
     */
    private void saveExchangedCard() {
        String uuid = ShortUuid.gen();
        long createTime = System.currentTimeMillis();

        String tempDir = app.cytatia.CytaTiaUtil.CYTATIA_TEMPF_FOLDER + userId;
        String headImageName = userId;
        // Folder and file base name default to the sender id; a folder named after the profile key
        // is used instead when it exists. Example: with userId u1 and profileKey k1, and folder k1
        // present, the card is read from k1/k1.vcf under the temp folder.
        if (!TextUtils.isEmpty(profileKey) && new File(app.cytatia.CytaTiaUtil.CYTATIA_TEMPF_FOLDER + profileKey).exists()) {
            headImageName = profileKey;
            tempDir = app.cytatia.CytaTiaUtil.CYTATIA_TEMPF_FOLDER + profileKey;
        }

        File vCardFile = new File(tempDir + "/" + headImageName + ".vcf");

        VCardEntry vCardEntry;
        InputStream vcfFileInputStream = null;
        // Only the first parsed entry is used. A read or parse error leaves it null, and the
        // method returns without acknowledging.
        try {
            vcfFileInputStream = FileCryptUtil.getCorrectInputStream(vCardFile);
            vCardEntry = VCard.parse(vcfFileInputStream).get(0);
        } catch (Exception e) {
            vCardEntry = null;
            e.printStackTrace();
        } finally {
            CardUtils.safeClose(vcfFileInputStream);
        }

        if (vCardEntry == null)
            return;
        vCardEntry.setCid(uuid);
        vCardEntry.setTimeCreate(createTime);
        if (!TextUtils.isEmpty(userId)) {
            vCardEntry.setUid(userId);
        }

        if (!TextUtils.isEmpty(profileKey)) {
            vCardEntry.setProfileKey(profileKey);
        }

        String frontOriPath = null;
        String frontTrimPath = null;
        File frontImageFile = new File(tempDir + "/frontImage.jpg");
        if (frontImageFile.exists()) {
            String frontImageName = uuid + "_front.jpg";
            // The original is copied, and the downloaded file itself is moved to the trimmed path.
            // The photo is then registered by file name only.
            frontTrimPath = Const.DIR_IMG_TRIM + frontImageName;
            frontOriPath = Const.DIR_IMG_ORI + frontImageName;
            CardUtils.copyFile(frontImageFile.getAbsolutePath(), frontOriPath);
            frontImageFile.renameTo(new File(frontTrimPath));
            vCardEntry.addPhoto(frontImageName);
        } else {
            // With no downloaded front image, a card image is drawn from a template. An
            // IOException here only loses the image; the contact is still saved.
            try {
                saveCardImage(vCardEntry);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String backOriPath = null;
        String backTrimPath = null;
        File backImageFile = new File(tempDir + "/backImage.jpg");
        if (backImageFile.exists()) {
            String backImageName = uuid + "_back.jpg";
            backTrimPath = Const.DIR_IMG_TRIM + backImageName;
            backOriPath = Const.DIR_IMG_ORI + backImageName;
            CardUtils.copyFile(backImageFile.getAbsolutePath(), backOriPath);
            backImageFile.renameTo(new File(backTrimPath));
            vCardEntry.addBackPhoto(backImageName);
        }

        // Card source is 18 by default, 19 for mode 2 and 20 for mode 3. A request with mode 3,
        // for example, is saved with source 20.
        int cardSourceType = 18;
        if (cardMode == 2) {
            cardSourceType = 19;
        } else if (cardMode == 3) {
            cardSourceType = 20;
        }
        vCardEntry.setCardSource(cardSourceType);
        if (app.sync.ContactSaver.saveContactInfo(vCardEntry, null, frontOriPath, frontTrimPath, backOriPath, backTrimPath)) {
            // The confirmation runs inline on this background thread, not on a new one.
            Runnable confirmRunnable = new MessageConfirmTask(message, getApplication());
            confirmRunnable.run();
        }

        // Both calls run whether or not saving the contact succeeded.
        app.cytatia.CytaTiaUtil.ackExchangeCard(exchangeToken, uuid, 1);
        app.cytatia.CytaTiaUtil.cancelCytaTia(this, userId, profileKey);

    }

    /**
     * Loads templates from the bundled card.zip asset, sets the first template on the card, and
     * renders it. It writes a JPEG at quality 80 to the trimmed path named from the card id, so
     * setCid must run before this.
     */
    private void saveCardImage(VCardEntry vCardEntry) throws IOException {
        app.template.CardRenderer.init(null, getAssets().open("card.zip"));
        List<?> list = app.template.CardRenderer.getCardTemplates();
        app.card2.CardTemplate cardTemplate = (app.card2.CardTemplate) list.get(0);
        vCardEntry.setCardTemplate(cardTemplate.getId());
        Bitmap bitmap = app.template.CardRenderer.drawCard(vCardEntry);
        String front_image = Const.DIR_IMG_TRIM + vCardEntry.getCid() + "_front.jpg";
        ISEncryptFile.FileOutputStream outputStream = new ISEncryptFile.FileOutputStream(front_image);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } finally {
            outputStream.close();
        }
    }

    // 保存二维码图片
    private void saveQrImageToGallery() {
        // Captures the card view as shown, QR code included, rather than the QR bitmap alone.
        Bitmap bitmap = captureViewBitmap(cardInfoView);
        if (bitmap != null) {
            // The file name comes from the current date with a .jpg suffix, in the download
            // folder.
            String path = getDownloadImagePath(CardUtils.getDateAsName(".jpg"));
            boolean succes = CardUtils.storeJpegBitmap(path, bitmap);
            // The media scan runs even after a failed store.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{path}, new String[]{"image/jpeg"}, null);
            if (!isFinishing()) {
                if (succes) {
                    Toast.makeText(QRExchangeActivity.this,
                            getString(R.string.c_image_save_to_local_success, Const.DIR_IM_IMAGES_DOWNLOAD),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(QRExchangeActivity.this,
                            getString(R.string.c_image_save_to_local_failed), Toast.LENGTH_LONG).show();
                }
            }
            if (bitmap != null) {
                // The captured copy is recycled once stored.
                bitmap.recycle();
            }
        }
    }

    private void decodeSelectedImage(Uri imageUri) {
        if (imageUri == null) {
            return;
        }
        // GetImageTask turns the picked URI into a file path, and PickedImageListener sends that
        // path on to cropping.
        GetImageTask imageTask = new GetImageTask(this);
        imageTask.setOnGetImageListener(new PickedImageListener(this));
        imageTask.execute(imageUri);
    }

    protected void takePhoto(int requestCode) {
        try {
            // The photo folder is created before the file is named by date. The camera gets a URI
            // from FileUriHelper rather than the raw file.
            MyCardFragment.PHOTO_DIR.mkdirs();
            photoFile = new File(MyCardFragment.PHOTO_DIR, CardUtils.getDateAsName()
                    + ".jpg");
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, app.files.FileUriHelper.getSafeUri(this, photoFile));
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirms a server message by its time string through MessageUtil. It returns quietly when
     * the application or message is null and expects the application to be a BcrApplication.
     */
    public static class MessageConfirmTask implements Runnable {
        private String message;

        private Application mApplication;

        public MessageConfirmTask(String message, Application application) {
            this.message = message;
            mApplication = application;
        }

        @Override
        public void run() {
            if (mApplication == null)
                return;
            if (message == null)
                return;
            BcrApplication bcrApplication = (BcrApplication) mApplication;
            MessageUtil.confirmMessage(bcrApplication, message);
        }
    }

    @Override
    public void onResult(boolean success, VCardEntry vCardEntry) {
        // A null card leaves the screen unchanged; a card is shown even when success is false.
        if (vCardEntry != null) {
            showCardInfo(vCardEntry);
            new QrEncodeTask(this).execute(vCardEntry);
        }

    }

    private Bitmap captureViewBitmap(View view) {
        if (view == null) {
            return null;
        }
        // The drawing cache is copied with createBitmap before it is destroyed, so the returned
        // bitmap stays valid and the caller can recycle it.
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.destroyDrawingCache();
        return bitmap;
    }

    private String getDownloadImagePath(String dateName) {
        String newFileName = Const.DIR_IM_IMAGES_DOWNLOAD + dateName;
        image.loader.BitmapUtils.checkDirectory(this, Const.DIR_IM_IMAGES_DOWNLOAD);
        return newFileName;
    }

    /** Where the QR screen's logo image is kept after an admin picks one. */
    static String getQrLogoPath() {
        return Const.DIR_PRIVATE + "qr_logo.jpg";
    }

    /** The screen's handler; it holds the activity weakly so a queued message cannot leak it. */
    private static class MyHandler extends Handler {
        private final WeakReference<QRExchangeActivity> activityRef;

        MyHandler(QRExchangeActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<QRExchangeActivity>(activity);
        }
    }

    /** Looks for the saved logo off the UI thread, then shows it on the UI thread. */
    private static class LoadLogoRunnable implements Runnable {
        private final WeakReference<QRExchangeActivity> activityRef;

        LoadLogoRunnable(QRExchangeActivity activity) {
            activityRef = new WeakReference<QRExchangeActivity>(activity);
        }

        @Override
        public void run() {
            // The file check comes before the activity is fetched, so a missing logo ends the work
            // without touching the screen.
            final String logoPath = getQrLogoPath();
            if (!new File(logoPath).exists()) {
                return;
            }
            final QRExchangeActivity activity = activityRef.get();
            // A collected activity means the screen is gone and there is nothing to update.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadImage(logoPath);
                }
            });
        }
    }

    /** Stores the cropped picture as the QR logo, then reloads the logo. */
    private static class ProcessImageRunnable implements Runnable {
        private final WeakReference<QRExchangeActivity> activityRef;
        private final String path;

        ProcessImageRunnable(QRExchangeActivity activity, String path) {
            activityRef = new WeakReference<QRExchangeActivity>(activity);
            this.path = path;
        }

        @Override
        public void run() {
            final QRExchangeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The copy runs here off the UI thread; only the reload or the toast goes back to it.
            final boolean saved = CardUtils.copyFile(path, getQrLogoPath());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (saved) {
                        activity.loadLogoImage();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.c_msg_file_load_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * The picture source for a new QR logo: 0 takes a photo (camera permission, request 3024),
     * 1 picks one from the gallery (storage permission, request 3026).
     */
    private static class ImageSourceClickListener implements DialogInterface.OnClickListener {
        private final QRExchangeActivity activity;

        ImageSourceClickListener(QRExchangeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // When permission is missing, the action resumes in onRequestPermissionsResult under
            // the same request code.
            if (which == 0) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    activity.takePhoto(3023);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 3024);
                }
            } else if (which == 1) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    activity.openGallery();
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3026);
                }
            }
        }
    }

    /**
     * Asks whether to take the card that came with an exchange request: saving it runs
     * SaveCardTask (which acknowledges the exchange); ignoring it declines the exchange and drops
     * the downloaded files. cardName is the name the card download returned.
     */
    private static class ExchangeDialogRunnable implements Runnable {
        private final QRExchangeActivity activity;
        private final String cardName;
        private final String targetUserId;
        private final String exchangeToken;
        private final String msgTime;

        ExchangeDialogRunnable(QRExchangeActivity activity, String cardName, String targetUserId,
                String exchangeToken, String msgTime) {
            this.activity = activity;
            this.cardName = cardName;
            this.targetUserId = targetUserId;
            this.exchangeToken = exchangeToken;
            this.msgTime = msgTime;
        }

        @Override
        public void run() {
            // A finishing activity cannot show a dialog, so nothing is shown.
            if (activity.isFinishing()) {
                return;
            }
            // The dialog cannot be cancelled, so the user must choose save or ignore; these are
            // the two paths that clear exchangeDialogShown.
            new app.res.DialogHelper.Builder(activity)
                    .setTitle(R.string.c_text_exchange_title)
                    .setMessage(activity.getString(R.string.qr_exchange_request_message, cardName))
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // SaveCardTask is an inner class, so it is created through the
                            // activity instance.
                            activity.new SaveCardTask().execute();
                        }
                    })
                    .setNegativeButton(R.string.exchange_ignore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // profileKey is read now, before the worker runs. The gate reopens
                            // below at once, and a new request could otherwise change which files
                            // are dropped.
                            final String profileKey = activity.profileKey;
                            final Context context = activity.getApplicationContext();
                            AppExecutors.get().networkIO().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Status 0 with no card id, in contrast to status 1 and the
                                    // new card id sent on save.
                                    app.cytatia.CytaTiaUtil.ackExchangeCard(exchangeToken, null, 0);
                                    app.cytatia.CytaTiaUtil.cancelCytaTia(context, targetUserId, profileKey);
                                    new MessageConfirmTask(msgTime, activity.getApplication()).run();
                                }
                            });
                            // The gate reopens at once while the decline is still running in the
                            // background.
                            activity.exchangeDialogShown = false;
                        }
                    })
                    .create().show();
        }
    }

    /** A gallery picture's path goes on to the crop step (request 3021). */
    private static class PickedImageListener implements GetImageTask.OnGetImageListener {
        private final QRExchangeActivity activity;

        PickedImageListener(QRExchangeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGet(String result) {
            // An empty result or a missing file shows a load error instead of cropping.
            if (!TextUtils.isEmpty(result) && new File(result).exists()) {
                PhotoIntents.doCropPhoto(new File(result), activity, 3021);
            } else {
                Toast.makeText(activity, activity.getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
