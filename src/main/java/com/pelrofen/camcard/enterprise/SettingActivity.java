/*
 * Runs the enterprise app's settings screen. onCreate inflates the layout, and initView binds the
 * rows, registers this activity as their click listener and loads two checkboxes from the default
 * SharedPreferences. onClick dispatches on the clicked view's id. It logs the event, then opens
 * another screen, flips a stored boolean, shows the cancellation guide or starts the logout flow.
 * onResume re-reads permissions and stored settings on every resume, so row visibility and state
 * labels pick up changes made in the screens opened from here. The sp field is assigned in
 * initView and read by onClick and onResume, so initView must run first.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ReportLogActivity;
import com.pelrofen.camcard.SetChineseConvertActivity;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.settings.LanguageSettingDelegate;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.view.CancellationGuideDialog;

import eventlog.EventLogger;

import app.res.DialogHelper;

import app.sync.NoteCache;
import app.sync.TagSyncStore;
import app.sync.TaskSyncStore;
import app.sync.VcfSyncManager;

import app.util.CorpSettings;
import app.util.LogoutTask;

/**
 * Serves as the click listener for every settings row and as the accept listener of the
 * cancellation guide dialog that onClick creates.
 */
public class SettingActivity extends ActionBarActivity implements View.OnClickListener, CancellationGuideDialog.OnAcceptListener {
    private LinearLayout mRecognitionLanguage;
    private LinearLayout mChineseConvert;
    private LinearLayout mIncomingCall;
    private LinearLayout mSystemCameraLayout;
    private TextView hasUpdateView;
    private CheckBox mSystemCameraSwitch = null;
    private CheckBox mCameraSilentCB = null;
    /**
     * Null until initView assigns the default preferences; onClick and onResume dereference it
     * without a check.
     */
    private SharedPreferences sp = null;
    private TextView mGesturePasswordStateView;
    private TextView chineseConvertStateView;
    private View mPointView;

    /**
     * Shows the system camera and recognition language rows when the base permission grants
     * "add_contacts" and hides them when it does not. When getBasePermission returns null, both
     * rows keep their current visibility.
     */
    private void refreshPermissionItems() {
        MainApplication instance = (MainApplication) getApplicationContext();
        Permission permission = instance.getBasePermission();
        if (permission != null) {
            if (permission.getPermission("add_contacts")) {
                // Only a GONE row is made visible and only a VISIBLE row is hidden, so a row that
                // is INVISIBLE is never changed here.
                if (mSystemCameraLayout.getVisibility() == View.GONE) {
                    mSystemCameraLayout.setVisibility(View.VISIBLE);
                }
                if (mRecognitionLanguage.getVisibility() == View.GONE) {
                    mRecognitionLanguage.setVisibility(View.VISIBLE);
                }
            } else {
                if (mSystemCameraLayout.getVisibility() == View.VISIBLE) {
                    mSystemCameraLayout.setVisibility(View.GONE);
                }
                if (mRecognitionLanguage.getVisibility() == View.VISIBLE) {
                    mRecognitionLanguage.setVisibility(View.GONE);
                }
            }

        }
    }


