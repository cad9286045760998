/*
 * Serves as the app's entry point for outside requests: shared images, contact insert or edit
 * requests, the still-image camera action, and viewing spreadsheet files. Each intent goes through
 * queryIntentAction, called once from onResume and again from onNewIntent. Shared images are
 * imported by ImportPatchPhotoTask on a background thread. For each file it calls
 * saveTmpPatchImg2CardHolder, which copies the file, writes the card rows and leaves the new
 * card's path and id in patchCardFile and patchCardId; the task reads these at once to start
 * BCRService. Progress, toasts and end-of-import events reach the UI thread as messages to
 * mHandler, which scales them by maxProgress. Camera and picker results come back through
 * onActivityResult and open ViewImageActivity or the main card list.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import androidx.fragment.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.files.FileUriHelper;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.util.FileFormatUtil;
import com.pelrofen.util.ImportFromExcel;
import com.pelrofen.util.IntroCardUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 统一的入口，包括：分享导入图片，插入联系人数据，拍照，导入Excel
 */
public class OpenInterfaceActivity extends CcActivity {
    /**
     * Tag for this class's logger and for the debug lines it writes.
     */
    private static final String TAG = "OpenInterfaceActivity";

    /**
     * Output of saveTmpPatchImg2CardHolder: null when the copy did not happen, otherwise the
     * stored image path. The task reads it right after each call, so the two must stay in step on
     * the same thread.
     */
    private String patchCardFile;
    /**
     * Row id of the last card inserted. It starts at 0, and its current value is appended to the
     * next image's file name before being replaced.
     */
    private long patchCardId;

    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     * They are a separate number space from the request codes below.
     */
    private final int PROGRESS_DLG = 10;

    private final int UPGRADE_PROGRESS_DLG = 12;

    public static final int CARD_CATE_FRIENDS_ID = 2; // 朋友
    public static final int CARD_CATE_COLLEAGUES_ID = 3; // 同事
    public static final int CARD_CATE_OTHERS_ID = 4; // 其它

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. The value 14 is
     * shared with DIALOG_FIND_UPDATE, but request codes and dialog ids never meet.
     */
    private static final int REQ_ID_PICK_IMAGE = 10;
    private static final int REQ_ID_FROM_PATCH = 11;
    private static final int REQ_ID_CAPTURE_IMAGE = 12;
    private static final int REQ_ID_EXCHANGE_GUIDE = 13;
    private static final int REQ_ID_CAPTUE_IMAGE_BACK_TO_CARDHOLDER = 14;
    private static final int DIALOG_FIND_UPDATE = 14;

    /**
     * The password field of the unlock dialog and the stored password it is checked against.
     * pwdStr is only filled in by isCardHolderProtected.
     */
    private EditText unlock_box;
    private String pwdStr;

    /**
     * Set from the REQ_ID_FROM_PATCH result and cleared by any non-OK result. While it is true,
     * every onResume shows the unlock dialog.
     */
    private boolean isFromPatch = false;

    /**
     * Default shared preferences, assigned in onCreate before any code that reads them can run.
     */
    private SharedPreferences settings = null;

    private Toast mToast = null;
    private Button mBtnCardHolder = null;

    /**
     * Image chosen by the picker. viewImage clears it after use, so each pick starts empty.
     */
    private Uri mPickedImageUri = null;

    public static String BCR_STORAGE_DIR = Const.CARD_FOLDER;
    public static String BCR_IMG_STORAGE_DIR = Const.CARD_FOLDER + "imgs";
    /**
     * Base folders built from Const.CARD_FOLDER. Imported full-size copies go to
     * Const.BCR_IMG_STORAGE_DIR, while their thumbnails go under BCR_IMG_THUMBNAIL_FOLDER.
     */
    public static String BCR_IMG_ORG_FOLDER = Const.CARD_FOLDER + "imgs/";

    public static String BCR_IMG_THUMBNAIL_FOLDER = Const.CARD_FOLDER
            + "imgs/thumbnail/";
    public static String BCR_CATEGORY_THUMBNAIL_FOLDER = Const.CARD_FOLDER
            + "/Pelrofen_card_cate_thumb/";

