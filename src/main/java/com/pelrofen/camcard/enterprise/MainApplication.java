/*
 * Sets up app-wide state for the enterprise card app and routes account, message and activity
 * events into it. The constructor points the shared content contract at this app's provider.
 * onCreate builds the static CCSAPI client and registers this object as its own activity-lifecycle
 * listener. initAfterAcceptPolicy finishes the setup once the privacy policy is accepted, then
 * lets any waiting privacy-gated activity run its deferred create and resume steps. Login, logout
 * and fatal-error callbacks start or stop the sync services and wipe or rebuild local data. The
 * lifecycle callbacks track background time and the last paused activity, and use them to decide
 * when to show the gesture lock screen.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.BasePrivacyInterruptActivity;
import com.pelrofen.actionbar.BasePrivacyInterruptFullScreenActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.BcrCaptureActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.NotificationChannelConfig;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.cardholder.UnZipCardFileActivity;
import com.pelrofen.camcard.UrlRouter;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;
import com.pelrofen.camcard.enterprise.account.LoginAccountFragment;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.gdpr.GdprManager;
import com.pelrofen.camcard.enterprise.scanner.ScannerActivity;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionService;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.camcard.settings.LanguageSettingDelegate;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.base.MobileLoginDeviceTooMuchException;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.data.ApplyJoinToCorpMessage;
import com.pelrofen.tianshu.message.data.AssigneeTaskMessage;
import com.pelrofen.tianshu.message.data.BaseMessage;
import com.pelrofen.tianshu.message.data.CorpCardShareMessage;
import com.pelrofen.tianshu.message.data.TaskNumMessage;
import com.pelrofen.tianshu.message.data.TaskStatusChangeMessage;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.service.ChannelService;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.webview.CallAppData;

import java.io.File;
import java.lang.ref.WeakReference;

import eventlog.EventLogger;
import aiaudio.AudioRecorderManager;
import app.res.DialogHelper;
import app.files.MessageUtil;
import app.mycard.sync.MyCardSyncTask;
import app.socket.AbsSocketPolicy;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.FilterManager;
import app.util.SearchHistory;
import app.sync.VcfOptionStore;
import app.sync.VcfSyncManager;
import app.resources.JsApiCallback;
import app.resources.WebAppHost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the BcrApplication host for the enterprise screens and receives fatal errors from the
 * CCSAPI client. It also serves as the web-app host and as the listener for activity lifecycle
 * events, which onCreate registers.
 */
