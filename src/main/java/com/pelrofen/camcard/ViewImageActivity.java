/*
 * Shows an incoming image full screen and immediately starts recognition, first as a QR vCard and
 * otherwise as a business card. onCreate turns the intent URI into a local file path, copying the
 * file into the card image directory unless it came from the system camera. initViews then calls
 * onClick directly to begin recognition. A readable vCard or MECARD QR code goes to the exchange
 * result screen; otherwise RecognizeCardTask runs the card engine in the background and openEditor
 * forwards the result. Meanwhile the image is decoded at reduced size on a worker thread, and
 * pinch, double-tap and scroll gestures zoom and pan it.
 */
package com.pelrofen.camcard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.CCEditContactActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.nativelib.BCREngine.BCRProgress;
import com.pelrofen.nativelib.BCREngine.ResultCard;
import com.pelrofen.nativelib.BCREngine.ResultItem;
import com.pelrofen.nativelib.QREngine;
import com.pelrofen.view.ImageViewTouch;
import com.pelrofen.view.RotatableBitmap;

import eventlog.EventLogger;
import android.view.ScaleGestureDetector;
import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewImageActivity extends ActionBarActivity implements
        OnClickListener {
    Logger logger = Log4A.getLogger("ViewImageActivity");
    /**
     * Starts null on each onCreate and is set there to the file that is shown, recognized, deleted
     * on back, and passed to the editor.
     */
    private String imagePath;
    private ImageViewTouch imageView;

    private ProgressDialogCompat progressDialog; // 显示识别进度的对话框
    /**
     * Always set to true in onCreate, so openEditor goes to the image processing screen.
     */
    private boolean useImageProcessor;
    /**
     * Read from the from_capture_activity extra; if true, pressing back restarts recognition with
     * the original extras.
     */
    private boolean fromCapture;
    /**
     * EXIF rotation of the source image, read during the copy in onCreate and forwarded as
     * EXTRA_RAW_IMAGE_ROTATION.
     */
    private int imageRotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewimage);

        final Intent intent = getIntent();
        final Uri imageUri = intent.getData();
        logger.debug("" + imagePath + ";" + imageUri);
        // A null filePath means the URI is neither a file URI nor a content URI with a readable
        // MediaStore DATA column.
        if (imagePath == null && imageUri != null) {
            String filePath = getFilePathFromUri(imageUri);
            if (filePath != null) {
                // Images taken by the system camera are used in place; every other source is
                // copied to a timestamped file so the original is never changed or deleted.
                boolean fromCapture = intent.getBooleanExtra(
                        "capture_by_sys_camera", false);
                if (fromCapture) {
                    imagePath = filePath;
                } else {
                    imagePath = Const.BCR_IMG_STORAGE_DIR
                            + CardUtils.getDateAsName() + ".jpg";
                    File file = new File(filePath);
                    File imageFile = new File(imagePath);
                    try {
                        // Rotation is read from the source before copying; in the stream branch
                        // below it is read from the copy instead, because there is no source path.
                        imageRotation = CardUtils.readPictureDegree(filePath);
                        CardUtils.copyFile(file, imageFile);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        Toast.makeText(this,
                                R.string.alert_dialog_title_no_file,
                                Toast.LENGTH_LONG).show();
                        finish();
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                        finish();
                        return;
                    }
                }
            } else {
                // 从协议中获取
                imagePath = Const.BCR_IMG_STORAGE_DIR
                        +CardUtils.getDateAsName() + ".jpg";
                File imageFile = new File(imagePath);
                try {
                    CardUtils.copyFileByInputStream(getContentResolver().openInputStream(imageUri),
                                        imageFile);
                    imageRotation = CardUtils.readPictureDegree(imagePath);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    Toast.makeText(this,
                            R.string.alert_dialog_title_no_file,
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    finish();
                    return;
                }

            }
        }
        if (imagePath == null) {
            finish();
            return;
        }

        fromCapture = intent.getBooleanExtra("from_capture_activity", false);

        intent.getAction();

        PreferenceManager.getDefaultSharedPreferences(this);
        useImageProcessor = true;

        if (imagePath == null) {
            logger.debug("No file has specified error!");
            Toast.makeText(this, R.string.alert_dialog_title_no_file,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        File file = new File(imagePath);
        // A missing file shows dialog 2, whose OK button finishes the activity; the views are
        // never set up and recognition never starts.
        if (!file.exists()) {
            showDialog(2);
            return;
        }

        initViews();
        loadImage(imagePath);
    }

    /**
     * Runs on back press: deletes the file at imagePath, which for capture_by_sys_camera is the
     * source file itself, and, when started from the capture screen, relaunches recognition with a
     * copy of the original extras.
     */
    private void cleanupAndRecognize() {
        File file = new File(imagePath);
        if (file.exists()) {
            logger.debug("onKeyDown:delete the temporary jpg file");
            file.delete();
        }

        if (fromCapture) {
            Intent target = new Intent();
            Bundle b = this.getIntent().getExtras();
            // This call dereferences b, so it expects the launching intent to carry extras
            // whenever from_capture_activity is true.
            CardUtils.debug(
                    "ViewImageActivity",
                    "b.getBoolean(Const.INTENT_TO_REGISTER, false)="
                            + b.getBoolean("INTENT_TO_REGISTER", false));
            target.putExtras(b);
            ImageRecognizeLauncher.recognizeImage(this, target);
        }
    }

    private String getFilePathFromUri(Uri uri) {
        String filePath = null;
        String schema = uri.getScheme();
        // Only file and content schemes produce a path; any other scheme returns null, and
        // onCreate falls back to copying from a stream.
        if ("file".equals(schema)) {
            filePath = uri.getPath();
        } else if ("content".equals(schema)) {
            Cursor query = getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    null);
            if (query != null) {
                // Only the first row's DATA column is used; an empty cursor leaves the path null.
                if (query.getCount() > 0 && query.moveToFirst()) {
                    filePath = query.getString(0);
                }
                query.close();
            }
        }

        return filePath;
    }

    private void loadImage(final String path) {
        // Clears the view's extra zoom and pan before the new bitmap arrives, so it starts
        // unzoomed.
        imageView.mSuppMatrix.reset();
        imageView.setImageMatrix(imageView.getImageViewMatrix());

        // A one-thread executor decodes off the UI thread; shutdown right after execute lets the
        // queued decode finish and then ends the thread.
        ExecutorService loader = Executors.newFixedThreadPool(1);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BF.decodeFile(path, options);
                    int maxLength = Math.max(options.outHeight, options.outWidth);
                    // Integer division gives a coarse downsample: a 3264 by 2448 image gives 3264
                    // / 800 = 4, and any side under 800 gives 0, which is raised to 1.
                    int sampleSize = maxLength / 800;
                    if (sampleSize < 1) {
                        sampleSize = 1;
                    }

                    options.inSampleSize = sampleSize;
                    // RGB_565 uses two bytes per pixel instead of four, lowering the risk of the
                    // OutOfMemoryError caught below.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = false;
                    options.inJustDecodeBounds = false;
                    final Bitmap BP = BF.decodeFile(path, options);
                    if (BP != null) {
                        logger.info("Set the image here..." + BP.getWidth());
                        // Skips the UI update if the activity was destroyed while decoding.
                        if (!ViewImageActivity.this.isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The bitmap must be handed to the view on the UI thread, so
                                    // it is posted back with runOnUiThread.
                                    imageView.setImageRotateBitmapResetBase(new RotatableBitmap(BP),
                                            true);
                                }
                            });

                        }
                    }

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    logger.error("oom", e);
                }
            }
        });
        loader.shutdown();
    }

    @Override
    public void onBackPressed() {
        cleanupAndRecognize();
        super.onBackPressed();
    }

    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;

    private void setupGestures() {
        View workspace = findViewById(R.id.view_image);
        gestureDetector = new GestureDetector(ViewImageActivity.this,
                new GestureListener());
        scaleDetector = new ScaleGestureDetector(ViewImageActivity.this,
                new ScaleListener());
        final OnTouchListener gestureListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return false;
            }
        };
        // The listener always returns true and so consumes every touch. The gesture detector gets
        // events only while no pinch is in progress, so a pinch is not also taken as a scroll or
        // double-tap.
        workspace.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                gestureListener.onTouch(v, ev);

                scaleDetector.onTouchEvent(ev);

                if (!scaleDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(ev);
                }
                return true;
            }
        });
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float scale = detector.getScaleFactor();
            if ((Float.valueOf(scale)).isNaN()) {
                return false;
            }
            // The target is an absolute zoom: at scale 1.0 a factor of 1.03 gives 1.03, which
            // snaps to 1, and a factor of 0.9 gives 0.9, which is refused, so pinching never
            // shrinks the image below its base size.
            float deltaScale = scale * imageView.getScale();

            if (deltaScale > 1f && deltaScale < 1.05) {
                deltaScale = 1;
            }
            if (deltaScale < 1) {
                return false;
            }
            imageView.zoomTo(deltaScale);
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            final ImageViewTouch imageView = ViewImageActivity.this.imageView;
            // Double-tap toggles: above 2x it returns to 1x, otherwise it zooms to 3x around the
            // tapped point.
            if (imageView.getScale() > 2f) {
                imageView.zoomTo(1f);
            } else {
                imageView.zoomToPoint(3f, e.getX(), e.getY());
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ImageViewTouch imageView = ViewImageActivity.this.imageView;
            // Panning happens only when zoomed in. The distances are negated because
            // GestureDetector reports previous minus current position, while the view expects the
            // amount the content moves.
            if (imageView.getScale() > 1F)
                imageView.postTranslateCenter(-distanceX, -distanceY);
            return true;
        }
    }

    public void checkApiOrStartActivity(Intent intent) {
        startActivity(intent);
    }

    /**
     * from is 3 for work-team use and 7 otherwise; both calls in this file pass false, so 7 is
     * sent.
     */
    void openEditor(final boolean bWorkteam, final ResultCard resultCard) {
        Intent intent = null;
        int from;
        if (bWorkteam) {
            from = 3;
        } else {
            from = 7;
        }
        if (useImageProcessor) {
            intent = new Intent(this,
                    ImageProcessFragment.Activity.class);
            Bundle b = getIntent().getExtras();
            if (b != null)
                intent.putExtras(b);
            intent.putExtra("edit_contact_from", from);
            intent.setData(Uri.parse("file://" + imagePath));
            intent.putExtra("imageFilePath", imagePath);
            intent.putExtra("EXTRA_RAW_IMAGE_ROTATION", imageRotation);
            intent.putExtra("from_capture_activity", fromCapture);
            intent.putExtra("result_card_object", resultCard);
        } else {
            // The engine's rotation is inverted before scaling, so 90 becomes 270 and 0 stays 0;
            // the image at imagePath is overwritten.
            int rot = resultCard.getRotation();
            if (rot != 0) {
                rot = (360 - rot);
            }
            CardUtils.scaleBitmap1536(imagePath, rot, imagePath, false);
            intent = new Intent(this,
                    CCEditContactActivity.class);
            intent.putExtra("edit_contact_from", from);
            intent.putExtra("image_path", imagePath);
        }
        // The launch extras are applied after the specific extras, so a key of the same name in
        // the original intent, such as edit_contact_from, replaces the value set above.
        Bundle b = getIntent().getExtras();
        if (b != null)
            intent.putExtras(b);
        checkApiOrStartActivity(intent);
        // The next screen is started before this one finishes, so back from it skips this viewer.
        finish();
    }

    void initViews() {
        imageView = (ImageViewTouch) findViewById(R.id.view_image);
        View recogCardButton = findViewById(R.id.recogCardBtn);
        recogCardButton.setOnClickListener(this);
        // The button is hidden and clicked in code, so recognition starts as soon as the views
        // exist, without any user action.
        recogCardButton.setVisibility(View.GONE);
        // 直接处理
        onClick(recogCardButton);
        setupGestures();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recogCardBtn) {
            EventLogger.print(4601);
            // Removing the listener means recognition is started at most once per screen.
            v.setOnClickListener(null);
            decodeQrCode();
        }
    }

    void decodeQrCode() {
        // QR decoding runs on the UI thread; its text is kept even when it is not a contact,
        // because recognizeQrOrCard appends it to the card result.
        String qrVCard = QREngine.decodeFile(imagePath);
        if (qrVCard != null
                && (qrVCard.contains("BEGIN:VCARD") || qrVCard
                .contains("MECARD"))) {
            Intent intent = new Intent(this, ExchangeResultActivity.class);
            intent.putExtra("EXTRA_VCARD", qrVCard);
            startActivity(intent);
            finish();
        } else {
            recognizeQrOrCard(qrVCard);
        }
    }

    private void recognizeQrOrCard(String qrVCard) {
        RecognizeCardTask recTask = new RecognizeCardTask();
        // The two strings are read back by position in recognizeCard: index 0 is the image path
        // and index 1 is the QR text, which may be null.
        recTask.execute(new String[]{imagePath, qrVCard});
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1: {
                // Created on the first showDialog(1) and reused on later calls, so progressDialog
                // is set before onPreExecute calls setProgress.
                progressDialog = new ProgressDialogCompat(this);
                progressDialog.setCancelable(false);
                progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
                progressDialog.setTitle(R.string.string_recog_progress_title);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                return progressDialog;
            }

            case 2: {
                return new DialogHelper.AlertDialogBuilder(this)
                        .setTitle(R.string.alert_dialog_title_no_file)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();
                                    }
                                }).create();
            }
        }
        return super.onCreateDialog(id);
    }

    class RecognizeCardTask extends AsyncTask implements BCRProgress {
        protected ResultCard recognizeCard(String... entity) {
            BCREngine.setBCRProgressCallback(this);
            ResultCard resultCard = BCREngine.RecognizeCard(
                    CardUtils.image2Bytes(entity[0]),
                    2);
            BCREngine.setBCRProgressCallback(null);
            // Any QR text, even non-contact text, is added to the card as a note and forces result
            // code 0, so the result is treated as a success.
            String qrText = entity[1];
            if (qrText != null) {
                resultCard.appendQRNote(qrText);
                resultCard.setResultCode(0);
            }
            return resultCard;
        }

        protected void onRecognitionDone(ResultCard resultCard) {
            try {
                // Wrapped so that a failure to dismiss the progress dialog does not stop the
                // hand-off to the editor.
                dismissDialog(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = getIntent();
            boolean addMyCard = intent.getBooleanExtra("add_my_card", false);
            // Unless add_my_card is set, a null or negative result is replaced by an empty
            // successful card, so the editor still opens with no fields filled.
            if (addMyCard == false
                    && (resultCard == null || resultCard.getResultCode() < 0)) {
                resultCard = new ResultCard();
                resultCard.setResultCode(0);
                resultCard.setItems(new ResultItem[0]);
            }
            if (resultCard.getResultCode() >= 0) {
                openEditor(false, resultCard);
            } else {
                // Reached only when add_my_card is true and the engine returned a negative code;
                // the editor then gets no card.
                openEditor(false,null);
            }
        }

        protected void updateProgress(Integer... progress) {
            // With max 100, a reported step of 4 shows as 40.
            progressDialog.setProgress(progress[0] * 10);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return recognizeCard((String[]) params);
        }

        @Override
        public int onBCRProgress(int recogProgress) {
            publishProgress(new Integer[]{recogProgress});

            return 1;
        }

        @Override
        protected void onPostExecute(Object result) {
            onRecognitionDone((ResultCard) result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the background recognition begins, and
            // its bar is reset to 0 for this run.
            showDialog(1);
            progressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[]) progress);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // XXX: Request to stop the recognition.
        BCREngine.cancelRecog();
    }
}