    public static String QRCODE_TMP_IMAGE_FILE_NAME = Const.CARD_FOLDER
            + "tmpQRcode.jpg";

    public static final int MENU_ITEM_BACKUP = 1;
    public static final int MENU_ITEM_IMPORT_BACKUP = 2;

    /**
     * Message codes that mHandler switches on. Background work and ImportFromExcel, which is given
     * mHandler, use these codes to reach the UI thread.
     */
    private final int msg_id_complete_bcr_progress = 20100421;

    private final int MSG_ID_IMPORT = 806;
    private final int MSG_UPGRADE_DATABASE_PRG = 807;
    private final int MSG_SHOW_TOAST = 808;
    /**
     * On this message, mHandler opens the main card list and finishes the activity.
     */
    public static final int MSG_EXCEL_IMPORT_OVER = 809;

    /**
     * Created the first time showDialog(PROGRESS_DLG) runs, and null before that. Every access
     * checks it.
     */
    private ProgressDialogCompat mPDlg;
    static float mOldProgress = -1;
    /**
     * Count of items being imported. It is the dialog maximum, and the handler uses it to turn a
     * 0–100 percent into a dialog step.
     */
    private int maxProgress = 100;
    private ProgressDialogCompat mUpgradePDlg;

    /**
     * Target file handed to the system camera. It is saved in the instance state so a recreated
     * activity can still find the photo when the result arrives.
     */
    public String mCaptureFilePath;
    
    /**
     * Dismissed on msg_id_complete_bcr_progress when showing.
     */
    private ProgressDialogCompat mProgressDialog;
    
    /**
     * True when capture was started for an outside caller, meaning the INSERT or still-image
     * camera action. Such captures finish this activity once the camera returns.
     */
    private boolean isCapFromOutside = false;

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The trailing l makes the final multiply long.
     */
    public static final long ONE_WEEK_TIMEMILLIS = 7 * 24 * 60 * 60 * 1000l;
    
    /**
     * Boolean extra read from the REQ_ID_FROM_PATCH result to set isFromPatch.
     */
    public static final String INTENT_FROM_PATCH = "OpenInterfaceActivity.from_patch_mode";
    