    private void initView() {
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        mRecognitionLanguage = (LinearLayout) findViewById(R.id.group_box_setting_reconginize_language);
        mRecognitionLanguage.setOnClickListener(this);

        mChineseConvert = (LinearLayout) findViewById(R.id.group_box_setting_chinese_convert);
        mChineseConvert.setOnClickListener(this);

        final LinearLayout mEmailTemplate = (LinearLayout) findViewById(R.id.group_box_email_template);
        mEmailTemplate.setOnClickListener(this);

        mIncomingCall = (LinearLayout) findViewById(R.id.ll_incoming_call_setting);
        mIncomingCall.setOnClickListener(this);

        final LinearLayout group_box_local_gesture_password = (LinearLayout) findViewById(R.id.group_box_local_gesture_password);
        group_box_local_gesture_password.setOnClickListener(this);

        mSystemCameraLayout = (LinearLayout) findViewById(R.id.group_box_using_sys_camera);
        mSystemCameraLayout.setOnClickListener(this);
        mSystemCameraSwitch = (CheckBox) findViewById(R.id.tool_box_using_sys_camera_switch);
        // Both checkboxes start from stored booleans that default to false. onClick writes them
        // back under the same keys, so the key strings here and there must match.
        mSystemCameraSwitch.setChecked(sp.getBoolean("setting_use_system_camera", false));

        final LinearLayout group_box_camera_silent = (LinearLayout) findViewById(R.id.group_box_camera_silent);
        group_box_camera_silent.setOnClickListener(this);
        mCameraSilentCB = (CheckBox) findViewById(R.id.cb_camera_silent);
        mCameraSilentCB.setChecked(sp.getBoolean("key_setting_camera_silent", false));
        // This method only ever makes the silent-shutter row visible, and only when
        // CardUtils.isSouthKore is true and "key_disable_camera_shuttersound" is stored as true.
        // Otherwise the row keeps the visibility the layout gives it.
        boolean hasChecked = sp.getBoolean("key_disable_camera_shuttersound", false);
        if (CardUtils.isSouthKore(SettingActivity.this)) {
            if (hasChecked) {
                group_box_camera_silent.setVisibility(View.VISIBLE);
            }
        }

        final LinearLayout mAbout = (LinearLayout) findViewById(R.id.group_box_setting_about);
        mAbout.setOnClickListener(this);

        final LinearLayout tool_box_setting_written_off = (LinearLayout) findViewById(R.id.tool_box_setting_written_off);
        tool_box_setting_written_off.setOnClickListener(this);

        final TextView logout = (TextView) findViewById(R.id.tool_box_setting_logout);
        logout.setOnClickListener(this);

        TextView accountView = (TextView) findViewById(R.id.tool_box_current_account);
        // The header shows the email of the application's current account.
        accountView.setText(((MainApplication) getApplicationContext()).getCurrentAccount().getEmail());

        hasUpdateView = (TextView) findViewById(R.id.tv_hasupdate);

        mGesturePasswordStateView = (TextView) findViewById(R.id.tv_local_gesture_password_state);
        chineseConvertStateView = (TextView) findViewById(R.id.tv_current_setting_chinese_convert);
        mPointView = findViewById(R.id.view_incoming_point);
    }


    private void openAbout() {
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
    }

    private void openEmailTemplate() {
        Intent intent = new Intent();
        intent.setClass(this, CreateEmailTemplateActivity.class);
        startActivity(intent);
    }

    private void openLanguageSetting() {
        Intent intent = new Intent();
        intent.setClass(this, LanguageSettingDelegate.LanguageSettingActivity.class);
        startActivity(intent);
    }

    /**
     * True only when all four pending-sync stores are empty. For example, one unsynced tag makes
     * TagSyncStore's size 1, so the result is false and tryLogout shows the need-to-sync dialog
     * instead of the logout confirmation.
     */
    private boolean isAllDataSynced() {
        return (TaskSyncStore.getInstance().getAllValue().size() <= 0
                && TagSyncStore.getInstance().getAllValue().size() <= 0
                && VcfSyncManager.getInstance().getAllValueSize() <= 0
                && NoteCache.getInstance().getAllValue().size() <= 0);

    }

