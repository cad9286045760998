/*
 * Shows the result of a card scan so the user can edit the recognized contact and its company
 * tags, then save it, go on to the next card, or go back and scan again. onCreate hosts two
 * fragments: one for editing the contact and one for tags and notes. Both share a vcfId that is
 * also kept across recreation. The Next and Complete buttons first check the recognition quota in
 * purchaseInfo. They then save on a background task and, once the save ends, either start the next
 * capture via finishCapture or start CorpSyncService and close. In edit mode a location request
 * runs after the location permission check; AddressLookupTask turns the fix into takeAddr, which
 * saveCard stores with the contact.
 */
package com.pelrofen.camcard.enterprise;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentTransaction;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.ImageRecognizeLauncher;
import com.pelrofen.camcard.enterprise.edit.AbstractEditContactsFragment;
import com.pelrofen.camcard.enterprise.edit.EditBcrlibContactFragment;
import com.pelrofen.camcard.enterprise.fragments.tag.TagGuideFragment;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.sales.api.AddressComponent;
import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camera.CameraMode;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.widget.AlertDialogFragment;

import app.files.PermissionUtils;

import java.util.ArrayList;

import aiaudio.TempRecordManager;

import org.json.JSONException;

import app.sync.ContactSaver;

import app.cytatia.LocationClient;
import app.cytatia.LocationInfo;
import app.cytatia.LocationReceiver;

import app.net.ShortUuid;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;