    Logger logger = Log4A.getLogger(TAG);

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getString returns null when onSaveInstanceState skipped the key because the path was
        // null.
        mCaptureFilePath = savedInstanceState.getString("mCaptureFilePath");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCaptureFilePath != null) {
            outState.putString("mCaptureFilePath", mCaptureFilePath);
        }
    }

    /**
     * Handles a new intent delivered to this running activity. It does not call setIntent, so
     * getIntent still returns the first one.
     */
    protected void onNewIntent(Intent intent) {
        queryIntentAction(intent);
    }

    /**
     * Only sets up the layout and preferences. Intent handling waits for onResume so it runs after
     * the logout check.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_interface);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        getActionBarHelper().hide();
    }

    /**
     * Routes the intent by action. A stream extra goes to image import, or to spreadsheet import
     * for VIEW with the Excel MIME type. INSERT or INSERT_OR_EDIT opens the camera or the contact
     * editor. The still-image camera action opens the camera. A plain VIEW goes to spreadsheet
     * import.
     */
    @SuppressWarnings("unchecked")
    private void queryIntentAction(Intent intent) {

        CardUtils.checkRootDirectory(getApplication());
        String action = intent.getAction();

        // With a stream extra but no usable list, for example SEND with a null stream, no branch
        // runs and nothing is imported.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            // Returns the incoming intent to the caller as an OK result.
            setResult(RESULT_OK, intent);
            ArrayList<Parcelable> mlist = null;

            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                mlist = intent
                        .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            } else if (Intent.ACTION_SEND.equals(action)) {
                Parcelable uri = intent
                        .getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    mlist = new ArrayList<Parcelable>();
                    mlist.add(uri);
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                String mimeType = intent.getType();
                if (mimeType != null
                        && mimeType.equals("application/vnd.ms-excel")) {
                    doImportFromExcel(intent);
                    return;
                }
            }

            if (mlist != null && mlist.size() > 0) {
                for (int i = 0; i < mlist.size(); i++) {
                    com.pelrofen.log.Logger.print(4601);
                }
                // When isImportLimit returns true no task starts, and the activity stays open
                // without a progress dialog.
                boolean flag = ((BcrApplication) getApplication()).isImportLimit(mlist, this);
                if (!flag) {
                    // mPDlg is still null on the first import. onPreExecute sets maxProgress
                    // again, and onCreateDialog applies it.
                    maxProgress = mlist.size();
                    if (mPDlg != null) {
                        mPDlg.setMax(maxProgress);
                    }
                    ImportPatchPhotoTask task = new ImportPatchPhotoTask(mlist);
                    task.execute();
                }
                return;
            }
        } else if (Intent.ACTION_INSERT.equals(action)
                || Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            Bundle bundle = intent.getExtras();
            // The camera opens when there are no extras, when the only extra is
            // finishActivityOnSaveCompleted, or for any plain INSERT. Only INSERT_OR_EDIT with
            // real contact data opens the editor and passes it the bundle.
            if (bundle == null
                    || (bundle.size() == 1 && bundle
                            .containsKey("finishActivityOnSaveCompleted"))
                    || Intent.ACTION_INSERT.equals(action)) {
                go2Capture();
                // Set after go2Capture, which only starts an activity, and before finishIfEnable
                // reads it.
                isCapFromOutside = true;
            } else {
                Intent it = new Intent(this, EditContactActivity2.class);
                it.putExtra("edit_contact_from", 5);
                it.putExtra("add_my_card", false);
                it.putExtra("group_id", -1L);
                it.putExtra("insert_contact_data", bundle);
                startActivity(it);
            }
            finishIfEnable();
        } else if (action != null
                && MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.endsWith(action)) {
            // 作为相机应用启动时直接进入拍照
            go2Capture();
            isCapFromOutside = true;
            finishIfEnable();
        } else if (Intent.ACTION_VIEW.equals(action)) {
            doImportFromExcel(intent);
        }

    }

    /**
     * Does nothing without a data URI. The import runs under the current account's id, and its
     * completion is reported as MSG_EXCEL_IMPORT_OVER through mHandler.
     */
    private void doImportFromExcel(Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        ImportFromExcel importExcel = ImportFromExcel.getInstance(this, mHandler);
        if (importExcel.isSupportFile(intent.getData())) {
            BcrApplication.AccountState as = ((BcrApplication) getApplication()).getCurrentAccount();
            importExcel.importContacts(as.getId(), intent.getDataString());
        } else {
            importExcel.showNotSupport();
        }
    }

    /**
     * The activity stays alive only when an outside caller asked for capture and the system camera
     * is used, because only then must it receive REQ_ID_CAPTURE_IMAGE. In every other case it
     * finishes right after starting the next screen.
     */
    private void finishIfEnable() {
        if (!isCapFromOutside || !isSysCameraEnable()) {
            finish();
        }
    }

    /**
     * Copies one image into storage, registers it with the media scanner, writes a thumbnail, and
     * inserts a card row, an image content row and an optional group row. patchCardFile and
     * patchCardId are set only once both rows exist, so a missing source or failed copy leaves
     * patchCardFile null.
     */
    private void saveTmpPatchImg2CardHolder(String orgPhotoFile) {

        patchCardFile = null;
        File orgFile = new File(orgPhotoFile);
        if (orgFile.exists()) {
            // The name is the date string followed by the previous card's id. For the first import
            // in a process, the id part is 0.
            String thumbName = CardUtils.getDateAsName() + patchCardId;
            String fileName = thumbName + ".jpg";
            String registerFileName = Const.BCR_IMG_STORAGE_DIR + fileName;

            thumbName = BCR_IMG_THUMBNAIL_FOLDER + thumbName;
            File destFile = new File(registerFileName);
            try {
                CardUtils.copyFile(orgFile, destFile);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            CardUtils.registerImageService(this, registerFileName);

            // get thumbnail file
            Bitmap b = null;
            try {

                // Decodes at one eighth of the width and height. A 3264×2448 photo becomes
                // 408×306, which is enough for a thumbnail and uses 1/64 of the memory.
                final int sampleSize = 8;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                b = BF.decodeFile(orgPhotoFile, opts);
                b = CardUtils.getCardThumbFromBitmap(this, b);
                if (b != null) {
                    CardUtils.storeBitmap(thumbName, b);
                    b.recycle();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (java.lang.OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
            ContentValues values = new ContentValues();
            values.put("card_source", 9);
            values.put("cloud_task_display", 1);
            values.put("recognize_state", 1);
            values.put("sync_state", -1);
            Uri mUri = getContentResolver().insert(
                    CardContacts.CardTable.CONTENT_URI, values);

            // The new card's id links the content row and the group row that follow.
            long id = ContentUris.parseId(mUri);

            values.clear();
            values.put("data1", registerFileName);
            values.put("data2", registerFileName);
            // The thumbnail path has no .jpg suffix, unlike the full image path stored in data1
            // and data2.
            values.put("data5", thumbName);
            values.put("contact_id", id);
            values.put("content_mimetype", 12);
            getContentResolver().insert(
                    CardContacts.CardContent.CONTENT_URI, values);

            patchCardFile = registerFileName;
            patchCardId = id;

            // insert into group
            long defId = settings.getLong("default_cate_id", -1L);
            if (defId >= 0) {
                values.clear();
                values.put("contact_id", id);
                values.put("group_id", defId);
                getContentResolver().insert(
                        CardContacts.CardRelation.CONTENT_URI, values);
            }
        }
    }

    /**
     * Compares canonical paths, so links and ".." are resolved before the test. The separator
     * suffix keeps a sibling such as ".../pkg2" from matching ".../pkg". An IOException counts as
     * inside, so callers skip that file.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir)
                    || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Checks free space on the data partition against 1 MiB (1,048,576 bytes) and shows a toast
     * when it is lower. For example, 200 free blocks of 4096 bytes is 819,200 bytes, so the toast
     * shows and the method returns false.
     */
    private boolean hasEnoughSpace() {
        boolean hasSpace = true;
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        if (blockSize * availableBlocks < 1024 * 1024) {
            Toast.makeText(this, R.string.low_mem, Toast.LENGTH_LONG).show();
            hasSpace = false;
        }
        return hasSpace;
    }

    /**
     * A logged-out account stops everything here, including intent handling. The first flag makes
     * sure the launching intent is handled once, not again when returning from the camera or
     * picker.
     */
    protected void onResume() {
        super.onResume();

        if (CardUtils.isAccountLogOut(this)) {
            IntroCardUtil.showNeedLoginDialog(this);
            return;
        }

        if (first) {
            final Intent intent = getIntent();
            if (intent != null) {
                queryIntentAction(intent);
            }
            first = false;
        }

        hasEnoughSpace();

        CardUtils.checkRootDirectory(getApplication());

        if (isFromPatch) {
            showPwdDialog();
        }

    }

    /**
     * Cleared after the first intent is handled in onResume.
     */
    boolean first = true;

    @Override
    protected void onStart() {
        super.onStart();
        // Media broadcasts carry a file: data URI, so the filter needs the "file" scheme to match
        // them. The receiver is registered here and removed in onStop.
        IntentFilter mFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        mFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        mFilter.addDataScheme("file");

        registerReceiver(mReceiver, mFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught and logged.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The system camera is used only when the user setting is on and CardUtils.hasEnoughSpace also
     * passes. Otherwise the in-app camera is used.
     */
    private boolean isSysCameraEnable() {
        return settings.getBoolean("setting_use_system_camera", false) 
                && CardUtils.hasEnoughSpace();
    }

    /**
     * The context must be an Activity because of the cast. When no camera app exists, the
     * exception is only logged and no result ever arrives.
     */
    public static void go2SystemCameraApp(Context context, String fileName,
            int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileUriHelper.getSafeUri(context, new File(fileName)));
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Keeps the most recent toast in mToast. The import task calls this through MSG_SHOW_TOAST
     * because it cannot show toasts from its worker thread.
     */
    public void displayToastMessage(String message){
        mToast = Toast.makeText(this,message, Toast.LENGTH_LONG);
        mToast.show();
    }
    
    /**
     * Same as the Activity version, but the result goes to the fragment's onActivityResult.
     */
    public static void go2SystemCameraApp(Fragment fragment, String fileName,
            int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileUriHelper.getSafeUri(fragment.getActivity(), new File(fileName)));
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * For any of the four media events, it logs mount or unmount and then re-creates the card
     * folders.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context,
                android.content.Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                logger.debug("SD card is umounted!");
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                    || action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                logger.debug("SD card is mounted!");
            }
            // 检查建立所需目录
            CardUtils.checkRootDirectory(getApplication());
        };
    };

    /**
     * Opens the viewer only for a non-null URI, and always clears the field afterwards.
     */
    private void viewImage() {
        if (mPickedImageUri != null) {
            Intent it = new Intent(this, ViewImageActivity.class);
            it.setData(mPickedImageUri);
            logger.debug(TAG, "Start viewImage activity by URI:" + mPickedImageUri);
            startActivity(it);

        }
        mPickedImageUri = null;
    }

    /**
     * A non-OK result clears isFromPatch and, for an outside capture, closes the activity. The
     * early return also skips the super call, which is reached only for OK results.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        logger.debug("onActivityResult resultCode=" + resultCode + " requestCode=" + requestCode);
        if (resultCode != RESULT_OK) {
            isFromPatch = false;
            if (requestCode == REQ_ID_CAPTURE_IMAGE && isCapFromOutside) {
                finish();
            }
            return;
        }
        switch (requestCode) {
        case REQ_ID_EXCHANGE_GUIDE: {
            break;
        }
        case REQ_ID_PICK_IMAGE: {
            // Picked images are used only while the SD card status is true. An unsupported format
            // gets a toast instead of the viewer.
            if (((BcrApplication) getApplication()).getSdCardStatus()) {
                if (data != null) {
                    try{
                        mPickedImageUri = data.getData();
                        if(FileFormatUtil.isSupportedFile(this, mPickedImageUri)) {
                            viewImage();
                        } else {
                            Toast.makeText(this, R.string.file_format_error, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch(NullPointerException e){
                        e.printStackTrace();
                    }
                }
            }
            logger.debug("Picked Image URI=" + mPickedImageUri);
            break;
        }
        case REQ_ID_FROM_PATCH: {
            if (data != null) {
                isFromPatch = data.getBooleanExtra(INTENT_FROM_PATCH, false);
            } else {
                isFromPatch = false;
                logger.debug("onActivityResult data null");
            }
            logger.debug("onActivityResult isFromPatch=" + isFromPatch);
            break;
        }
        case REQ_ID_CAPTURE_IMAGE: {
            // view image
            Uri u = null;

            // With EXTRA_OUTPUT set, camera apps often return no data. The code then falls back to
            // mCaptureFilePath, which was written before launch or restored from the saved state.
            if (data != null) {
                u = data.getData();
            }
            if (u != null) {
                go2ViewImage(this, u, false);
            } else {
                go2ViewImage(this, mCaptureFilePath, false);
            }

            if (isCapFromOutside) {
                finish();
            }
            break;
        }
        case REQ_ID_CAPTUE_IMAGE_BACK_TO_CARDHOLDER: {
            // The result of the in-app camera opens the main list. This activity is not finished
            // here.
            final Intent intent = new Intent(this,
                    ((BcrApplication) getApplication()).getTableMainClass());
            startActivity(intent);
            break;
        }
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the image viewer, marking the image as coming from the system camera rather than the
     * capture screen.
     */
    public static void go2ViewImage(Context context, Uri u, boolean isMyCard) {
        final Intent intent = new Intent(context, ViewImageActivity.class);
        intent.setData(u);
        intent.putExtra("add_my_card", isMyCard);
        intent.putExtra("from_capture_activity", false);
        intent.putExtra("capture_by_sys_camera", true);
        context.startActivity(intent);
    }

    public static void go2ViewImage(Context context, String fileName, boolean isMyCard) {
        final Uri u = Uri.parse("file://" + fileName);
        go2ViewImage(context, u, isMyCard);
    }
    
    /**
     * A managed dialog is created only once per id, so the maximum is applied again here on each
     * show to match the current import size.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case PROGRESS_DLG:
            if (mPDlg != null)
                mPDlg.setMax(maxProgress);
            break;
        case UPGRADE_PROGRESS_DLG:
            if (mUpgradePDlg != null)
                mUpgradePDlg.setMax(maxProgress);
            break;
        default:
            break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Builds the dialog for an id and returns null for unknown ids. The update dialog combines the
     * stored note and version, or uses the default text when either is missing.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case PROGRESS_DLG:
        	mPDlg = new ProgressDialogCompat(this);
            mPDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            mPDlg.setMessage(getString(R.string.import_ing));
            mPDlg.setCancelable(false);
            mPDlg.setProgress(0);
            mPDlg.setMax(maxProgress);
            dialog = mPDlg;
            break;
        case UPGRADE_PROGRESS_DLG:
            mUpgradePDlg = new ProgressDialogCompat(this);
            mUpgradePDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            mUpgradePDlg.setMessage(getString(R.string.upgrade_database));
            mUpgradePDlg.setCancelable(false);
            mUpgradePDlg.setProgress(0);
            mUpgradePDlg.setMax(maxProgress);
            dialog = mUpgradePDlg;
            break;
            
       case DIALOG_FIND_UPDATE:
            {
                String updateMsg;
                // The update offer UpdateDialogFragment stored last.
                String updateNote = settings.getString("key_app_update_note", null);
                String updateVersion = settings.getString("key_app_update_version", null);
                if(null !=  updateNote && null != updateVersion){
                    updateMsg = updateNote + " \n" + updateVersion;
                }else{
                    updateMsg = getString(R.string.default_msg_update);
                }
                
                dialog = new DialogHelper.Builder(this).setTitle(R.string.update)
                                                      .setMessage(updateMsg)
                        .setPositiveButton(R.string.alert_dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // A missing stored URL makes Uri.parse(null) throw
                                        // NullPointerException. That is caught, so the button then
                                        // does nothing.
                                        final String url = settings.getString("key_app_update_url", null);
                                        try {
                                            Intent i = new Intent(
                                                    Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(i);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_no, null)
                        .create();
                break;
            }
        default:
            break;
        }

        return dialog;
    }
    
    /**
     * Imports the shared items off the UI thread. Progress is sent as MSG_ID_IMPORT messages to
     * mHandler rather than through publishProgress. The result is the number of items not
     * imported.
     */
    class ImportPatchPhotoTask extends AsyncTask<Void, Integer, Integer> {
        private ArrayList<Parcelable> list = null;

        public ImportPatchPhotoTask(ArrayList<Parcelable> mlist) {
            list = mlist;
        }

        @Override
        protected void onPreExecute() {
            // 弹出提示对话框
            if (list != null) {
                maxProgress = list.size();
            }
            showDialog(PROGRESS_DLG);

        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (list != null) {
                final int size = list.size();
                int final_size = 0;
                // Each item is worth 100/size percent. With 4 items the step is 25, so after item
                // 2 the handler receives 50.
                final float step = 100.0f / size;
                int index = 0;
                for (Parcelable parcelable : list) {
                    // Checked before every item. Running out of space ends the whole import and
                    // returns 0, so no format-error toast follows. The toast about it goes through
                    // the handler.
                    if (!CardUtils.hasEnoughSpace()) {
                        mHandler.sendMessage(Message.obtain(mHandler,
                                MSG_SHOW_TOAST, getString(R.string.sdcard_full)));
                        return 0;
                    } else {
                        // process progress
                        index++;
                    }
                    
                    Uri uri = (Uri) parcelable;
                    if (uri != null) {                            
                        logger.debug(" uri=" + uri);
                        if (uri.getScheme().equalsIgnoreCase("file")) {
                            String path = uri.getPath();
                            path.toLowerCase();
                            // Unsupported files and files inside the app's data folder are
                            // skipped. They are not counted in final_size, so they add to the
                            // not-imported total.
                            if (FileFormatUtil.isSupportedFile(path) && !isInAppDataDir(path)) {
                                saveTmpPatchImg2CardHolder(path);
                                
                                final Intent intent = new Intent(OpenInterfaceActivity.this, 
                                        BCRService.class);
                                if (patchCardFile != null) {
                                    intent.putExtra("BCRService.cardId", patchCardId);
                                    intent.putExtra("BCRService.fileName", patchCardFile);
                                    startService(intent);
                                    final_size++;
                                }
                            }
                            mHandler.sendMessage(Message.obtain(mHandler, MSG_ID_IMPORT,
                                    (int) (index * step), 0));
                            // Skips the shared progress report at the end of the loop, since
                            // progress was just sent.
                            continue;
                        }
                        
                        try{
                            // For a content URI, it asks the provider for the file path in the
                            // DATA column and reuses that path like a file URI.
                            Cursor cursor = getContentResolver().query(uri,
                                 new String[] {
                                         Media.DATA,
                                         Media.MIME_TYPE
                                 }, null, null, null);
                             if (cursor != null) {
                                 String fileName = null;
                                 if (cursor.moveToFirst()) {
                                     fileName = cursor.getString(0);
                                     if (!FileFormatUtil.isSupportedFile(fileName)
                                             || isInAppDataDir(fileName)) {
                                         cursor.close();
                                         // The item is skipped here without a progress message.
                                         continue;
                                     }
                                 }
                                 logger.debug("File Name: ", fileName);
                                 cursor.close();
                                 if (fileName != null) {
                                     saveTmpPatchImg2CardHolder(fileName);
                                     
                                     final Intent intent = new Intent(OpenInterfaceActivity.this, 
                                             BCRService.class);
                                     if (patchCardFile != null) {
                                         intent.putExtra("BCRService.cardId", patchCardId);
                                         intent.putExtra("BCRService.fileName", patchCardFile);
                                         startService(intent);
                                         final_size++;
                                     }
                                 }
                             }
                        } catch(SecurityException e){
                            e.printStackTrace();
                        }
                    }
                    
                    // report progress
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_ID_IMPORT,
                                    (int) (index * step), 0));
                }
                // number of files that were not imported
                return size - final_size;
            }

            // With no list, the result is 0, which counts as all imported.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
                // Dismissing a dialog that is not showing throws IllegalArgumentException, which
                // is caught and logged.
                dismissDialog(PROGRESS_DLG);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // For a single shared item that failed, the activity just closes after the toast. With
            // several items, the flow continues to the card list.
            if (result > 0) {
                Toast.makeText(OpenInterfaceActivity.this,
                        R.string.file_format_error, Toast.LENGTH_SHORT).show();
                if (list.size() == 1) {
                    OpenInterfaceActivity.this.finish();
                    return;
                }
            }

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(OpenInterfaceActivity.this);

            // 保存默认显示类型：最新创建
            settings.edit()
                    .putInt("setting_sort_type", 1)
                    .putLong("setting_select_group_id", -1)
                    .commit();

            // isCardHolderProtected also loads pwdStr, which the unlock dialog needs.
            if (isCardHolderProtected()) {
                showPwdDialog();
            } else {
                Intent intent = new Intent(OpenInterfaceActivity.this,
                        ((BcrApplication)getApplication()).getTableMainClass());
                startActivity(intent);
                OpenInterfaceActivity.this.finish();
            }
        }
    }

    /**
     * The OK button is set not to dismiss the dialog automatically, so a wrong password keeps it
     * open. Only a match dismisses it, opens the main list and finishes. Cancel closes the
     * activity. The field and the checkbox are reset after every attempt.
     */
    private void showPwdDialog() {

        final View view = getLayoutInflater().inflate(
                R.layout.group_editor_unlock, null);

        unlock_box = (EditText) view.findViewById(R.id.unlock_pwd_box);
        unlock_box.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.unlockCheckBox);

        final Dialog unLockDig = new DialogHelper.Builder(this)
                .setTitle(R.string.input_pwd_hint).setView(view)
                .setButtonDismiss(DialogInterface.BUTTON_POSITIVE, false)
                .setNegativeButton(R.string.cancle_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                unlock_box.setText("");
                                checkBox.setChecked(false);
                                finish();

                            }
                        })
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final String pwd = unlock_box.getText().toString();

                        if (pwd == null || !pwd.equals(pwdStr)) {
                            Toast.makeText(OpenInterfaceActivity.this,
                                    R.string.unlock_failed, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            dialog.dismiss();
                            
                            Intent intent = new Intent(OpenInterfaceActivity.this, ((BcrApplication)getApplication()).getTableMainClass());
                            startActivity(intent);
                            finish();
                        }
                        unlock_box.setText("");
                        checkBox.setChecked(false);

                    }
                }).create();

        // Toggles the field between hidden and visible password input.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    unlock_box.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    unlock_box.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });
        OpenInterfaceActivity.showSoftKeyboard(this, unlock_box);
        unLockDig.show();
    }

    /**
     * Loads the stored password into pwdStr. A value stored encoded is decoded. A non-blank value
     * stored plain is re-saved encoded with the flag set to 1, while pwdStr keeps the plain value
     * for this check. Any stored value, even a blank one, counts as protected.
     */
    private boolean isCardHolderProtected() {
        pwdStr = settings.getString("cardHolder_Password", null);
        boolean flag = true;
        if (pwdStr != null && pwdStr.trim().length() > 0) {
            if (settings.getInt("encript_cardHolder_Password", 0) == 1) {
                pwdStr = CardUtils.getCardHolderProcessPwd(pwdStr, false);
            } else {
                settings.edit()
                        .putString("cardHolder_Password", CardUtils.getCardHolderProcessPwd(pwdStr, true))
                        .putInt("encript_cardHolder_Password", 1)
                        .commit();
            }
        }
        if (pwdStr == null) {
            flag = false;
        }
        return flag;
    }

    /**
     * Waits 300 ms on a new Timer thread before asking for the keyboard, so the dialog window
     * exists by then.
     */
    public static void showSoftKeyboard(final Context context,
            final EditText editText) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    /**
     * Needs enough internal space first. The system camera writes to a date-named .jpg in the card
     * image folder. The in-app camera is started with code 14 and a flag asking it to return to
     * the card holder on success.
     */
    private void go2Capture() {
        if (CardUtils.hasEnoughInternalSpace()) {
            if (isSysCameraEnable()) {
                mCaptureFilePath = Const.BCR_IMG_STORAGE_DIR + "/"
                        + CardUtils.getDateAsName() + ".jpg";
                go2SystemCameraApp(this, mCaptureFilePath, REQ_ID_CAPTURE_IMAGE);
            } else {
                Intent i = new Intent();
                i.putExtra("INTENT_TO_CARD_HOLDER_AFTER_SUCCESS", true);
                CameraUtil.recognizeImage(this,
                        REQ_ID_CAPTUE_IMAGE_BACK_TO_CARDHOLDER, i);
            }
        } else {
            Toast.makeText(this, R.string.db_full_capture, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Runs on the thread that created the activity. It turns background messages into UI work, for
     * progress dialogs, toasts, closing a dialog and the end of a spreadsheet import.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int aMsg = msg.what;
            switch (aMsg) {
            case MSG_ID_IMPORT:
                if (mPDlg != null && mPDlg.isShowing()) {
                    // The percent is scaled to the dialog's range. With maxProgress 4, 50 percent
                    // gives 50 × 4 / 100 = 2. Integer division rounds down.
                    int progress = (msg.arg1 * maxProgress) / 100;
                    mPDlg.setProgress(progress);
                }
                break;
            case MSG_UPGRADE_DATABASE_PRG:
                if (mUpgradePDlg != null && mUpgradePDlg.isShowing()) {
                    int progress = (msg.arg1 * maxProgress) / 100;
                    mUpgradePDlg.setProgress(progress);
                }
                logger.debug("progress is " + msg.arg1);
                break;
            case MSG_SHOW_TOAST:
                String messageText = (String) msg.obj;
                displayToastMessage(messageText);
                break;
            case msg_id_complete_bcr_progress: {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                break;
            }
            case MSG_EXCEL_IMPORT_OVER:
                Intent intent = new Intent(OpenInterfaceActivity.this, 
                        ((BcrApplication)getApplication()).getTableMainClass());
                startActivity(intent);
                finish();
                break;
            default:
                break;
            }
        }
    };
    
    boolean rotating = false;
    TextView content = null;
}
