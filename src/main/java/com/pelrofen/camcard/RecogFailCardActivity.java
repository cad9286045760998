/*
 * Base screen for a card whose recognition failed: it shows the card image, its creation time and
 * an error reason, and offers manual input, retake and delete. Subclasses supply card loading,
 * state, button visibility, deletion and manual input. onResume calls loadCardInfo, initView,
 * updateCardState and updateButtonsVisibility in that order, so view lookups are redone on every
 * resume. Retake asks for the camera permission (request 123), opens either the system camera
 * (102) or the in-app capture (101), then passes the result path to handleCapturedPath and
 * finishes.
 */
package com.pelrofen.camcard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.encryptfile.BF;

import app.files.ImageIntents;
import app.files.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class RecogFailCardActivity extends ActionBarActivity implements
        View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    protected ImageView failCardImage;
    private TextView createDateText;
    private TextView failReasonText;
    private Button cloudCheckButton;
    private Button manualInputButton;
    private Button retakeButton;
    private Button deleteButton;
    /**
     * Gates the cloud-check button together with the application's isCloudCheckAvailable flag in
     * showRecognitionResult.
     */
    private boolean cloudCheckAllowed = true;
    protected long cardId;
    private Boolean cloudCheckShown = false;

    /**
     * Target file of the system-camera capture; it is saved in the instance state so it survives
     * the activity being recreated while the camera is open.
     */
    protected String imagePath;

    protected abstract boolean isDeleteAvailable();

    protected abstract void onDeleteClicked();

    protected abstract void loadCardInfo();

    protected abstract void updateCardState();

    protected abstract void updateButtonsVisibility();

    private void initView() {
        failCardImage = (ImageView) findViewById(R.id.image_fail_card);
        createDateText = (TextView) findViewById(R.id.textview_createdate);
        failReasonText = (TextView) findViewById(R.id.textview_fail_reason);
        cloudCheckButton = (Button) findViewById(R.id.ccheck_btn);
        manualInputButton = (Button) findViewById(R.id.manual_input_btn);
        retakeButton = (Button) findViewById(R.id.retake_btn);
        deleteButton = (Button) findViewById(R.id.delete_btn);

        // Starts from the application-wide availability flag; showRecognitionResult later hides it
        // and may show it again.
        cloudCheckButton.setVisibility(((BcrApplication) getApplication())
                .isCloudCheckAvailable() ? View.VISIBLE : View.GONE);

        cloudCheckButton.setOnClickListener(this);
        manualInputButton.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        if (isDeleteAvailable()) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Parses a millisecond timestamp string; if parsing fails, big stays 0 and the epoch is
     * formatted, in the device's default time zone.
     */
    String formatDate(String longTime) {
        long big = 0;
        try {
            big = Long.parseLong(longTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return s.format(new Date(big));
    }

    // visibility of cloud check, failReasonTexxt will be set here
    protected void showRecognitionResult(int errorCode, String createDate, boolean cardLimitEnabled, int source) {
        // Hidden first, so it stays visible only if one of the branches below re-shows it.
        cloudCheckButton.setVisibility(View.GONE);
        if (cardLimitEnabled) {
            if (source == 1) {
                // With the card limit on, the reason text is hidden for source 1 and shown for all
                // other sources.
                failReasonText.setVisibility(View.GONE);
            } else {
                failReasonText.setVisibility(View.VISIBLE);
            }
            int stringId = -1;
            // Codes are grouped by dropping the last digit: 2015 gives 201 and the 2012 message,
            // 2031 gives 203 and the 2033 message, and any other group gets the 2032 message.
            switch (errorCode / 10) {
                case 201:
                    stringId = R.string.c_cardview_message_2012;
                    break;
                case 202:
                    stringId = R.string.c_cardview_message_2022;
                    break;
                case 203:
                    stringId = R.string.c_cardview_message_2033;
                    break;
                default:
                    stringId = R.string.c_cardview_message_2032;
            }
            if (stringId != -1) {
                String errorText = getString(stringId);
                CardUtils.debug("RecogFailCardActivity", "ddebug fail errorText " + errorText);
                failReasonText.setText(errorText);
            } else {
                failReasonText.setVisibility(View.GONE);
            }
        } else {
            // judge errorcode
            if (errorCode / 10 == 100 && source == 1) {
                if (((BcrApplication) getApplication()).isCloudCheckAvailable() && cloudCheckAllowed) {
                    cloudCheckButton.setVisibility(View.VISIBLE);
                }
                cloudCheckShown = true;
            } else if (errorCode == 2
                    && ((BcrApplication) getApplication()).isCloudCheckAvailable()
                    && cloudCheckAllowed) {
                cloudCheckButton.setVisibility(View.VISIBLE);
            }
            failReasonText.setVisibility(View.GONE);
        }
        createDateText.setText(formatDate(createDate));
    }

    /**
     * No-op hook; subclasses override it to handle a captured image path for the card.
     */
    protected void handleCapturedPath(long cardId, String imagePath) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Both capture paths end the screen after handing the path over; 103 passes its
                // result straight through to this screen's caller.
                case 101:
                    // Request 101 comes from CameraUtil.captureImage, which returns the file path
                    // in the intent data.
                    handleCapturedPath(cardId, intent.getData().getPath());
                    finish();
                    break;
                case 102:
                    // For the system camera the path is not in the result intent, so the one
                    // chosen in openCamera (or restored in onCreate) is used.
                    handleCapturedPath(cardId, imagePath);
                    finish();
                    break;
                case 103:
                    setResult(resultCode, intent);
                    finish();
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.manual_input_btn) {
            onManualInputClicked();
        } else if (id == R.id.retake_btn) {
            String message = getString(com.pelrofen.camera.R.string.cc659_open_camera_permission_warning);
            // Only starts the permission flow; the camera opens from onRequestPermissionsResult
            // once request 123 reports the permission granted.
            PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, 123, true, message);
        } else if (id == R.id.delete_btn) {
            onDeleteClicked();
        }
    }

    protected abstract void onManualInputClicked();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the pending capture path before anything can read it in onActivityResult.
            imagePath = savedInstanceState.getString("imagePath", imagePath);
        }
        if (CardUtils.isTabletDevice(this)) {
            // On tablets the window goes through wrapDialog before setContentView.
            wrapDialog(getWindow());
        }
        setContentView(R.layout.fail_card);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            // Rechecks the permission itself rather than reading grantResults, and does nothing if
            // it is still denied.
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED) {
                openCamera();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCardInfo();
        initView();
        updateCardState();
        updateButtonsVisibility();
    }

    protected void openCamera() {
        // The "setting_use_system_camera" preference picks the flow, and its default is the in-app
        // capture.
        boolean systemCamera = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("setting_use_system_camera", false);
        if (systemCamera) {
            // A date-based file name under Const.BCR_IMG_STORAGE_DIR is stored in imagePath before
            // launching, so the 102 result can find the file.
            imagePath = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + ".jpg";
            ImageIntents.go2SystemCameraApp(this, imagePath, 102);
        } else {
            CameraUtil.captureImage(this, 101);
        }
    }

    protected void showCapturedImage(String imagePath, int orientation) {
        this.imagePath = imagePath;
        CardUtils.debug("RecogFailCardActivity", "path is " + this.imagePath);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Passes bounds-only options to BF.decodeFile, then reads the image's outWidth and
        // outHeight from them.
        opt.inJustDecodeBounds = true;
        BF.decodeFile(this.imagePath, opt);
        // Adjusts the rotation by image shape: a landscape file maps 90 to 180 and 270 to 0, and a
        // portrait file maps 0 to 90 and 180 to 270. Other values pass through unchanged.
        if (opt.outWidth > opt.outHeight) {
            switch (orientation) {
                case 90:
                    orientation = 180;
                    break;
                case 270:
                    orientation = 0;
                    break;
                default:
                    break;
            }
        } else {
            switch (orientation) {
                case 0:
                    orientation = 90;
                    break;
                case 180:
                    orientation = 270;
                    break;
                default:
                    break;
            }
        }
        Bitmap bitmap = CardUtils.loadBitmap(this.imagePath, new BitmapFactory.Options(),
                orientation);

        failCardImage.setImageBitmap(bitmap);
    }
}