public class CaptureConfirmActivity extends ActionBarActivity implements View.OnClickListener, LocationReceiver,
        ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * Default shared preferences, assigned in onCreate and read there for the capture mode
     * setting.
     */
    private SharedPreferences preferences;

    private EditBcrlibContactFragment editContactFragment = null;
    private TagGuideFragment tagGuideFragment = null;
    private View bottomPanel = null;
    /**
     * Comes from the "setting_use_system_camera" preference, but is forced false when CardUtils
     * reports too little space; finishCapture uses it to choose the next capture path.
     */
    private boolean useSystemCamera = false;
    /**
     * Count of cards already saved in this capture run. It comes from the intent, is raised by
     * Next before saving, and is passed on to the next capture screen.
     */
    private int cardNum = 0;
    private TextView completeButton = null;
    private PurchaseInfo purchaseInfo = null;
    private LocationClient locationHelper = null;
    /**
     * Stays null until a location arrives. AddressLookupTask then sets the coordinates and later
     * the address name, and saveCard passes the current value to ContactSaver.
     */
    private VCardEntry.TakeAddrData takeAddr = null;
    /**
     * False only when the intent's "edit_contact_from" is 7; while true, onStart asks for the
     * location permission.
     */
    private boolean isEditMode = true;
    /**
     * Identifier for this card. The note file and the saved contact share it, and it survives
     * recreation through the "vcf_id" saved state key.
     */
    private String vcfId = null;
    private Dialog dpsLimitDialog = null;//保存失败(dps 次数不足)提示弹框
    /**
     * Replaced in onCreate by the stored capture mode setting. It picks the scan_type logged by
     * the retry and complete buttons and is forwarded to image recognition.
     */
    private int captureMode = 2;

    private boolean isSuperAdministrator() {
        // Returns false whenever the account API or its login info is missing, so a missing login
        // is treated as an ordinary member.
        return TianShuAPI.getAccountAPI() != null && TianShuAPI.getAccountAPI().getLoginInfo() != null
                && TianShuAPI.getAccountAPI().getLoginInfo().role == 1;   //是否为超级管理员
    }

    private void showDpsLimitedDialog() {
        String message;
        int role;    // 0 表示普通成员,1 表示超级管理员
        // The message and the role logged below depend on the account role. The message is read
        // only when the dialog is first built, because later calls reuse the cached dialog.
        if (isSuperAdministrator()) {
            message = getString(R.string.ccb125_message_admin_dps_num_limit);
            role = 1;
        } else {
            message = getString(R.string.ccb125_message_normal_dps_num_limit);
            role = 0;
        }
        // The dialog is built once, cannot be cancelled, and is reused, so repeated quota failures
        // do not stack several dialogs.
        if (dpsLimitDialog == null) {
            dpsLimitDialog = new DialogHelper.AlertDialogBuilder(this)
                    .setCancelable(false)
                    .setTitle(R.string.ccb125_title_card_save_failed)
                    .setMessage(message)
                    .setPositiveButton(R.string.cc656_request_limit_ok_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogAgent.action("CCB_NoPage", "click_save_failed_i_know", null);
                        }
                    })
                    .create();
        }
        if (!dpsLimitDialog.isShowing()) {
            dpsLimitDialog.show();
        }
        // Logged on every call, even if the dialog was already showing.
        LogAgent.trace("CCB_NoPage", "show_save_card_failed", LogAgent.json().add("role", role).add("source", "card_save").get());
    }

    /**
     * Runs the save off the UI thread behind a progress dialog. callBack runs on the UI thread
     * after the dialog is dismissed, so callers can finish or navigate once the contact is
     * written.
     */
    private void saveCard(final Runnable callBack) {
        new AsyncTask<Void, Integer, Integer>() {
            private ProgressDialogCompat loadingDialog = null;

            @Override
            protected Integer doInBackground(Void... params) {

                // Writing the note file is best effort: any exception is only printed, so a failed
                // note still lets the contact itself be saved.
                try {
                    BaseJsonObj note = tagGuideFragment.getNoteInfo();
                    if (note != null) {
                        // Storing the note under vcfId ties the file to the contact saved below
                        // with the same id.
                        String noteFile = Const.DIR_NOTE + vcfId + ".dat";
                        FileUtil.saveFile(note.toJSONObject().toString(), noteFile, false);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                ArrayList<TagInfo> company = tagGuideFragment.getCompany();
                // Stays null when the tag fragment returns no companies or an empty list.
                // Otherwise the list is copied into an array of the same size, for example two
                // companies giving a two-element array.
                TagInfo[] tags = null;
                if (company != null && company.size() > 0) {
                    int size = company.size();
                    tags = new TagInfo[size];
                    for (int i = 0; i < size; i++) {
                        tags[i] = company.get(i);
                    }
                }

                AbstractEditContactsFragment.SavedData savedData = editContactFragment.getSavedData();

                int cloudCardType;
                // The type code passed to ContactSaver is 1003 when the edit fragment asks for a
                // cloud check, and 4 otherwise.
                if (editContactFragment.isNeedCloudCheck()) {
                    cloudCardType = 1003;
                } else {
                    cloudCardType = 4;
                }
                CardUtils.debug("CaptureConfirmActivity", "mTakeAddr-->" + takeAddr);

                // takeAddr is read here on the background thread. If the address lookup has not
                // finished yet, the address name may still be null while the coordinates are set.
                ContactSaver.save(vcfId, CaptureConfirmActivity.this, savedData.mContactData, savedData.NoteData,
                        savedData.Note2, takeAddr, savedData.TrimPath,
                        savedData.OriPath, savedData.TrimBackPath, savedData.OriBackPath, tags, cloudCardType,
                        savedData.source, null);
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = new ProgressDialogCompat(CaptureConfirmActivity.this);
                loadingDialog.setMessage(getString(R.string.save_patch_result));
                loadingDialog.show();
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Dismissal errors are only printed, so the callback below still runs even if the
                // dialog can no longer be dismissed.
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (callBack != null) {
                    callBack.run();
                }
            }
        }.execute();
    }

    /**
     * 如有临时录音则先确认清除,再重新拍摄.
     */
    private void confirmCleanThenFinish() {
        // With a temporary recording present, leaving waits for the user's confirmation. Either
        // way finishCapture(true) clears the recording before the next capture starts.
        if (TempRecordManager.INSTANCE.getTempRecordEntity(this) != null) {
            AlertDialogFragment dgFragment = AlertDialogFragment.newInstance(
                    getString(R.string.dlg_title), getString(R.string.ccb_146_record_add_dialog_clean_description));
            dgFragment.setPositiveText(getString(R.string.alert_dialog_ok));
            dgFragment.setPositiveColor(R.color.color_005fd0);
            dgFragment.setDescriptionColor(R.color.color_5F5F5F);
            dgFragment.setDescriptionGravity(Gravity.START);
            dgFragment.setOnPositiveClickListener(dialogFragment -> {
                //结束本次的扫描录音
                dialogFragment.dismiss();
                finishCapture(true);
                finish();
            });
            dgFragment.show(getSupportFragmentManager(), "dialog_alert_fragment");

        } else {
            finishCapture(true);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded tag item. Only when nothing is expanded does it start
        // sync, clear the temporary recording and leave the screen.
        if (tagGuideFragment.isExpandTagItem()){
            tagGuideFragment.collapseTagItem();
        }else{
            ServiceStarter.safeStartService(CaptureConfirmActivity.this, new Intent(this, CorpSyncService.class));
            TempRecordManager.INSTANCE.cleanByLocalNoteId(this, true);
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Retry logs the scan type (captureMode 2 gives "single", 1 gives "continuous", anything
        // else "multi"). It goes back to capturing only when camera permission is already granted;
        // otherwise it asks for it with request code 123.
        if (id == R.id.btn_recapture) {
            String scanType = "multi";
            if (captureMode == 2) {
                scanType = "single";
            } else if (captureMode == 1) {
                scanType = "continuous";
            }
            LogAgent.action("CCB_RecogResultEdit", "click_retry_scan", LogAgent.json().add("scan_type", scanType).add("auto_type", 0).get());
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                LogAgent.action("RecogResultEdit", "Manual_reback", LogAgent.json()
                        .add("expt_single_scan_btn", 0)
                        .add("engine_type", 2)
                        .get());

                confirmCleanThenFinish();
            } else {
                PermissionUtils.checkPermission(this, Manifest.permission.CAMERA,
                        123, true, getString(R.string.cc659_open_camera_permission_warning));
            }
        } else if (id == R.id.btn_next) {
            LogAgent.action("CCB_RecogResultEdit", "click_next_scan", null);
            // When the server asks for a quota check (need_check_dps is 1) and no recognitions are
            // left, the card is not saved and only the limit dialog is shown.
            if (purchaseInfo != null && purchaseInfo.need_check_dps == 1 && !purchaseInfo.hasTotalFastAnd100Num()) { // 0不需要,1需要
                showDpsLimitedDialog();
                return;
            }
            // Raised before the save so the next capture screen gets the new total; for example 2
            // cards before this one becomes 3.
            cardNum++;

            saveCard(new Runnable() {
                @Override
                public void run() {
                    if (purchaseInfo != null) {
                        // Updates the quota kept on this screen only when neither counter is -1.
                        // The fast counter is used first, then the 100 counter; for example fast 1
                        // and 100 5 becomes fast 0 and 100 5, and the next save makes it 100 4.
                        if (purchaseInfo.cr_fast_left != -1 && purchaseInfo.cr_100_left != -1) {
                            if (purchaseInfo.cr_fast_left > 0) {
                                purchaseInfo.cr_fast_left--;
                            } else if (purchaseInfo.cr_100_left > 0) {
                                purchaseInfo.cr_100_left--;
                            }
                        }
                    }

                    // Moving on to the next capture needs camera permission. Without it the user
                    // is asked and this screen stays open, with the card already saved.
                    if (PermissionChecker.checkSelfPermission(CaptureConfirmActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        finishCapture(false);
                        finish();
                    } else {
                        PermissionUtils.checkPermission(CaptureConfirmActivity.this, Manifest.permission.CAMERA,
                                123, true, getString(R.string.cc659_open_camera_permission_warning));
                    }
                }
            });
        } else if (id == R.id.btn_complete) {
            String scanType = "multi";
            if (captureMode == 2) {
                scanType = "single";
            } else if (captureMode == 1) {
                scanType = "continuous";
            }
            LogAgent.action("CCB_RecogResultEdit", "click_finish_scan", LogAgent.json().add("scan_type", scanType).add("auto_type", 0).add("ai_recog", "1").get());

            // Same quota check as Next, so Complete also refuses to save when recognitions are
            // used up.
            if (purchaseInfo != null && purchaseInfo.need_check_dps == 1 && !purchaseInfo.hasTotalFastAnd100Num()) { // 0不需要,1需要
                showDpsLimitedDialog();
                return;
            }
            saveCard(new Runnable() {
                @Override
                public void run() {
                    // The sync service starts only after the save callback runs, so the new
                    // contact is already written when syncing begins.
                    ServiceStarter.safeStartService(CaptureConfirmActivity.this, new Intent(CaptureConfirmActivity.this, CorpSyncService.class));
                    finish();
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Android requires window features to be requested before content is added, so this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        LogAgent.pageView("CCB_RecogResultEdit");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.ac_capture_confirm);
        getActionBarHelper().hide();
        // The stored mode defaults to CameraMode.COMMON. The Next button is shown only in
        // CameraMode.MULTI.
        if (getIntent() != null) {
            captureMode = preferences.getInt("key_setting_camera_capture_mode", CameraMode.COMMON.getValue());
        }
        bottomPanel = findViewById(R.id.control_panel_bottom);
        findViewById(R.id.btn_recapture).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.btn_next).setVisibility(captureMode == CameraMode.MULTI.getValue() ? View.VISIBLE : View.GONE);
        completeButton = (TextView) findViewById(R.id.btn_complete);
        completeButton.setOnClickListener(this);
        Intent intent = getIntent();
        purchaseInfo = (PurchaseInfo) intent.getSerializableExtra("EXTRA_PURCHASE_INFO");
        cardNum = intent.getIntExtra("EXTRA_CARD_NUM", 0);
        // The complete button shows the count including the current card only from the second card
        // on; for example EXTRA_CARD_NUM 2 appends "(3)".
        if (cardNum + 1 > 1) {
            completeButton.append("\n(" + (cardNum + 1) + ")");
        }
        int editMode = intent.getIntExtra("edit_contact_from", 2);
        CardUtils.debug("CaptureConfirmActivity", "edit_mode-->" + editMode);
        if (editMode == 7) {
            isEditMode = false;
        } else {
            isEditMode = true;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // On a fresh start both fragments are created and a new vcfId is made. After recreation
        // the fragments are fetched back from the saved state that onSaveInstanceState wrote, so
        // they are not added twice.
        if (savedInstanceState == null) {
            tagGuideFragment = new TagGuideFragment();
            vcfId = ShortUuid.gen();
            Bundle bundle = getIntent().getExtras();
            // The extras may be absent, so an empty bundle is used to carry the vcfId to the tag
            // fragment.
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("EXTRA_VCF_ID", vcfId);
            tagGuideFragment.setArguments(bundle);
            transaction.add(R.id.fg_tag_select, tagGuideFragment);

            editContactFragment = new EditBcrlibContactFragment();
            editContactFragment.setArguments(getIntent().getExtras());
            // Cloud check is turned off only when both counters are known (neither is -1) and both
            // are zero or less. For example fast 0 and 100 0 gives false, while fast -1 keeps it
            // true.
            boolean bHasCcsLeftCfg = true;
            if (purchaseInfo != null) {
                int crFastLeft = purchaseInfo.cr_fast_left;
                int cr100Left = purchaseInfo.cr_100_left;
                if (crFastLeft != -1 && cr100Left != -1) {
                    if (crFastLeft <= 0 && cr100Left <= 0) {
                        bHasCcsLeftCfg = false;
                    }
                }
            }
            editContactFragment.setCloudCheckLeft(bHasCcsLeftCfg);
            transaction.add(R.id.fg_edit_container, editContactFragment).commit();
        } else {
            vcfId = savedInstanceState.getString("vcf_id");
            tagGuideFragment = (TagGuideFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, TagGuideFragment.class.getName());
            editContactFragment = (EditBcrlibContactFragment) getSupportFragmentManager().getFragment(savedInstanceState, EditBcrlibContactFragment.class.getName());
        }

        // Registered after either branch, so the listener is attached again after recreation; it
        // references the fragment fields assigned just above.
        editContactFragment.setOnScreenTouchListener(new AbstractEditContactsFragment.ScreenTouchListener() {

            @Override
            public void onKeyBoardState(boolean open) {
                // The tag area and bottom panel are hidden when the keyboard state is reported
                // closed and shown when it is reported open.
                if (!open) {
                    tagGuideFragment.setViewVisibility(View.GONE);
                    bottomPanel.setVisibility(View.GONE);
                } else {
                    tagGuideFragment.setViewVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.VISIBLE);
                }
            }

            // Limits collapsing the tag item to once per gesture: the first DOWN or MOVE disarms
            // it, and UP or CANCEL arms it again for the next touch.
            private boolean touchArmed = true;

            @Override
            public void onTouch(MotionEvent event) {
                int action = event.getAction();
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                        && touchArmed) {
                    touchArmed = false;
                    // Collapses only when a tag item is expanded and the tag view is enabled.
                    if (tagGuideFragment.isExpandTagItem() && tagGuideFragment.isViewEnable()) {
                        tagGuideFragment.collapseTagItem();
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    touchArmed = true;
                }
            }
        });

        useSystemCamera = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "setting_use_system_camera", false);

        if (useSystemCamera && !CardUtils.hasEnoughSpace()){
            useSystemCamera = false;
        }
    }

    @Override
    public void onReceivedLocation(LocationInfo location) {
        CardUtils.info("CaptureConfirmActivity", "location=" + location);
        // A null location is only logged. Otherwise a lookup starts and can overwrite takeAddr for
        // any later location update.
        if (location != null) {
            new AddressLookupTask(location).execute();
        }
    }

    /**
     * 查询位置信息的异步任务
     */
    private class AddressLookupTask extends AsyncTask<Void, Void, Integer> {

        LocationInfo location;
        AddressComponent addressComponent = null;

        public AddressLookupTask(LocationInfo location) {
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the network call, so a save made during the lookup still
            // carries the coordinates without an address name.
            takeAddr = new VCardEntry.TakeAddrData(location.getLatitude(), location.getLongitude(), null);

        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns 0 on success, the exception's code when the API fails, and 1 when there is
            // no connection; only 0 leads to the address being filled in.
            if (CardUtils.isConnectOk(CaptureConfirmActivity.this)) {
                try {
                    addressComponent = MainApplication.getCCSApi().getAddressComponent(location.getLatitude() + "", location.getLongitude() + "");
                    return 0;
                } catch (BaseException e) {
                    e.printStackTrace();
                    return e.code;
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Fills in the address name on the takeAddr object created in onPreExecute; on failure
            // the entry keeps the coordinates only.
            if (result == 0 && addressComponent != null) {
                takeAddr.addressName = addressComponent.getFormatAddress();
            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 123 is shared by the camera and location requests. On any result with that
        // code, location is started only if fine location is granted at that moment, whatever was
        // asked.
        if (requestCode == 123) {

            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initLocation();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores both fragment references and the vcfId so onCreate can restore the same fragments
        // and id after recreation.
        getSupportFragmentManager().putFragment(outState, EditBcrlibContactFragment.class.getName(), editContactFragment);
        getSupportFragmentManager().putFragment(outState, TagGuideFragment.class.getName(), tagGuideFragment);
        outState.putString("vcf_id", vcfId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The location permission check runs on every start in edit mode. Once it is granted, the
        // result callback starts location updates.
        if (isEditMode) {
            PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 123, true,
                    getString(R.string.cc659_open_location_permission_warning));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The location client is released when the screen stops, so a later start needs the
        // permission callback to make a new client.
        if (locationHelper != null) {
            locationHelper.release();
            locationHelper = null;
        }
    }

    void initLocation() {
        // Releases any existing client before making a new one, so repeated permission results do
        // not leave several clients running.
        if (locationHelper != null) {
            locationHelper.release();
        }
        locationHelper = new LocationClient(getApplicationContext());
        requestLocation();
    }

    void requestLocation() {
        // Also works when called on its own, creating a client if none exists; results come back
        // through onReceivedLocation.
        if (locationHelper == null) {
            locationHelper = new LocationClient(getApplicationContext());
        }

        locationHelper.setLocationListener(this);
        locationHelper.requestLocation();

    }


    /**
     * 继续拍摄.
     * 1.如果设置中勾选了使用系统相机,则启动SysCameraActivity.
     * 2.若未勾选,则调起图片识别.
     */
    void finishCapture(boolean clearRecordAudio) {
        // The flag decides whether the temporary recording is cleared: retry passes true, Next
        // passes false.
        TempRecordManager.INSTANCE.cleanByLocalNoteId(this, clearRecordAudio);
        // The company tags, card count and quota info go to the next capture on both paths, so
        // they carry over across cards.
        ArrayList<TagInfo> company = tagGuideFragment.getCompany();
        // With the system camera setting on, SysCameraActivity is opened. Otherwise image
        // recognition is started with the same extras plus the capture mode.
        if (useSystemCamera) {
            Intent intent1 = new Intent(this, SysCameraActivity.class);
            intent1.putExtra("EXTRA_COMPANY_TAGS", company);
            intent1.putExtra("EXTRA_CARD_NUM", cardNum);
            intent1.putExtra("CardHolderList.isFromCardHolder", true);
            intent1.putExtra("EXTRA_PURCHASE_INFO", purchaseInfo);
            startActivity(intent1);
        } else {
            Intent intent1 = new Intent();
            intent1.putExtra("EXTRA_COMPANY_TAGS", company);
            intent1.putExtra("EXTRA_CARD_NUM", cardNum);
            intent1.putExtra("CardHolderList.isFromCardHolder", true);
            intent1.putExtra("EXTRA_PURCHASE_INFO", purchaseInfo);
            intent1.putExtra("capture_mode", captureMode);
            //进行图片识别
            ImageRecognizeLauncher.recognizeImage(this, intent1);
        }
    }


}
