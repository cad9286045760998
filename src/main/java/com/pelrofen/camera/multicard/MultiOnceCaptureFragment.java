/*
 * Runs a camera screen that finds several business cards in one shot, plus a gallery pick path.
 * Preview frames go one at a time to a background detector, which saves the latest card regions
 * with the preview size in fields and draws their outlines on the main thread. When a picture is
 * taken, onTaken scales those saved regions to the picture size, and handlePicture cuts out each
 * card, saves it as a JPEG and serializes the cards to JSON for MultiCardRecognizeListActivity.
 * The gallery button picks an image, optionally passes a gesture-password lock, then hands the URI
 * to ViewImageActivity and finishes the host. photoModule is fetched in onActivityCreated, and the
 * later lifecycle callbacks depend on it.
 */
package com.pelrofen.camera.multicard;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelrofen.camcard.BcrCaptureActivity;
import com.pelrofen.camcard.ViewImageActivity;
import com.pelrofen.camcard.enterprise.GesturePasswordLockActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camera.CameraAction;
import com.pelrofen.camera.CameraActivity;
import com.pelrofen.camera.CameraModule;
import com.pelrofen.camera.PhotoModule;
import com.pelrofen.camera.RotateImageView;
import com.pelrofen.camera.multi.CameraSharedPreference;
import com.pelrofen.camera.multi.FileUtils;
import com.pelrofen.camera.multi.PointUtils;
import com.pelrofen.camera.multi.PreMultiCardUtil;
import com.pelrofen.camera.multi.ProgressDialogFragment;
import com.pelrofen.camera.multi.SafeToast;
import com.pelrofen.camera.multi.ScanCard;
import com.pelrofen.camera.multi.ScannerEngineUtil;
import com.pelrofen.camera.multi.Size;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.nativelib.MultiCardDetector;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.widget.ProgressDialogCompat;

import app.files.FileTypeChecker;
import app.files.PhotoIntents;
import app.files.PermissionUtils;
import app.files.AndroidVersion;

import executor.AppExecutors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.pelrofen.log4a.Logger;

import app.util.CorpSettings;

import json.JsonConverter;

import app.context.AppContextHolder;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

/**
 * CameraAction supplies the onPreviewFrame, onTaken and setControlPanelGone callbacks overridden
 * here; View.OnClickListener serves the close and gallery buttons wired in initView.
 */
public class MultiOnceCaptureFragment extends Fragment implements CameraAction, View.OnClickListener {
    private String TAG = "MultiOnceCaptureFragment";
    /**
     * Holds the stored KEY_TAKE_PIC_ANIMATION flag after takePicBtnAnimation reads it, and becomes
     * true the first time that method records the animation.
     */
    boolean hasShowTakePicAnimation = false;
    private TopView topView;
    private CardViewLayout cardViewLayout;
    private TextView sixLimitTipTextView;
    PhotoModule photoModule = null;
    /**
     * Once true, onPreviewFrame drops every frame; nothing in this class sets it back to false.
     */
    private boolean isRecognizeAlbumStart = false;
    private static final int REQUEST_INPUT_GESTURE_PASSWORD = 111;
    /**
     * Shared by the Android 13+ photo picker and the older ACTION_PICK intent, so onActivityResult
     * handles both the same way.
     */
    private static final int REQ_ID_LOAD_CARD_FOR_MULTI_CAPTURE = 101;

    private ProgressDialogCompat mPDlg;
    private String mJpgFilePath;
    private Uri mPickImageUri;
    /**
     * Read from the fragment arguments and forwarded unchanged to the result list activity when it
     * is not null.
     */
    private PurchaseInfo mPurchaseInfo = null;

    // 是否正在识别中
    private volatile boolean isScanning = false;

    // 上次识别到的有效区域
    private int[] lastGoodRegions = null;
    /**
     * Always set to 90 by handleFrameProcessorCallback and passed to topView.draw with the
     * regions.
     */
    private int lastRotation = 0;
    // 上次识别内容的分辨率
    private int lastWidth = 0;
    /**
     * lastWidth and lastHeight are the preview resolution that lastGoodRegions was measured in;
     * onTaken needs them to map the regions onto the full picture.
     */
    private int lastHeight = 0;