    /**
     * The positive button starts a LogoutTask with an empty argument array. The negative button
     * has no listener, so it only dismisses the dialog.
     */
    private void showLogoutConfirm() {
        (new DialogHelper.AlertDialogBuilder(this))
                .setTitle(R.string.c_setting_log_out)
                .setMessage(R.string.c_label_account_logout_message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogoutTask logoutTask = new LogoutTask(
                                SettingActivity.this);
                        logoutTask.execute(new String[0]);
                    }
                })
                .setNegativeButton(R.string.cancle_button, null).create()
                .show();
    }

    /**
     * Logout is offered only after every local change has been synced; otherwise the user just
     * gets an explanation dialog.
     */
    private void tryLogout() {
        boolean bDataPrapared = isAllDataSynced();
        if (bDataPrapared) {
            showLogoutConfirm();
        } else {
            (new DialogHelper.AlertDialogBuilder(this))
                    .setTitle(R.string.c_need_to_sync_title)
                    .setMessage(R.string.c_need_to_sync_msg)
                    .setPositiveButton(R.string.mycard_first_time_iknow,
                            new DialogInterface.OnClickListener() {
                                // The handler is empty, so pressing the button only closes the
                                // dialog and the user stays logged in.
                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                }
                            }).create().show();
        }
    }

    private void openChineseConvertSetting() {
        Intent intent = new Intent(this, SetChineseConvertActivity.class);
        startActivity(intent);
    }

    private void openGesturePassword() {
        Intent intent = new Intent(this, GesturePasswordActionActivity.class);
        startActivity(intent);
    }

    private void openIncomingCallSetting() {
        // Below Android 10 (Q) the incoming-call screen is not opened and a tip is shown instead.
        // With setCancelable(false), only the OK button closes it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            new DialogHelper.AlertDialogBuilder(this)
                    .setTitle(R.string.dlg_title)
                    .setMessage(R.string.ccb_141_incoming_call_android_sdk_tip)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok_button, null)
                    .create()
                    .show();
        } else {
            // The click is logged only on the path that actually opens the incoming-call screen.
            LogAgent.action("CCB_ToolBox", "click_display_name_on_calls", null);
            Intent intent = new Intent(this, IncomingCallActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Static entry point that lets another activity open this screen.
     */
    public static void startSettingPage(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
        return EdgeToEdgeManager.BarStyle.GRAY_EFEFF4;
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    public void onAccept() {
        // Accepting the cancellation guide opens ReportLogActivity with "is_written_off_msg" set
        // to true.
        Intent intent = new Intent(this, ReportLogActivity.class);
        intent.putExtra("is_written_off_msg", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.group_box_setting_reconginize_language) {
            LogAgent.action("CCB_Settings", "click_select_recognition_language", null);
            EventLogger.print(5249);
            openLanguageSetting();

        } else if (id == R.id.group_box_setting_chinese_convert) {
            LogAgent.action("CCB_Settings", "click_simplified_traditional_toggle", null);
            openChineseConvertSetting();

        } else if (id == R.id.group_box_email_template) {
            LogAgent.action("CCB_Settings", "set_email_template", null);
            openEmailTemplate();

        } else if (id == R.id.ll_incoming_call_setting) {  // 来电显示
            // The red dot is cleared before either branch of openIncomingCallSetting runs,
            // including when only the version tip appears. onResume then hides the dot when the
            // user comes back.
            CorpSettings.setIncomingCallRedPoint(this, false);
            openIncomingCallSetting();

        } else if (id == R.id.group_box_local_gesture_password) {
            String pwd = CorpSettings.getLocalGesturePassword();
            // lock_type is 0 when no gesture password is stored and 1 when one is, recorded as the
            // lock state before the gesture screen opens.
            LogAgent.action("CCB_Settings", "click_password_lock", LogAgent.json().add("lock_type", TextUtils.isEmpty(pwd) ? 0 : 1).get());
            openGesturePassword();

        } else if (id == R.id.group_box_using_sys_camera) {
            // The click on the whole row toggles the checkbox, and the new state is saved
            // synchronously with commit. Event 5252 is printed only when the option is switched
            // on.
            mSystemCameraSwitch.toggle();
            sp.edit().putBoolean("setting_use_system_camera", mSystemCameraSwitch.isChecked())
                    .commit();
            if (mSystemCameraSwitch.isChecked()) {
                EventLogger.print(5252);
            }

        } else if (id == R.id.group_box_camera_silent) {
            // Same toggle-and-persist pattern as the system camera row, without an event print.
            mCameraSilentCB.toggle();
            sp.edit().putBoolean("key_setting_camera_silent", mCameraSilentCB.isChecked())
                    .commit();

        } else if (id == R.id.group_box_setting_about) {
            LogAgent.action("CCB_Settings", "click_about", null);
            openAbout();

        } else if (id == R.id.tool_box_setting_written_off) {
            LogAgent.action("CCB_ToolBox", "click_account_cancellation", null);
            // The click is logged first; the guide dialog is then skipped once the activity is
            // destroyed or finishing, because its window can no longer host a dialog.
            if (CardUtils.isActivityDestroyed(this) || isFinishing()) {
                return;
            }
            LogAgent.trace("CCB_ToolBox", "show_cancellation_guide", null);
            // This activity is passed as the accept listener, so onAccept runs when the user
            // accepts the guide.
            CancellationGuideDialog dialog = new CancellationGuideDialog(this, this);
            dialog.show();

        } else if (id == R.id.tool_box_setting_logout) {
            // Both loggers record the click before the sync check runs, even when logout is then
            // refused.
            EventLogger.print(5251);
            LogAgent.action("CCB_ToolBox", "click_logout", null);
            tryLogout();

        }
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initView, because findViewById returns views only from
        // the inflated layout.
        super.onCreate(savedInstanceState);
        LogAgent.pageView("CCB_Settings");
        setContentView(R.layout.activity_setting);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission check runs on every resume, so a permission change picked up while
        // another screen was open is reflected here.
        refreshPermissionItems();

        // The update badge shows whenever "key_app_update_url" holds a non-empty string and is
        // hidden when the key is absent or empty.
        String server = sp.getString("key_app_update_url", "");
        if (!TextUtils.isEmpty(server)) {
            server = sp.getString("key_app_update_version", "");
            hasUpdateView.setVisibility(View.VISIBLE);
        } else {
            hasUpdateView.setVisibility(View.GONE);
        }
        // The gesture-lock label follows the same rule as the click log: an empty or missing
        // password reads as not opened.
        String pwd = CorpSettings.getLocalGesturePassword();
        if (TextUtils.isEmpty(pwd)) {
            mGesturePasswordStateView.setText(R.string.ccb1_9_not_opened);
        } else {
            mGesturePasswordStateView.setText(R.string.ccb1_9_has_opened);
        }

        if (chineseConvertStateView != null) {
            // 0, 1 and 2 select the original, simplified and traditional labels. Any other value
            // leaves the label text unchanged.
            int converType = CorpSettings.getChineseConvertType();
            if (converType == 0) {
                chineseConvertStateView.setText(getString(R.string.ccb120_origin_language));
            } else if (converType == 1) {
                chineseConvertStateView.setText(getString(R.string.ccb120_convert_simple_language));
            } else if (converType == 2) {
                chineseConvertStateView.setText(getString(R.string.ccb120_convert_tradition_language));
            }
        }

        // The dot reflects the stored flag that the incoming-call click clears.
        final boolean redPointVisible = CorpSettings.getIncomingCallRedPoint(this);
        mPointView.setVisibility(redPointVisible ? View.VISIBLE : View.GONE);
        // The incoming-call row is shown only when the stored value equals exactly 1; any other
        // value hides it.
        final int allowedCallNotification = CorpSettings.getAllowedCallNotification(this);
        // 来电显示开关
        mIncomingCall.setVisibility(allowedCallNotification == 1 ? View.VISIBLE : View.GONE);
        // The Chinese convert row's visibility is decided by CardUtils.showChineseConvert alone,
        // on every resume.
        mChineseConvert.setVisibility(CardUtils.showChineseConvert() ? View.VISIBLE : View.GONE);
    }
}
