/*
 * Captures a card photo with the system camera and turns it into an editable card. onCreate picks
 * the image path and requests camera permission, and the permission callback launches the camera
 * app with request 100. onActivityResult then either shows a gesture lock first (request 101) or
 * starts RecognizeTask. RecognizeTask loads a preview, checks the image for a QR contact card,
 * runs BCREngine recognition and forwards the image and result to the image-processing editor. The
 * activity finishes itself whenever it hands off or a result is cancelled.
 */
package com.pelrofen.camcard.enterprise;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ImageProcessFragment;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.nativelib.QREngine;

import app.files.ImageIntents;
import app.files.PermissionUtils;

import app.util.CorpSettings;
import app.util.CardEntryLoader;

public class SysCameraActivity extends ActionBarActivity {
    ImageView imageView;
    Bitmap bitmap;
    ProgressBar progressBar;
    /**
     * Path the camera app writes to. It is saved in onSaveInstanceState so a recreated activity
     * still finds the photo.
     */
    String imagePath;
    /**
     * Set from INTENT_IS_BACK_IMG. Back images skip recognition entirely and go straight to the
     * editor.
     */
    boolean isBackImage = false;
    /**
     * Turned off when EXTRA_CARD_NUM is positive, so QR contact text then no longer cuts
     * recognition short.
     */
    boolean qrResultEnabled = true;
    /**
     * True while the gesture lock screen started with request 101 is showing.
     */
    private boolean isGesturePending = false;

    /**
     * Returns true only for text containing BEGIN:VCARD, X-IS-EXID or MECARD; it then opens
     * ExchangeResultActivity with the raw text and finishes this activity. Null or any other text
     * returns false, so card recognition continues.
     */
    protected boolean handleQrText(String text) {
        if (text == null) {
            return false;
        }
        if (text.contains("BEGIN:VCARD") || text.contains("X-IS-EXID") || text.contains("MECARD")) {
            Intent intent = new Intent(this, ExchangeResultActivity.class);
            intent.putExtra("EXTRA_VCARD", text);
            startActivity(intent);
            finish();
            return true;
        } else {
            return false;
        }
    }

    public boolean isHasStartGesturePasswordLockActivity() {
        return isGesturePending;
    }

    /**
     * Progress values travel through publishProgress to updateProgress on the UI thread, and the
     * final card reaches openEditor through onPostExecute.
     */
    class RecognizeTask extends AsyncTask implements BCREngine.BCRProgress {

        /**
         * params[0] is the image file; params[1] is an optional note appended to the result. A
         * back image returns null without reading either.
         */
        protected BCREngine.ResultCard doInBackground(String... params) {
            if (isBackImage) {
                return null;
            } else {
                String imgFile = params[0];
                // Decodes a preview with the limits 768 and 786432, then publishes -1 so the UI
                // shows it before recognition starts.
                bitmap = CardUtils.loadBitmap(imgFile, 768, 786432);
                publishProgress(new Integer[]{-1});
                BCREngine.ResultCard result = null;
                String qrText = QREngine.decodeFile(imgFile);
                // Returning null here makes openEditor do nothing, since the QR handler already
                // started the next screen.
                if (qrResultEnabled && handleQrText(qrText)) {
                    return result;
                }
                // Registers this task so that engine progress reaches onBCRProgress while
                // RecognizeCardFile runs.
                BCREngine.setBCRProgressCallback(this);
                result = BCREngine.RecognizeCardFile(imgFile, 2);
                CardEntryLoader.chineseConvert(result);
                BCREngine.BCRProgress progress = new BCREngine.BCRProgress() {

                    @Override
                    public int onBCRProgress(int progress) {
                        publishProgress(new Integer[]{progress});
                        return 1;
                    }

                };
                BCREngine.setBCRProgressCallback(progress);
                // Clearing the callback means the engine holds no reference to this task after
                // recognition returns.
                BCREngine.setBCRProgressCallback(null);

                // A supplied note forces result code 0, so openEditor keeps the recognized items
                // instead of swapping in an empty card.
                String qrComment = params[1];
                if (qrComment != null) {
                    result.appendQRNote(qrComment);
                    result.setResultCode(0);
                }
                // QR text that was not a contact card is kept as a note. A negative code is raised
                // to 0, while a code that is already non-negative is left unchanged.
                if (!android.text.TextUtils.isEmpty(qrText)) {
                    result.appendQRNote(qrText);
                    if (result.getResultCode() < 0) {
                        result.setResultCode(0);
                    }
                }

                return result;
            }
        }

        /**
         * Entry point for the raw AsyncTask; it casts the array to String[] and delegates to the
         * typed overload above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((String[]) params);
        }

        /**
         * Each engine step is published to the UI, and 1 is returned to the engine.
         */
        @Override
        public int onBCRProgress(int progress) {
            publishProgress(new Integer[]{progress});
            return 1;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            Integer[] intValues = (Integer[]) values;
            updateProgress(intValues);
        }