public class MainApplication extends BcrApplication implements CCSAPI.FatalErrorListener, WebAppHost,
        Application.ActivityLifecycleCallbacks {

    public static final String TAG = "MainApplication";

    /**
     * These ids double as the PendingIntent request codes in doSystemNotificationWork. Each
     * message type therefore has one notification slot, and a newer message of the same type
     * replaces the older one.
     */
    public static final int NOTIFICATION_ID_TASK_NUM = 1;
    public static final int NOTIFICATION_ID_ASSIGNEE_TASK = 2;
    public static final int NOTIFICATION_ID_TASK_COMPLETE = 3;
    public static final int NOTIFICATION_ID_APPLYJOINCORP = 4;

    /**
     * Starts as an empty Permission, so getBasePermission returns non-null unless
     * setBasePermission(null) is called. It is replaced from the cached permission.dat or from the
     * server.
     */
    private static Permission basePermission = new Permission();

    /**
     * Assigned in onCreate and null before it; getCCSApi and most account and purchase calls read
     * it.
     */
    static CCSAPI ccsApi;
    /**
     * Written in onActivityStopped when the started-activity count drops to zero; the lock-screen
     * logic compares it against a 30000 ms window.
     */
    public static long lastWentToBackgroundTime;
    /**
     * Holds a kicked-out notice that arrived while no activity was available; onActivityAction
     * shows it later and clears it.
     */
    private boolean needShowKickedDialog = false;
    /**
     * One-shot callback: onLogin calls it once and then drops it.
     */
    private LoginSuccessCallback loginSuccessCallback = null;

    /**
     * Set true when the last started activity stops. Set false by the next onActivityResumed or by
     * initAfterAcceptPolicy.
     */
    private boolean inBackground = false;
    private int startedActivityCount = 0;

    /**
     * Set in onActivityPaused and cleared at the end of every onActivityResumed. It is therefore
     * non-null only between a pause and the next resume.
     */
    private Activity lastPausedActivity = null;
    /**
     * Incremented in onActivityCreated and decremented in onActivityDestroyed, so it counts
     * activities created and not yet destroyed.
     */
    private int resumedActivityCount = 0;

    UrlRouter jsApiHandler;

    /**
     * Weak references hold the latest privacy-gated activities until the policy is accepted,
     * without keeping a finished activity in memory.
     */
    private WeakReference pendingPrivacyActivity;
    private WeakReference pendingFullScreenPrivacyActivity;

    /**
     * Runs before onCreate, so every CamCardContract URI built later already uses this app's
     * provider authority.
     */
    public MainApplication() {
        CamCardContract.setAuthority("com.pelrofen.camcard.enterprise.provider");
        VCardEntry.NEED_PARSE_TAKE_ADDR = true;
    }

    /**
     * Writes the default only when the key is absent, so a value the user changed later is never
     * overwritten.
     */
    private void initCameraShutterSoundPref() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.contains("key_disable_camera_shuttersound")) {
            boolean disableCameraShutterSound = CCEUtils.checkDisableCameraShutterSound();
            sp.edit().putBoolean("key_disable_camera_shuttersound", disableCameraShutterSound).commit();
        }
    }

    /**
     * Runs off the calling thread. A relogin is needed when login info is missing or its district
     * is empty. The flag is saved only after relogin succeeds, so a failed attempt is tried again
     * on the next login, while a success is never repeated.
     */
    private void reloginForDistrict() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean needRelogin;
                LoginInfo loginInfo = TianShuAPI.getAccountAPI().getLoginInfo();
                if (loginInfo != null) {
                    needRelogin = TextUtils.isEmpty(loginInfo.district);
                } else {
                    needRelogin = true;
                }
                if (needRelogin) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.this);
                    if (!sp.getBoolean("key_has_relogin_for_district", false)) {
                        try {
                            TianShuAPI.getAccountAPI().relogin();
                            sp.edit().putBoolean("key_has_relogin_for_district", true).commit();
                        } catch (BaseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void loggerPrint(int id) {
        EventLogger.print(id);
    }

    @Override
    public void loggerPrint(int id, int value) {
        EventLogger.printValue(id, value);
    }

    @Override
    public void loggerPrint(int id, String value) {
        EventLogger.printValue(id, value);
    }

    @Override
    public Class getMainClass() {
        return MainFrameActivity.class;
    }

    @Override
    public Class getCaptureConfrimClass() {
        return CaptureConfirmActivity.class;
    }

    @Override
    public Class getClientInfoClass() {
        return ClientInfoFragment.Activity.class;
    }

    @Override
    public Class getSysCameraActivityClass() {
        return SysCameraActivity.class;
    }

    @Override
    public Fragment getLoginFragment() {
        return new LoginAccountFragment();
    }

    @Override
    public String getGAId() {
        return "YOUR_GA_TRACKING_ID";
    }

    @Override
    public String getPackageID() {
        return "com.pelrofen.camcard.enterprise";
    }

    @Override
    public String getBMapKey() {
        return "YOUR_BMAP_KEY";
    }

    /**
     * Runs the deferred setup in order: first-launch flag, language, EventLogger (whose returned
     * time is passed to initWrok), guide flag, cached permission, notification channel and trace
     * channel service. The pending privacy activity is resumed last, so it only continues after
     * all of this is ready.
     */
    @Override
    public void initAfterAcceptPolicy() {
        super.initAfterAcceptPolicy();
        boolean firstLauching = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // firstLauching is true only on the run that first writes the flag; later runs find it
        // set.
        if (!sp.getBoolean("setting_first_lauching", false)) {
            firstLauching = true;
            sp.edit().putBoolean("setting_first_lauching", true).commit();
        }
        setDefaultRecognizedLanguage();

        LanguageSettingDelegate.updateLang(sp);
        long etime = EventLogger.init(getApplicationContext());

        CorpSettings.initSharedPreferences(this);
        // A stored guide version of 0 means none was ever recorded, so the guide is shown only to
        // users marked by KEY_TRACKER_DEVICE. A stored 5 shows it and a stored 8 does not. The
        // version is then written as 8, so the guide is flagged at most once per upgrade.
        int lastGuidVer = CorpSettings.getFirstLaunchGuideVer(this);
        if (lastGuidVer == 0) {
            boolean oldUser = sp.getBoolean("KEY_TRACKER_DEVICE", false);
            if (oldUser) {
                CorpSettings.setNeedShowVersionNewGuideDialog(this, true);
            } else {
                CorpSettings.setNeedShowVersionNewGuideDialog(this, false);
            }
        } else if (lastGuidVer < 8) {
            CorpSettings.setNeedShowVersionNewGuideDialog(this, true);
        } else {
            CorpSettings.setNeedShowVersionNewGuideDialog(this, false);
        }
        CorpSettings.setFirstLaunchGuideVer(this, 8);
        initWrok(firstLauching, etime);
        EventLogger.print(101);
        loadBasePermission();
        createDefaultNotificationChannel();
        initCameraShutterSoundPref();
        EventLogger.print(100007);
        inBackground = false;
        // A failure to start the service is only printed, and connecteChannel below still runs.
        try {
            Intent intent = new Intent(this.getApplicationContext(), ChannelService.class);
            Bundle data = new Bundle();
            data.putStringArray("EXTRA_CHANNELS", new String[] {"TraceMsg"});
            intent.putExtras(data);
            intent.setAction("com.pelrofen.camcard.ACTION_START_CHANNEL");
            ServiceStarter.safeStartService(this, intent);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        ChannelService.connecteChannel(this, new String[] {"TraceMsg"});
        AbsSocketPolicy.setAppConext(BcrApplication.getApplication());
        String userId = getCurrentUserId();
        // LogAgent gets a null user id when there is no account or only the "noaccount@default"
        // placeholder account.
        LogAgent.updateBaseInfo(TextUtils.isEmpty(userId) || TextUtils.equals(userId, "noaccount@default") ? null : userId, Vendor_Id);

        resumePendingPrivacyActivity();
    }

    // Activities created before the privacy policy was accepted finish their setup now
    private void resumePendingPrivacyActivity() {
        // The full-screen activity is checked first and the method returns after it, so one call
        // resumes at most one of the two pending activities. Any exception from the casts or the
        // callbacks is printed and swallowed.
        try {
            if (pendingFullScreenPrivacyActivity != null && pendingFullScreenPrivacyActivity.get() != null) {
                ((BasePrivacyInterruptFullScreenActivity) pendingFullScreenPrivacyActivity.get()).onCreateAfterPrivacy();
                ((BasePrivacyInterruptFullScreenActivity) pendingFullScreenPrivacyActivity.get()).onResumeAfterPrivacy();
                pendingFullScreenPrivacyActivity = null;
                return;
            }
            if (pendingPrivacyActivity != null && pendingPrivacyActivity.get() != null) {
                ((BasePrivacyInterruptActivity) pendingPrivacyActivity.get()).onCreateAfterPrivacy();
                ((BasePrivacyInterruptActivity) pendingPrivacyActivity.get()).onResumeAfterPrivacy();
                pendingPrivacyActivity = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creating a channel whose id already exists keeps the user's settings for it, so calling this
     * on every start does no harm.
     */
    private void createNotificationChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Reads the JSON that queryBasePermission cached on an earlier run. A missing or empty file
     * keeps the current permission, and malformed JSON is printed and ignored.
     */
    private void loadBasePermission() {
        String permissionjson = FileUtil.readFileString(Const.DIR_PERMISSION + "permission.dat");
        if (!TextUtils.isEmpty(permissionjson)) {
            try {
                basePermission = new Permission(new JSONObject(permissionjson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doSystemNotificationWork builds its notifications on this default channel.
     */
    private void createDefaultNotificationChannel() {
        createNotificationChannel(NotificationChannelConfig.NOTIFICATION_CHANNEL_ID_DEFAULT, NotificationChannelConfig.NOTIFICATION_CHANNEL_NAME_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Const.initDir must run before CCSAPI is built, because the client takes its directory paths
     * from Const. Lifecycle callbacks are registered before checkPolicy, so activities opened from
     * then on are tracked.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Const.initDir(this);
        ccsApi = new CCSAPI(getAPIType(), Const.DIR_IMG_TRIM, Const.DIR_VCF, Const.DIR_NOTE_IMAGE, getAppId());
        ccsApi.setFatalErrorCallback(this);
        ccsApi.setAccountAPI(TianShuAPI.getAccountAPI());
        CorpSettings.initSharedPreferences(this);
        registerActivityLifecycleCallbacks(this);
        jsApiHandler = new UrlRouter(this);
        checkPolicy();
    }

    /**
     * Returns null if called before onCreate.
     */
    public static CCSAPI getCCSApi() {
        return ccsApi;
    }

    /**
     * For codes 103 and 105, a successful relogin ends handling silently. If relogin fails, the
     * account row is cleared and, when an activity is available, the sync services are stopped and
     * all notifications cancelled. The user is then shown either the kicked dialog or a fresh
     * login screen, and onLogout always wipes local data. Code 911 on its own clears the account
     * and shows or defers the kicked dialog.
     */
    @Override
    public void onError(int code) {
        CardUtils.debug(TAG, "onError code-->" + code);
        if (code == 103 || code == 105) {
            try {
                TianShuAPI.getAccountAPI().relogin();
                return;
            } catch (BaseException e1) {
                e1.printStackTrace();
                Activity activity = getCurrentActivity();
                updateCurrentAccount();
                AccountState as = getCurrentAccount();
                // Only a real account row is cleared; an id of -1 or the placeholder uid is
                // skipped.
                if (as != null && as.getId() != -1 && !TextUtils.equals("noaccount@default", as.getUid())) {
                    clearAccountState(as.getId());
                }
                boolean is911 = false;
                boolean is290 = false;
                int kicked_code = e1.code;
                // The flag stays set only when there is no activity; the branch below resets it
                // before showing the dialog directly.
                if (kicked_code == 911) {
                    is911 = true;
                    needShowKickedDialog = true;
                } else if (kicked_code == 290) {
                    is290 = true;
                }
                // With no current activity, services are not stopped and no login screen opens,
                // but onLogout below still runs.
                if (activity != null) {
                    activity.stopService(new Intent(activity, MessageService.class));
                    activity.stopService(new Intent(activity, CorpSyncService.class));
                    activity.stopService(new Intent(activity, VcfSyncOptionService.class));
                    NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNM.cancelAll();
                    if (is911) {
                        needShowKickedDialog = false;
                        showKickedDialog(activity);
                    } else {
                        Intent intent = new Intent(activity, LoginAccountActivity.class);
                        // NEW_TASK is required because the intent is started from the application
                        // context. CLEAR_TASK removes the old back stack, so Back cannot return to
                        // logged-in screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        if (is290) {
                            // The cast relies on the relogin failure with code 290 being a
                            // MobileLoginDeviceTooMuchException, whose device limit is passed to
                            // the login screen.
                            final MobileLoginDeviceTooMuchException maxDeviceCode = (MobileLoginDeviceTooMuchException) e1;
                            intent.putExtra("EXTRA_SHOW_290_DIALOG", true);
                            intent.putExtra("EXTRA_290_MAX_DEVICE_COUNT", maxDeviceCode.getMaxLoginDeviceCount());
                        }
                        startActivity(intent);
                        TianShuAPI.getAccountAPI().setAccountLogout();
                        if (AudioRecorderManager.getInstance().isRecording()) {
                            AudioRecorderManager.getInstance().stopRecording();
                        }
                    }
                }
                onLogout();
            }
        } else if (code == 911) {
            AccountState as = getCurrentAccount();
            if (as != null && as.getId() != -1 && !TextUtils.equals("noaccount@default", as.getUid())) {
                clearAccountState(as.getId());
            }
            final Activity activity = getCurrentActivity();
            if (activity != null) {
                needShowKickedDialog = false;
                // showKickedDialog also posts to the UI thread itself, so the dialog is always
                // built on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showKickedDialog(activity);
                    }
                });
            } else {
                // No activity yet: show the dialog on the next activity action
                needShowKickedDialog = true;
            }
        }
    }

    @Override
    public void onLogin(LoginInfo info) {
        CorpSettings.setCorpId(this, info.corp_id);
        CorpSettings.setUSerId(this, info.user_id);
        CorpSettings.setSpApiSync(this, info.getSyncAPI());

        new MyCardSyncTask(this, null).execute();

        CardUtils.generateProfileKeyIfNotExist(MainApplication.this);
        ServiceStarter.safeStartService(this, new Intent(this, MessageService.class));
        ServiceStarter.safeStartService(this, new Intent(this, CorpSyncService.class));
        ServiceStarter.safeStartService(this, new Intent(this, VcfSyncOptionService.class));
        queryBasePermission();
        refreshPurchaseInfo();
        registerDeviceAsync(this, CardUtils.getLang());
        if (loginSuccessCallback != null) {
            loginSuccessCallback.loginSuccess();
            loginSuccessCallback = null;
        }
        LogAgent.updateBaseInfo(String.valueOf(info.user_id), Vendor_Id);
        reloginForDistrict();
    }

    @Override
    public void onLogout() {
        // Deletes the contents of every cache directory, skipping paths Const left empty. It then
        // resets settings, search history and the filter and sync singletons, so the next account
        // starts with no leftover state.
        String[] dirs = {Const.DIR_VCF, Const.DIR_VCF_EXTRA, Const.DIR_IMG_TRIM, Const.DIR_IMG_THUMB, Const.DIR_IMG_THUMB_SCANNER, Const.DIR_LIST, Const.DIR_NOTE, Const.DIR_AVATAR, Const.DIR_PRIVATE,
            Const.DIR_PERMISSION, Const.DIR_TMP, Const.DIR_TASK, Const.DIR_SYNC, Const.DIR_IMG_ORI};
        for (String dir : dirs) {
            if (!TextUtils.isEmpty(dir)) {
                File file = new File(dir);
                CCEUtils.deleteFiles(file);
            }
        }
        LogAgent.updateBaseInfo(null, Vendor_Id);
        CorpSettings.clear();
        SearchHistory.getInstance().clearSearchInfoArray();
        FilterManager.clearInstance();
        VcfSyncManager.clearInstance();
        VcfOptionStore.clearInstance();
        GdprManager.get().removeEUShowFromSP(this);
    }

    @Override
    public void onReceiveMessage(BaseMessage msg) {
        if (msg.Type == BaseMessage.TYPE_CORP_PERMISSION_CHANGE) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    queryBasePermission();
                }
            });
            thread.start();
        }
    }

    /**
     * Caches the purchase JSON as purchase.dat in the private directory. When fast-registration
     * numbers exist, it resets the zero-count hint flag. Every exception, including a null ccsApi,
     * is printed and swallowed.
     */
    private void refreshPurchaseInfo() {
        try {
            PurchaseInfo info = ccsApi.queryPurchaseProduct();

            if (info != null) {
                String path = Const.DIR_PRIVATE + "purchase.dat";
                FileUtil.saveFile(info.toJSONObject().toString(), path, false);
                SharedPreferences sp = CorpSettings.getSharedPreferences(this);
                if (info.hasFastRegNum()) {
                    sp.edit().putBoolean("has_fast_reg_num_to_zero_hinted", false).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerDeviceAsync(Context context, final String lang) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The device id is read on the calling thread and captured before the thread starts. It is
        // null when no "ID" preference exists.
        final String deviceId = sp.getString("ID", null);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ccsApi.registerDevice(lang, deviceId);
                } catch (com.pelrofen.camcard.sales.api.exception.BaseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Marks the account row with state 0 through the provider, then refreshes the cached current
     * account so later getCurrentAccount calls see the change.
     */
    private void clearAccountState(long id) {
        ContentValues values = new ContentValues();
        values.put("account_state", 0);
        Uri update = ContentUris.withAppendedId(CamCardContract.Accounts.CONTENT_URI, id);
        getContentResolver().update(update, values, null, null);
        updateCurrentAccount();
    }

    /**
     * A null activity is ignored. The dialog cannot be cancelled, and its OK button only closes
     * it.
     */
    private void showKickedDialog(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.AlertDialogBuilder ADBuilder = new DialogHelper.AlertDialogBuilder(activity);

                    ADBuilder.setTitle(com.pelrofen.camcard.enterprise.R.string.c_dialog_title_911).setMessage(com.pelrofen.camcard.enterprise.R.string.c_dialog_message_911).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    ADBuilder.create().show();
                }
            });
        }
    }

    /**
     * The raw server JSON is saved to permission.dat before it is parsed, which is the file
     * loadBasePermission reads on the next start. If parsing throws, the file has already been
     * written but the in-memory permission stays as it was.
     */
    public synchronized void queryBasePermission() {
        try {
            String path = Const.DIR_PERMISSION + "permission.dat";
            String permissionJSOnStr = ccsApi.queryBasePermission();
            CardUtils.debug(TAG, "queryBasePermission : " + permissionJSOnStr);
            FileUtil.saveFile(permissionJSOnStr, path, false);
            basePermission = new Permission(new JSONObject(permissionJSOnStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one callback is kept; a new one replaces the old.
     */
    public void setOnLoginSuccessCallBack(LoginSuccessCallback callback) {
        loginSuccessCallback = callback;
    }

    public void removeOnLoginSuccessCallBack() {
        loginSuccessCallback = null;
    }

    @Override
    public void onActivityAction(Activity activity, int actionId) {
        super.onActivityAction(activity, actionId);
        if (needShowKickedDialog && actionId == 2) {
            needShowKickedDialog = false;
            showKickedDialog(activity);
        }
    }

    @Override
    public String getAppDeviceId() {
        return BcrApplication.IMEI;
    }

    @Override
    public String getAppId() {
        return getString(R.string.key_app_id) + "@" + getString(R.string.versionName);
    }

    @Override
    public String getWeiXinAPPID() {
        return "YOUR_WEIXIN_APP_ID";
    }

    @Override
    public String getWebViewUserAgent() {
        // The user agent carries the version name, so web pages can tell which build made the
        // request.
        return "CamCardEnterprise/" + getString(R.string.versionName);
    }

    @Override
    public String getInternalWebViewSaveImageDirPath() {
        return Const.CARD_FOLDER + "webview_saved_images/";
    }

    @Override
    public String getCacheDirPath() {
        return Const.CARD_TMP_FOLDER + "webview/";
    }

    @Override
    public void saveImage(String url) {

    }

    @Override
    public String getUserIdForWebView() {
        return getCurrentUserId();
    }

    @Override
    public void onWebViewActivityCreate(Activity activity) {

    }

    @Override
    public void jsApiAction(Activity activity, Fragment fragment, CallAppData data, String action, JsApiCallback callback) {
        // Forwards to the UrlRouter built in onCreate; calling this before onCreate would find it
        // null.
        jsApiHandler.jsApiAction(activity, fragment, data, action, callback);
    }


    /**
     * Set through setOnLoginSuccessCallBack and called by onLogin at most once per registration.
     */
    public interface LoginSuccessCallback {
        void loginSuccess();
    }

    public Permission getBasePermission() {
        return basePermission;
    }

    public void setBasePermission(Permission pms) {
        basePermission = pms;
    }

    /**
     * Returns true only when a permission object exists and grants "use_scanner".
     */
    @Override
    public boolean isCanUseScanner() {
        Permission permission = getBasePermission();
        return permission != null && permission.getPermission("use_scanner");
    }

    @Override
    public void jumpToScannerActivity(String qrtext) {
        CardUtils.debug(TAG, "jumpToScannerActivity qrText:" + qrtext);
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("scanner_qrtext", qrtext);
        startActivity(intent);
    }

    @Override
    public void jumpToGetScannnerWebView() {
        final Intent intent = new Intent(this, ShowWebDataActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_GET_SCANNER);
        startActivity(intent);
    }

    @Override
    public String requestUserToken() {
        return ccsApi.getToken();
    }

    /**
     * Picks a notification id, title and body for each message type, then shows one
     * auto-cancelling notification that opens HandleNotificationClickActivity. An unknown type
     * falls back to the task-count id with an empty title and body. A join request with zero or
     * fewer requests returns before anything is shown.
     */
    @Override
    public void doSystemNotificationWork(BaseMessage msg) {
        int id;
        String titleStr = "";
        String content = "";
        boolean bIntentToTask = false;
        if (msg.Type == BaseMessage.TYPE_TASK_NUM) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putBoolean("KEY_HAS_SHOW_TODAY_TASK", false).commit();
            id = NOTIFICATION_ID_TASK_NUM;
            bIntentToTask = true;
            int task_num = ((TaskNumMessage) msg).Task_num;
            // The plural form is chosen by task_num; for example, 3 selects the "other" form
            // filled with 3.
            titleStr = getResources().getQuantityString(R.plurals.c_you_have_how_much_task_todo_today, task_num, task_num);
            content = titleStr;
        } else if (msg.Type == BaseMessage.TYPE_ASSIGNEE_TASK) {
            id = NOTIFICATION_ID_ASSIGNEE_TASK;
            titleStr = getString(R.string.c_who_assignee_task_to_you, ((AssigneeTaskMessage) msg).Assignee);
            int unreadAssigneeCount = MessageUtil.getUnreadAssignMessageNum(this);
            // With 0 or 1 unread assignments, the body shows this task's title and, if a card is
            // linked, its name or the no-name label. With 3 unread, it shows the summary string
            // filled with 3.
            if (unreadAssigneeCount < 2) {
                if (TextUtils.isEmpty(((AssigneeTaskMessage) msg).Related_card)) {
                    content = titleStr + "\n" + ((AssigneeTaskMessage) msg).Title;
                } else if (TextUtils.isEmpty(((AssigneeTaskMessage) msg).Related_card_name)) {
                    content = titleStr + "\n" + ((AssigneeTaskMessage) msg).Title + "\n" + getString(R.string.c_related_card_who, getString(R.string.no_name_label));
                } else {
                    content = titleStr + "\n" + ((AssigneeTaskMessage) msg).Title + "\n" + getString(R.string.c_related_card_who, ((AssigneeTaskMessage) msg).Related_card_name);
                }
            } else {
                content = getString(R.string.c_your_colleague_assignee_how_much_task_to_you, unreadAssigneeCount);
            }
        } else if (msg.Type == BaseMessage.TYPE_TASK_STATUS_CHANGE) {
            id = NOTIFICATION_ID_TASK_COMPLETE;
            titleStr = getString(R.string.c_who_has_complete_task, ((TaskStatusChangeMessage) msg).Operator);
            int unreadComplete = MessageUtil.getUnreadTaskCompleteMessageNum(this);
            // Uses the same detail-or-summary rule as assignments, based on the unread completion
            // count.
            if (unreadComplete < 2) {
                if (TextUtils.isEmpty(((TaskStatusChangeMessage) msg).Related_card)) {
                    content = titleStr + "\n" + ((TaskStatusChangeMessage) msg).Title;
                } else if (TextUtils.isEmpty(((TaskStatusChangeMessage) msg).Related_card_name)) {
                    content = titleStr + "\n" + ((TaskStatusChangeMessage) msg).Title + "\n" + getString(R.string.c_related_card_who, getString(R.string.no_name_label));
                } else {
                    content = titleStr + "\n" + ((TaskStatusChangeMessage) msg).Title + "\n" + getString(R.string.c_related_card_who, ((TaskStatusChangeMessage) msg).Related_card_name);
                }
            } else {
                content = getString(R.string.c_your_colleague_complete_how_much_task_related_with_you, unreadComplete);
            }
        } else if (msg.Type == BaseMessage.TYPE_APPLY_JOIN_TO_CORP) {
            id = NOTIFICATION_ID_APPLYJOINCORP;
            int requests = ((ApplyJoinToCorpMessage) msg).Requests;
            if (requests <= 0) {
                return;
            }

            titleStr = getString(R.string.ccb1_7_50, requests);
            content = titleStr;
        } else {
            id = NOTIFICATION_ID_TASK_NUM;
        }

        long when = System.currentTimeMillis();
        Resources res = getResources();
        Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.notification_icon_cc);
        // The builder sets only the title and icons. The body and the HH:mm time come from the
        // custom RemoteViews layout assigned to contentView below.
        Notification notification = new NotificationCompat.Builder(this, NotificationChannelConfig.NOTIFICATION_CHANNEL_ID_DEFAULT)
                .setSmallIcon(R.drawable.notification_icon_cc)
                .setLargeIcon(icon)
                .setContentTitle(titleStr)
                .setWhen(when).build();

        // Assigned rather than OR-ed, so auto-cancel ends up as the only flag; tapping the
        // notification removes it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.system_notification_layout);
        rv.setTextViewText(R.id.notificationContent, content);
        rv.setTextViewText(R.id.notificationTime, CCEUtils.getFormatTime(when, "HH:mm"));
        notification.contentView = rv;
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(this, HandleNotificationClickActivity.class);
        notificationIntent.putExtra("EXTRA_BASE_MESSAGE", msg);
        notificationIntent.putExtra("notification_id", id);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id serves as the request code so each type has its own PendingIntent. UPDATE_CURRENT
        // swaps in the newest message extras, and IMMUTABLE provides the mutability flag that
        // newer Android versions require.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        CardUtils.debug(TAG, "isIntentToTask:" + bIntentToTask + " contentIntent:" + (contentIntent == null));
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifying with an id already shown replaces that notification instead of adding another.
        notificationManager.notify(id, notification);
    }

    @Override
    public void cancelSystemNotificationWork(BaseMessage msg) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (msg.Type == BaseMessage.TYPE_APPLY_JOIN_TO_CORP) {
            notificationManager.cancel(NOTIFICATION_ID_APPLYJOINCORP);
        }
    }

    @Override
    public void downLoadCompanyVcf(CorpCardShareMessage msg, MsgChannelMsg msgChannelMsg) {
        CCEUtils.downLoadCompanyVcf(this, msg, msgChannelMsg);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity instanceof BasePrivacyInterruptActivity) {
            pendingPrivacyActivity = new WeakReference((BasePrivacyInterruptActivity) activity);

            if (inBackground && activity instanceof UnZipCardFileActivity) {
                ((UnZipCardFileActivity) activity).setIsNeedJumpGestureLockActivity(false);
            }
            if (hasCheckedPolicy) {
                ((BasePrivacyInterruptActivity) pendingPrivacyActivity.get()).onCreateAfterPrivacy();
                ((BasePrivacyInterruptActivity) pendingPrivacyActivity.get()).onResumeAfterPrivacy();
                pendingPrivacyActivity = null;
            }
        } else if (activity instanceof BasePrivacyInterruptFullScreenActivity) {
            pendingFullScreenPrivacyActivity = new WeakReference<>((BasePrivacyInterruptFullScreenActivity) activity);
            if (hasCheckedPolicy) {
                ((BasePrivacyInterruptFullScreenActivity) activity).onCreateAfterPrivacy();
                ((BasePrivacyInterruptFullScreenActivity) activity).onResumeAfterPrivacy();
                pendingFullScreenPrivacyActivity = null;
            }
        }
        resumedActivityCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedActivityCount;
        if (inBackground) {
            if (activity instanceof HandleNotificationClickActivity) {
                if (lastPausedActivity == null || !(lastPausedActivity instanceof GesturePasswordLockActivity)) {
                    if (resumedActivityCount <= 1 || (System.currentTimeMillis() - lastWentToBackgroundTime) >= 30000L) {
                        ((HandleNotificationClickActivity) activity).setIsNeedJumpGestureLockActivity(true);
                    }
                } else {
                    lastPausedActivity.finish();
                    ((HandleNotificationClickActivity) activity).setIsNeedJumpGestureLockActivity(true);
                }
            }
        } else {
            if (activity instanceof HandleNotificationClickActivity) {
                // In the foreground, a lock screen that was just paused is replaced as above.
                // Another paused activity means the user was already inside the app, so no lock is
                // needed. No paused activity asks for the lock.
                if (lastPausedActivity != null) {
                    if (lastPausedActivity instanceof GesturePasswordLockActivity) {
                        lastPausedActivity.finish();
                        ((HandleNotificationClickActivity) activity).setIsNeedJumpGestureLockActivity(true);
                    } else {
                        ((HandleNotificationClickActivity) activity).setIsNeedJumpGestureLockActivity(false);
                    }
                } else {
                    ((HandleNotificationClickActivity) activity).setIsNeedJumpGestureLockActivity(true);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.mCurrentActivity = activity;
        try {
            if (inBackground) {
                CardUtils.debug(TAG, "app went to foreground");
                inBackground = false;
                // Back from background: ask for the gesture password if one is set
                if (!(activity instanceof GesturePasswordLockActivity) && !(activity instanceof SplashActivity)
                        && !(activity instanceof HandleNotificationClickActivity)) {
                    if (!TextUtils.isEmpty(CorpSettings.getLocalGesturePassword())) {
                        // An unzip activity arriving over a paused lock screen finishes that
                        // screen and skips the 30 s check, so a new lock is started below.
                        if ((activity instanceof UnZipCardFileActivity) && lastPausedActivity instanceof GesturePasswordLockActivity) {
                            lastPausedActivity.finish();
                        } else if ((System.currentTimeMillis() - lastWentToBackgroundTime) < 30000L) {
                            return;
                        }

                        // The camera screens may have opened a lock already; starting a second one
                        // is skipped.
                        if (activity instanceof SysCameraActivity) {
                            if (((SysCameraActivity) activity).isHasStartGesturePasswordLockActivity()) {
                                return;
                            }
                        } else if (activity instanceof BcrCaptureActivity) {
                            if (((BcrCaptureActivity) activity).isHasStartGesturePasswordLockActivity()) {
                                return;
                            }
                        }
                        activity.startActivity(new Intent(activity, GesturePasswordLockActivity.class));
                    }
                }
            }
        } finally {
            lastPausedActivity = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        --resumedActivityCount;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivityCount == 0) {
            CardUtils.debug(TAG, "app went to background");
            inBackground = true;
            lastWentToBackgroundTime = System.currentTimeMillis();

        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.mCurrentActivity = null;
        lastPausedActivity = activity;
    }
}
