/*
 * Shows a dialog that either presents a pending app update or checks for one, and on confirmation
 * launches DownLoadingActivity with the download URL once storage permission is granted. The
 * arguments choose the path: with INTENT_IS_SHOW_UPDATE the details come from default
 * SharedPreferences; otherwise UpdateCheckTask calls report in the background and then shows the
 * new-version or no-update layout. report sends device and app details through
 * TianShuAPI.logReport, saves any update through saveUpdateInfo and loads new notifications. The
 * URL, note and force flag are static fields shared by report, the task and every instance.
 */
package com.pelrofen.camcard.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.enterprise.DownLoadingActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.message.Notification;

import files.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import app.net.UpdateInfo;

public class UpdateDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys read in loadUpdateState; an absent key means false.
     */
    public static final String INTENT_IS_SHOW_UPDATE = "intent_is_show_update";
    public static final String INTENT_IS_FROM_CARD_HOLDER = "intent_is_from_card_holder";

    /**
     * Set from the arguments in loadUpdateState. When true, the dialog and its clicks also log
     * CCB_CmpCardholder events.
     */
    boolean fromCardHolder = false;
    public static final int REQUEST_CODE_REQUEST_PERMISSIONS = 111;

    /**
     * These are static so that report, which only has a Context, can pass its result to the
     * dialog. They are volatile because checkUpdate writes them on the task's background thread
     * while the UI thread reads them.
     */
    private static volatile String updateUrl;
    private static volatile String updateDetailUrl;
    private static volatile String updateNote;
    /**
     * The value 1 marks a forced update: the close row is hidden and the back key is consumed.
     */
    private static volatile int updateForce;

    private View latestLayout;
    private View newVersionLayout;
    private ImageView topImage;
    private TextView titleView;
    private TextView updateInfoView;
    private Button updateButton;
    private ImageView closeImage;
    private LinearLayout closeLayout;
    private TextView knowView;
    /**
     * Last known orientation. It is set in onCreate and onConfigurationChanged so the layout is
     * re-inflated only on a real change.
     */
    private int orientation;
    private TextView noUpdateView;

    /**
     * Both show overloads put the flags into the arguments Bundle, which the framework keeps
     * across fragment re-creation.
     */
    public static void show(@NonNull FragmentManager fragmentManager, boolean isUpdate) {
        UpdateDialogFragment instance = new UpdateDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(INTENT_IS_SHOW_UPDATE, isUpdate);
        instance.setArguments(bundle);
        instance.show(fragmentManager);
    }

    public static void show(@NonNull FragmentManager fragmentManager, boolean isUpdate,
                            boolean fromCardHolder) {
        UpdateDialogFragment instance = new UpdateDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(INTENT_IS_SHOW_UPDATE, isUpdate);
        bundle.putBoolean(INTENT_IS_FROM_CARD_HOLDER, fromCardHolder);
        instance.setArguments(bundle);
        instance.show(fragmentManager);
    }
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Nothing is shown once the manager is destroyed. Any exception from super.show is caught
        // and ignored, and the dialog then stays unshown.
        if (!manager.isDestroyed()) {
            try {
                super.show(manager, tag);
            } catch (Exception e) {
            }
        }
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager,  "update_dialog");
    }

    private void dismissQuietly() {
        // Allowing state loss lets the dismissal go through even after the host has saved its
        // state.
        dismissAllowingStateLoss();
    }

    private void showNewVersionInfo() {
        latestLayout.setVisibility(View.GONE);
        newVersionLayout.setVisibility(View.VISIBLE);
        // Only the value 1 hides the close row; 0 or any other value lets the user skip.
        if (updateForce == 1) {
            closeLayout.setVisibility(View.GONE);
        } else {
            closeLayout.setVisibility(View.VISIBLE);
        }
        // The note is null until prefs or saveUpdateInfo set it; while it is null, the layout's
        // own text stays.
        if (updateNote != null) {
            updateInfoView.setText(updateNote.trim());
        }
    }

    private void loadUpdateState() {
        Bundle bundle = getArguments();
        boolean isShowUpdate = false;
        if (bundle != null) {
            isShowUpdate = bundle.getBoolean(INTENT_IS_SHOW_UPDATE, false);
            fromCardHolder = bundle.getBoolean(INTENT_IS_FROM_CARD_HOLDER, false);
        }
        if (fromCardHolder) {
            LogAgent.trace("CCB_CmpCardholder", "update_version_guide", null);
        }
        // The shown-update path reads what saveUpdateInfo last committed and makes no network
        // call; the other path starts a fresh check.
        if (isShowUpdate) {
            final Context context = getActivity();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            updateUrl = settings.getString("key_app_update_url", "");
            updateDetailUrl = settings.getString("key_app_update_detail_url", "");
            updateNote = settings.getString("key_app_update_note", "");
            updateForce = settings.getInt("key_app_update_force", 0);
            showNewVersionInfo();
        } else {
            // The task is kept so the I-know button can cancel it. Each re-inflation reaches this
            // point again and starts a new task.
            checkTask = new UpdateCheckTask();
            // An empty String array is passed; checkUpdate does not read its arguments.
            checkTask.execute(new String[0]);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_update) {
            if(fromCardHolder){
                LogAgent.action("CCB_CmpCardholder", "click_update_ver_now", null);
            }
            LogAgent.action("CCB_UpgradeGuide", "click_upgrade_version", null);
            int permissionReq = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without WRITE_EXTERNAL_STORAGE the answer arrives in onRequestPermissionsResult
            // under code 111. That method starts the download if permission is granted and
            // dismisses the dialog either way.
            if (permissionReq != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_CODE_REQUEST_PERMISSIONS);
            } else {
                dismissQuietly();
                ensureDownloadUrl();
            }
        } else if (id == R.id.iv_close) {
            if(fromCardHolder){
                LogAgent.action("CCB_CmpCardholder", "click_cancel_update_ver", null);
            }
            LogAgent.action("CCB_UpgradeGuide", "click_skip", null);
            dismissQuietly();
        } else if (id == R.id.tv_i_know) {
            // cancel(true) stops onPostExecute from running for a dialog that is already
            // dismissed; the framework calls onCancelled instead.
            if (checkTask != null) {
                checkTask.cancel(true);
            }
            dismissQuietly();
        }
    }

    UpdateCheckTask checkTask;

    /**
     * Raw AsyncTask, so params and result are Object and are cast: a String[] goes in and a String
     * comes out, as checkUpdate and onUpdateResult expect.
     */
    class UpdateCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return checkUpdate((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUpdateResult((String) result);
        }

        // Returns the update URL, "N/A" when there is no update, or null on a server error.
        protected String checkUpdate(String... urls) {
            String result = null;
            Context context = getActivity();
            updateUrl = null;
            // With a null method and file, report only queries the server. Through saveUpdateInfo
            // it sets updateUrl when the server has an update with a non-empty URL. It returns 0
            // or the TianShuException error code.
            int err = report(context, null, null, false);
            // updateUrl is the static field, cleared before this report so only its result counts.
            if (err == 0 && !TextUtils.isEmpty(updateUrl)) {
                result = updateUrl;
            } else if (err == 0) {
                result = "N/A";
            }
            return result;
        }

        protected void onUpdateResult(String result) {
            // Null comes from a non-zero error code and shows server_error. "N/A" shows no_update.
            // Any other string is a URL, and the details report already wrote to the static fields
            // are displayed.
            if (result == null) {
                showNoUpdate(R.string.server_error);
            } else if (result.equals("N/A")) {
                showNoUpdate(R.string.no_update);
            } else {
                showNewVersionInfo();
            }
        }
    }

    private void showNoUpdate(int msgId) {
        // tv_no_update_msg shows both the no-update message and the server-error message.
        latestLayout.setVisibility(View.VISIBLE);
        newVersionLayout.setVisibility(View.GONE);
        noUpdateView.setText(msgId);
    }

    private void ensureDownloadUrl() {
        // An empty URL, for example when prefs held none, is replaced by a fixed download page
        // built from the current language and Vendor_Id. The replacement stays in the static field
        // for later calls.
        if (TextUtils.isEmpty(updateUrl)) {
            updateUrl = "https://b.vendor.example/site/download?l=" + CardUtils.getLang()
                    + "&vendor_id=" + BcrApplication.Vendor_Id;
        }
        // The download screen is opened only while the host activity is alive.
        if (!CardUtils.isActivityDestroyed(getActivity())) {
            getActivity().startActivity(new Intent(getActivity(), DownLoadingActivity.class)
                    .putExtra("EXTRA_DOWNLOAD_URI", updateUrl));
        }
    }

    /**
     * Binds the views of the dialog_update layout. It runs for the first view and again after each
     * re-inflation, so click listeners are attached anew each time.
     */
    private void initView(View view) {
        latestLayout = view.findViewById(R.id.current_is_latest_layout);
        newVersionLayout = view.findViewById(R.id.new_version_layout);
        topImage = view.findViewById(R.id.iv_top);
        titleView = view.findViewById(R.id.tv_title);
        updateInfoView = view.findViewById(R.id.tv_update_info);
        updateButton = view.findViewById(R.id.btn_update);
        updateButton.setOnClickListener(this);
        closeImage = view.findViewById(R.id.iv_close);
        closeLayout = view.findViewById(R.id.ll_close);
        closeImage.setOnClickListener(this);

        knowView = view.findViewById(R.id.tv_i_know);
        knowView.setOnClickListener(this);

        noUpdateView = view.findViewById(R.id.tv_no_update_msg);

        Bitmap topBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_update_top);
        // Rounds the header bitmap with a 12dp radius; 1 | 1 << 1 is the corner mask passed to
        // ImageUtils.toRoundCorner.
        topImage.setImageBitmap(
                ImageUtils.toRoundCorner(topBitmap, DisplayUtils.dip2px(getActivity(), 12.0F), 1 | 1 << 1));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change rebuilds the layout. Example: going from portrait to
        // landscape re-inflates it, then the field records landscape, so a later landscape
        // configuration does nothing.
        if (newConfig.orientation != orientation) {
            reinflateView();
        }
        orientation = newConfig.orientation;
    }

    private void reinflateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_update, null);
        // The new layout goes into the existing root from onCreateView; if there is no view,
        // nothing happens. initView searches that root, and loadUpdateState runs again.
        ViewGroup vGroup = (ViewGroup) getView();
        if (vGroup != null) {
            vGroup.removeAllViews();
            vGroup.addView(view);
            initView(vGroup);
            loadUpdateState();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // State is loaded after initView because both display paths write into the bound views.
        loadUpdateState();
        LogAgent.pageView("CCB_UpgradeGuide");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is captured here so the first onConfigurationChanged has a value to
        // compare against.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.UpdateFragmentDialogTheme);
        orientation = getResources().getConfiguration().orientation;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_update, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window settings are applied in onStart, when getDialog returns the created dialog and
        // its window.
        configureDialogWindow();
    }

    private void configureDialogWindow() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        // Taps outside never dismiss the dialog. The key listener returns false except for the
        // forced back case, so normal key handling continues.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // a forced update cannot be dismissed with the back key
                if (i == KeyEvent.KEYCODE_BACK && updateForce == 1) {
                    return true;
                }
                return false;
            }
        });
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        getResources().getDisplayMetrics();
        if (getActivity() != null) {
            // The window height is set to the full screen height; with no activity it keeps its
            // default.
            lp.height = DisplayUtils.getScreenHeight(getActivity());
        }
        window.setAttributes(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Collects identification fields from default prefs, BcrApplication, Build, Locale and
     * TelephonyManager, sends them with an optional file stream, then applies the response. It
     * returns 0 on success or the TianShuException error code. Both callers here run it off the UI
     * thread.
     */
    public static int report(Context context, String method, File file, boolean isSendNow) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String android_id = settings.getString("ID", null);
        String install_time = settings.getString("install_time", null);
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = BcrApplication.IMEI;
        String str_imei = imei;
        String client_app = BcrApplication.CLIENT_APP;
        String os_ver = 'A' + "ndroid" + Build.VERSION.RELEASE;
        Locale locale = Locale.getDefault();
        String loc = locale.toString();
        String version_str = context.getString(R.string.versionName);
        String version_num = version_str;
        String model_str = Build.MANUFACTURER + "@" + Build.MODEL;
        String os_lang = BcrApplication.Vendor_Id;
        String mcc = tMgr.getSimOperator();
        String country = tMgr.getNetworkCountryIso();
        // The value is -1 when nothing is stored yet, so the first server number that differs from
        // it triggers a notification load.
        int notification_num = settings.getInt("notication_num", -1);
        InputStream is = null;
        // If the file cannot be opened, the report is still sent, with a null stream.
        if (file != null) {
            try {
                is = FileCryptUtil.getCorrectInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            UpdateInfo ui = null;
            // On EurekaException the report is retried once without the file stream. A
            // TianShuException from either call is caught below, and its error code is returned.
            try {
                ui = TianShuAPI.logReport(android_id, install_time, client_app, os_ver,
                        loc, version_str, model_str, os_lang, mcc, country,
                        method, str_imei, is, notification_num, null, "");
            } catch (EurekaException e) {
                e.printStackTrace();
                ui = TianShuAPI.logReport(android_id, install_time, client_app, os_ver,
                        loc, version_str, model_str, os_lang, mcc, country,
                        method, str_imei, null, notification_num, null, "");
            }
            // When the detail URL yields a non-empty text from CCEUtils.getUpdateNote, that text
            // replaces the server note before saving.
            if (ui.hasUpdate()) {
                if (!TextUtils.isEmpty(ui.getUpdateDetailURL())) {
                    String text = CCEUtils.getUpdateNote(ui.getUpdateDetailURL());
                    if (!TextUtils.isEmpty(text)) {
                        ui.setNote(text);
                    }
                }
                saveUpdateInfo(context, ui);
            }
            if (ui.hasNotification()) {
                // A notification is loaded only when its number differs from the stored one, so
                // each number is handled once. On EurekaException the load is retried once.
                if (notification_num != ui.getNotificationNum()) {
                    Notification noti;
                    try {
                        noti = TianShuAPI.loadNotification(ui.getNotificationURL());
                    } catch (EurekaException e) {
                        e.printStackTrace();
                        noti = TianShuAPI.loadNotification(ui.getNotificationURL());
                    }
                    if (noti != null) {
                        noti.setNotificationNum(ui.getNotificationNum());
                        noti.setNotificationType(ui.getNotificationType());
                        MainApplication app = (MainApplication) context.getApplicationContext();
                        app.addNoti(noti);
                    }
                }

            }
            // The server's notification number is stored after every successful report, even when
            // there is no notification.
            settings.edit().putInt("notication_num", ui.getNotificationNum()).commit();
            // last_report_time is updated only for reports that carried a file.
            if (file != null) {
                long cur = System.currentTimeMillis();
                settings.edit().putLong("last_report_time", cur).commit();
            }
        } catch (TianShuException e) {
            e.printStackTrace();
            return e.getErrorCode();
        } finally {
            // This runs after success and after a TianShuException alike: the stream is closed and
            // the given file is deleted.
            CardUtils.safeClose(is);
            if (file != null) {
                file.delete();
            }
        }
        return 0;
    }

    private static void saveUpdateInfo(Context context, UpdateInfo ui) {
        // The URL is overwritten even when it is empty. An empty URL returns here and leaves prefs
        // untouched, so checkUpdate then yields "N/A".
        updateUrl = ui.getURL();
        if (TextUtils.isEmpty(updateUrl)) {
            return;
        }
        String version = ui.getVersion();
        updateDetailUrl = ui.getUpdateDetailURL();
        if (ui.getNote() != null) {
            // A null note leaves the previous updateNote in place.
            updateNote = ui.getNote().trim();
        }
        int popup = ui.getPopup();
        updateForce = ui.getForce();

        CardUtils.debug("UpdateDialogFragment", updateUrl + "," + version + "," +
                updateDetailUrl + "," + popup + "," + updateForce+ ", " + updateNote);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String pref_update_url = settings.getString("key_app_update_url", "");
        String pref_update_detail_url = settings.getString("key_app_update_detail_url", "");
        String pref_version = settings.getString("key_app_update_version", "");
        String pref_note = settings.getString("key_app_update_note", "").trim();
        int pref_popup = settings.getInt("key_app_update_popup", 0);
        int pref_force = settings.getInt("key_app_update_force", 0);

        CardUtils.debug("UpdateDialogFragment", pref_update_url + "," + pref_version + "," +
                pref_update_detail_url + "," + pref_popup + "," + pref_force + ", " + pref_note);

        // Prefs are written only when URL, version, trimmed note, popup or force differs from what
        // is stored; the detail URL is not compared. Example: if only the detail URL is new,
        // nothing is saved.
        if (!TextUtils.equals(updateUrl, pref_update_url)
                || !TextUtils.equals(version, pref_version)
                || !TextUtils.equals(updateNote, pref_note)
                || popup != pref_popup
                || updateForce != pref_force) {
            CardUtils.debug("UpdateDialogFragment", "save new update info!");
            settings.edit()
                    .putString("key_app_update_url", updateUrl)
                    .putString("key_app_update_detail_url", updateDetailUrl)
                    .putString("key_app_update_version", version)
                    .putInt("key_app_update_popup", popup)
                    .putInt("key_app_update_force", updateForce)
                    .putString("key_app_update_note", updateNote)
                    .commit();
            // Set only after new update info has been committed.
            BcrApplication.setAppUpdateShow(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_REQUEST_PERMISSIONS) {
            // An empty grantResults, as when the request is interrupted, counts as denied. The
            // dialog is dismissed in every case.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ensureDownloadUrl();
            }
            dismissQuietly();
        }
    }

    /**
     * Runs report on a background thread, for callers on the UI thread that do not wait for the
     * result.
     */
    public static void reportInBG(final Context context, final String method, final File file) {
        // A plain thread with no result delivery; the return code of report is discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(context, method, file, false);
            }
        }).start();
    }
}
