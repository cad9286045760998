/*
 * Hosts the camera screen. onCreate picks a photo or video CameraModule from the intent action,
 * inflates the matching control panel, and shows or hides settings, the mode switcher and the
 * panel according to intent extras. The activity is the module's CameraAction and forwards taken
 * pictures, frames and panel hiding to the optional mCameraAction delegate. onPause releases the
 * camera on a background thread, and onResume joins that thread before reopening. An orientation
 * listener snaps device angles to 90° steps and passes them to the module and CameraSetting.
 */
package com.pelrofen.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.pelrofen.actionbar.manager.EdgeToEdgeManager;

// Activity that shows the camera.
public class CameraActivity extends FragmentActivity implements CameraAction, ModeSwitch.OnSwitchChangeListener {
    ScreenOrientationEventListener mScreenOrientationEventListener;
    private LinearLayout flashSettingView;
    private RelativeLayout mTopSettingView;
    public CameraModule mCameraModule;
    /**
     * Optional delegate. While it is null, preview frames are dropped and onTaken reports true.
     */
    public CameraAction mCameraAction;
    @SuppressWarnings("FieldCanBeLocal")
    private View agentScanCardView;
    protected ImageView closeCameraImageView;
    protected View mSettingRedHot;
    public static final String ACTION_PHOTO = "com.pelrofen.camera.ACTION_PHOTO";
    public static final String ACTION_VIDEO = "com.pelrofen.camera.ACTION_VIDEO";
    public static final String EXTRA_SHOW_SETTINGS = "EXTRA_SHOW_SETTINGS";
    public static final String EXTRA_SHOW_SWITCHER = "EXTRA_SHOW_SWITCHER";
    public static final String EXTRA_SHOW_CONTROLPANEL = "EXTRA_SHOW_CONTROLPANEL";
    public static final String INTENT_FROM_CARD_HOLDER ="CardHolderList.isFromCardHolder";
    protected ModeSelectView modeSwitchLinearLayout;
    private boolean isSHowBtnSwitch = true;

    private static final String TAG = "CameraActivity";

    private Thread mCloseCameraThread = null;
    /**
     * True when no release is running. onPause clears it before starting the release thread, and
     * the thread sets it back when done.
     */
    private boolean mHasCloseCamera = true;

    public CameraModule getCameraModule() {
        return mCameraModule;
    }

