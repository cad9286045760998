/*
 * Hosts the login fragment supplied by BcrApplication and routes special intents before any layout
 * is built. With EXTRA_GOMAIN, the same intent is forwarded to the application's main class and
 * this screen closes. With EXTRA_SHOW_290_DIALOG, a non-cancelable notice is shown before normal
 * setup. Each onResume reads cached update data from the default SharedPreferences and may show
 * UpdateDialogFragment.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.appcompat.app.ActionBar;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.settings.UpdateDialogFragment;

import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import eventlog.EventLogger;

public class LoginAccountActivity extends ActionBarActivity {
    public static final String ACTION_RELOGIN = "com.pelrofen.camcard.RELOGIN";
    public static final String EXTRA_GOMAIN = "EXTRA_GOMAIN";
    public static final String EXTRA_LOGIN_EMAIL = "com.pelrofen.camcard.Extra.email";
    public static final String EXTRA_SHOW_290_DIALOG = "EXTRA_SHOW_290_DIALOG";
    public static final String EXTRA_290_MAX_DEVICE_COUNT = "EXTRA_290_MAX_DEVICE_COUNT";

    /**
     * Shows the cached update prompt. A forced update shows on every resume; an optional one shows
     * at most once per 24 hours (DateUtils.DAY_IN_MILLIS) and only while the app-level show flag is set.
     */
    private void checkAppUpdate() {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The stored update version is compared with this build's versionName. If no update is
        // needed, every cached update key is removed, so the URL read next is empty and no prompt
        // appears.
        String lastVersion = preference.getString("key_app_update_version",
                "");
        String curVersion = getString(R.string.versionName);
        CardUtils.debug("LoginAccountActivity", "lastVersion-->" + lastVersion + " curVersion-->" + curVersion);
        if (!CCEUtils.isNeedUpdateApp(lastVersion, curVersion)) {
            // 清除版本信息
            preference.edit().remove("key_app_update_url")
                    .remove("key_app_update_detail_url")
                    .remove("key_app_update_version")
                    .remove("key_app_update_popup")
                    .remove("key_app_update_force").remove("key_app_update_note")
                    .commit();
        }
        String updateUrl = preference.getString("key_app_update_url",
                "");
        // The optional prompt needs both the stored popup flag equal to 1 and the process-wide
        // show flag; a forced update needs neither.
        boolean popup = (preference.getInt("key_app_update_popup",
                0) == 1) && BcrApplication.getAppUpdateShow();
        int force = preference.getInt("key_app_update_force", 0);
        boolean forceUpdate = force == 1;
        if (!TextUtils.isEmpty(updateUrl) && (popup || forceUpdate)) {
            // 强制更新，忽略每天的显示次数限制
            if (force == 0) {
                long lastShowTime = CorpSettings.getLastTimeNotForceUpdateDialogShow(this);
                // Math.abs makes the interval positive even if the saved time is ahead of the
                // clock. For example, a prompt shown 10 hours ago is skipped, while one shown 25
                // hours ago is shown again and the current time is saved.
                if (Math.abs(System.currentTimeMillis() - lastShowTime) > DateUtils.DAY_IN_MILLIS) {
                    if (getSupportFragmentManager() != null) {
                        UpdateDialogFragment.show(getSupportFragmentManager(), true, true);
                        CorpSettings.saveLastTimeNotForceUpdateDialogShow(this, System.currentTimeMillis());
                    }
                    // Clearing the app flag stops the optional prompt on later resumes while this
                    // process lives.
                    BcrApplication.setAppUpdateShow(false);
                }
            } else {
                if (getSupportFragmentManager() != null)
                    UpdateDialogFragment.show(getSupportFragmentManager(), true, true);
                BcrApplication.setAppUpdateShow(false);
            }
        }
        TextUtils.isEmpty(updateUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra(EXTRA_GOMAIN, false)) {
                // The incoming intent is reused with all its extras and only retargeted; finish
                // and return skip the layout and the event log.
                intent.setClass(this, ((BcrApplication)getApplicationContext()).getMainClass());
                startActivity(intent);
                finish();
                return;
            } else if (intent.getBooleanExtra(EXTRA_SHOW_290_DIALOG, false)) {
                new DialogHelper.AlertDialogBuilder(this)
                        .setCancelable(false)
                        .setTitle(R.string.dlg_title)
                        .setMessage(R.string.ccb1_10_mobile_login_device_too_much_msg2)
                        .setPositiveButton(R.string.capture_dialog_not_support_5d_cancel, null)
                        .create().show();
            }
        }

        CardUtils.setOrientation(this);
        if (CardUtils.isTabletDevice(this)) {
            // On tablets the window is wrapped as a dialog before the content view is set.
            wrapDialog(getWindow());
        }

        setContentView(R.layout.fragment_container);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(false);
        }
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, ((BcrApplication) getApplication()).getLoginFragment()).commit();
        }

        EventLogger.print(100022);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen re-evaluates the cached update
        // state.
        checkAppUpdate();
    }
}
