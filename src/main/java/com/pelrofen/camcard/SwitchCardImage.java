/*
 * Starts from an image the caller supplies or from a fresh camera shot, runs business-card
 * recognition on it, and hands the image and result to the image processing screen. Intent extras
 * decide the route: a photo path goes straight to RecognizeTask, while a camera request first
 * checks the permission and then opens either the system camera or the in-app capture screen.
 * Request codes tie each launched screen to its branch in onActivityResult. The image processing
 * screen's result is passed back unchanged to whoever started this activity.
 */
package com.pelrofen.camcard;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import app.files.FileTypeChecker;
import app.files.FileUriHelper;
import app.files.PermissionUtils;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.nativelib.BCREngine.BCRProgress;
import com.pelrofen.nativelib.BCREngine.ResultCard;

import java.io.File;

/**
 * 拍照或读取传入的图片后识别名片，然后跳转到图片调整页面。
 */

public class SwitchCardImage extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Read only when EXTRA_IS_TAKE_PHOTO is false; it must name an existing file or the activity
     * finishes with no result.
     */
    public static final String EXTRA_PHOTO_PATH = "EXTRA_PHOTO_PATH";
    /**
     * When true, the camera route is taken and EXTRA_PHOTO_PATH is ignored.
     */
    public static final String EXTRA_IS_TAKE_PHOTO = "EXTRA_IS_TAKE_PHOTO";
    /**
     * Set by startCapture for the system camera route and read back under request code 101, since
     * that camera writes to this file and returns no data.
     */
    private File photoFile = null;
    /**
     * Taken from the in-app capture result and forwarded to the image processing screen; it stays
     * 0 on the other routes.
     */
    private int rawImageRotation = 0;
    private Handler handler = new Handler();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code passed to PermissionUtils.checkPermission in onCreate.
            case 123:
                // The code checks the live permission state instead of grantResults, so an empty
                // result array from an interrupted request counts as a denial.
                if (PermissionChecker.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCapture();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flow runs only on first creation, so a recreated activity does not open the camera
        // or start recognition a second time.
        if(savedInstanceState==null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent it = getIntent();
                    boolean isTakePhoto = it.getBooleanExtra(EXTRA_IS_TAKE_PHOTO, false);
                    if (isTakePhoto) {
                    // The permission outcome comes back through onRequestPermissionsResult under
                    // code 123.
                    PermissionUtils.checkPermission(SwitchCardImage.this, Manifest.permission.CAMERA, 123, true,
                            getString(com.pelrofen.camera.R.string.cc659_open_camera_permission_warning));
                    } else {
                        String strImage = it.getStringExtra(EXTRA_PHOTO_PATH);
                        // An empty or missing path, or a path with no file, ends the activity
                        // without setting a result.
                        if (!TextUtils.isEmpty(strImage)) {
                            File file = new File(strImage);
                            if (file.exists()) {
                                new RecognizeTask(SwitchCardImage.this, Uri.fromFile(file)).execute(new String[0]);
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    }
                }
            }, 500L);
        }
    }

    void startCapture() {
        final Context context = this;
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
        // This preference picks the camera: true uses the system camera app (code 101), and the
        // default false uses the in-app capture screen (code 100).
        boolean useSystemCamera = sf.getBoolean("setting_use_system_camera", false);
        if (useSystemCamera) {
            photoFile = new File(Const.DIR_TMP, CardUtils.getDateAsName() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            Uri uri = FileUriHelper.getSafeUri(context, photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            CCEUtils.startActivityIntentForResult(this, intent, 101);
        } else {
            ImageRecognizeLauncher.captureImage(this, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancel from any of the three launched screens ends this activity as cancelled before
        // the request code is looked at.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        switch (requestCode) {
            case 100:
                if (intent == null) {
                    finish();
                    return;
                }
                Uri uri = intent.getData();
                if (uri == null) {
                    finish();
                    return;
                }

                try {
                    // Only 0 and -1 are rejected, each with its own message; any other return
                    // value lets processing go on.
                    final int checkRet = FileTypeChecker.isSupportedFile(this, uri);
                    if (checkRet == 0) {
                        Toast.makeText(this, R.string.CC61_jpeg_error,
                                Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    } else if (checkRet == -1) {
                        Toast.makeText(this, R.string.CC61_pic_error,
                                Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    rawImageRotation = intent.getIntExtra("EXTRA_RAW_IMAGE_ROTATION", 0);
                    // Built by string concatenation, unlike the File(parent, child) form in
                    // startCapture, so the path is only valid if DIR_TMP ends with a separator.
                    final String pathTo = Const.DIR_TMP + CardUtils.getDateAsName() + ".jpg";
                    // Recognition and later steps work on this timestamped copy in DIR_TMP, not on
                    // the source behind the returned URI.
                    CardUtils.copyFile(CardUtils.getPathFromUri(this, uri), pathTo);
                    new RecognizeTask(this, Uri.fromFile(new File(pathTo))).execute(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            case 101:
                // An absent file means the system camera saved nothing, so the activity ends
                // without a result.
                if (photoFile != null && photoFile.exists()) {
                    uri = FileUriHelper.getSafeUri(this, photoFile);
                    new RecognizeTask(this, uri).execute(new String[0]);
                } else {
                    finish();
                }
                break;
            case 102:
                // Passes the image processing screen's data back to this activity's caller.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    private void openImageProcess(Uri uri, ResultCard resultCard) {
        Intent i = new Intent(this, ImageProcessFragment.Activity.class);
        i.setData(uri);
        i.putExtra("what_is_it", true);
        i.putExtra("result_card_object", resultCard);
        i.putExtra("EXTRA_RAW_IMAGE_ROTATION", rawImageRotation);
        // Applied last, so any caller extra with the same key overrides the ones set above; for
        // example, an EXTRA_RAW_IMAGE_ROTATION in the launch intent replaces rawImageRotation.
        i.putExtras(getIntent());
        startActivityForResult(i, 102);
    }

    /**
     * Progress goes from the engine's onBCRProgress on the worker thread, through publishProgress,
     * to onProgressUpdate on the UI thread, where it moves the dialog bar.
     */
    private class RecognizeTask extends AsyncTask implements BCRProgress {
        private ProgressDialogCompat progressDialog = null;
        private Uri imageUri;
        private Context context;

        public RecognizeTask(Context context, Uri uri) {
            imageUri = uri;
            this.context = context;
            progressDialog = new ProgressDialogCompat(context);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
            progressDialog.setTitle(R.string.string_recog_progress_title);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        protected ResultCard recognizeCard(String... entity) {
            // The callback is registered only for this call and cleared afterwards, so the engine
            // stops reporting into this task once recognition returns.
            BCREngine.setBCRProgressCallback(this);
            ResultCard resultCard = BCREngine.RecognizeCard(CardUtils.image2Bytes(CardUtils.getPathFromUri(context, imageUri)),
                    2);
            BCREngine.setBCRProgressCallback(null);
            return resultCard;
        }

        protected void showResult(ResultCard resultCard) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            openImageProcess(imageUri, resultCard);
        }

        protected void updateProgress(Integer... progress) {
            // The dialog's max is 100, so a reported step of 7 shows as 70.
            progressDialog.setProgress(progress[0] * 10);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Every execute call here passes new String[0], so the cast holds; recognizeCard does
            // not read the argument and uses imageUri instead.
            return recognizeCard((String[]) params);
        }

        @Override
        public int onBCRProgress(int recogProgress) {
            publishProgress(new Integer[]{recogProgress});
            return 1;
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((ResultCard) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[]) progress);
        }
    }
}
