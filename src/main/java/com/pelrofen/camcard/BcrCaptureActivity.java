/*
 * Runs a card-capture camera screen that places one of three fragments into the extra content
 * panel and points the inherited mCameraAction at whichever one is active. The three fragments are
 * a QR preview, a single or multi capture fragment, and a multi-once fragment. onCreate reads
 * launch extras before super.onCreate, then builds the mode selector and picks the QR or capture
 * fragment through switchMode. Decoded QR text goes through handlerQRLink, which tries several
 * handlers in a fixed order and stops at the first that claims the text. The settings button opens
 * a reusable popup for gallery import, QR scanning, language, focus mode and tips, and the chosen
 * capture mode is stored in default shared preferences.
 */
package com.pelrofen.camcard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import app.files.AndroidVersion;
import app.files.PhotoIntents;
import app.files.PermissionUtils;
import app.files.UrlParser;
import app.res.DialogHelper;
import app.resources2.ScannerUtil;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.QRCodeResultActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.CaptureFragment;
import com.pelrofen.camcard.enterprise.fragments.QRPreviewFragment;
import com.pelrofen.camcard.cardholder.UnZipCardFileActivity;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import com.pelrofen.camcard.settings.LanguageSettingDelegate;
import com.pelrofen.camera.CameraActivity;
import com.pelrofen.camera.CameraMode;
import com.pelrofen.camera.CameraModule;
import com.pelrofen.camera.CameraSetting;
import com.pelrofen.camera.ModeSelectView;
import com.pelrofen.camera.PhotoModule;
import com.pelrofen.camera.multi.PreMultiCardUtil;
import com.pelrofen.camera.multicard.MultiOnceCaptureFragment;
import com.pelrofen.logagent.LogAgent;
import eventlog.EventLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BcrCaptureActivity extends CameraActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Matched as a substring anywhere in decoded text by openShareLink, so any text containing it
     * opens UnZipCardFileActivity.
     */
    public static final String SHARED_CARD_URL = "/share?tarkey=";

    /**
     * Argument key that switchMode adds to the capture fragment's arguments; it is true only when
     * the launching intent's action is "com.pelrofen.bcr.NEW_CONTACT".
     */
    public static final String EXTRA_IS_THIRD_PARTY = "EXTRA_IS_THIRD_PARTY";

    /**
     * Set only while the popup is first built, to false if the QR preview is active at that
     * moment, so the gallery item keeps that first visibility on later openings.
     */
    private boolean galleryVisible = true;


    /**
     * Read from the "add_qr_code" extra; when true, onCreate starts in the QR preview instead of
     * the capture fragment.
     */
    private boolean addQrCode;

    private QRPreviewFragment qrPreviewFragment;
    private CaptureFragment captureFragment;
    private MultiOnceCaptureFragment multiOnceFragment;

    private RelativeLayout controlPanel;

    /**
     * Cleared in onCreate when the EXTRA_CARD_NUM extra is above zero, which hides the scan-QR
     * item in the options popup.
     */
    boolean qrCodeEnabled = true;

    /**
     * Assigned when the popup is inflated and relabelled with the current focus mode every time
     * showMoreOptionsPopup runs.
     */
    private TextView focusModeText;

    /**
     * The selector callback compares against this, so tapping the mode that is already active does
     * not rebuild the fragment.
     */
    private CameraMode currentMode = CameraMode.COMMON;
    private SharedPreferences prefs;
    private PopupWindow morePopup;
    /**
     * When true, handlerQRLink tries only the scanner check, and onCreate adds the scanner hint to
     * the control panel.
     */
    private boolean jumpToScanner = false;// 是否跳转到获取扫码王页面
    private boolean isHandlingResult = false;
    protected ModeSelectView modeSelectView;
    /**
     * Read from EXTRA_SHOW_SWITCHER; setCaptureModeVisibility combines it with its argument, so
     * the selector stays hidden whenever the launcher hid it.
     */
    private boolean showModeSwitcher = true;
    private boolean isLoading = false;
    private int cardCount = 0;
    /**
     * Only stored and read through setHasStartGesturePasswordLockActivity and
     * isHasStartGesturePasswordLockActivity.
     */
    private boolean startedGesturePasswordLock = false;

    /**
     * Passes false, so text that no handler claims returns false instead of opening the generic QR
     * result screen.
     */
    public boolean handlerQRLink(final String value) {
        return handlerQRLink(value, false);
    }

    /**
     * Returns true at the first handler that consumes the text; null or empty text returns false.
     * Example: "BEGIN:VCARD..." is not claimed by handleCustomQr, which returns false in this
     * class, but is claimed by handleExchangeContent, so the scanner and share-link checks never
     * run.
     */
    public boolean handlerQRLink(final String value, boolean fromCaptureQr) {
        if (!TextUtils.isEmpty(value)) {
            CardUtils.debug("BcrCaptureActivity", "qr_code regnizate " + value);
            // This branch passes true as checkScanner's second argument, while the normal branch
            // passes false.
            if (jumpToScanner) { // 判断是否是跳转进来获取扫描王内容的
                if (checkScanner(value, true)) {
                    return true;
                }
            } else {
                if (handleCustomQr(value, true)) {
                    return true;
                }
                if (handleExchangeContent(value)) {
                    return true;
                }
                // 扫描王内容
                if (checkScanner(value, false)) {
                    return true;
                }
                if (openShareLink(value)) {
                    return true;
                }
                // Fallback that only applies when the caller asked for it; the QR result screen
                // receives the raw text as "extra_data".
                if (fromCaptureQr) {
                    openQrCodeResult(value);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run after modeSelectView is found. The modes are listed in display order MULTI_ONCE,
     * MULTI, COMMON, and the starting mode comes from the "capture_mode" extra, defaulting to
     * COMMON. That start mode is written to preferences straight away, before the user touches the
     * selector.
     */
    private void initModeSelector() {
        List<ModeSelectView.Mode> modes = new ArrayList<>();
        modes.add(new ModeSelectView.Mode(CameraMode.MULTI_ONCE, getString(R.string.ccb120_capture_multi_mode)));
        modes.add(new ModeSelectView.Mode(CameraMode.MULTI, getString(R.string.ccb120_multi_capture)));
        modes.add(new ModeSelectView.Mode(CameraMode.COMMON, getString(R.string.ccb120_single_capture)));
        // Acts as the default only if getIntent returns null; otherwise the next line overwrites
        // it.
        currentMode = CameraMode.getMode(CameraMode.COMMON.getValue());
        if (getIntent() != null) {
            currentMode = CameraMode.getMode(getIntent().getIntExtra("capture_mode",CameraMode.COMMON.getValue()));
        }
        if (prefs != null) {
            prefs.edit().putInt("key_setting_camera_capture_mode", currentMode.getValue()).apply();
        }
        modeSelectView.setModes(modes);
        // Each branch updates currentMode before calling changeMode, so any later callback sees
        // the new mode.
        modeSelectView.setCallBack(new ModeSelectView.CallBack() {
            @Override
            public void call(CameraMode mode) {
                if(mode==CameraMode.COMMON){
                    if(currentMode!=CameraMode.COMMON){
                        currentMode=CameraMode.COMMON;
                        changeMode(CameraMode.COMMON);
                    }
                }else if (mode==CameraMode.MULTI_ONCE) {
                    if(currentMode!=CameraMode.MULTI_ONCE){
                        currentMode=CameraMode.MULTI_ONCE;
                        changeMode(CameraMode.MULTI_ONCE);
                    }
                } else if(mode==CameraMode.MULTI){
                    if(currentMode!=CameraMode.MULTI){
                        currentMode=CameraMode.MULTI;
                        changeMode(CameraMode.MULTI);
                    }
                }
            }
        });
        // Highlights the starting mode after the callback is installed.
        modeSelectView.setSelect(currentMode.getValue());
    }

    /**
     * The whole decoded text, not just the matched part, is forwarded as "extra_data".
     */
    private boolean openShareLink(String result) {
        if (result.contains(SHARED_CARD_URL)) {
            Intent responseqr = new Intent(this, UnZipCardFileActivity.class);
            responseqr.putExtra("extra_data", result);
            startActivity(responseqr);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The popup is built once and reused. Every call refreshes the focus label, then toggles the
     * popup: it is shown if hidden and dismissed if already showing. Each item's click handler
     * dismisses the popup before acting.
     */
    private void showMoreOptionsPopup(View anchor) {
        if (morePopup == null) {
            View moreOptionsView = LayoutInflater.from(this).inflate(R.layout.camera_more_options_popup_layout,null);
            moreOptionsView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            morePopup = new PopupWindow(moreOptionsView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);
            morePopup.setTouchable(true);
            morePopup.setOutsideTouchable(true);
            // A background drawable is set so that touches outside the popup can dismiss it.
            morePopup.setBackgroundDrawable(new BitmapDrawable());
            View loadImage = moreOptionsView
                    .findViewById(R.id.tv_load_card_from_gallery);
            focusModeText = moreOptionsView.findViewById(R.id.tv_change_focusmode);
            View tvTips = moreOptionsView.findViewById(R.id.tv_view_photo_tips);
            //qr module does not support share from gallery
            galleryVisible = (mCameraAction != qrPreviewFragment);
            loadImage.setVisibility(galleryVisible ? View.VISIBLE: View.GONE);

            View readQrCode = moreOptionsView.findViewById(R.id.tv_scan_qr_code);
            readQrCode.setVisibility(qrCodeEnabled ? View.VISIBLE: View.GONE);
            // Measured again after item visibilities change, so the measured width used to
            // position the popup reflects hidden items.
            moreOptionsView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            moreOptionsView.findViewById(R.id.tv_scan_language).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (morePopup != null && morePopup.isShowing()) {
                        morePopup.dismiss();
                    }
                    Intent intent = new Intent(BcrCaptureActivity.this,
                            LanguageSettingDelegate.LanguageSettingActivity.class);
                    startActivity(intent);
                }
            });
            readQrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (morePopup != null && morePopup.isShowing()) {
                        morePopup.dismiss();
                    }
                    // Swaps the QR preview fragment into the content panel and hides the mode
                    // switcher.
                    switchMode(true);
                }
            });
            loadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (BcrCaptureActivity.this.morePopup != null && BcrCaptureActivity.this.morePopup.isShowing()) {
                        BcrCaptureActivity.this.morePopup.dismiss();
                    }
                    // From Android 13 the system photo picker is used with request code 10, the
                    // same code pickImageFromGallery uses, so both results reach the same fragment
                    // handler. Older versions first request read-storage permission with code
                    // 1324, which onRequestPermissionsResult handles.
                    if (AndroidVersion.isGteAndroidTiramisu()){
                        PhotoIntents.goPhotoPicker(BcrCaptureActivity.this, 10);
                    } else {
                        PermissionUtils.checkPermission(BcrCaptureActivity.this, AndroidVersion.getReadStoragePermission(), 1324);
                    }
                }
            });

            focusModeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (BcrCaptureActivity.this.morePopup != null && BcrCaptureActivity.this.morePopup.isShowing()) {
                        BcrCaptureActivity.this.morePopup.dismiss();
                    }
                    showFocusModeDialog();
                }
            });


            tvTips.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (BcrCaptureActivity.this.morePopup != null && BcrCaptureActivity.this.morePopup.isShowing()) {
                        BcrCaptureActivity.this.morePopup.dismiss();
                    }
                    // Logs event 5108 before the tips screen opens.
                    EventLogger.print(5108);
                    Intent intent = new Intent(BcrCaptureActivity.this, CaptureTipsActivity.class);
                    startActivity(intent);
                }
            });
        }
        // Finds the index of the stored focus value in the values array; the display names array
        // shares that index. If no value matches, curIndex stays 0 and the first name is shown.
        String currentFocus = CameraSetting.getFocusMode();
        String[] focusValues = getResources().getStringArray(com.pelrofen.camera.R.array.pref_camera_focusmode_entryvalues);
        int curIndex = 0;
        int index = 0;
        for (String focusValue:
                focusValues) {
            if(android.text.TextUtils.equals(currentFocus, focusValue)) {
                curIndex = index;
                break;
            }
            index++;
        }
        String[] focusNames = getResources().getStringArray(com.pelrofen.camera.R.array.pref_camera_focusmode_entries);
        // Guards against an empty names array, which would otherwise fail when indexed at
        // curIndex.
        if (focusNames.length > 0) {
            focusModeText.setVisibility(View.VISIBLE);
            focusModeText.setText(getString(R.string.cc_new_camera_module_camera_focusmode, focusNames[curIndex]));
        } else {
            focusModeText.setVisibility(View.GONE);
        }
        if (!morePopup.isShowing()) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            // Aligns the popup's right edge with the anchor's right edge, 30 px below it. Example:
            // anchor at x=900, 100 wide, popup 400 wide gives x = 900 - 400 + 100 = 600, so the
            // popup spans 600 to 1000.
            morePopup.showAtLocation(anchor, Gravity.NO_GRAVITY,
                    location[0] - morePopup.getContentView().getMeasuredWidth() + anchor.getMeasuredWidth(),
                    location[1] + anchor.getMeasuredHeight() + 30);

        } else {
            morePopup.dismiss();
        }
    }

    /**
     * Needs controlPanel to be assigned, which is why onCreate calls this only after looking up
     * the control panel. The hint is centred in the panel, and tapping it opens the page for
     * obtaining the scanner.
     */
    private void addScannerHint() {
        View scannerHintView = LayoutInflater.from(this).inflate(R.layout.layout_scanner_hint, null);
        View hintOpenScanner = scannerHintView.findViewById(R.id.tv_scanner_hint);

        hintOpenScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BcrApplication)getApplication()).jumpToGetScannnerWebView();
            }
        });
        RelativeLayout.LayoutParams layoutParamsHint = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsHint.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        controlPanel.addView(scannerHintView, layoutParamsHint);
    }

    /**
     * Offers only the first two titles; the chosen index i maps straight to focusModes[i]. The
     * current mode is preselected, with index 0 used when it matches no value.
     */
    private void showFocusModeDialog() {
        final String[] titles = getResources().getStringArray(com.pelrofen.camera.R.array.pref_camera_focusmode_entries);
        final String currentFocusMode = CameraSetting.getFocusMode();
        final String[] focusModes = getResources().getStringArray(com.pelrofen.camera.R.array.pref_camera_focusmode_entryvalues);
        int selectItem = 0;
        int index = 0;
        for (String focusValue:
                focusModes) {
            if(android.text.TextUtils.equals(currentFocusMode, focusValue)) {
                selectItem = index;
                break;
            }
            index++;
        }
        DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this);
        builder.setTitle(com.pelrofen.camera.R.string.pref_camera_focusmode_title).setSingleChoiceItems(new String[]{titles[0], titles[1]}, selectItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String focusValue = focusModes[i];
                // Only an actual change is saved, and the camera module is then told to reread its
                // preferences; picking the current mode just closes the dialog.
                if(!android.text.TextUtils.equals(currentFocusMode, focusValue)) {
                    CameraSetting.setFocusMode(focusValue);
                    getCameraModule().onSharedPreferenceChanged();
                }
                dialogInterface.dismiss();
            }

        });
        builder.create().show();
    }


    private void openQrCodeResult(String result) {
        Intent intent = new Intent(this, QRCodeResultActivity.class);
        intent.putExtra("extra_data", result);
        startActivity(intent);
    }

    /**
     * Persists the mode, passes it to the camera module when that module is a PhotoModule, and
     * swaps in the matching fragment. Fragments are created on first use with the intent extras as
     * arguments and reused afterwards. MULTI and COMMON share captureFragment and both resume the
     * preview; MULTI_ONCE does not.
     */
    public void changeMode(CameraMode mode) {
        if (prefs != null) {
            prefs.edit().putInt("key_setting_camera_capture_mode", mode.getValue()).apply();
        }
        //change camera module mode
        CameraModule module = getCameraModule();
        if(module instanceof PhotoModule){
            ((PhotoModule) module).setCurrentMode(mode);
        }
        FragmentManager fm = getSupportFragmentManager();
        if (mode == CameraMode.MULTI_ONCE) {
            if (multiOnceFragment == null) {
                multiOnceFragment = new MultiOnceCaptureFragment();
                multiOnceFragment.setArguments(getIntent().getExtras());
            }
            fm.beginTransaction().replace(com.pelrofen.camera.R.id.extra_content_panel, multiOnceFragment).commit();
            // mCameraAction decides which fragment onActivityResult forwards results to and
            // whether the popup shows the gallery item.
            mCameraAction = multiOnceFragment;
        } else if (mode == CameraMode.MULTI) {
            if (captureFragment == null) {
                captureFragment = CaptureFragment.newInstance();
                captureFragment.setArguments(getIntent().getExtras());
            }
            fm.beginTransaction().replace(com.pelrofen.camera.R.id.extra_content_panel, captureFragment).commit();
            mCameraAction = captureFragment;
            getCameraModule().resumePreview(true);
        } else {
            if (captureFragment == null) {
                captureFragment = CaptureFragment.newInstance();
                captureFragment.setArguments(getIntent().getExtras());
            }
            fm.beginTransaction().replace(com.pelrofen.camera.R.id.extra_content_panel, captureFragment).commit();
            mCameraAction = captureFragment;
            getCameraModule().resumePreview(true);
        }

    }

    /**
     * Reads at call time whether the account may use the scanner. The boolean returned comes from
     * ScannerUtil.checkScanner. When ScannerUtil calls the jump listener, an allowed account goes
     * to the scanner activity with the text, and otherwise a notice dialog is shown. The camera
     * preview resumes when either that dialog or ScannerUtil's own dialog is dismissed.
     */
    public boolean checkScanner(String result, final boolean resultFromGallery){
        final boolean canUseScanner = ((BcrApplication)getApplication()).isCanUseScanner();
        return ScannerUtil.checkScanner(result, resultFromGallery, this, new ScannerUtil.JumpListener() {
            @Override
            public void jump() {
                if (canUseScanner) {
                    ((BcrApplication) getApplication()).jumpToScannerActivity(result);
                } else {
                    DialogHelper alertDialog = new DialogHelper.AlertDialogBuilder(BcrCaptureActivity.this).
                            setTitle(R.string.c_text_tips).
                            setMessage(R.string.c_corp_account_has_not_open_scanner).
                            setPositiveButton(R.string.mycard_first_time_iknow, null).
                            create();
                    alertDialog.show();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            getCameraModule().resumePreview(true);
                        }
                    });
                }
            }
        }, new ScannerUtil.DismissListener() {
            @Override
            public void onDismiss() {
                getCameraModule().resumePreview(true);
            }
        });
    }

    public CameraMode getCurrentMode() {
        return currentMode;
    }


    /**
     * Returns false after showing a dialog in two cases: text holding X-IS-EXID without X-IS-UID,
     * or a share URL with profilekey whose version is above 1. Returning false lets handlerQRLink
     * go on to its later checks. Example: "...?profilekey=a&version=2" shows the version dialog
     * and returns false.
     */
    protected boolean handleExchangeContent(String result) {
        if (result.contains("X-IS-EXID") && !result.contains("X-IS-UID")) {
            (new DialogHelper.AlertDialogBuilder(this)).setTitle(R.string.dlg_title).setMessage(R.string.c_tips_other_version_low).setCancelable(false).setPositiveButton(R.string.ok_button, null).create().show();
            return false;
        }

        if (result.startsWith(UrlConfig.getQRShareUrlStart()) && result.contains("profilekey=")) {
            Map<String, String> requestMap = UrlParser.URLRequest(result);
            Iterator<String> iterator = requestMap.keySet().iterator();
            int version = 1;
            if(iterator != null) {
                try {
                    // A missing or non-numeric version makes this throw; the exception is caught
                    // and version stays 1, so the link is treated as current.
                    version = Integer.valueOf(Uri.parse(result).getQueryParameter("version"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(1 < version) {
                (new DialogHelper.AlertDialogBuilder(this)).setTitle(R.string.dlg_title).setMessage(R.string.c_tips_version_low).setCancelable(false).setPositiveButton(R.string.ok_button, null).create().show();
                return false;
            }
        }


        // vCard, MECARD and share-URL text all open ExchangeResultActivity. A share URL only gets
        // here if the version check above passed.
        if (result.startsWith("BEGIN:VCARD") || result.startsWith("MECARD") || result.startsWith(UrlConfig.getQRShareUrlStart())) {
            Intent contact = new Intent(this, ExchangeResultActivity.class);
            contact.putExtra("EXTRA_VCARD", result);
            // Copies the launching intent's extras into the new intent as well.
            contact.putExtras(getIntent());
            this.startActivity(contact);
            return true;
        }
        return false;
    }

    /**
     * Returns false here so handlerQRLink falls through to the exchange, scanner and share-link
     * checks; being protected, subclasses can override it to claim text first.
     */
    protected boolean handleCustomQr(String result, boolean fromCaptureQr) {
        return false;
    }

    public boolean isHasStartGesturePasswordLockActivity() {
        return startedGesturePasswordLock;
    }

    /**
     * Uses request code 10, the same code as the Android 13 photo-picker path, so the picked image
     * reaches the active fragment through onActivityResult either way.
     */
    void pickImageFromGallery() {
        Intent picker = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        picker.setType("image/*");
        CCEUtils.startActivityIntentForResult(this, picker, 10);
    }

    /**
     * Forwards every result to the active fragment only when it is the capture or multi-once
     * fragment; the QR preview fragment receives nothing from here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCameraAction != null) {
            if (mCameraAction == captureFragment) {
                CaptureFragment fr = (CaptureFragment) mCameraAction;
                if (fr != null) {
                    fr.onActivityResult(requestCode, resultCode, data);
                }
            } else if (mCameraAction == multiOnceFragment) {
                MultiOnceCaptureFragment fr = (MultiOnceCaptureFragment) mCameraAction;
                if (fr != null) {
                    fr.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onClickSetting(View v) {
        showMoreOptionsPopup(v);
    }

    /**
     * Launch extras are read before super.onCreate and views are looked up after it. Example:
     * EXTRA_CARD_NUM = 3 sets qrCodeEnabled to false, so the popup later hides the scan-QR item.
     */
    @Override
    public void onCreate(Bundle arg0) {
        Intent intent = getIntent();
        setIntent(intent);
        addQrCode = intent.getBooleanExtra("add_qr_code", false);
        jumpToScanner = intent.getBooleanExtra("jump_to_scanner", false);
        int cardNum = getIntent().getIntExtra("EXTRA_CARD_NUM", 0);
        if (cardNum > 0) {
            qrCodeEnabled = false;
        }
        LogAgent.pageView("CCB_CameraCardShot");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CardUtils.debug("BcrCaptureActivity", "mIsJumpToScanner:" + jumpToScanner);
        super.onCreate(arg0);
        modeSelectView = findViewById(R.id.mode_change_panel);
        // Runs before EXTRA_SHOW_SWITCHER is read, so the selector is filled first and its
        // visibility is applied afterwards.
        initModeSelector();
        showModeSwitcher = intent.getBooleanExtra("EXTRA_SHOW_SWITCHER", true);
        modeSelectView.setVisibility(showModeSwitcher ? View.VISIBLE : View.GONE);

        controlPanel = (RelativeLayout)findViewById(com.pelrofen.camera.R.id.control_panel2_layout);
        // Chooses the initial fragment from addQrCode; initModeSelector itself does not call
        // changeMode.
        switchMode(addQrCode);

        if (jumpToScanner) {
            addScannerHint();
        }

        // Paired with the destroy call in onDestroy.
        PreMultiCardUtil.get().init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreMultiCardUtil.get().destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles only request code 1324, which comes from the gallery item on versions before Android
     * 13. A grant opens the picker. A refusal shows a settings dialog when no rationale should be
     * shown, and otherwise a short toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1324:{// take picture from gallery
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    //用户选择了 “Don't ask again”
                    if (!shouldShowRequestPermissionRationale(AndroidVersion.getReadStoragePermission())) {
                        CCEUtils.showPermissionDeniedNeverAskAgainDialog(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        Toast.makeText(BcrCaptureActivity.this, getString(R.string.ccb_permission_denied, getString(R.string.ccb_storage)), Toast.LENGTH_SHORT).show();
                    }
                }
            } break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Highlights COMMON in the selector and does nothing if the selector has not been looked up
     * yet.
     */
    public void performGoToChangeMode() {
        if (modeSelectView != null) {
            modeSelectView.setSelect(CameraMode.COMMON.getValue());
        }
    }
    /**
     * Restarts the preview only when the camera module is a PhotoModule, then tells the capture
     * fragment if it has been created.
     */
    public void reCapture() {
        CameraModule module = getCameraModule();
        if (module instanceof PhotoModule) {
            ((PhotoModule) module).startPreview();
        }
        if (captureFragment != null) {
            captureFragment.reCapture();
        }
    }

    public void rePreviewCard(){
        getCameraModule().resumePreview(true);
    }

    /**
     * Shows the selector only when both the argument and showModeSwitcher are true.
     */
    public void setCaptureModeVisibility(boolean isShow) {
        if (modeSelectView != null) {
            modeSelectView.setVisibility(isShow && showModeSwitcher ? View.VISIBLE : View.GONE);
        }
    }

    public void setHasStartGesturePasswordLockActivity(boolean hasLocked) {
       startedGesturePasswordLock = hasLocked;
    }

    /**
     * true swaps in the QR preview and hides the mode switcher; false swaps in the capture
     * fragment. Each fragment is created on first use and reused afterwards, so the third-party
     * flag is fixed when the capture fragment is first made here.
     */
    public void switchMode(boolean isCapture) {
        FragmentManager fm = getSupportFragmentManager();
        if (isCapture) {
            if (qrPreviewFragment == null) {
                qrPreviewFragment = QRPreviewFragment.newInstance();
                qrPreviewFragment.setArguments(getIntent().getExtras());
            }
            fm.beginTransaction().replace(com.pelrofen.camera.R.id.extra_content_panel, qrPreviewFragment).commit();
            mCameraAction = qrPreviewFragment;
            setSwitchModeVisible(false);
        } else {
            if (captureFragment == null) {
                boolean isThirdParty = "com.pelrofen.bcr.NEW_CONTACT".equals(getIntent().getAction());
                captureFragment = CaptureFragment.newInstance();
                Bundle bundle = getIntent().getExtras();
                // A launch intent without extras still gets a bundle, so the third-party flag is
                // always present in the capture fragment's arguments.
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putBoolean(EXTRA_IS_THIRD_PARTY, isThirdParty);
                captureFragment.setArguments(bundle);
            }
            fm.beginTransaction().replace(com.pelrofen.camera.R.id.extra_content_panel, captureFragment).commit();
            mCameraAction = captureFragment;
        }
    }
}