    /**
     * Keeps a reference to the most recent frame handed to the detector.
     */
    private byte[] yuvBytes = null;
    /**
     * Time of the last frame that found at least one card; the main-thread drawing code uses it to
     * keep the outline for 500 ms after detection drops out.
     */
    private long lastGoodRegionsTimestamp = 0;

    /**
     * Main-looper handler used only to schedule and cancel hiding the six-card tip.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hides the six-card tip; showUpTo6Tips reposts it with a 1 s delay each time, so the tip
     * disappears 1 s after the last frame that found more than six cards.
     */
    Runnable cancelToastShowRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (sixLimitTipTextView != null) {
                    sixLimitTipTextView.setVisibility(View.GONE);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Set by showLoadingDialog and dismissed by dismissLoadingDialog when recognition ends.
     */
    ProgressDialogFragment progressDialogFragment = null;

    /**
     * Inflates the layout, reads the optional purchase info and binds the views. If the
     * application's base permission lacks "multi_shot", it shows the blocking upgrade dialog at
     * once.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_once, container, false);
        if (getArguments() != null) {
            mPurchaseInfo = (PurchaseInfo) getArguments().getSerializable("EXTRA_PURCHASE_INFO");
        }

        initView(view);

        if (!hasOpenMultiShotService()) {
            showOpenMultiShotServiceDialog();
        }

        return view;
    }

    /**
     * Looks up the overlay views and tip text, then registers this fragment as the click listener
     * for the close and gallery buttons.
     */
    private void initView(View view) {
        topView = view.findViewById(R.id.topview);
        cardViewLayout = view.findViewById(R.id.cardViewLayout);
        sixLimitTipTextView = view.findViewById(R.id.multi_once_six_limit_tip);
        mBtnClose = view.findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);

        mBtnGallery = view.findViewById(R.id.btn_gallery);
        mBtnGallery.setOnClickListener(this);
    }

    RotateImageView mBtnGallery;
    RotateImageView mBtnClose;

