/*
 * Recognises a business card or QR code, or a photo taken with the camera, for another app and
 * returns the result through setResult. onCreate reads the request extras and refuses a data Uri
 * inside the app's own data directory. It then picks a mode from the intent action and either
 * starts the camera or runs AllInOneTask at once; a camera picture comes back through
 * onActivityResult into the same task. The task recognises the image off the main thread, can
 * crop, enhance and store a copy as a contact, and reports progress in three stages. onPostExecute
 * sets the result and finishes, while engine callbacks poll isCanceled for a back press or a
 * finishing activity.
 */
package com.pelrofen.camcard.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.settings.UpdateDialogFragment;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.nativelib.QREngine;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class OpenRecognitionActivity extends Activity {
    public static final String TAG = "CaptureRecogActivity";
    
    /**
     * Intent actions accepted in onCreate; an intent with any other action gets no mode and starts
     * no task.
     */
    static final String ACTION_CAPTURE_CARD = "com.pelrofen.camcard.ACTION_CAM_REG";
    static final String ACTION_RECOG_CARD = "com.pelrofen.camcard.RECOG_CARD";
    static final String ACTION_RECOG_QR = "com.pelrofen.camcard.RECOG_QR";
    static final String ACTION_RECOG_TEXT = "com.pelrofen.camcard.RECOG_TEXT";
    
    /**
     * One flag byte per entry of Const.LANG_IDS; a byte equal to 1 switches that language on for
     * card recognition.
     */
    static final String EXTRA_LANGUAGES = "com.pelrofen.camcard.EXTRA_LANGUAGES";
    
    static final String EXTRA_CROPENHANCE = "com.pelrofen.camcard.EXTRA_CROPENHANCE";
    static final String EXTRA_SVAELOCAL = "com.pelrofen.camcard.EXTRA_SAVE_LOCAL";
    static final String EXTRA_RETURN_IMAGE = "com.pelrofen.camcard.EXTRA_RETURN_IMAGE";
    
    /**
     * The mode decides which engine doInBackground calls: the card engine for MODE_CARD and
     * MODE_CAPTURE, the QR decoder for MODE_QR.
     */
    final int MODE_CARD = 0;
    final int MODE_QR = 1;
    final int MODE_TEXT = 2;
    final int MODE_CAPTURE = 3;
    
    int mode;
    /**
     * File path of mImageUri, set by parseData and read by the task.
     */
    String mImagePath;
    Uri mImageUri;
    final int REQUEST_CAPTURE_IMAGE = 100;
    
    byte[] mLangIds = null;
    int[] mTextBorder;
    
    boolean mNeedCropEnhanceImage = false;
    boolean mNeedSaveLocal = false;
    /**
     * Read only for ACTION_CAPTURE_CARD; when set, the result intent also carries a file Uri of
     * the returned image.
     */
    boolean mNeedReturnImage = false;
    
    /**
     * Set by a back press or by task cancellation; the progress callbacks poll it through
     * isCanceled.
     */
    boolean mCanceld = false;
    
    ProgressBar mProgressBar;
    ImageView mCardImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.all_in_one);

        mCardImageView = (ImageView) findViewById(R.id.cardImageView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Options are read before the action is known; the text branch later clears two of them.
        mLangIds = intent.getByteArrayExtra(EXTRA_LANGUAGES);
        mNeedCropEnhanceImage = intent.getBooleanExtra(EXTRA_CROPENHANCE, false);
        mNeedSaveLocal = intent.getBooleanExtra(EXTRA_SVAELOCAL, false);
        
        Uri u = intent.getData();
        // The Uri is checked before parseData so a refused path never reaches mImagePath; the
        // caller gets RESULT_CANCELED and no task starts.
        if (u != null && isInsideAppData(u.getPath())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mImageUri = u;
        
        parseData();
        
        if (ACTION_CAPTURE_CARD.equals(action)) {
            // Capture runs the camera first; recognition starts only when onActivityResult gets
            // the picture.
            CameraUtil.captureImage(this, this.REQUEST_CAPTURE_IMAGE);
            mode = MODE_CAPTURE;
            // Only capture requests can ask for the image back.
            mNeedReturnImage = intent.getBooleanExtra(EXTRA_RETURN_IMAGE, false);
        } else if (ACTION_RECOG_CARD.equals(action)) {
            mode = MODE_CARD;
            showAndReg();
        } else if (ACTION_RECOG_TEXT.equals(action)) {
            mode = MODE_TEXT;
            // Text requests never crop, enhance or save a contact, whatever the extras said.
            mNeedSaveLocal = false;
            mNeedCropEnhanceImage = false;
            mTextBorder = intent.getIntArrayExtra(Intent.EXTRA_TEMPLATE);
            showAndReg();
        } else if (ACTION_RECOG_QR.equals(action)) {
            mode = MODE_QR;
            showAndReg();
        }
    }
    
    /**
     * Leaves mImagePath unchanged when there is no Uri, so the task needs a data Uri or a captured
     * picture first.
     */
    void parseData() {
        if (mImageUri!=null)
            mImagePath = mImageUri.getPath();
    }
    
    /**
     * Canonical paths resolve ".." segments and symbolic links, so a path that points into the
     * app's data directory through them is still caught. The separator appended to the base keeps
     * a sibling directory whose name merely starts with the data directory's name from matching.
     * When either path cannot be resolved the method answers true, which makes onCreate refuse the
     * request.
     */
    private boolean isInsideAppData(String path) {
        if (path == null) {
            return false;
        }
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return true;
        }
    }
    
    void showAndReg() {
        new AllInOneTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only a RESULT_OK capture starts recognition. A cancelled capture finishes with
        // RESULT_CANCELED; other request codes start nothing.
        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The captured picture's Uri replaces the one from the starting intent before the
                // task reads mImagePath.
                mImageUri = data.getData();
                parseData();
                showAndReg();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } 
    }
    
    @Override
    public void onBackPressed() {
        this.mCanceld = true;
        super.onBackPressed();
    }

    /**
     * True after a back press, after task cancellation or once the activity is finishing; the
     * engine callbacks turn this into their stop value.
     */
    boolean isCanceled() {
        return this.mCanceld || isFinishing();
    }
    
    /**
     * Parses the recognised vCard text and keeps only the first entry. It copies the processed
     * image into the card storage folder and lets CardUtils.syncFile pick the synced file name.
     * That name becomes the entry's photo and is registered for image sync, then the contact is
     * saved with id -1. An IOException is only printed.
     */
    void save(String result, String path) {
        try {
            List<?> cards = VCard.parse(result);
            
            VCardEntry entry = (VCardEntry) cards.get(0);
            if (entry != null) {
                ((BcrApplication)this.getApplication()).getCurrentAccount();
                String d=Const.BCR_IMG_SYNC_DIR;
                SyncUtil.ImageSyncOperation imgSync = new SyncUtil.ImageSyncOperation(this.getApplicationContext());
    
                // copy the image into the storage folder and register it for sync
                File f = new File(path);
                File dst = new File(Const.BCR_IMG_STORAGE_DIR+f.getName());
                com.pelrofen.camcard.CardUtils.copyFile(f, dst);
                String newName = com.pelrofen.camcard.CardUtils.syncFile(dst.getAbsolutePath(), null, d);
                entry.addPhoto(newName);
                
                imgSync.addFileLocal(null, newName);
                
                SyncUtil.saveContact(entry, -1L, this.getContentResolver(), this.getApplicationContext());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when OpenApiActivity.change2VCardBuilder gives no builder; a null text reaches
     * onPostExecute as RESULT_CANCELED.
     */
    static public String listToStr(BCREngine.ResultCard result) {
        VCardBuilder builder = OpenApiActivity.change2VCardBuilder(result);
        return builder == null ? null : builder.toString();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sends the caller package, the action and the vender string as analytics events, records a
     * screen view and stores the caller package under "OpenAPI_Caller". getCallingPackage gives
     * null when the activity was not started for a result.
     */
    void recordSource(String action) {
        String caller = getCallingPackage();
        GAUtil.trackEvent(this, "OpenApi", "caller", caller, 0L);
        GAUtil.trackEvent(this, "OpenApi", "action", action, 0L);
        GAUtil.trackEvent(this, "OpenApi", "vender", getString(R.string.vender), 0L);
        GAUtil.trackView(this, "/OpenAPI/OpenRecognitionActivity");
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("OpenAPI_Caller", caller).commit();
        UpdateDialogFragment.reportInBG(getApplicationContext(), null, null);
    }

    /**
     * image_path holds the image to return: the processed temp file when cropping or saving ran,
     * else the input path.
     */
    class AllInOneTask extends AsyncTask<Boolean, Integer, String> {
        String image_path;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Boolean... params) {
            String recognition_text = null;
            // The temp copy keeps the input file's name inside Const.CARD_TMP_FOLDER; the scanner
            // step overwrites it in place.
            String tmpFile = Const.CARD_TMP_FOLDER + new File(mImagePath).getName();
            int result = -1;
            
            Display display = getWindowManager().getDefaultDisplay();
            final int w = display.getWidth();
            final int h = display.getHeight();
            
             // Decodes a preview bounded by the shorter screen side and the screen pixel count. It
             // is posted to the ImageView because views may only be touched on the main thread.
             final Bitmap b =
                    com.pelrofen.camcard.CardUtils.loadBitmap(mImagePath, Math
                            .min(w, h), w * h);
             runOnUiThread(new Runnable() {
                    public void run() {
                         mCardImageView.setImageBitmap(b);
                    }
                });
             
            // recognize image file
            BCREngine.setBCRProgressCallback(new BCREngine.BCRProgress() {
                @Override
                public int onBCRProgress(int percent) {
                    publishProgress(1, percent);
                    return isCanceled() ? 0 : 1;
                }});
            
            int rotation = 0;
            if (mode == MODE_CAPTURE || mode == MODE_CARD) {
                BCREngine.ResultCard resultCard = new BCREngine.ResultCard();
                // collect the engine language ids whose flag is set
                byte[] langIds = mLangIds != null ? mLangIds : new byte[0];
                int language_num = 0;
                for (byte langFlag : langIds) {
                    if (langFlag == (byte)1) ++language_num;
                }
                int allLanguages[] = new int[language_num];
                int index = 0;
                for (int i = 0; i < langIds.length; i++) {
                    if (langIds[i] == (byte)1) {
                        allLanguages[index++] = Const.LANG_IDS[i];
                    }
                }
                // The engine language list is static state, so the previous list is saved and put
                // back right after recognition; a null mLangIds keeps the current list.
                int oldids[] = BCREngine.getLangs();
                BCREngine.setLangs(mLangIds == null ? oldids : allLanguages);
                result = BCREngine.RecognizeCardFile(mImagePath, resultCard, 0);
                BCREngine.setLangs(oldids);
                com.pelrofen.camcard.CardUtils.debug(TAG, "recognizeBusinessCardFromFile " + result);
                if( result >= 0 ) {
                    recognition_text = listToStr(resultCard);
                }
                // The card engine reports the rotation it found; it feeds the scaling step below.
                rotation = resultCard.getRotation();
            } else if (mode == MODE_QR) {
                recognition_text = QREngine.decodeFile(mImagePath);
                // The QR decoder returns only text, so null text stands for failure.
                result = recognition_text == null ? -1 : 0;
            }
            // Clears the stage-1 callback so it is not left installed after recognition.
            BCREngine.setBCRProgressCallback(null);
            if ( result < 0 ) {
                recognition_text = null;
            } else {
                // Saving locally needs the processed temp file too, so either flag runs this step
                // and tmpFile is written before save is called.
                if (mNeedCropEnhanceImage || mNeedSaveLocal) {
                    // The engine's rotation is turned into its complement to undo it: 90 becomes
                    // 270, 270 becomes 90, and 0 stays 0.
                    if (rotation != 0) {
                        rotation = 360 - rotation;
                        rotation %= 360;
                    }
                    // Each scanner call takes the per-thread context created here, which is
                    // destroyed once the image is written; its progress is reported as stage 2.
                    int context = ScannerEngine.initThreadContext();
                    ScannerEngine.setProcessListener(context, new ScannerEngine.ScannerProcessListener() {
                        @Override
                        public boolean onProcess(int sessionId, int progress) {
                            publishProgress(2, progress);
                            return isCanceled() ? false : true;
                        }});
                    // The image is scaled and rotated into tmpFile, then decoded, trimmed,
                    // enhanced and written back to tmpFile at quality 90.
                    com.pelrofen.camcard.CardUtils.scaleBitmap1024(mImagePath, rotation, tmpFile, false);
                    File f = new File(tmpFile);
                    com.pelrofen.camcard.CardUtils.debug(TAG, f.getAbsolutePath() + " " + f.isFile());
                    
                    int iref = ScannerEngine.decodeImageS(tmpFile);
                    com.pelrofen.camcard.CardUtils.debug(TAG, "decodeImageS " + iref);
                    result = ScannerEngine.trimImageS(context, iref, null);
                    com.pelrofen.camcard.CardUtils.debug(TAG, "trimImageS " + result);
                    result = ScannerEngine.enhanceImageS(context, iref, 1);
                    com.pelrofen.camcard.CardUtils.debug(TAG, "enhanceImageS " + result);
                    result = ScannerEngine.encodeImageS(iref, tmpFile, 90);
                    com.pelrofen.camcard.CardUtils.debug(TAG, "encodeImageS " + result);
                    
                    image_path = tmpFile;
                    ScannerEngine.destroyThreadContext(context);
                    
                }
                
                if( mNeedSaveLocal ) {
                    save(recognition_text, tmpFile);
                }
                if (null == image_path) {
                    image_path = mImagePath;
                }
                // Stage 3 fills the bar just before the result returns.
                publishProgress(3, 100);
            }
            return recognition_text;
        }

        @Override
        protected void onCancelled() {
            mCanceld = true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Primary progress spreads three stages over the bar: stage minus one times 30, plus a
            // third of the percent. Stage 2 at 60% gives 30 + 20 = 50; stage 3 at 100% gives 60 +
            // 33 = 93. The secondary bar shows the raw percent of the current stage.
            mProgressBar.setProgress((values[0]-1) * 30 + values[1]/3);
            mProgressBar.setSecondaryProgress(values[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result ends with RESULT_CANCELED; the activity finishes either way.
            if (result != null) {
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, result);
                if (mNeedReturnImage) {
                    if (null != image_path)
                        intent.setData(Uri.fromFile(new File(image_path)));
                }
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
