/*
 * Runs one android.hardware.Camera for still capture: it opens the camera on resume, sets focus,
 * flash, preview and picture sizes from CameraSetting, shows the preview on a SurfaceView and
 * releases the camera on pause. Shutter presses and touches go to FocusManager, which calls back
 * into autoFocus and cancelAutoFocus; real or timed-out focus results come back through
 * onAutoFocus. takePicture hands the JPEG bytes to CameraAction through onPictureTaken, and
 * preview frames reach CameraAction through onPreviewFrame. init must run before
 * onResumeAfterSuper, because resume uses the activity, views and FocusManager that init stores.
 * Preview can start on a background executor, and that task in onResumeAfterSuper and the camera
 * release in onPauseAfterSuper both synchronize on the module instance.
 */
package com.pelrofen.camera;

import android.content.res.AssetFileDescriptor;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import executor.AppExecutors;
import com.pelrofen.log4a.Logger;

/**
 * One object receives the camera, surface, shutter, touch and focus-manager callbacks, so all of
 * them read and write the same fields below.
 */
public class PhotoModule implements CameraModule, SurfaceHolder.Callback, ShutterButton.OnShutterButtonListener,
        Camera.AutoFocusCallback, Camera.ShutterCallback, Camera.ErrorCallback, Camera.PictureCallback,
        Camera.PreviewCallback, View.OnTouchListener, FocusManager.Listener {

    private static final String TAG = "PhotoModule";
    /**
     * mCameraState holds one of these values: startPreview sets IDLE and stopPreview sets
     * PREVIEW_STOPPED. cancelAutoFocus and stopPreview skip their camera calls while it is
     * PREVIEW_STOPPED.
     */
    private static final int FOCUSING = 2;
    private static final int SNAPSHOT_IN_PROGRESS = 3;
    private static final int IDLE = 1;
    private static final int PREVIEW_STOPPED = 0;

    /**
     * Exact-match list read only by isSamsungGalaxyNarrowScreen.
     */
    @Deprecated
    private static final String[] SAMSUNG_GALAXY_S8_S9 = new String[]{"SM-G9500"};

    /**
     * Models, matched exactly against Build.MODEL, on which isContinuousFocusGood reports true.
     */
    private static final String[] CONTINUOUS_FOCUS_GOOG = new String[]{"Nexus 5X"};

    /**
     * These model lists are checked by isSamsung with exact, case-sensitive matches, but only
     * after the manufacturer check passes. A match makes checkSupportContinusPictureMode treat
     * continuous-picture as unsupported. The Note8 list also stops the second setParameters call
     * in updateCameraParameters.
     */
    private static final String[] SAMSUNG_GALAXY_NOTE8_MODLES = {"GT-N5100", "GT-N5110", "GT-N5120",
            "SM-T310", "SM-T311", "SM-T315"};

    private static final String[] SAMSUNG_GALAXY_NOTE2_MODLES = {"GT-N7100", "GT-N7105", "GT-N7100T",
            "GT-N7105T", "SPH-L900", "SCH-R950", "SGH-I317", "SGH-T889", "SCH-I605", "SGH-I317M",
            "SGH-T889V", "SHV-E250L", "SHV-E250K", "SHV-E250S", "SC-02E", "GT-N7102", "GT-N7102I",
            "SCH-N719", "GT-N7108", "GT-N7108D"};

    private static final String[] SAMSUNG_GALAXY_NOTE3_MODLES = {"N9006", "N9002", "N9009",
            "N9008", "N9008V", "N9008S", "N9005", "N900", "N900K", "N900L", "N900S", "N900A",
            "N900T", "N900V", "N900S"};

    private static final String[] SAMSUNG_GALAXY_NOTE4_MODLES = {"SM-N9100", "SM-N9106W",
            "SM-N9108V", "SM-N9108W", "SM-N9109W", "SM-N910H", "SM-N910C", "SCL24", "SC-01G",
            "SM-N910U", "SM-N910F", "SM-N910FD", "SM-N910FQ", "SM-N910S", "SM-N910K", "SM-N910L",
            "SM-N910A", "SM-N910P", "SM-N910R4", "SM-N910T", "SM-N910T1", "SM-N910V", "SM-N910W8",
            "SM-N910G", "SM-N910X"};

    private static final String[] SAMSUNG_GALAXY_S5_MODELS = {"SM-G800F", "SM-G870A", "SM-G900F",
            "SM-G900H", "SM-G900V", "SM-G900S", "SM-G900L", "SM-G9006V", "SM-G9009D", "SM-G9008V",
            "SM-G9098", "SM-G9008W"};

    /**
     * MULTI_ONCE makes changePictureSize and updateCameraParameters pick the largest supported
     * picture size. Every other mode uses getPreferedPictureSize.
     */
    private CameraMode currentMode = CameraMode.COMMON;
    final int[] BEST_PICTURE_SIZE = {1600, 1200};
    final float MIN_CARD_AREA = 1024f * 768f;
    /**
     * Strict lower bound for getPreferedPictureSize: 1600 x 1200 is 1,920,000 pixels, so a
     * 1600x1200 size itself is rejected.
     */
    final float MIN_PIC_AREA = 1600f * 1200f;
    /**
     * Keys are built as MANUFACTURER + "-" + MODEL and compared ignoring case. For a matching key,
     * a torch setting is downgraded to flash mode "on".
     */
    private final String[] TORCH_MODE_SHOULD_BE_DISABLED_MANUFACTURERMODEL_ARRAY = {
            "vivo-vivo X6D"};
    /**
     * For these manufacturer-model keys, MULTI_ONCE mode still uses the preferred picture size
     * instead of the largest one.
     */
    private final String[] SINGLE_PICTURE_SIZE = new String[]{"Xiaomi-MIX 2S"};

    private int mCameraState = PREVIEW_STOPPED;
    private ShutterButton mShutterButton = null;
    private SurfaceView mCameraPreview = null;
    private FocusIndicatorView mFocusView = null;
    private View mFocusIndicatorPanel = null;
    private Camera.Parameters mParameters = null;
    private Camera mCamera = null;
    private Camera.Size mPreviewSize = null;
    private CameraActivity mCameraActivity = null;
    private SurfaceHolder mSurfaceHolder = null;
    private CameraAction mCameraAction = null;
    private FocusManager mFocusManager = null;
    /**
     * Bound to the looper of the thread that constructs the module; it runs the focus timeout that
     * autoFocus posts.
     */
    private Handler mHandler = new android.os.Handler();
    /**
     * Opened in init and reopened on resume if it is null; onPauseAfterSuper closes it and clears
     * it.
     */
    private AssetFileDescriptor mSoundFd = null;
    private CameraStartListener mCameraStartListener = null;
    private int mCameraId = 0;
    /**
     * Recomputed each time the camera opens. When true, the focus paths use the continuous-picture
     * mode instead of FocusManager's manual continuous focus.
     */
    private boolean mIsSupportContinusPictureMode = false;
    /**
     * Computed by setDisplayOrientation and read through getPictureRotation and pictureRotation.
     */
    private int mPictureRotation = 0;
    /**
     * Set when a shutter press starts a focus, and cleared by onAutoFocus or resetCapturing. While
     * it is true, onShutterButtonFocus ignores new presses.
     */
    private boolean mShutterButtonFocusing = false;
    /**
     * Guards against overlapping shots. It is set by a shutter click or focus2Capture and cleared
     * at the end of onPictureTaken, even on failure.
     */
    private boolean mCapturing = false;
    /**
     * Makes onPreviewFrame do its start-up work on the first frame only. onPauseAfterSuper sets it
     * to true again, so the work repeats after each resume.
     */
    private boolean mFirstPreview = true;
    private OnShutterClickInterceptor shutterClickInterceptor;
    /**
     * One-shot callback stored by requestFocus; onAutoFocus runs it once and then drops it.
     */
    private Runnable mFocusCallback = null;

    public PhotoModule(CameraAction action) {
        mCameraAction = action;
    }

    /**
     * Returns true if the string-array resource lists Build.MODEL or Build.MANUFACTURER, ignoring
     * case. Otherwise camera 0 decides: it must face back and report canDisableShutterSound. With
     * no cameras and no list match, the result is false.
     */
    private boolean checkDisableShutterSound() {
        String[] list = mCameraActivity
                .getResources()
                .getStringArray(R.array.array_manual_close_shutter_sound);
        boolean isManualDisable = false;
        int count = list.length;
        for (int i = 0; i < count; i++) {
            if (list[i].toUpperCase().equalsIgnoreCase(Build.MODEL) || list[i].toUpperCase()
                    .equalsIgnoreCase(Build.MANUFACTURER)) {
                isManualDisable = true;
                break;
            }
        }
        // The CameraInfo check runs only when the resource list did not match and at least one
        // camera exists; getCameraInfo(0, ...) needs both.
        if (!isManualDisable && Camera.getNumberOfCameras() > 0) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
            return (cameraInfo.canDisableShutterSound && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        return isManualDisable;
    }

    /**
     * Must run after Camera.open and before updateCameraParameters, which reads the flag this
     * sets. Models matched by isSamsung are forced to false. On other devices a null list of
     * supported focus modes also gives false.
     */
    private void checkSupportContinusPictureMode() {
        Camera.Parameters p = null;
        p = mCamera.getParameters();
        Logger.LOGI(TAG, "checkSupportContinusPictureMode params is NULL ? " + (p == null));
        if (p != null) {
            if (isSamsung()) {
                mIsSupportContinusPictureMode = false;
            } else {
                List<String> supportedFocusModes = p.getSupportedFocusModes();
                mIsSupportContinusPictureMode = false;
                if (supportedFocusModes != null) {
                    mIsSupportContinusPictureMode = supportedFocusModes.contains(
                            "continuous-picture");
                }
            }
        }
        Logger.LOGI(TAG, "checkSupportContinusPictureMode params >> " + (p == null)
                + ", support >> " + mIsSupportContinusPictureMode);
    }

    private void closeShutterSound() {
        if (mCamera == null) {
            return;
        }
        enableShutterSound(false);
    }

    /**
     * Returns the camera's own answer. When there is no camera, or the call throws a
     * RuntimeException, it logs and reports false.
     */
    private boolean enableShutterSound(boolean enable) {
        if (mCamera != null) {
            try {
                return mCamera.enableShutterSound(enable);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Picks a divisor by range and then scales the result by 0.75 before truncating. Example: 50
     * falls in the >= 40 tier, 50 / 4 gives 12 on ints, and 12 x 0.75 = 9.0 returns 9. An input of
     * 12 gives 4, then 3.
     */
    private int getPrefferedExposureCompensation(int exposureCompensation) {
        float value = 0.0f;
        if (exposureCompensation >= 40) {
            value = exposureCompensation / 4;
        } else if (exposureCompensation >= 12) {
            value = exposureCompensation / 3;
        } else {
            value = exposureCompensation / 2;
        }
        int ret = (int) (value * 0.75);
        Logger.LOGI(TAG, "exposureCompensation " + ret);
        return ret;
    }

    /**
     * True only when continuous-picture is supported and the model is in CONTINUOUS_FOCUS_GOOG. If
     * so, focus2Capture and onShutterButtonFocus keep the continuous mode, and autoFocus switches
     * to it.
     */
    private boolean isContinuousFocusGood() {
        if (mIsSupportContinusPictureMode) {
            for (String m : CONTINUOUS_FOCUS_GOOG) {
                if (Build.MODEL.equals(m)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when the system locale's country is "jp" or its language is "ja". Both are
     * lowercased first, so "JP" also matches. Callers use this both to report whether muting is
     * allowed and to decide whether capture may mute the shutter.
     */
    private boolean isEnableCameraSoundBaseContry() {
        boolean enableCameraSoundBaseContry = true;
        Locale sysLocale = MultiLanguageUtil.getSysLocale();
        String language = sysLocale.getLanguage().toLowerCase();
        String country = sysLocale.getCountry().toLowerCase();
        if ("jp".equals(country) || "ja".equals(language)) {
            enableCameraSoundBaseContry = false;
        }
        return enableCameraSoundBaseContry;
    }

    /**
     * Exact, case-sensitive lookup. This and the four lookups below all work the same way over
     * their own list.
     */
    private boolean isGalaxyNote3(String model) {
        for (String m : SAMSUNG_GALAXY_NOTE3_MODLES) {
            if (model.equals(m)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGalaxyNote4(String model) {
        for (String m : SAMSUNG_GALAXY_NOTE4_MODLES) {
            if (model.equals(m)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGalaxyS5(String model) {
        for (String m : SAMSUNG_GALAXY_S5_MODELS) {
            if (model.equals(m)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNote2(String model) {
        for (String m : SAMSUNG_GALAXY_NOTE2_MODLES) {
            if (model.equals(m)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNote8(String model) {
        for (String m : SAMSUNG_GALAXY_NOTE8_MODLES) {
            if (model.equals(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty key returns false before the loop; TextUtils.equals compares the rest
     * exactly.
     */
    @Deprecated
    private boolean isSamsungGalaxyNarrowScreen(String manuFacturerModel) {
        if (TextUtils.isEmpty(manuFacturerModel)) {
            return false;
        }
        for (String m : SAMSUNG_GALAXY_S8_S9) {
            if (TextUtils.equals(manuFacturerModel, m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * setDisplayOrientation uses this exact manufacturer and model pair to turn a computed picture
     * rotation of 270 into 90.
     */
    private boolean isSamsungNexus10() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return "samsung".equals(manufacturer) && "Nexus 10".equals(model);
    }

    /**
     * Matches the manufacturer-model key ignoring case.
     */
    private boolean isSinglePictureSize(String manufacturerModel) {
        for (String s : SINGLE_PICTURE_SIZE) {
            if (manufacturerModel.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTorchModeShouldBeDisabled(String manufacturerModel) {
        if (TORCH_MODE_SHOULD_BE_DISABLED_MANUFACTURERMODEL_ARRAY == null) {
            return false;
        }
        for (String s : TORCH_MODE_SHOULD_BE_DISABLED_MANUFACTURERMODEL_ARRAY) {
            if (s.equalsIgnoreCase(manufacturerModel)) {
                return true;
            }
        }
        return false;
    }

    private void openShutterSound() {
        if (mCamera == null) {
            return;
        }
        enableShutterSound(true);
    }

    private void regainShutterSound() {
        enableShutterSound(true);
    }

    /**
     * Changes the cached mParameters in place. The mode stays set there even if setParameters
     * throws. cancelAutoFocus drops any focus lock left by an earlier autoFocus call so that
     * continuous focusing resumes. If the mode is already continuous-picture, nothing is sent to
     * the camera.
     */
    private void setContinuousFocusMode() {
        Camera.Parameters p = mParameters;
        if (p != null) {
            if (!TextUtils.equals(p.getFocusMode(), "continuous-picture")) {
                p.setFocusMode("continuous-picture");
                if (mCamera != null) {
                    try {
                        mCamera.setParameters(p);
                        mCamera.cancelAutoFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets the on-screen preview rotation and stores the rotation for saved pictures. Any failure,
     * including a null mCamera, is only logged and leaves the remaining steps undone.
     */
    private void setDisplayOrientation() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            int rotation = mCameraActivity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case (Surface.ROTATION_0): {
                    degrees = 0;
                    break;
                }
                case (Surface.ROTATION_90): {
                    degrees = 90;
                    break;
                }
                case (Surface.ROTATION_180): {
                    degrees = 180;
                    break;
                }
                case (Surface.ROTATION_270): {
                    degrees = 270;
                    break;
                }
            }
            // Both facings use the same formula; the + 360 keeps the value non-negative before the
            // modulo. Example: a sensor at 90 with the display at ROTATION_90 gives (90 - 90 +
            // 360) % 360 = 0.
            int displayRotation = (info.orientation - degrees + 360) % 360;
            mCamera.setDisplayOrientation(displayRotation);
            int rotation2 = (degrees + 45) / 90 * 90;
            // Back cameras add the display rotation and front cameras subtract it.
            // Example: sensor 90 with display at 270 gives 0 for back and 180 for front.
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation2 = (info.orientation + rotation2) % 360;
            } else {
                rotation2 = ((info.orientation - rotation2) + 360) % 360;
            }
            mPictureRotation = rotation2;
            Logger.LOGI(TAG, "AAAAAA  setDisplayOrientation: rotation: " + rotation2);
            // This check runs after the log line, so the log shows the value before the remap.
            if (isSamsungNexus10() && mPictureRotation == 270) {
                mPictureRotation = 90;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the configured focus mode only when it differs from the cached one and CameraSetting
     * reports it supported. A failed setParameters is logged, but the cached mParameters keeps the
     * new mode.
     */
    private void setFocusMode() {
        if (mParameters != null) {
            String _focusMode = CameraSetting.getFocusMode();
            if (!_focusMode.equals(mParameters.getFocusMode()) && CameraSetting.supported(
                    mParameters.getSupportedFocusModes(), _focusMode)) {
                mParameters.setFocusMode(_focusMode);
                if (mCamera != null) {
                    try {
                        mCamera.setParameters(mParameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Attaches the surface, re-applies the cached parameters and starts the preview. An exception
     * at any step is logged and skips the steps after it. surfaceCreated may call this from a
     * background thread.
     */
    private void setPreviewDisplayAndStartPreview(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
                if (mParameters != null) {
                    mCamera.setParameters(mParameters);
                }
                startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the preview view so its width and height are read on the UI thread. Exactly one
     * dimension is enlarged to match the camera's aspect ratio, and the view is shifted back by
     * half of the growth so it stays centred. Example: a 1000 px width scaled by 1.2 becomes 1200,
     * and translationX is -(1200 - 1000) / 2 = -100.
     */
    private void updatePreviewSize() {
        mCameraPreview.post(new Runnable() {
            @Override
            public void run() {
                Logger.LOGI(TAG, "updateMultiOnceViewSizeForCameraPreview");
                if (mCamera != null) {
                    try {
                        Camera.Parameters params = mCamera.getParameters();
                        if (params != null && mCameraPreview != null) {
                            ViewGroup.LayoutParams layoutParams = mCameraPreview.getLayoutParams();
                            int previewViewWidth = mCameraPreview.getWidth();
                            int previewViewHeight = mCameraPreview.getHeight();
                            Camera.Size cameraPreviewSize = params.getPreviewSize();
                            if (cameraPreviewSize != null) {
                                int imageHeight = cameraPreviewSize.height;
                                int imageWidth = cameraPreviewSize.width;
                                // The camera size is passed as height and then width, and
                                // getSurfaceViewScale builds the image ratio from them in that
                                // order.
                                float[] scales = getSurfaceViewScale(previewViewWidth,
                                        previewViewHeight, imageHeight, imageWidth);
                                if (scales[0] != 1.0f) {
                                    layoutParams.width = Float.valueOf(
                                            ((float) previewViewWidth) * scales[0]).intValue();
                                    mCameraPreview.setLayoutParams(layoutParams);
                                    // The view is shifted only when the truncated integer size
                                    // really changed.
                                    if (previewViewWidth != layoutParams.width) {
                                        mCameraPreview.setTranslationX(
                                                -((((float) previewViewWidth) * scales[0])
                                                        - ((float) previewViewWidth)) / 2.0f);
                                    }
                                } else if (scales[1] != 1.0f) {
                                    layoutParams.height = Float.valueOf(
                                            ((float) previewViewHeight) * scales[1]).intValue();
                                    mCameraPreview.setLayoutParams(layoutParams);
                                    if (previewViewHeight != layoutParams.height) {
                                        mCameraPreview.setTranslationY(
                                                -((((float) previewViewHeight) * scales[1])
                                                        - ((float) previewViewHeight)) / 2.0f);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Removes the per-frame callback that resumeAlwaysPreview installs.
     */
    public void cancelAlwaysPreview() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while the preview is stopped. When continuous-picture is unsupported, it then
     * asks FocusManager to resume manual continuous focus after 2000 ms.
     */
    @Override
    public void cancelAutoFocus() {
        if (mCamera != null) {
            if (mCameraState != PREVIEW_STOPPED) {
                try {
                    mCamera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!mIsSupportContinusPictureMode) {
                    continueFocus(2000);
                }
            }
        }
    }

    /**
     * The JPEG callback is this object, so the image arrives in onPictureTaken. The shutter button
     * stays disabled until something enables it again, for example the first preview frame after a
     * resume or setShutterBtnEnabled. Any exception, including one from a null camera, is logged.
     */
    @Override
    public boolean capture() {
        boolean captureResult = false;
        try {
            Camera camera = mCamera;
            // Without a shutter callback the shutter sound can stay muted where the locale allows it
            boolean muteShutter = false;
            if (!CameraSetting.isOpenShutterSound() && isEnableCameraSoundBaseContry()) {
                muteShutter = true;
            }
            // Passing null as the shutter callback is what leaves the shutter silent. The raw and
            // postview callbacks are always null.
            camera.takePicture(muteShutter ? null : this, null, null, this);
            mShutterButton.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return captureResult;
    }

    public void changeFocus() {
    }

    /**
     * Delegates to FocusManager with the delay in milliseconds.
     */
    void continueFocus(int time) {
        mFocusManager.manualContinueFocus(time);
    }

    /**
     * Reads fresh parameters from the camera and chooses the size for the current mode. It writes
     * and caches them only when the size differs from the current one.
     */
    public void changePictureSize() {
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                Camera.Size oldSize = parameters.getPictureSize();
                List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
                Camera.Size bestSize;
                if (getCurrentMode() == CameraMode.MULTI_ONCE) {
                    bestSize = CameraUtil.getMaxSize(pictureSizeList);
                } else {
                    bestSize = getPreferedPictureSize(pictureSizeList);
                }
                if (oldSize == null || oldSize.width != bestSize.width
                        || oldSize.height != bestSize.height) {
                    parameters.setPictureSize(bestSize.width, bestSize.height);
                    mParameters = parameters;
                    mCamera.setParameters(parameters);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a capture that begins with a focus. The interceptor may veto it, and it is ignored
     * while a capture is already running or no camera is open. When continuous focus is listed as
     * unreliable, it first switches to the configured focus mode. FocusManager.autoSnap then
     * drives the focus and the shot.
     */
    public void focus2Capture() {
        OnShutterClickInterceptor interceptor = shutterClickInterceptor;
        // The interceptor is read into a local once, so the null check and the call see the same
        // object.
        if ((interceptor == null || interceptor.onShutterClick()) && !mCapturing
                && mCamera != null) {
            mShutterButtonFocusing = true;
            mCapturing = true;
            mShutterButton.setEnabled(false);
            if (mIsSupportContinusPictureMode && !isContinuousFocusGood()) {
                String focusMode = CameraSetting.getFocusMode();
                if (!focusMode.equals(mParameters.getFocusMode())) {
                    mParameters.setFocusMode(focusMode);
                    try {
                        mCamera.setParameters(mParameters);
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
            mFocusManager.resetTryFocusTimes(false);
            mFocusManager.autoSnap();
        }
    }

    public View getButtonView() {
        return mShutterButton;
    }

    public CameraMode getCurrentMode() {
        return currentMode;
    }

    public int getPictureRotation() {
        return mPictureRotation;
    }

    /**
     * Reads the cached parameters, which are null from onPauseAfterSuper until parameters are
     * applied again.
     */
    public Camera.Size getPictureSize() {
        return mParameters.getPictureSize();
    }

    /**
     * Sorts the caller's list in place by ClosestSizeComparator against the display size. It then
     * keeps sizes whose area is above MIN_PIC_AREA and for which 7.077888E6 / area is below the
     * square of CameraUtil.getScale, and returns the first one kept, or null if none is. Example:
     * 4000x3000 has area 12,000,000 and a quotient of about 0.59, so it is kept when the squared
     * scale is above 0.59.
     */
    @Override
    public Camera.Size getPreferedPictureSize(List<Camera.Size> pictureSizeList) {
        CameraSize display = CameraUtil.getDisplay();
        Collections.sort(pictureSizeList, new ClosestSizeComparator(display));
        List<Camera.Size> sizeList = new ArrayList<>();
        for (Camera.Size size : pictureSizeList) {
            float area = (float) (size.width * size.height);
            float scale = CameraUtil.getScale(size);
            if (area > MIN_PIC_AREA && (7.077888E06F / area) < scale * scale) {
                sizeList.add(size);
            }
        }
        return sizeList.isEmpty() ? null : sizeList.get(0);
    }

    /**
     * This module picks no video size; the result is always null.
     */
    @Override
    public Camera.Size getPreferedVideoSize(List<Camera.Size> sizes, int width, int height) {
        return null;
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Returns {scaleX, scaleY}; exactly one of them is 1. If the view's ratio is at least the
     * image's ratio, Y is stretched; otherwise X is stretched. Example: a view ratio of 0.75 and
     * an image ratio of 0.5625 give {1, 1.333}. Equal ratios give {1, 1}, so updatePreviewSize
     * changes nothing.
     */
    public float[] getSurfaceViewScale(int previewViewWidth, int previewViewHeight, int imageHeight,
                                       int imageWidth) {
        float scaleX;
        float scaleY;
        AspectRatio previewViewSize = AspectRatio.of(previewViewWidth, previewViewHeight);
        AspectRatio imageSize = AspectRatio.of(imageHeight, imageWidth);
        if (previewViewSize.toFloat() >= imageSize.toFloat()) {
            scaleX = 1.0f;
            scaleY = previewViewSize.toFloat() / imageSize.toFloat();
        } else {
            scaleX = imageSize.toFloat() / previewViewSize.toFloat();
            scaleY = 1.0f;
        }
        return new float[]{scaleX, scaleY};
    }

    public int[] getTapAreaWithHeight() {
        return mFocusManager.getTapAreaWithHeight();
    }

    /**
     * Wires the views and listeners and creates FocusManager on the main looper. It also opens the
     * focus sound and picks the default camera id. It does not open the camera; onResumeAfterSuper
     * does.
     */
    @Override
    public void init(CameraActivity activity, ViewGroup container,
                     CameraStartListener cameraStartListener) {
        mCameraActivity = activity;
        mShutterButton = (ShutterButton) activity.findViewById(R.id.btn_capture);
        // Stays disabled until onPreviewFrame sees the first frame.
        mShutterButton.setEnabled(false);
        mShutterButton.setOnShutterButtonListener(this);
        SurfaceView surfaceViewPreview = (SurfaceView) container.findViewById(
                R.id.preview_surface_view);
        mSurfaceHolder = surfaceViewPreview.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceViewPreview.setOnTouchListener(this);
        mSurfaceHolder.addCallback(this);
        // Cleared so that onResumeAfterSuper starts the preview itself only after surfaceCreated
        // has stored a live holder.
        mSurfaceHolder = null;
        mCameraPreview = surfaceViewPreview;
        mFocusManager = new FocusManager(activity.getMainLooper());
        mFocusIndicatorPanel = activity.findViewById(R.id.focus_indicator_panel);
        mFocusView = (FocusIndicatorView) activity.findViewById(R.id.focus_indicator);
        mSoundFd = activity.getResources().openRawResourceFd(R.raw.focus_complete);
        mCameraStartListener = cameraStartListener;
        mCameraId = CameraUtil.getDefaultCameraId();
    }

    /**
     * A simpler setup than updateCameraParameters. It prefers "auto" focus over continuous-picture
     * and applies the stored flash mode only if it is supported. It caches the parameters before
     * applying them. If no preview size is found, mPreviewSize is null and the next line throws.
     */
    public void initCameraParameters() {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setJpegQuality(100);
            mPreviewSize = CameraUtil.getClosestScreen(params.getSupportedPreviewSizes());
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            Logger.LOGI(TAG, "updateCameraParameters 普通    :" + mPreviewSize.width + " - "
                    + mPreviewSize.height);
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.size() > 0) {
                boolean supportPicture = supportedFocusModes.contains("continuous-picture");
                if (supportedFocusModes.contains("auto")) {
                    params.setFocusMode("auto");
                } else if (supportPicture) {
                    params.setFocusMode("continuous-picture");
                }
            }
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.size() > 0) {
                if (supportedFlashModes.contains(CameraSetting.getFlashMode())) {
                    params.setFlashMode(CameraSetting.getFlashMode());
                }
            }
            if (CameraSetting.isOpenShutterSound()) {
                openShutterSound();
            } else {
                closeShutterSound();
            }
            mParameters = params;
            mCamera.setParameters(mParameters);
        }
    }

    /**
     * True while either a shot is in progress or a shutter press is still focusing.
     */
    public boolean isCapturing() {
        return mCapturing || mShutterButtonFocusing;
    }

    /**
     * The manufacturer string must match exactly, including case, before any model list is
     * checked.
     */
    boolean isSamsung() {
        if ("samsung".equals(Build.MANUFACTURER)) {
            String model = Build.MODEL;
            if (isGalaxyNote3(model) || isGalaxyS5(model) || isNote8(model) || isNote2(model)
                    || isGalaxyNote4(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depends only on the locale, through isEnableCameraSoundBaseContry.
     */
    @Override
    public boolean isShutterSoundClosedSupported() {
        return isEnableCameraSoundBaseContry();
    }

    /**
     * Handles both real and fake focus results. It first cancels the pending timeout so a real
     * result is not followed by the fake failure. It then clears the shutter-focus flag, forwards
     * the result to FocusManager and runs any requestFocus callback once.
     */
    @Override
    public void onAutoFocus(boolean focused, Camera camera) {
        mHandler.removeCallbacks(mFakeFocusResultRunable);
        Logger.LOGI(TAG, "onAutoFocus " + focused);
        mShutterButtonFocusing = false;
        mFocusManager.onAutoFocus(focused);
        if (mFocusCallback != null) {
            mFocusCallback.run();
            mFocusCallback = null;
        }
    }

    @Override
    public void onError(int error, Camera camera) {
        Logger.LOGI(TAG, "onError " + error);
        // Eviction closes and reopens the camera. Other codes are only logged.
        if (error == Camera.CAMERA_ERROR_EVICTED) {
            onPauseAfterSuper();
            onResumeAfterSuper();
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
    }

    /**
     * Synchronized with the background preview task in onResumeAfterSuper, so the camera is not
     * released while that task is using it. mCamera becomes null even if release throws.
     * mFirstPreview, mParameters and the pending focus actions are then reset for the next resume.
     */
    @Override
    public void onPauseAfterSuper() {
        synchronized (this) {
            if (mCamera != null) {
                // Shutter sound is turned back on before the camera is released.
                regainShutterSound();
                try {
                    mCamera.setOneShotPreviewCallback(null);
                    stopPreview();
                    mCamera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCamera = null;
            }
        }
        if (mSoundFd != null) {
            try {
                mSoundFd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSoundFd = null;
        }
        mFirstPreview = true;
        mParameters = null;
        mFocusManager.clearFocusAction();
    }

    /**
     * The picture size is read back from the camera and passed along with the bytes. Preview must
     * be restarted after takePicture, and that happens only when CameraAction.onTaken returns
     * true; otherwise the preview stays stopped. mCapturing is cleared in every case, including
     * exceptions.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Logger.LOGI(TAG, "onPictureTaken");
        if (camera != null) {
            try {
                if (camera.getParameters() != null) {
                    Camera.Size size = camera.getParameters().getPictureSize();
                    if (mCameraAction.onTaken(data, size.width, size.height)) {
                        mFocusManager.resetFocus(0);
                        startPreview();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCapturing = false;
    }

    /**
     * Each frame goes to CameraAction with mPreviewSize's dimensions, in the NV21 layout set by
     * updateCameraParameters. The frame arrives through the one-shot callback that resume sets or
     * that resumePreview sets again, or on every frame after resumeAlwaysPreview.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCameraAction != null) {
            mCameraAction.onPreviewFrame(data, mPreviewSize.width, mPreviewSize.height);
        }
        // First-frame start-up work: stop any focus that is running and, without
        // continuous-picture support, start manual continuous focus after 100 ms. Only then is the
        // shutter enabled, since before this frame the preview is not running.
        if (mFirstPreview) {
            Logger.LOGI(TAG, "onPreviewFrame mFirstPreview >>> " + mFirstPreview);
            cancelAutoFocus();
            mFirstPreview = false;
            if (!mIsSupportContinusPictureMode) {
                continueFocus(100);
            }
            mShutterButton.setEnabled(true);
        }
    }

    /**
     * Opens the camera, and if open throws, shows a fatal error and returns before anything else
     * runs. The error callback and the continuous-focus check come before the start listener and
     * updateCameraParameters, which rely on them. A one-shot preview callback is registered so
     * that onPreviewFrame sees the first frame.
     */
    @Override
    public void onResumeAfterSuper() {
        if (mSoundFd == null) {
            mSoundFd = mCameraActivity.getResources().openRawResourceFd(R.raw.focus_complete);
        }
        try {
            mCamera = Camera.open(mCameraId);
            mCamera.setErrorCallback(this);
            checkSupportContinusPictureMode();
            if (mCameraStartListener != null) {
                mCameraStartListener.onCameraStart(mCamera);
            }
        } catch (RuntimeException e2) {
            e2.printStackTrace();
            mCameraActivity.showFatalErrorAndFinish();
            return;
        }
        mFocusManager.init(mFocusIndicatorPanel, mFocusView, mCameraPreview, this);
        mCamera.setOneShotPreviewCallback(this);
        updateCameraParameters(false, false);
        setDisplayOrientation();
        // The holder is non-null only when the surface already exists. The executor task binds it
        // under the lock and gives up if a pause has already released the camera.
        if (mSurfaceHolder != null) {
            final SurfaceHolder holder = mSurfaceHolder;
            AppExecutors.get().networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (PhotoModule.this) {
                        if (mCamera == null) {
                            return;
                        }
                        try {
                            mCamera.setPreviewDisplay(holder);
                            startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Passing false for both flags lets continuous-picture replace the stored focus mode on
     * devices that support it.
     */
    @Override
    public void onSharedPreferenceChanged() {
        updateCameraParameters(false, false);
    }

    @Override
    public void onShutter() {
    }

    /**
     * Starts a capture through focus: the interceptor may veto it, and only one capture runs at a
     * time. autoFocus(true) tells FocusManager to take the shot once focusing ends. The shutter
     * button stays disabled until something enables it again.
     */
    @Override
    public void onShutterButtonClick() {
        OnShutterClickInterceptor onShutterClickInterceptor = shutterClickInterceptor;
        if ((onShutterClickInterceptor == null || onShutterClickInterceptor.onShutterClick())
                && !mCapturing) {
            mCapturing = true;
            if (mCameraAction != null) {
                mCameraAction.setControlPanelGone();
            }
            mFocusManager.resetTryFocusTimes(true);
            autoFocus(true);
            mShutterButton.setEnabled(false);
        }
    }

    /**
     * Only a press starts a focus; a release does nothing. Further presses are ignored until
     * onAutoFocus clears mShutterButtonFocusing.
     */
    @Override
    public void onShutterButtonFocus(boolean pressed) {
        if (!mShutterButtonFocusing) {
            if (pressed) {
                mShutterButtonFocusing = true;
                if (mIsSupportContinusPictureMode && !isContinuousFocusGood()) {
                    setFocusMode();
                }
                autoFocus(false);
            }
        }
    }

    /**
     * With a camera open, every event is consumed so FocusManager receives the whole gesture.
     * Returning false with no camera means the view gets no later events of that gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mCamera == null) {
            return false;
        }
        mFocusManager.onTouch(event);
        return true;
    }

    void pauseContinueFocus() {
        mFocusManager.stopManualContinueFocus();
    }

    /**
     * Fakes a tap by sending a DOWN event (action 0) and then an UP event (action 1) at the same
     * point through onTouch. Without a camera, onTouch ignores both.
     */
    public void performSurfaceFocusForMultiOnce(int x, int y) {
        if (mCameraPreview != null) {
            long downTime = SystemClock.uptimeMillis();
            MotionEvent touchDownEvent = MotionEvent.obtain(downTime, downTime, 0,
                    (float) x, (float) y, 0);
            MotionEvent touchUpEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), 1,
                    (float) x, (float) y, 0);
            onTouch(mCameraPreview, touchDownEvent);
            onTouch(mCameraPreview, touchUpEvent);
        }
    }

    /**
     * Returns the same value as getPictureRotation.
     */
    @Override
    public int pictureRotation() {
        return mPictureRotation;
    }

    /**
     * Ignored while capturing or with no camera, and the callback is then not stored. Otherwise
     * the callback waits for the next onAutoFocus, whatever triggers it. Without
     * continuous-picture support, FocusManager starts a manual focus right away. With support, the
     * mode is switched and any focus lock is released.
     */
    public void requestFocus(Runnable focusCallback) {
        if (!mCapturing && mCamera != null) {
            mFocusCallback = focusCallback;
            if (!mIsSupportContinusPictureMode) {
                continueFocus(0);
            } else {
                setContinuousFocusMode();
                try {
                    mCamera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void resetCapturing() {
        mCapturing = false;
        mShutterButtonFocusing = false;
    }

    /**
     * Frames keep arriving in onPreviewFrame until cancelAlwaysPreview removes the callback.
     */
    public void resumeAlwaysPreview() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests exactly one more frame through onPreviewFrame.
     */
    @Override
    public void resumePreview(boolean shoudlUpdatePreviewSize) {
        if (mCamera != null) {
            try {
                mCamera.setOneShotPreviewCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCurrentMode(CameraMode currentMode) {
        this.currentMode = currentMode;
    }

    @Override
    public void setFocusParameters(boolean useContinusPictureMode, boolean useYuv) {
        updateCameraParameters(useContinusPictureMode, useYuv);
    }

    @Override
    public void setFocusPoint(int x, int y, int cameraDisplayOrientation) {
        mFocusManager.setFocusPoint(x, y, cameraDisplayOrientation);
    }

    public void setShutterBtnActionListener(ShutterButton.OnShutterButtonActionListener listener) {
        mShutterButton.setOnShutterButtonActionListener(listener);
    }

    public void setShutterBtnEnabled(boolean enable) {
        mShutterButton.setEnabled(enable);
    }

    public void setShutterBtnImageRes(int rid) {
        mShutterButton.setImageResource(rid);
    }

    /**
     * Shows or hides the shutter button.
     */
    @Override
    public void setShutterBtnVisibility(boolean visible) {
        // INVISIBLE, not GONE, so the hidden button keeps its layout space.
        mShutterButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * An interceptor whose onShutterClick returns false cancels both onShutterButtonClick and
     * focus2Capture.
     */
    public void setShutterClickInterceptor(OnShutterClickInterceptor interceptor) {
        shutterClickInterceptor = interceptor;
    }

    /**
     * mCameraState becomes IDLE even when startPreview throws, so a later stopPreview still calls
     * into the camera.
     */
    public void startPreview() {
        if (mCamera != null) {
            try {
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCameraState = IDLE;
        }
    }

    public void stopPreview() {
        try {
            // The state changes before the call, so repeated calls are
            // no-ops even if stopPreview throws.
            if (mCamera != null && mCameraState != PREVIEW_STOPPED) {
                mCameraState = PREVIEW_STOPPED;
                mCamera.stopPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the one manufacturer and device pair named here restarts the preview on a surface
     * change; every other device ignores size changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (Build.MANUFACTURER.equals("LGE") && Build.DEVICE.equals("g3") && mCamera != null) {
            stopPreview();
            startPreview();
        }
    }

    /**
     * Stores the holder for later resumes. On the named device the preview is bound on the calling
     * thread; everywhere else it is bound on the executor's networkIO pool.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (Build.MANUFACTURER.equals("LGE") && Build.DEVICE.equals("g3")) {
            setPreviewDisplayAndStartPreview(holder);
        } else {
            AppExecutors.get().networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    setPreviewDisplayAndStartPreview(holder);
                }
            });
        }
    }

    /**
     * Clearing the holder keeps a later resume from binding a surface that no longer exists.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        try {
            stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When useYuv is false, it sets focus, flash, format and sizes and applies them once. It then
     * sets metering and focus areas and applies again, except on Note8 models. Finally it re-reads
     * the camera's parameters into mParameters. The shutter sound is set last, outside the try, so
     * it runs even if a parameter step threw.
     */
    public void updateCameraParameters(boolean useContinusPictureMode, boolean useYuv) {
        if (mCamera != null) {
            try {
                Camera.Parameters params = mCamera.getParameters();
                if (!useYuv) {
                    String focusModeSetting = CameraSetting.getFocusMode();
                    boolean focusModeChanged = false;
                    if (CameraSetting.supported(params.getSupportedFocusModes(), focusModeSetting)) {
                        // Only when the stored mode is supported: with useContinusPictureMode
                        // false on a device that supports continuous-picture, that mode replaces
                        // the stored one. With true, the stored mode is kept.
                        if (!useContinusPictureMode && mIsSupportContinusPictureMode) {
                            focusModeSetting = "continuous-picture";
                        }
                        // Set whenever the chosen mode is continuous-picture, even if it was
                        // already active, so that cancelAutoFocus releases any lock after the
                        // parameters are applied.
                        if (TextUtils.equals(focusModeSetting, "continuous-picture")) {
                            focusModeChanged = true;
                        }
                        if (!TextUtils.equals(focusModeSetting, params.getFocusMode())) {
                            params.setFocusMode(focusModeSetting);
                        }
                    }
                    Logger.LOGI(TAG, "params focusmode " + params.getFocusMode());
                    String MANUFACTURERMODEL = Build.MANUFACTURER + "-" + Build.MODEL;
                    // If torch is among the supported flash modes, the torch setting is used; a
                    // listed device downgrades torch to "on". Otherwise the ordinary flash setting
                    // is used. Either value is applied only if it is supported.
                    if (CameraSetting.supported(params.getSupportedFlashModes(), "torch")) {
                        String torch = CameraSetting.getTorchMode();
                        Logger.LOGI(TAG, "MANUFACTURER-MODEL:" + MANUFACTURERMODEL);
                        if (TextUtils.equals(torch, "torch") && isTorchModeShouldBeDisabled(
                                MANUFACTURERMODEL)) {
                            torch = "on";
                        }
                        if (CameraSetting.supported(params.getSupportedFlashModes(), torch)) {
                            params.setFlashMode(torch);
                        }
                    } else {
                        String flashmode = CameraSetting.getFlashMode();
                        if (CameraSetting.supported(params.getSupportedFlashModes(), flashmode)) {
                            params.setFlashMode(flashmode);
                        }
                    }
                    params.setJpegQuality(100);
                    // NV21 is the layout that onPreviewFrame passes on as raw bytes.
                    params.setPreviewFormat(ImageFormat.NV21);
                    // mPreviewSize is also what onPreviewFrame reports as the frame size, so it
                    // must match the size set here.
                    mPreviewSize = CameraUtil.getClosestScreen(params.getSupportedPreviewSizes());
                    params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    Logger.LOGI(TAG, "updateCameraParameters 普通    :" + mPreviewSize.width + " - "
                            + mPreviewSize.height);
                    // Example: MULTI_ONCE on a device that is not listed takes the largest size. A
                    // listed device, or any other mode, takes getPreferedPictureSize, and a null
                    // result keeps the current size.
                    if (getCurrentMode() != CameraMode.MULTI_ONCE || isSinglePictureSize(
                            MANUFACTURERMODEL)) {
                        Camera.Size size = getPreferedPictureSize(params.getSupportedPictureSizes());
                        if (size != null) {
                            params.setPictureSize(size.width, size.height);
                        } else {
                            params.getPictureSize();
                        }
                    } else {
                        Camera.Size size2 = CameraUtil.getMaxSize(params.getSupportedPictureSizes());
                        params.setPictureSize(size2.width, size2.height);
                    }
                    // Applied in its own try, so a rejection is only logged and the areas below
                    // are still attempted.
                    try {
                        mCamera.setParameters(params);
                        if (focusModeChanged) {
                            mCamera.cancelAutoFocus();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Camera.Area coordinates run from -1000 to 1000 on each axis. The default
                // metering rectangle -150..150 therefore covers the centre 15% of each side, with
                // weight 1.
                if (params.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas;
                    // With either flag set, the areas come from FocusManager instead of the fixed
                    // centre rectangles.
                    if (useContinusPictureMode || useYuv) {
                        meteringAreas = mFocusManager.getMeteringAreas();
                    } else {
                        meteringAreas = new ArrayList<>();
                        meteringAreas.add(
                                new Camera.Area(new Rect(-150, -150, 150, 150), 1));
                    }
                    params.setMeteringAreas(meteringAreas);
                }
                if (params.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas;
                    if (useContinusPictureMode || useYuv) {
                        focusAreas = mFocusManager.getFocusAreas();
                    } else {
                        focusAreas = new ArrayList<>();
                        // The default focus rectangle -100..100 covers the centre 10% of each
                        // side.
                        focusAreas.add(new Camera.Area(new Rect(-100, -100, 100, 100), 1));
                    }
                    params.setFocusAreas(focusAreas);
                }
                try {
                    // On Note8 models, the areas are set on params but never sent to the camera.
                    if (!isNote8(Build.MODEL)) {
                        mCamera.setParameters(params);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Re-read from the camera so the cache holds what the camera actually accepted,
                // not the requested values.
                mParameters = mCamera.getParameters();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            if (CameraSetting.isOpenShutterSound()) {
                openShutterSound();
            } else {
                closeShutterSound();
            }
        }
    }

    /**
     * Copies the preview view's current size onto the given view. Optionally it gives that view
     * the opposite translation: a preview translationX of -100 becomes +100. Zero translations are
     * left untouched.
     */
    public void updateMultiOnceViewSizeForCameraPreview(View view, boolean updateTranslation) {
        if (mCameraPreview != null) {
            Logger.LOGI(TAG, "updateMultiOnceViewSizeForCameraPreview");
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = mCameraPreview.getWidth();
            layoutParams.height = mCameraPreview.getHeight();
            view.setLayoutParams(layoutParams);
            if (updateTranslation) {
                if (mCameraPreview.getTranslationX() != 0.0f) {
                    view.setTranslationX(-mCameraPreview.getTranslationX());
                }
                if (mCameraPreview.getTranslationY() != 0.0f) {
                    view.setTranslationY(-mCameraPreview.getTranslationY());
                }
            }
        }
    }

    /**
     * Stops manual continuous focus unless a focus is already running, then asks FocusManager to
     * begin. gotoCapture true means a picture follows the focus.
     */
    void autoFocus(boolean gotoCapture) {
        if (!mFocusManager.isFocusing()) {
            pauseContinueFocus();
        }
        mFocusManager.beginAutofocus(gotoCapture);
    }

    /**
     * Starts a hardware focus with this object as the callback. On models where continuous focus
     * is good, it then switches the cached mode to continuous-picture. The timeout is posted even
     * when autoFocus throws, so a failure still reaches onAutoFocus.
     */
    @Override
    public void autoFocus() {
        if (mCamera != null) {
            try {
                mCamera.autoFocus(this);
                if (mIsSupportContinusPictureMode && isContinuousFocusGood() && mParameters != null
                        && !TextUtils.equals(mParameters.getFocusMode(), "continuous-picture")) {
                    Logger.LOGE(TAG, "mIsSupportContinusPictureMode");
                    mParameters.setFocusMode("continuous-picture");
                    if (mCamera != null) {
                        mCamera.setParameters(mParameters);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Report a failed focus if the camera never calls back
            mHandler.removeCallbacks(mFakeFocusResultRunable);
            // Because the old timer is removed first, only one timeout is pending; it fires 4000
            // ms after the latest request unless onAutoFocus removes it.
            mHandler.postDelayed(mFakeFocusResultRunable, 4000);
        }
    }

    /**
     * Reports a failed focus through onAutoFocus on mHandler's thread, so FocusManager and any
     * waiting requestFocus callback carry on as if the camera had answered.
     */
    Runnable mFakeFocusResultRunable = new Runnable() {
        @Override
        public void run() {
            Logger.LOGE(TAG, "mFakeFocusResultRunable");
            onAutoFocus(false, mCamera);
        }
    };

    /**
     * Return true to let the shutter action go ahead, or false to cancel it.
     */
    public interface OnShutterClickInterceptor {
        boolean onShutterClick();
    }
}