        // -1 means the preview bitmap is ready; other values are recognition steps
        protected void updateProgress(Integer... values) {
            if (values[0] == -1) {
                imageView.setImageBitmap(bitmap);
            }
            // The value is scaled by ten, so step 5 shows as 50; the -1 preview signal also passes
            // through here as -10.
            progressBar.setProgress(values[0] * 10);
        }

        @Override
        protected void onPostExecute(Object result) {
            BCREngine.ResultCard resultCard = (BCREngine.ResultCard) result;
            openEditor(resultCard);
        }

        /**
         * For a front image, a null result means the QR path already took over, so the method
         * returns. A negative code, meaning failed recognition, becomes an empty card with code 0
         * so the editor still opens.
         */
        protected void openEditor(BCREngine.ResultCard resultCard) {
            if (!isBackImage) {
                if (resultCard == null) {
                    return;
                }
                if (resultCard.getResultCode() < 0) {
                    resultCard = new BCREngine.ResultCard();
                    resultCard.setResultCode(0);
                    resultCard
                            .setItems(new BCREngine.ResultItem[]{});
                }

                Intent intent = new Intent(SysCameraActivity.this, ImageProcessFragment.Activity.class);
                // The launching intent's extras are copied first, so the keys set after them
                // override any duplicates.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                intent.putExtra("edit_contact_from", 2);
                intent.setData(Uri.parse("file://" + imagePath));
                // Sends the photo's rotation, read from the image file itself, so the editor can
                // orient the raw picture.
                intent.putExtra("EXTRA_RAW_IMAGE_ROTATION", CardUtils
                        .readPictureDegree(imagePath));
                intent.putExtra("imageFilePath", imagePath);
                intent.putExtra("result_card_object", resultCard);
                startActivity(intent);
                finish();
            } else {

                // Back images get the same extras and file URI, but no rotation and no result
                // card.
                Intent intent = new Intent(SysCameraActivity.this, ImageProcessFragment.Activity.class);
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                intent.putExtra("edit_contact_from", 2);
                intent.setData(Uri.parse("file://" + imagePath));
                intent.putExtra("imageFilePath", imagePath);
                startActivity(intent);
                finish();

            }
        }
    }

    void launchSystemCamera() {
        // Request code 100 ties the camera's result to onActivityResult.
        ImageIntents.go2SystemCameraApp(this, imagePath, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // The lock shows only when a local gesture password exists and the app went to the
                // background at least 30000 ms ago. For example, after 45 s away the lock opens
                // and recognition waits for request 101; after 10 s it starts at once.
                if (!TextUtils.isEmpty(CorpSettings.getLocalGesturePassword())
                        && System.currentTimeMillis() - MainApplication.lastWentToBackgroundTime >= 30000) {
                    Intent intent = new Intent(this, GesturePasswordLockActivity.class);
                    startActivityForResult(intent, 101);
                    isGesturePending = true;
                } else {
                    new RecognizeTask().execute(new String[]{imagePath, null});
                }
            } else if (requestCode == 101) {
                // Passing the lock resumes recognition of the same imagePath.
                isGesturePending = false;
                new RecognizeTask().execute(new String[]{imagePath, null});
            }
        } else {
            // Any non-OK result, whether from the camera or the lock screen, cancels and finishes.
            if (requestCode == 101) {
                isGesturePending = false;
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syscamera);
        imageView = (ImageView) findViewById(R.id.imageView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // A restored path takes priority so a photo taken before recreation is not lost. Otherwise
        // a new date-based .jpg name is built in the storage directory.
        if (savedInstanceState != null && savedInstanceState.getString("imagePath") != null) {
            imagePath = savedInstanceState.getString("imagePath");
        } else {
            imagePath = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName()
                    + ".jpg";
        }
        // set card num
        int cardNum = getIntent().getIntExtra("EXTRA_CARD_NUM", 0);
        isBackImage = getIntent()
                .getBooleanExtra("INTENT_IS_BACK_IMG", false);
        if (cardNum > 0) {
            qrResultEnabled = false;
        }
        // The camera is launched from onRequestPermissionsResult under request 123. If permission
        // is not granted there, nothing is launched.
        PermissionUtils.checkPermission(this, Manifest.permission.CAMERA,
                123, true,
                getString(R.string.cc659_open_camera_permission_warning));
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            if (PermissionChecker.checkSelfPermission(SysCameraActivity.this, Manifest.permission.CAMERA)
                    == PermissionChecker.PERMISSION_GRANTED) {
                launchSystemCamera();
            }
        }
    }
}