    /**
     * Stops the camera preview while the fragment is not visible; onStart starts it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (photoModule != null) {
            photoModule.stopPreview();
        }
        cancelTakePicAnimation();
    }

    /**
     * Casts the host to CameraActivity and its module to PhotoModule, so any other host type
     * throws here. onPause and onResume use photoModule without a null check and depend on this
     * having run.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            photoModule = (PhotoModule) ((CameraActivity) getActivity()).getCameraModule();
        }
    }

    /**
     * Takes the full picture only when the last preview frame found cards. With no regions it
     * shows the no-card toast, restarts the preview and returns. Otherwise it stops the preview
     * and converts the saved regions twice through PointUtils, from lastWidth×lastHeight to the
     * picture's width×height. One result gives tight points for drawing and the other gives wider
     * cut points for trimming. For example, 16 saved ints give two cards, so each array holds 16
     * values.
     */
    @Override
    public boolean onTaken(byte[] data, int width, int height) {
        if (lastGoodRegions == null || lastGoodRegions.length == 0) {
            reCapture();
            photoModule.resumeAlwaysPreview();
            return false;
        }

        LogAgent.action("CCB_CameraCardShot", "click_camera", LogAgent.json().add("type", "multiple").get());

        photoModule.stopPreview();

        Logger.LOGE(TAG, "onTaken" + "   " + width + " -- " + height);

        // Both overlays get the picture size, so later draw calls place points in picture
        // coordinates.
        final Size previewSize = new Size(width, height);
        topView.setPicSize(previewSize);
        cardViewLayout.setPicSize(previewSize);

        final int[] points = PointUtils.coverFloatToInt(PointUtils.coverPoints(lastGoodRegions, lastWidth, lastHeight, 0,
                width, height));
        final int[] cutPoints = PointUtils.coverFloatToInt(PointUtils.coverCutPoints(lastGoodRegions, lastWidth,
                lastHeight, 0, width, height));

        // Decoding, trimming and JPEG writing run on the background executor, which keeps them off
        // the main thread that delivered the picture.
        AppExecutors.get().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                handlePicture(data, points, cutPoints);
            }
        });

        return false;
    }

    @Override
    public void setControlPanelGone() {

    }

    /**
     * Stops the continuous preview callbacks; onResume resumes them.
     */
    @Override
    public void onPause() {
        super.onPause();
        photoModule.cancelAlwaysPreview();

    }

    /**
     * Clears card images drawn by an earlier shot, focuses at the screen centre, resizes both
     * overlays to the preview and resumes continuous frames. It then resets the capture state on
     * the host's PhotoModule so a new shot can be taken.
     */
    @Override
    public void onResume() {
        super.onResume();

        cardViewLayout.clear();
        if (getActivity() != null) {
            // The focus point is half the screen size; on a 1080×2340 screen that is (540, 1170).
            photoModule.performSurfaceFocusForMultiOnce(DisplayUtils.getScreenWidth(getActivity()) / 2, DisplayUtils.getScreenHeight(getActivity()) / 2);
        }
        photoModule.autoFocus();
        photoModule.updateMultiOnceViewSizeForCameraPreview(topView, false);
        photoModule.updateMultiOnceViewSizeForCameraPreview(cardViewLayout, false);

        photoModule.resumeAlwaysPreview();

        if (getActivity() != null) {
            CameraModule cameraModule = ((CameraActivity) getActivity()).getCameraModule();
            if (cameraModule instanceof PhotoModule) {
                ((PhotoModule) cameraModule).resetCapturing();
            }
        }
    }

    /**
     * Starts the preview that onStop stopped and shows the mode switch when the host is a
     * CameraActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        checkNeedShowRatingBarDialog();
        if (photoModule != null) {
            photoModule.startPreview();
        }
        if (getActivity() != null && getActivity() instanceof CameraActivity) {
            ((CameraActivity) getActivity()).setSwitchModeVisible(true);
        }
    }

    private void cancelTakePicAnimation(){
        if(getActivity() instanceof BcrCaptureActivity){
        }
    }

    private void checkNeedShowRatingBarDialog() {
        // 次数大于3 且 没有提交过用户体验
        if (CameraSharedPreference.getInt("KEY_MULTI_ONCE_COUNT") > 3
                && !CameraSharedPreference.getBoolean("KEY_SUBMIT_USER_EXPERIENCE")) {
            long lastClose = CameraSharedPreference.getLong("KEY_CLOSE_USER_EXPERIENCE");
            long now = System.currentTimeMillis();
        }
    }

    /**
     * Shows the guide once. Both the close icon and the OK button set KEY_GUIDE_MULTI_ONCE; the
     * close icon also records the close time. takePicBtnAnimation only acts after this flag is
     * set.
     */
    private void showMultiOnceGuideDialog() {
        if (CameraSharedPreference.getBoolean("KEY_GUIDE_MULTI_ONCE")) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide_multi_once, null);
        builder.setView(view);
        builder.setCancelable(false);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCloseUserExperienceDialog();
                CameraSharedPreference.putBoolean("KEY_GUIDE_MULTI_ONCE", true);
                dialog.dismiss();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraSharedPreference.putBoolean("KEY_GUIDE_MULTI_ONCE", true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Stores the current time in milliseconds under the key that checkNeedShowRatingBarDialog
     * reads back.
     */
    private void saveCloseUserExperienceDialog() {
        CameraSharedPreference.putLong("KEY_CLOSE_USER_EXPERIENCE", System.currentTimeMillis());
    }

    /**
     * 没啥用了。
     */
    private void stopPreviewAction() {
        isRecognizeAlbumStart = true;
    }

    /**
     * Processes at most one frame at a time. isScanning is set before the work is queued and
     * cleared in finally, so an exception in the detector does not block later frames. Frames that
     * arrive while one is in progress are dropped, not queued.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final int width, final int height) {
        if (getActivity() == null) {
            return;
        }

        if (data == null || width == 0 || height == 0) {
            return;
        }

        if (isScanning || isRecognizeAlbumStart) {
            return;
        }

        isScanning = true;
        AppExecutors.get().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleFrameProcessorCallback(data, width, height);
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    isScanning = false;
                }
            }
        });
    }

    /**
     * Runs on the worker thread and saves the frame and its size for onTaken. The detector fills
     * llResults with 8 ints per card; 120 ints leave room for 15 cards. With count 3, the first 24
     * ints are copied into lastGoodRegions.
     */
    private void handleFrameProcessorCallback(final byte[] data, final int width, final int height) {
        Logger.LOGD(TAG, "handleFrameProcessorCallback " + width + " -- " + height);
        Logger.LOGD(TAG, "TopView " + topView.getWidth() + " -- " + topView.getHeight());
        Logger.LOGD(TAG, "cardViewLayout " + cardViewLayout.getWidth() + " -- " + cardViewLayout.getHeight());

        this.yuvBytes = data;
        lastWidth = width;
        lastHeight = height;
        lastRotation = 90;

        int[] llResults = new int[120];
        long start = System.currentTimeMillis();
        int count = PreMultiCardUtil.get().detectMultiCardsPreview(data, width, height, 400, llResults);
        Logger.LOGD(TAG, "detectMultiCardsPreview  count:" + count + " -- " + (System.currentTimeMillis() - start));
        // The array is replaced on every frame, so a frame with no cards empties it, and a shot
        // taken then goes through reCapture.
        lastGoodRegions = new int[count * 8];
        System.arraycopy(llResults, 0, lastGoodRegions, 0, lastGoodRegions.length);

        if (count > 0) {
            lastGoodRegionsTimestamp = System.currentTimeMillis();
        }

        // View updates are posted to the main thread, using the count and size captured for this
        // frame.
        AppExecutors.get().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                showUpTo6Tips(count);

                if (count > 0) {
                    topView.draw(lastGoodRegions, width, height, lastRotation);
                } else {
                    // If the last good frame was at t=1000 ms, an empty frame at t=1300 keeps the
                    // outline and one at t=1600 clears it.
                    if (System.currentTimeMillis() - lastGoodRegionsTimestamp > 500) {
                        topView.clearLine();
                    }
                }

                takePicBtnAnimation(count);
            }
        });
    }

    /**
     * 引导已显示后首次识别到证件时，记录拍照按钮动画已显示
     * @param count 识别到的证件个数
     */
    private void takePicBtnAnimation(int count){
        // The assignment inside the condition loads the stored flag into the field. The write-back
        // happens only on the first frame with cards after the guide has been shown and before the
        // flag was stored.
        if(count > 0){
            if(CameraSharedPreference.getBoolean("KEY_GUIDE_MULTI_ONCE")
                    && (!(hasShowTakePicAnimation = CameraSharedPreference.getBoolean("KEY_TAKE_PIC_ANIMATION")))){
                hasShowTakePicAnimation = true;
                CameraSharedPreference.putBoolean("KEY_TAKE_PIC_ANIMATION", true);
                if(getActivity() instanceof BcrCaptureActivity){
                }
            }
        }
    }

    /**
     * 显示 识别到超过 6张 name card 按钮的提示
     */
    private void showUpTo6Tips(int count){
        // Only counts above six show the tip. Frames with seven cards at 0, 200 and 400 ms each
        // push the hide back, so the tip hides at 1400 ms.
        if(count > 6 && sixLimitTipTextView != null) {
            mainHandler.removeCallbacks(cancelToastShowRunnable);
            mainHandler.postDelayed(cancelToastShowRunnable, 1000);
            try {
                if (sixLimitTipTextView.getVisibility() != View.VISIBLE) {
                    sixLimitTipTextView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Casts the application context to MainApplication. A missing base permission counts as not
     * granted.
     */
    private boolean hasOpenMultiShotService() {
        Permission permission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
        if (permission == null) {
            return false;
        }
        return permission.getPermission("multi_shot");
    }

    /**
     * The dialog cannot be cancelled. In a BcrCaptureActivity its single button switches the host
     * to the other mode and re-enables the shutter; in any other host it only closes the dialog.
     */
    private void showOpenMultiShotServiceDialog() {
        LogAgent.trace("CCB_CameraCardShot", "mulit_card_shot_privilege", null);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_title)
                .setMessage(R.string.ccb_122_open_vip_for_multi_shot)
                .setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(getActivity() instanceof BcrCaptureActivity){
                            BcrCaptureActivity bcrCaptureActivity = (BcrCaptureActivity)getActivity();
                            bcrCaptureActivity.performGoToChangeMode();
                            if (photoModule != null) {
                                photoModule.setShutterBtnEnabled(true);
                            }
                        }
                    }}).create();
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * Close finishes the host. On Android 13 and later, Gallery opens the system photo picker,
     * which needs no storage permission. On older versions it requests read storage under code
     * 1324, which onRequestPermissionsResult matches before calling go2Gallery.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_close) {
            if (getActivity() != null) {
                getActivity().finish();
            }

        } else if (id == R.id.btn_gallery) {
            LogAgent.action("CCB_CameraCardShot", "click_album", null);

            if (AndroidVersion.isGteAndroidTiramisu()) {
                PhotoIntents.goPhotoPicker(this, REQ_ID_LOAD_CARD_FOR_MULTI_CAPTURE);
            } else {
                PermissionUtils.checkPermission(this, AndroidVersion.getReadStoragePermission(), 1324);
            }

        }
    }


    /**
     * Picks from the internal images store, limited to image types, under the same request code as
     * the photo picker.
     */
    void go2Gallery() {
        Intent intent4Gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent4Gallery.setType("image/*");
        CCEUtils.startActivityIntentForResult(this, intent4Gallery, REQ_ID_LOAD_CARD_FOR_MULTI_CAPTURE);
    }

    /**
     * A picked URI is kept in mPickImageUri, checked by FileTypeChecker (1 means supported, -1 and
     * any other value give different error toasts), then recognized. If a gesture password is set
     * and the app went to the background at least 30 000 ms ago, the lock screen comes first. For
     * example, 45 s in the background needs the lock, but 10 s does not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_ID_LOAD_CARD_FOR_MULTI_CAPTURE) {
                mPickImageUri = data.getData();
                int ret = FileTypeChecker.isSupportedFile(getActivity(), mPickImageUri);
                if (ret == 1) {
                    // 如果设置了手势密码，在打开卡片前先判断一下
                    if (!TextUtils.isEmpty(CorpSettings.getLocalGesturePassword()) &&
                            System.currentTimeMillis() - MainApplication.lastWentToBackgroundTime >= 30 * 1000) {
                        Intent intent = new Intent(getActivity(), GesturePasswordLockActivity.class);
                        startActivityForResult(intent, REQUEST_INPUT_GESTURE_PASSWORD);
                        ((BcrCaptureActivity)getActivity()).setHasStartGesturePasswordLockActivity(true);
                    } else {
                        galleryImage2Recognize(mPickImageUri);
                    }
                } else if (ret == -1) {
                    Toast.makeText(getActivity(), R.string.CC61_pic_error, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.CC61_jpeg_error, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_INPUT_GESTURE_PASSWORD) {
                ((BcrCaptureActivity)getActivity()).setHasStartGesturePasswordLockActivity(false);
                // Uses the URI saved before the lock screen was opened.
                galleryImage2Recognize(mPickImageUri);
            }
        } else {
            if (requestCode == REQUEST_INPUT_GESTURE_PASSWORD) {
                ((BcrCaptureActivity)getActivity()).setHasStartGesturePasswordLockActivity(false);
                // Leaving the lock screen without success closes the whole capture screen, not
                // just the pick.
                getActivity().finish();
            }else{
                super.onActivityResult(requestCode, resultCode, data);

            }
        }
    }

    /**
     * Only code 1324 is handled here. A grant opens the gallery. A denial with no rationale to
     * show, which means "don't ask again", opens the settings dialog; otherwise a short denial
     * toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 请求被中断时结果为空
        if (requestCode == 1324 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                go2Gallery();
            } else {
                if (!shouldShowRequestPermissionRationale(AndroidVersion.getReadStoragePermission())) {
                    CCEUtils.showPermissionDeniedNeverAskAgainDialog(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.ccb_permission_denied,
                            getString(R.string.ccb_storage)), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void galleryImage2Recognize(Uri mPickImageUri) {
        recognizeGalleryImageBySingleMode(mPickImageUri);
    }

    /**
     * Copies the host's intent extras onto the ViewImageActivity intent, sets the picked URI as
     * its data, then finishes the host so Back does not return to the camera. A null URI does
     * nothing.
     */
    private void recognizeGalleryImageBySingleMode(Uri uri) {
        if (uri != null) {
            Intent intentImage = new Intent(getActivity(), ViewImageActivity.class);
            Bundle extra = getActivity().getIntent().getExtras();
            if (extra != null) {
                intentImage.putExtras(extra);
            }
            intentImage.setData(uri);
            CardUtils.debug(TAG, "Start viewImage activity by URI:" + uri);
            startActivity(intentImage);

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Exceptions from dismiss are caught and printed, so a late dismiss does not crash the
     * callback.
     */
    private void dismissLoadingDialog() {
        if (getFragmentManager() != null && progressDialogFragment != null) {
            try {
                progressDialogFragment.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * The dialog cannot be cancelled and is shown only when a fragment manager is available, but
     * the field is set either way.
     */
    private void showLoadingDialog() {
        progressDialogFragment = ProgressDialogFragment.newInstance("\u6b63\u5728\u8bc6\u522b...", null, -1);
        progressDialogFragment.setCancelable(false);
        FragmentManager fragmentManager = getFragmentManager();
        if ( fragmentManager != null) {
            progressDialogFragment.show(fragmentManager, "ProgressDialogFragment");
        }
    }

    /**
     * Only onEnd acts: it closes the loading dialog and finishes the host unless the activity is
     * already destroyed.
     */
    private MultiCardRecognizeTask.MultiCardRecognizeProcessCallBack multiCardRecognizeProcessCallBack = new MultiCardRecognizeTask.MultiCardRecognizeProcessCallBack() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProcess(int progress) {

        }

        @Override
        public void onEnd() {
            dismissLoadingDialog();
            if (!CardUtils.isActivityDestroyed(getActivity())) {
                getActivity().finish();
            }
        }
    };

    /**
     * Recognizes one card. It deletes the card's earlier cut-out, pads the stored regions and
     * trims again from the card's full image at 1280. The result is encoded at quality 80 into a
     * new file, and the trimmed image is released. The card's full image and thread context are
     * released before the single-job recognize task starts, whose end callback finishes the host.
     */
    private void bcrAndJump2Edit(ScanCard card) {
        if (card == null) {
            return;
        }
        showLoadingDialog();
        int threadContext = card.getThreadContext();
        int imgReference = card.getImgReference();
        int[] regions = card.getRegions();
        CardUtils.deleteFile(card.getCardImagePath());
        PointUtils.paddingBorders(regions);
        System.out.println(Arrays.toString(regions));
        int rt = ScannerEngineUtil.trimOutImageS(threadContext, imgReference, regions, 1280);
        String fileName = FileUtils.getFileName(getContext(), 5);
        if (rt >= 0) {
            ScannerEngineUtil.encodeImageS(rt, fileName, 80, true);
            ScannerEngineUtil.releaseImageS(rt);
            card.setExpandImagePath(fileName);
        }
        card.releaseImgReference();
        card.destoryThreadContext();

        MultiCardRecognizeTask.Job job = new MultiCardRecognizeTask.Job();
        job.front = fileName;
        job.cardId = card.getCardId();
        List<MultiCardRecognizeTask.Job> jobs = new ArrayList<>();
        jobs.add(job);
        new MultiCardRecognizeTask(getActivity(), jobs, multiCardRecognizeProcessCallBack, 4).execute();
    }

    /**
     * Works on a new thread. It resolves the picked URI to a file path and copies the image to
     * storage under a date-based name. It then detects cards in the copy and builds one ScanCard
     * per card from a trimmed JPEG, as handlePicture does. The result goes to
     * jumpScanResultActivity. A null path ends the thread silently.
     */
    private void recognizeGalleryImageByMultiMode(final Uri uri) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ScanCard> scanCardList = new ArrayList<>();
                String filename = getImageFilenameFromURI(uri);
                if (filename != null) {

                    final List<MultiCardRecognizeTask.Job> jobs = new ArrayList<>();

                    mJpgFilePath = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + ".jpg";

                    File pickedFile = new File(filename);
                    File copyTarget = new File(mJpgFilePath);

                    try {
                        int angle = CardUtils.readPictureDegree(filename);
                        CardUtils.copyFile(pickedFile, copyTarget);
                        // Room for 12 cards of 8 ints each.
                        int[] borders = new int[96];

                        int yuv = ScannerEngine.decodeImageS(filename);
                        ScannerEngine.releaseImageS(yuv);
                        int pimg = ScannerEngine.decodeImageS(mJpgFilePath);
                        int threadcontext = ScannerEngine.initThreadContext();
                        long mLocalPointer = ScannerEngine.getImageStructPointer(pimg);
                        int retval = MultiCardDetector.detectMultiCardsImageS(mLocalPointer, 1, borders);
                        if (retval > 0) {
                            for (int i = 0; i < retval; ++ i) {
                                int[] tempBorder = new int[8];
                                System.arraycopy(borders, i * 8, tempBorder, 0, 8);
                                String outputPath = AppContextHolder.getAppContext().getExternalFilesDir("image")
                                        + "/card-trimout-" + System.currentTimeMillis() + ".jpeg";
                                int rt = ScannerEngine.trimOutImageS(threadcontext, pimg, tempBorder, 1280);
                                ScannerEngine.encodeImageS(rt, outputPath, 100, true);

                                // One contact row is inserted per card before recognition, and its
                                // id travels in the ScanCard.
                                long cardId = MultiCardRecognizeTask.insertContact(getActivity(), 39);

                                ScanCard card = new ScanCard();
                                card.setIndex(i);
                                card.setThreadContext(threadcontext);
                                card.setCardImagePath(outputPath);
                                card.setExpandImagePath(outputPath);
                                CardUtils.loadBitmap(outputPath);
                                card.setImgReference(pimg);
                                card.setSmallImgReference(rt);
                                card.setRegions(tempBorder);
                                card.setCardId(cardId);

                                scanCardList.add(card);
                            }
                            // The full image is released once every found card has been trimmed.
                            ScannerEngine.releaseImageS(pimg);

                        } else {
                            ScannerEngine.releaseImageS(pimg);
                        }
                        ScannerEngine.destroyThreadContext(threadcontext);

                        jumpScanResultActivity(scanCardList);

                    } catch (FileNotFoundException e) {
                        // The toast and finish are posted to the main handler, and both are
                        // skipped if the activity is already destroyed.
                        e.printStackTrace();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!CardUtils.isActivityDestroyed(getActivity())) {
                                    Toast.makeText(getActivity(), R.string.alert_dialog_title_no_file, Toast.LENGTH_LONG).show();
                                    getActivity().finish();
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (!CardUtils.isActivityDestroyed(getActivity())) {
                            getActivity().finish();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Each card is serialized to a JSON string for the intent extra. With at least one card, the
     * list activity is started on the main thread after 600 ms, with source 4 and the optional
     * purchase info, and the multi-once counter is increased. With no cards, reCapture runs
     * instead. Both paths do nothing if the fragment is detached by then.
     */
    private void jumpScanResultActivity(final List<ScanCard> scanCards) {
        final ArrayList<String> strings = new ArrayList<>();
        JsonConverter gson = new JsonConverter();
        for (ScanCard card : scanCards) {
            strings.add(gson.toJson(card));
        }

        Handler handler = new Handler(Looper.getMainLooper());
        if (strings.size() >= 1) {
            // 确保在主线程
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        Intent intent = new Intent(getContext(), MultiCardRecognizeListActivity.class);
                        intent.putExtra("EXTRA_MULTI_CARD_FROM", 4);
                        if (mPurchaseInfo != null) {
                            intent.putExtra("EXTRA_PURCHASE_INFO", mPurchaseInfo);
                        }
                        intent.putStringArrayListExtra("EXTRA_MULTI_CARD_SCAN_CARD", strings);

                        startActivity(intent);
                        // 多卡次数加1
                        saveMultiOnceCount();
                    }
                }
            }, 600);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        reCapture();
                    }
                }
            });
        }
    }

    /**
     * Shows the no-card toast. In a BcrCaptureActivity it restarts the preview and re-enables the
     * shutter, and in any CameraActivity it shows the mode switch again. Exceptions are caught and
     * printed, so a detached fragment does not crash the caller.
     */
    private void reCapture() {
        try {
            SafeToast.makeText(getContext(), R.string.multi_once_no_found, Toast.LENGTH_SHORT).show();

            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof BcrCaptureActivity) {
                    CameraModule module = ((BcrCaptureActivity) activity).getCameraModule();
                    if (module instanceof PhotoModule) {
                        ((PhotoModule) module).startPreview();
                    }
                    if (photoModule != null) {
                        photoModule.setShutterBtnEnabled(true);
                    }
                }

                if (getActivity() != null) {
                    if ((getActivity() instanceof CameraActivity)) {
                        ((CameraActivity) getActivity()).setSwitchModeVisible(true);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     *
     * @param data 拍下来的图片数据
     * @param borders 上一帧返回的所有卡片边界
     * @param cutBorders 上一帧返回的扩大的边界
     */
    private void handlePicture(byte[] data, final int[] borders, final int[] cutBorders) {

        final List<ScanCard> scanCardList = new ArrayList<>();

        int threadcontext = ScannerEngine.initThreadContext();
        final int yuv = ScannerEngineUtil.decodeImageData(data);

        int borderLen = borders.length / 8;
        for (int i = 0; i < borderLen; ++i) {
            final int[] border = new int[8];
            final int[] trimOutBorders = new int[8];
            System.arraycopy(borders, i * 8, border, 0, 8);
            System.arraycopy(cutBorders, i * 8, trimOutBorders, 0, 8);
            // A negative result means the trim failed; no file, contact or ScanCard is made for
            // that group.
            final int rt = ScannerEngineUtil.trimOutImageS(threadcontext, yuv, trimOutBorders, 1280);
            if (rt >= 0) {
                final String filePath = AppContextHolder.getAppContext().getExternalFilesDir("image")
                        + "/card-trimout-" + System.currentTimeMillis() + ".jpeg";
                ScannerEngineUtil.encodeImageS(rt, filePath, 100, true);

                // 刷新识别到的界面
                AppExecutors.get().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            topView.clearLine();
                            Bitmap bmp = BitmapFactory.decodeFile(filePath);
                            if (bmp != null) {
                                cardViewLayout.draw(bmp, border);
                                bmp.recycle();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                long cardId = MultiCardRecognizeTask.insertContact(getActivity(), 39);

                ScanCard card = new ScanCard();
                card.setIndex(i);
                // Every card stores the same thread context and full image, so they stay allocated
                // after this method and are released later through the card.
                card.setThreadContext(threadcontext);
                card.setCardImagePath(filePath);
                card.setImgReference(yuv);
                card.setSmallImgReference(rt);
                card.setRegions(border);
                card.setCardId(cardId);

                scanCardList.add(card);
            }
        }
        // The shared image and context are released here only when no card kept a reference to
        // them.
        if (scanCardList.isEmpty()) {
            ScannerEngine.releaseImageS(yuv);
            ScannerEngine.destroyThreadContext(threadcontext);
        }
        jumpScanResultActivity(scanCardList);
    }

    /**
     * 只有正确识别再走拍摄流程的时候保存下一个多角次数
     */
    private void saveMultiOnceCount() {
        CameraSharedPreference.putInt("KEY_MULTI_ONCE_COUNT",
                CameraSharedPreference.getInt("KEY_MULTI_ONCE_COUNT") + 1);
    }

    /**
     * A file URI gives its path directly. A content URI is resolved through the DATA column of the
     * first row of a MediaStore query. Any other scheme, an empty cursor or a destroyed activity
     * returns null.
     */
    private String getImageFilenameFromURI(Uri uri) {
        String filename = null;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            filename = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            if (CardUtils.isActivityDestroyed(getActivity())) {
                return null;
            }
            ContentResolver resolver = getActivity().getContentResolver();
            Cursor cursor = resolver.query(uri, new String[] {
                    MediaStore.Images.ImageColumns.DATA
            }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    filename = cursor.getString(0);
                cursor.close();
            }
        }
        return filename;
    }
}