    /**
     * Sets up the window, the photo or video module chosen by the intent action, the control
     * panel and the setting views shown according to the intent extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SPUtils.init(getApplicationContext());

        super.onCreate(savedInstanceState);
        long onCreateTs = System.currentTimeMillis();//调试用-打开相机花费时间统计
        // Keep the screen on and show the camera full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main_camera);
        EdgeToEdgeManager.enableEdgeToEdge(getWindow(), EdgeToEdgeManager.Axis.DEFAULT, false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        EdgeToEdgeManager.setNavigationBar(getWindow(), EdgeToEdgeManager.BarStyle.BLACK);
        /* filter intent for video capture */
        mPreview = findViewById(R.id.main_content);
        Intent packIntent = getIntent();
        String action = packIntent.getAction();
        ViewStub stub = (ViewStub) findViewById(R.id.control_panel);
        // Only ACTION_VIDEO selects the video module, which gets the intent's data URI. Any other
        // action, including none, gives the photo module.
        if (null != action && action.equals(ACTION_VIDEO)) {
            Uri uri = packIntent.getData();
            mCameraModule = new VideoModule(this, uri);
            stub.setLayoutResource(R.layout.video_control_panel);

        } else {
            mCameraModule = new PhotoModule(this);
            stub.setLayoutResource(R.layout.control_panel);

        }
        // The ViewStub is replaced by the chosen panel. Its root is kept so the panel can be
        // hidden when EXTRA_SHOW_CONTROLPANEL is false.
        View v = stub.inflate();
        flashSettingView = findViewById(R.id.control_flash_panel);
        mTopSettingView = findViewById(R.id.top_setting_layout);
        closeCameraImageView = findViewById(R.id.camera_close_img);
        closeCameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The setting object is always created and handed to the module, but its flash panel is
        // initialised only when settings are shown. EXTRA_SHOW_SETTINGS defaults to true.
        CameraSetting camSetting = new CameraSetting(this, mCameraModule);
        boolean showCameraSetting = packIntent.getBooleanExtra(EXTRA_SHOW_SETTINGS, true);
        if (showCameraSetting) {
            camSetting.init(flashSettingView);
        }
        boolean fromCardHolderList = packIntent.getBooleanExtra(INTENT_FROM_CARD_HOLDER,false);
        mCameraModule.init(this, mPreview, camSetting);
        modeSwitchLinearLayout = (ModeSelectView) findViewById(R.id.mode_change_panel);
        isSHowBtnSwitch = packIntent.getBooleanExtra(EXTRA_SHOW_SWITCHER, true);
        if (null != modeSwitchLinearLayout) {
            modeSwitchLinearLayout.setVisibility(isSHowBtnSwitch ? View.VISIBLE : View.GONE);
        }
        if (packIntent.getBooleanExtra(EXTRA_SHOW_CONTROLPANEL, true) == false) {
            v.setVisibility(View.GONE);
        }
        // With settings shown, a setting button is added at the right of the top bar and the flash
        // panel is moved to the left. Its right margin depends on whether the camera was opened
        // from the card holder list.
        if(showCameraSetting) {
            View settingView = View.inflate(this, R.layout.photo_setting, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.setting_magin);
            mSettingRedHot = settingView.findViewById(R.id.setting_red_hot);
            mTopSettingView.addView(settingView, layoutParams);
            settingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSetting(v);
                }
            });
            RelativeLayout.LayoutParams flashLayoutParams = (RelativeLayout.LayoutParams)(flashSettingView.getLayoutParams());
            flashLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            flashLayoutParams.rightMargin = getResources().getDimensionPixelOffset(fromCardHolderList?R.dimen.flash_card_margin:R.dimen.agent_scan_card_margin);
            flashLayoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.setting_magin);
            flashSettingView.setLayoutParams(flashLayoutParams);
        }

        // Created here but only listening between onResume and onPause.
        mScreenOrientationEventListener = new ScreenOrientationEventListener(this);

        long timeCost = System.currentTimeMillis() - onCreateTs;
        switchContainer = findViewById(R.id.mode_change_panel_container);
    }

    /**
     * Does nothing once the activity is finishing or destroyed. If the window token is already
     * gone, the dialog cannot be shown, so the activity just finishes.
     */
    protected void showFatalErrorAndFinish() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        try {
            new AlertDialog.Builder(CameraActivity.this).setTitle(R.string.error).setMessage(R.string.can_not_open_camrea)
                    .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
        } catch (WindowManager.BadTokenException e) {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    RelativeLayout mPreview;
    private View switchContainer;

    public View getSwitchContainer() {
        return switchContainer;
    }

    public void setShutterButtonVisible(boolean visible){
        // Only the photo module has a shutter button; for video the call does nothing.
        if(mCameraModule instanceof PhotoModule){
            ((PhotoModule) mCameraModule).setShutterBtnVisibility(visible);
        }
    }

    public void setSwitchModeVisible(boolean visible) {
        // A switcher hidden by EXTRA_SHOW_SWITCHER stays hidden whatever is requested.
        if (isSHowBtnSwitch) {
            modeSwitchLinearLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static torch preference and the views that CameraSetting holds once the
        // screen is gone.
        CameraSetting.setTorchModePreference(false);
        CameraSetting.clearView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScreenOrientationEventListener.disable();


        // The camera is released off the main thread, and a new release starts only after the
        // previous one has finished.
        if (mHasCloseCamera) {
            // Release the camera off the main thread; onResume waits for it if still running.
            mHasCloseCamera = false;
            mCloseCameraThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mHasCloseCamera = false;
                    mCameraModule.onPauseAfterSuper();
                    mHasCloseCamera = true;
                }
            });
            mCloseCameraThread.start();
        }
    }

    public void onClickSetting(View view) {
    }

    public void onClickAgentScanCard(View view) {
    }

    @Override
    public void onPreviewFrame(byte[] data, int format, int size) {
        if (mCameraAction != null)
            mCameraAction.onPreviewFrame(data, format, size);
    }

    @Override
    protected void onResume() {
        long onResumeTs = System.currentTimeMillis();
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores the mode switcher, for example after onTaken hid it, unless the extra asked for
        // it to stay hidden.
        if (modeSwitchLinearLayout != null && modeSwitchLinearLayout.getVisibility() == View.GONE) {
            modeSwitchLinearLayout.setVisibility(isSHowBtnSwitch ? View.VISIBLE : View.GONE);
        }
        mScreenOrientationEventListener.enable();

        // Waits for a pending release from onPause so the module does not reopen the camera while
        // it is still being closed.
        if (!mHasCloseCamera && mCloseCameraThread != null) {
            try {
                mCloseCameraThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mCameraModule.onResumeAfterSuper();
        long timeCost = System.currentTimeMillis() - onResumeTs;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }


    @Override
    public boolean onTaken(byte[] jpeg, int width, int height) {
        // The switcher is hidden once a picture is taken. Without a delegate the result is
        // reported as handled.
        modeSwitchLinearLayout.setVisibility(View.GONE);
        if (mCameraAction != null)
            return mCameraAction.onTaken(jpeg, width, height);
        return true;
    }

    @Override
    public void setControlPanelGone() {
        if (mCameraAction != null)
            mCameraAction.setControlPanelGone();
    }

    @Override
    public void onSwitchChanged(boolean ischeckd) {

    }

    public void showAgentScanCardGuide(View view) {

    }

    public void setCameraControlsVisible(boolean isVisible) {
        flashSettingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Extra degrees beyond the 45° midpoint, so a snapped orientation changes only after a 50°
     * move.
     */
    public static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * Snaps a raw angle to 0, 90, 180 or 270 with hysteresis, comparing along the shorter arc.
     * From history 0, a reading of 40 keeps 0, and 60 gives (60+45)/90*90 = 90. From history 0, a
     * reading of 350 is 10° away, so it keeps 0. From history 90, a reading of 340 is 110° away,
     * so it gives 385/90*90 % 360 = 0. An unknown history always snaps.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * Starts unknown so the first valid reading snaps directly.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    private class ScreenOrientationEventListener extends OrientationEventListener {

        public ScreenOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings, such as when the device lies flat, are ignored so the last
            // orientation stays in place. The module gets the raw angle, and CameraSetting gets
            // the snapped one.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            mCameraModule.onOrientationChanged(orientation);
            mOrientation = roundOrientation(orientation, mOrientation);
            CameraSetting.setOrientation(mOrientation, true);
        }

    }

    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources load in the language chosen by MultiLanguageUtil.
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(base));
    }
}
