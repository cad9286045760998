/*
 * Runs the enterprise home screen: a bottom tab bar switches among four list fragments that are
 * created on first use, kept in fields and swapped by hiding and showing them. Filter choices
 * arrive as EventBus events and are passed on after 200 ms to whichever fragment is current, which
 * also sets the title. Card capture first passes the trial upload limit (LimitInfoLoader), then
 * the cached purchase counts in purchase.dat (refreshed by PurchaseInfoLoadTask) and the camera
 * permission. Each resume recomputes the expiry tip and trial state, then may show update and
 * guide dialogs. onCreate must set preferences, ccsApi and overlayView before onResume and onPause
 * use them.
 */
package com.pelrofen.camcard.enterprise;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ImageRecognizeLauncher;
import com.pelrofen.camcard.ImportPhoneContactsActivity;
import com.pelrofen.camcard.enterprise.account.HintInviteColleagueDialogActivity;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;
import com.pelrofen.camcard.enterprise.dialog.ICBusinessDialogFragment;
import com.pelrofen.camcard.enterprise.edit.EditHandContactsFragment;
import com.pelrofen.camcard.enterprise.fragments.BusinessActivityFragment;
import com.pelrofen.camcard.enterprise.fragments.CompanyClientListFragment;
import com.pelrofen.camcard.enterprise.fragments.MyCardFragment;
import com.pelrofen.camcard.enterprise.fragments.right.RightMenuFragment;
import com.pelrofen.camcard.enterprise.fragments.task.TaskListFragment;
import com.pelrofen.camcard.enterprise.gdpr.GdprManager;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.enterprise.views.MainBottomTabBar;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.TodayTaskInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.settings.UpdateDialogFragment;
import com.pelrofen.camcard.version.VersionNewFunctionGuideDialogFragment;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.account.LimitInfo;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.account.WebLoginInfo;

import aiaudio.AudioPlayer;
import aiaudio.TempRecordManager;
import app.address.ArticleClip;
import app.audio.task.AudioTaskQueue;
import app.cardholder.FilterInfoHolder;
import app.files.MessageUtil;
import app.files.PermissionUtils;
import app.files.ShareUrlLoader;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import eventlog.EventLogger;
import executor.AppExecutors;
import n6.AudioIntentHandler;
import n6.EnterprisePermissionChecker;
import json.JsonConverter;
import app.message2.MessageContract;
import app.util2.ToastUtils;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.FilterManager;
import app.util.NotificationUtils;
import com.pelrofen.camcard.enterprise.util.Const;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callbacks: the right-menu callbacks are relayed to the current fragment, the
 * login callback is registered with MainApplication in onStart and removed in onStop, and
 * permission results go straight to the superclass.
 */
public class MainFrameActivity extends ActionBarActivity implements RightMenuFragment.RightMenuCallback, MainApplication.LoginSuccessCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String EXTRA_GOTO_VERIFY = "EXTRA_GOTO_VERIFY";
    public static final String EXTRA_IS_FROM_COMPLETE_VERIFY = "EXTRA_IS_FROM_COMPLETE_VERIFY";

    /**
     * These values are what selectedTab holds: onPostCreate reads one from EXTRA_SELECTED_ITEM,
     * and switchTab writes 1, 7, 8 or 6 depending on the tab chosen.
     */
    public static final int LIST_COMPANY_CLIENT = 1;
    public static final int LIST_CUSTOMER = 2;
    public static final int LIST_SEARCH = 3;
    public static final int LIST_NOTIFICATION = 4;
    public static final int LIST_SETTINGS = 5;
    public static final int LIST_PERSONAL_CENTER = 6;
    public static final int LIST_TASK = 7;
    public static final int LIST_BUSINESS_ACTIVITY = 8;
    public static final int LIST_COLLEAGUE = 9;
    public static final int LIST_HELP = 10;

    public static final String EXTRA_SELECTED_ITEM = "EXTRA_SELECTED_ITEM";

    /**
     * Process-wide flags that other screens can set; onResume only clears them back to false when
     * it finds them set.
     */
    public static boolean mNeedReloadHeaderView = false;
    public static boolean mNeedReloadCompanyTags = false;

    /**
     * Filter info change listner
     * @param filterInfo filter info must not be null
     */
    @Override
    public void onFilterInfoChange(final FilterInfo filterInfo) {

        // The Handler binds to the calling thread's looper, which is the main thread when reached
        // through onFilterChangeEvent. currentFragment is read when the runnable runs, so a tab
        // switch inside the 200 ms sends the filter to the newly shown fragment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setTitle(filterInfo.name);
                if((currentFragment instanceof RightMenuFragment.RightMenuCallback)) {
                    ((RightMenuFragment.RightMenuCallback)currentFragment).onFilterInfoChange(filterInfo);
                }
            }
        }, 200);

    }

    /**
     * Department change listner
     * @param department department info
     */
    @Override
    public void onDepartmentChange(final DepartmentInfo department) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if((currentFragment instanceof RightMenuFragment.RightMenuCallback)) {
                    ((RightMenuFragment.RightMenuCallback)currentFragment).onDepartmentChange(department);
                }
                // Department id 0 gets the fixed colleague title; any other department shows its
                // own toString() as the title.
                if (department.id == 0) {
                    setTitle(R.string.c_colleague);
                } else {
                    setTitle(department.toString());
                }
            }
        }, 200);
    }

    /**
     * Subordinate change listner
     * @param subordinate subordinate info
     */
    @Override
    public void onSubordinateChange(final StaffInfo subordinate) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if((currentFragment instanceof RightMenuFragment.RightMenuCallback)) {
                    ((RightMenuFragment.RightMenuCallback)currentFragment).onSubordinateChange(subordinate);
                }
                setTitle(subordinate.toString());
            }
        }, 200);

    }

    /**
     * Tag info change listner
     * @param tag tag info
     */
    @Override
    public void onTagChange(final TagInfo tag) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar.getCustomView() == null) {
                    actionBar.setDisplayShowCustomEnabled(true);
                }
                // Tag id 0 shows the tag prefix string followed by the tag; id -1 shows a title
                // that depends on the open tab (company cards for the client list, all records for
                // the business tab, no change on other tabs); any other id shows the tag itself.
                if (tag.getId() == 0) {
                    setTitle(getString(R.string.label_tag_prefix) + tag);
                } else if (tag.getId() == -1) {
                    System.out.println("xxx " + tag.getId() + " " + selectedTab);
                    if (selectedTab == LIST_COMPANY_CLIENT) {
                        setTitle(getString(R.string.c_my_company_cards));
                    } else if (selectedTab == LIST_BUSINESS_ACTIVITY) {
                        setTitle(getString(R.string.c_all_record));
                    }
                } else {
                    setTitle(tag.toString());
                }
                if((currentFragment instanceof RightMenuFragment.RightMenuCallback)) {
                    ((RightMenuFragment.RightMenuCallback)currentFragment).onTagChange(tag);
                }
            }
        }, 200);
    }

    /**
     * Dispatches a filter change event to the matching listener
     * @param filterInfo filter change event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterChangeEvent(final FilterInfoHolder filterInfo) {
        // Chooses the listener by the payload's runtime type, tested in the order TagInfo,
        // FilterInfo, StaffInfo, DepartmentInfo. A null holder, a null payload or any other type
        // is ignored. ThreadMode.MAIN delivers on the main thread, which the delayed Handlers in
        // the listeners depend on.
        if(filterInfo != null && filterInfo.getFilterInfo() != null) {
            Object obj = filterInfo.getFilterInfo();
            if (obj instanceof TagInfo) {
                onTagChange((TagInfo) obj);
            } else if (obj instanceof FilterInfo) {
                onFilterInfoChange((FilterInfo) obj);
            } else if (obj instanceof StaffInfo) {
                onSubordinateChange((StaffInfo) obj);
            } else if (obj instanceof DepartmentInfo) {
                onDepartmentChange((DepartmentInfo) obj);
            }
        }
    }

    /**
     * Latest purchase details, written by checkPurchaseAndCapture and by PurchaseInfoLoadTask, and
     * sent to the capture screens as EXTRA_PURCHASE_INFO. It may be null.
     */
    private PurchaseInfo purchaseInfo = null;
    /**
     * Sent as "group_id" with every capture intent; nothing in this class changes it from -1.
     */
    long groupId = -1;
    /**
     * Written by LimitInfoLoader on a pool thread, set to null when the query fails, and read
     * later on the UI thread by LimitResultNotifier.
     */
    LimitInfo limitInfo;

    private boolean isFromCompleteVerify = false;

    private static final String TAG = "MainFrameActivity";
    /**
     * Set by openCameraForRecognition, so the resume after returning from capture starts a
     * background purchase refresh and then clears the flag.
     */
    public static boolean isNeedQueryPurchaseProduct = false;

    private MainBottomTabBar bottomTabBar;

    /**
     * The fragment that showFragment last made visible. Filter callbacks are passed on to it only
     * if it implements RightMenuCallback.
     */
    private Fragment currentFragment;

    /**
     * Default shared preferences, assigned in onCreate. checkAppUpdate and
     * openCameraForRecognition read them and need that assignment to have happened.
     */
    private SharedPreferences preferences = null;

    /**
     * Recomputed by setPurchaseInfo on every resume. It is true only for an unexpired trial
     * package, and only then does reachLimit ask the server for upload limits.
     */
    private boolean isTrialPeriod = false;
    /**
     * onResume reloads the share URL only when the logged-in uid differs from this value. It
     * starts empty, so the first resume with a non-empty uid triggers a load.
     */
    private String lastUid = "";

    /**
     * A new observer is created and registered in each onStart and unregistered in onStop, so
     * registrations stay paired.
     */
    private ContentUriObserver observer;
    private ViewGroup contentView;
    /**
     * Clickable empty layer that onPause lays over the content and onResume removes, so touches on
     * the paused screen go to it.
     */
    private View overlayView;
    /**
     * Comes from the launch extra; loginSuccess clears it after the user type has been logged
     * once.
     */
    private boolean needLogUserType = false;

    /**
     * Created only when first needed and then reused by both switchTab and onPostCreate, so each
     * tab keeps a single instance and its state.
     */
    TaskListFragment taskListFragment;
    CompanyClientListFragment companyClientListFragment;
    MyCardFragment myCardFragment;
    BusinessActivityFragment businessActivityFragment;

    /**
     * Taken from MainApplication in onCreate, before the first QueryTodayTaskTask runs on a
     * background thread.
     */
    private CCSAPI ccsApi = null;
    private TodayTaskInfo todayTaskInfo = null;

    int selectedTab = LIST_COMPANY_CLIENT;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    break;
            }
        }
    };

    class ContentUriObserver extends ContentObserver {
        public ContentUriObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    }

    /**
     * Runs the today-task query off the main thread and stores the reply in the todayTaskInfo
     * field. It returns 0 on success or the BaseException code on failure. It is started from
     * onCreate and again after each login.
     */
    private class QueryTodayTaskTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                todayTaskInfo = ccsApi.queryTodayTaskInfo(null);
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onTodayTaskResult(result);
        }

        protected void onTodayTaskResult(Integer result) {
            if (result == 0) {
                TodayTaskInfo info = todayTaskInfo;
            }
        }

    }

    /**
     * Fetches purchase counts from the server when online and caches them in purchase.dat,
     * otherwise reloads the cache. It then either opens capture (checkRegistration true) or hands
     * the result to checkPurchaseAndCapture(false, ...). Results: -10 means the query returned, 1
     * means no connection, and any other value is a BaseException code.
     */
    private class PurchaseInfoLoadTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Shadows the activity field of the same name; onPurchaseQueried copies it to the activity
         * once either the server or the cache has filled it.
         */
        private PurchaseInfo purchaseInfo = null;
        private ProgressDialogCompat progressDialog = null;
        private boolean checkRegistration = false;
        private Context context = null;
        private boolean useScanner = false;

        public PurchaseInfoLoadTask(Context context, boolean checkRegistration, boolean useScanner) {
            this.context = context;
            this.checkRegistration = checkRegistration;
            this.useScanner = useScanner;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Offline skips the network call and returns 1, which makes onPurchaseQueried fall
            // back to the cached file.
            if (CardUtils.isConnectOk(MainFrameActivity.this)) {
                try {
                    purchaseInfo = ccsApi.queryPurchaseProduct();
                } catch (BaseException e) {
                    e.printStackTrace();
                    return e.code;
                }
                return -10;
            }
            return 1;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog appears only for user-started capture; the silent refresh from
            // onResume passes false and shows nothing.
            if (checkRegistration) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialogCompat(context);
                }
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onPurchaseQueried(result);
        }

        protected void onPurchaseQueried(Integer result) {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
            // On success the fresh JSON replaces purchase.dat, so later checkPurchaseAndCapture
            // and setPurchaseInfo calls read current counts.
            if (result == -10) {
                if (purchaseInfo != null) {
                    try {
                        FileUtil.saveFile(purchaseInfo.toJSONObject().toString(), Const.DIR_PRIVATE + "purchase.dat", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SharedPreferences sp = CorpSettings.getSharedPreferences(MainFrameActivity.this);
                    // Having fast-registration quota stores the hint key as false. Later, when
                    // checkPurchaseAndCapture sees no fast quota and a stored false, it shows the
                    // hint once and flips the key to true. Example: quota 3 gives false; quota 0
                    // then gives one dialog followed by true.
                    if (purchaseInfo.hasFastRegNum()) {
                        sp.edit().putBoolean(KEY_HAS_FAST_REG_NUM_TO_ZERO_HINTED, false).commit();
                    }
                }
            } else {
                // On an offline or error result the cache is used instead; a missing or
                // unparseable file leaves purchaseInfo null.
                String purchaseInfoStr = FileUtil.readFileString(Const.DIR_PRIVATE + "purchase.dat");
                if (!TextUtils.isEmpty(purchaseInfoStr)) {
                    JSONObject purchases = null;
                    try {
                        purchases = new JSONObject(purchaseInfoStr);
                        purchaseInfo = new PurchaseInfo(purchases);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Published even when null, so the capture intents then carry no purchase details.
            MainFrameActivity.this.purchaseInfo = purchaseInfo;
            if (checkRegistration) {
                // Either a common or a fast registration count is enough to capture. The camera
                // permission is checked next, and useScanner chooses the scanner over the
                // recognition camera.
                if (purchaseInfo != null && (purchaseInfo.hasCommonRegNum() || purchaseInfo.hasFastRegNum())) {
                    if (PermissionChecker.checkSelfPermission(MainFrameActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        if (useScanner) {
                            openScannerForImage();
                            return;
                        }
                        openCameraForRecognition();
                    } else {
                        PermissionUtils.checkPermission(MainFrameActivity.this,
                                Manifest.permission.CAMERA, REGISTER_CAMERA_REQUEST_CODE, true,
                                getString(R.string.cc659_open_camera_permission_warning));
                    }
                    return;
                }
                // No purchase info, or no count of either kind, ends with the registration dialog
                // and no capture.
                showRegDialog(R.string.c_common_reg_title, R.string.c_reg_msg, null);
            } else {
                // Calling back with checkRegistration false cannot start this task again, because
                // only the true branch of checkPurchaseAndCapture does that, so there is no loop.
                checkPurchaseAndCapture(false, useScanner);
            }
        }
    }

    /**
     * Shared request code, used for the camera request and also by requestNotificationPermission.
     */
    private static final int REGISTER_CAMERA_REQUEST_CODE = 123;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    /**
     * Called from onCreate. With the coded-lock permission and no stored local gesture password,
     * it opens the drawing screen in OPEN mode with a hint that a password must be set to
     * continue.
     */
    private void openGesturePasswordIfNeeded() {
        if (hasOpenCodedLockPermission()) {
            if (TextUtils.isEmpty(CorpSettings.getLocalGesturePassword())) {
                Intent gesturePasswordIntent = new Intent(this, DrawGesturePasswordActivity.class);
                gesturePasswordIntent.putExtra("EXTRA_DRAW_GESTURE_MODE", DrawGesturePasswordActivity.DRAW_GESTURE_MODE.OPEN.name());
                gesturePasswordIntent.putExtra("EXTRA_SHOW_SET_GESTURE_PASSWORD_TO_CONTINUE_HINT", true);
                startActivity(gesturePasswordIntent);
            }
        }
    }

    /**
     * Ids "0", "1" and "3" map to fixed titles. Any other id is looked up in FilterManager's list
     * and the first match's name is used; with no match the title stays "my company cards".
     * Example: "7" not in the list gives "my company cards". id must not be null.
     */
    private String getFilterTitle(String id) {
        String title;
        title = getString(R.string.c_my_company_cards);
        if (id.equals("0")) {
            title = getString(R.string.c_my_company_cards);
        } else if (id.equals("1")) {
            title = getString(R.string.label_client_of_mine);
        } else if (id.equals("3")) {
            title = getString(R.string.label_client_of_share);
        } else {
            FilterInfo filterInfo = null;
            ArrayList<FilterInfo> filterInfoList = FilterManager.getInstance(this).getFilterInfo();
            for (FilterInfo info : filterInfoList) {
                if (info.id.equals(id)) {
                    filterInfo = info;
                    break;
                }
            }
            if (filterInfo != null) {
                title = filterInfo.name;
            }
        }
        return title;
    }

    private TagInfo getCurrentTag() {
        return null;
    }

    public void addFromContacts() {
        openImportContacts();
        LogAgent.action("CCB_CmpCardholder", "click_add_from_mail", null);
        EventLogger.print(1082);
    }

    public void addFromHand() {
        openManualAdd();
        LogAgent.action("CCB_CmpCardholder", "click_add_from_manual", null);
        EventLogger.print(1080);
    }

    /**
     * A missing base permission counts the same as not having "use_scanner" and shows the not-open
     * dialog. Otherwise it starts capture with the registration check and the scanner.
     */
    public void addFromScanner() {
        LogAgent.action("CCB_CmpCardholder", "click_scanner_batch", null);
        MainApplication app = (MainApplication) getApplicationContext();
        Permission basePermission = app.getBasePermission();
        if (basePermission == null || !basePermission.getPermission("use_scanner")) {
            showScannerNotOpenDialog();
            return;
        }
        checkPurchaseAndCapture(true, true);
    }

    /**
     * Must run after setContentView, since it looks up the tab bar in the inflated layout. A tab
     * change swaps the fragment and pauses any audio that is playing.
     */
    private void initView() {
        bottomTabBar = findViewById(R.id.bottom_tab_bar);
        bottomTabBar.setOnTabChangeListener(new MainBottomTabBar.TabChangeListener() {
            @Override
            public void onTabChange(MainBottomTabBar.BottomTab bottomTab) {
                switchTab(bottomTab);
                if (AudioPlayer.Companion.getInstance().isPlaying()) {
                    AudioPlayer.Companion.getInstance().pause();
                }
            }

            // 底部 Tab 点击刷新 触发
            @Override
            public void onScrollTop(MainBottomTabBar.BottomTab bottomTab) {
                // Only the cardholder and note tabs can scroll to top. The null checks cover
                // fragments not yet created, or whose inner list is not ready.
                if (bottomTab == MainBottomTabBar.BottomTab.TAB_CARD_HOLDER) {
                    if (companyClientListFragment != null && companyClientListFragment.getPeopleListFragment() != null) {
                        companyClientListFragment.getPeopleListFragment().scrollToTop();
                    }
                } else if (bottomTab == MainBottomTabBar.BottomTab.TAB_NOTE) {
                    if (businessActivityFragment != null && businessActivityFragment.getFragment() != null) {
                        businessActivityFragment.getFragment().scrollToTop();
                    }
                }
            }
        });

        bottomTabBar.setCameraListener(() -> {
            if (AudioPlayer.Companion.getInstance().isPlaying()) {
                AudioPlayer.Companion.getInstance().pause();
            }
            // Needs the add-contact permission first. After that, reachLimit decides whether to
            // capture, either at once for non-trial accounts or after the server limit query, on
            // the UI thread.
            EnterprisePermissionChecker checker = EnterprisePermissionChecker.INSTANCE;
            if (checker.isAddContact(getApplicationContext())) {
                MainFrameActivity.this.reachLimit(reached -> {
                    if (!reached) {
                        EventLogger.print(5059);
                        LogAgent.action("CCB_CmpCardholder", "click_camera_card", null);
                        checkPurchaseAndCapture(true, false);
                    } else {
                        LogAgent.trace("CCB_RecogResultEdit", "show_upload_card_failed_limit", null);
                        Toast.makeText(MainFrameActivity.this, R.string.ccb_135_upload_card_limit_toast, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                ToastUtils.showToastCenter(getString(R.string.ccb_142_camera_no_permission));
            }
        });
    }

    private void openManualAdd() {
        Intent handAdd = new Intent(this, EditHandContactsFragment.Activity.class);
        // A tag list is attached only when getCurrentTag returns a tag.
        handAdd.putExtra("edit_contact_from", 5);
        TagInfo tag = getCurrentTag();
        if (tag != null) {
            ArrayList<TagInfo> tags = new ArrayList<TagInfo>();
            tags.add(tag);
            handAdd.putExtra("EXTRA_COMPANY_TAGS", tags);
        }
        startActivity(handAdd);
    }

    private void openImportContacts() {
        Intent importContact = new Intent(this, ImportPhoneContactsActivity.class);
        TagInfo tag = getCurrentTag();
        if (tag != null) {
            importContact.putExtra("EXTRA_TAG_INFO", tag);
        }
        startActivity(importContact);
    }

    /**
     * Logs the tap, sets selectedTab and creates the tab's fragment on first use. The default
     * filter id goes into the company list's arguments only when that fragment is created, so
     * later changes to the default do not reach its arguments. An unknown tab leaves fragment
     * null, and showFragment then does nothing.
     */
    private void switchTab(MainBottomTabBar.BottomTab tab) {
        Fragment fragment = null;
        String titleStr = "";
        if (tab == MainBottomTabBar.BottomTab.TAB_CARD_HOLDER) {
            LogAgent.action("CCB_CmpCardholder", "click_cardholder_tab", null);
            selectedTab = LIST_COMPANY_CLIENT;
            String defaultFilterId = CorpSettings.getDefaultFilterId(this);
            if (companyClientListFragment == null) {
                companyClientListFragment = new CompanyClientListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("KEY_DEFAULT_FILTER_ID", defaultFilterId);
                companyClientListFragment.setArguments(bundle);
            }
            fragment = companyClientListFragment;
            titleStr = getFilterTitle(defaultFilterId);
        } else if (tab == MainBottomTabBar.BottomTab.TAB_TASK) {
            LogAgent.action("CCB_CmpCardholder", "click_task_tab", null);
            selectedTab = LIST_TASK;
            if (taskListFragment == null) {
                taskListFragment = new TaskListFragment();
            }
            fragment = taskListFragment;
            titleStr = getString(R.string.c_my_task);
        } else if (tab == MainBottomTabBar.BottomTab.TAB_NOTE) {
            LogAgent.action("CCB_CmpCardholder", "click_business_record_tab", null);
            selectedTab = LIST_BUSINESS_ACTIVITY;
            if (businessActivityFragment == null) {
                businessActivityFragment = new BusinessActivityFragment();
            }
            fragment = businessActivityFragment;
            titleStr = getString(R.string.c_all_record);
        } else if (tab == MainBottomTabBar.BottomTab.TAB_MINE) {
            LogAgent.action("CCB_CmpCardholder", "click_personal_center", null);
            selectedTab = LIST_PERSONAL_CENTER;
            if (myCardFragment == null) {
                myCardFragment = new MyCardFragment();
            }
            fragment = myCardFragment;
            titleStr = getString(R.string.c_text_profile);
        }
        showFragment(fragment);
    }

    /**
     * reached is true when the server says no more uploads are allowed.
     */
    public interface ReachLimitCallback {
        void reachLimit(boolean reached);
    }

    /**
     * Only trial accounts query the server on the shared pool. All others get false at once, on
     * the caller's thread.
     */
    public void reachLimit(ReachLimitCallback callback) {

        if (isTrialPeriod) {
            ThreadPoolSingleton.getInstance().executeTask(new LimitInfoLoader(this, callback));
        } else {
            callback.reachLimit(false);
        }
    }

    /**
     * Runs on the network I/O executor and logs any failure to the stack trace. It stores
     * call-notification settings and the audio limit JSON, and updates the assistant message. The
     * dialog check is then sent to the main thread, because fragment transactions must run there.
     */
    private void loadWebLoginInfo() {
        AppExecutors.get().networkIO().execute(() -> {
            try {
                WebLoginInfo webLoginInfo = TianShuAPI.getAccountAPI().getWebLoginInfo(CardUtils.getLang());
                if (webLoginInfo != null) {
                    if (webLoginInfo.call_notification_info != null) {
                        CorpSettings.setAllowedCallNotification(MainFrameActivity.this, webLoginInfo.call_notification_info.is_allowed);
                        // The match count is stored only when show_call_notification_match is 1.
                        // Example: flag 1 with count 5 stores 5, and any other flag stores 0.
                        CorpSettings.setIncomingCallSuccessNum(MainFrameActivity.this,
                                webLoginInfo.show_call_notification_match == 1 ? webLoginInfo.call_notification_match_count : 0);
                        updateCallNotificationPop(webLoginInfo.call_notification_info.is_allowed == 1,
                                webLoginInfo.show_call_notification_pop == 1);
                        AppExecutors.get().mainThread().execute(() -> {
                            // Once the state is saved the dialog can't be committed; the flag stays
                            // set, so it shows on a later start.
                            if (!getSupportFragmentManager().isStateSaved()) {
                                showIncomingCallDialog();
                            }
                        });
                    }
                    if (webLoginInfo.audio_transcription != null) {
                        // The audio transcription object is stored as a JSON string through
                        // JsonConverter.
                        CorpSettings.setAudioLimit(MainFrameActivity.this, new JsonConverter().toJson(webLoginInfo.audio_transcription));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * If allowed with the pop flag, it inserts the assistant message stamped with the current time
     * and reports the event on the pool. If allowed without the flag, it does nothing. If not
     * allowed, it deletes the business message.
     */
    private void updateCallNotificationPop(boolean allowedCallNotification, boolean showPop) {
        if (allowedCallNotification) {
            if (showPop) {
                MessageUtil.insertBusinessAssistantMessage(MainFrameActivity.this,
                        new ArticleClip(getString(R.string.ccb_143_business_assistant_description),
                                "",
                                getString(R.string.ccb_143_business_assistant_title),
                                System.currentTimeMillis()));
                ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TianShuAPI.getAccountAPI().reportUserEvent("click_app_call_notification_pop");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            MessageUtil.deleteBusinessMessage(MainFrameActivity.this);
        }
    }

    public void setISetCaptureCardGuideReadCallBack(CaptureCardGuideCallBack callBack) {
    }

    public interface CaptureCardGuideCallBack {
    }

    /**
     * This and the three helpers below read one key from the application's base permission and
     * return false whenever that permission object has not been loaded.
     */
    private boolean hasShowManagePermission() {
        MainApplication app = (MainApplication) getApplicationContext();
        Permission permission = app.getBasePermission();
        if(permission == null) {
            return false;
        }
        return permission.getPermission("show_manage");
    }

    private boolean hasAddContactsPermission() {
        MainApplication app = (MainApplication) getApplicationContext();
        Permission permission = app.getBasePermission();
        if(permission == null) {
            return false;
        }
        return permission.getPermission("add_contacts");
    }

    private boolean hasOpenCodedLockPermission() {
        MainApplication app = (MainApplication) getApplicationContext();
        Permission permission = app.getBasePermission();
        if(permission == null) {
            return false;
        }
        return permission.getPermission("open_coded_lock");
    }

    private boolean hasPrivateCardholderPermission() {
        MainApplication app = (MainApplication) getApplicationContext();
        Permission permission = app.getBasePermission();
        if(permission == null) {
            return false;
        }
        return permission.getPermission("show_private_cardholder");
    }

    /**
     * Reads the cached purchase.dat on each resume. It shows the tip only to users who have the
     * pay_bill permission, or whose permissions are not loaded yet. isTrialPeriod starts false and
     * is set true only for an unexpired trial package.
     */
    public void setPurchaseInfo() {
        isTrialPeriod = false;
        MainApplication app = (MainApplication) getApplicationContext();
        Permission permission = app.getBasePermission();
        if (permission == null || permission.getPermission("pay_bill")) {
            String purchaseInfoStr = FileUtil.readFileString(Const.DIR_PRIVATE + "purchase.dat");
            PurchaseInfo purchaseInfo = PurchaseInfo.parse(purchaseInfoStr);
            if (purchaseInfo == null) {
                isTrialPeriod = false;
                setExpireTip(View.GONE, "");
            } else {
                int packageLevel = purchaseInfo.package_level;
                // 试用包
                if (packageLevel == 1) {
                    long nowTs = System.currentTimeMillis();
                    // expircy is multiplied by 1000 and compared against currentTimeMillis, so it
                    // is in seconds. Remaining days are the whole TIME_DAY units plus one: 2.3
                    // units gives 3 and 0.4 units gives 1.
                    long expireTime = purchaseInfo.expircy * 1000L - nowTs;
                    if (expireTime > 0) {
                        // 本地为 16天 35分钟 预期展示 17天
                        int days = (int) (expireTime / CCEUtils.TIME_DAY) + 1;
                        // One day or less, meaning under one TIME_DAY left, uses the final-day
                        // string instead of the counted one.
                        if (days <= 1) {
                            setExpireTip(View.VISIBLE, this.getString(R.string.ccb1_8_5_trial_period_expired_1));
                        } else {
                            setExpireTip(View.VISIBLE, this.getString(R.string.ccb1_8_4_trial_period_expired, days));
                        }
                        isTrialPeriod = true;
                    } else {
                        // An expired trial hides the tip and clears the trial flag, so reachLimit
                        // stops querying limits.
                        isTrialPeriod = false;
                        setExpireTip(View.GONE, "");
                    }
                } else if (packageLevel == 2) {
                    //升级
                    setExpireTip(View.VISIBLE, this.getString(R.string.ccb1_8_8_upgrade));
                } else {
                    // Every other level counts down the same way. The tip shows only within 30
                    // days: 29.5 units gives 30 and is shown, 30.2 units gives 31 and is hidden,
                    // and time already past hides it too.
                    long nowTs = System.currentTimeMillis();
                    long expireTime = purchaseInfo.expircy * 1000L - nowTs;
                    if (expireTime > 0) {
                        // 本地为 0天 1分钟 预期展示 1天 显示今天到期
                        int days = (int) (expireTime / CCEUtils.TIME_DAY) + 1;
                        if (days <= 1) {  // 今天
                            //年度续费提醒,今日到期
                            setExpireTip(View.VISIBLE, this.getString(R.string.ccb1_8_7_renewal_reminder_1));
                        } else {
                            if (days <= 30) {
                                //年度续费提醒,X日后到期
                                setExpireTip(View.VISIBLE, this.getString(R.string.ccb1_8_6_renewal_reminder, days));
                            } else {
                                setExpireTip(View.GONE, "");
                            }
                        }
                    } else {
                        setExpireTip(View.GONE, "");
                    }
                }
            }
        } else {
            // Without pay_bill permission, no expiry state is shown.
            setExpireTip(View.GONE, "");
            isTrialPeriod = false;
        }
    }

    /**
     * Does nothing until the company list and its inner people list exist; since setPurchaseInfo
     * runs on every resume, a later resume sets the tip again.
     */
    private void setExpireTip(int visibility, String text) {
        if (companyClientListFragment != null) {
            if (companyClientListFragment.getPeopleListFragment() != null) {
                companyClientListFragment.getPeopleListFragment().setExpireTipVisible(visibility, text);
            }
        }
    }

    /**
     * Shows only when notifications are allowed (value 1) and the one-time flag is set. The flag
     * is cleared before showing, so the dialog appears once. The role is logged when login info is
     * present.
     */
    private void showIncomingCallDialog() {
        int allowedCallNotification = CorpSettings.getAllowedCallNotification(this);
        boolean showIncomingCallBusinessDialog = CorpSettings.getShowIncomingCallBusinessDialog(this);
        if (allowedCallNotification == 1 && showIncomingCallBusinessDialog) {
            CorpSettings.setShowIncomingCallBusinessDialog(this, false);
            ICBusinessDialogFragment.Companion.newInstance().show(getSupportFragmentManager(), "dialog_incoming_call_business");
            if (TianShuAPI.getAccountAPI() != null && TianShuAPI.getAccountAPI().getLoginInfo() != null) {
                LoginInfo loginInfo = TianShuAPI.getAccountAPI().getLoginInfo();
                if (loginInfo != null) {
                    LogAgent.trace("CCB_CmpCardholder", "show_answer_call_prepared", LogAgent.json().add("role_type", loginInfo.role).get());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checking for a parent prevents adding the layer twice; addView on a view that already
        // has a parent throws IllegalStateException.
        if (overlayView.getParent() == null) {
            contentView.addView(overlayView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Trial state and tip are refreshed first, so reachLimit sees current values during this
        // resume.
        setPurchaseInfo();
        if (!TextUtils.isEmpty(BcrApplication.mAccountState.getUid())) {
            if (!lastUid.equals(BcrApplication.mAccountState.getUid())) {
                ShareUrlLoader.loadShareUrl();
                lastUid = BcrApplication.mAccountState.getUid();
            }
        }
        // Takes away the touch-absorbing layer from onPause, so input reaches the content again.
        contentView.removeView(overlayView);

        checkAppUpdate();
        showVersionGuideIfNeeded();
        if (mNeedReloadHeaderView) {
            mNeedReloadHeaderView = false;
        }
        // Passing false twice means no progress dialog and no capture; the result goes to
        // checkPurchaseAndCapture(false, false), which can only show the fast-registration hint.
        if (isNeedQueryPurchaseProduct) {
            new PurchaseInfoLoadTask(this, false, false).execute();
            isNeedQueryPurchaseProduct = false;
        }
        if(selectedTab == LIST_COMPANY_CLIENT && hasAddContactsPermission()) {
            CorpSettings.getCaptureCardGuideReadEver(this);
        }
        if (mNeedReloadCompanyTags) {
            mNeedReloadCompanyTags = false;
        }
    }

    /**
     * If the stored update version is not newer than this build's versionName, every stored update
     * key is removed, so a stale update is never offered.
     */
    private void checkAppUpdate() {
        String lastVersion = preferences.getString("key_app_update_version", "");
        String curVersion = getString(R.string.versionName);
        CardUtils.debug(TAG, "lastVersion-->" + lastVersion + " curVersion-->" + curVersion);
        if(!CCEUtils.isNeedUpdateApp(lastVersion,curVersion)) {
            preferences.edit()
                .remove("key_app_update_url")
                .remove("key_app_update_detail_url")
                .remove("key_app_update_version")
                .remove("key_app_update_popup")
                .remove("key_app_update_force")
                .remove("key_app_update_note")
                .commit();
        }
        String strUrl = preferences.getString("key_app_update_url", "");
        int isPop = preferences.getInt("key_app_update_popup", 0);
        int isForce = preferences.getInt("key_app_update_force", 0);
        boolean appUpdateShow = BcrApplication.getAppUpdateShow();
        // Forced updates show on every resume. Optional ones need the popup flag and the app-wide
        // show flag, and at most one is shown per 24 hours (DateUtils.DAY_IN_MILLIS).
        if (!TextUtils.isEmpty(strUrl) && ((isPop == 1 && appUpdateShow) || isForce == 1)) {
            if (isForce == 0) {
                long lastShowTime = CorpSettings.getLastTimeNotForceUpdateDialogShow(this);
                long currentTime = System.currentTimeMillis();
                // Optional prompt example: if it last showed 30 hours ago, 30 h is over 24 h, so
                // it shows and the time is stored. Math.abs also lets a stored time more than a
                // day in the future pass.
                if (Math.abs(currentTime - lastShowTime) > DateUtils.DAY_IN_MILLIS) {
                    if (getSupportFragmentManager() != null) {
                        UpdateDialogFragment.show(getSupportFragmentManager(), true, true);
                        CorpSettings.saveLastTimeNotForceUpdateDialogShow(this, System.currentTimeMillis());
                    }
                    // The app-wide flag is cleared only when the 24-hour gate passes; within the
                    // window it stays set for later resumes.
                    BcrApplication.setAppUpdateShow(false);
                }
            } else {
                if (getSupportFragmentManager() != null) {
                    UpdateDialogFragment.show(getSupportFragmentManager(), true, true);
                }
                BcrApplication.setAppUpdateShow(false);
            }
        }
        if (TextUtils.isEmpty(strUrl)) {
        }
    }

    /**
     * Shows the new-function guide once, then clears the stored flag.
     */
    private void showVersionGuideIfNeeded() {
        boolean need = CorpSettings.getNeedShowVersionNewGuideDialog(this);
        if (!need) {
            return;
        }
        VersionNewFunctionGuideDialogFragment.show(getSupportFragmentManager(), false);
        CorpSettings.setNeedShowVersionNewGuideDialog(this, false);
    }

    /**
     * Hint key states: absent means checkPurchaseAndCapture never shows the fast-registration
     * hint; false means the hint is pending; true means it has been shown.
     */
    private static final String KEY_HAS_FAST_REG_NUM_TO_ZERO_HINTED = "has_fast_reg_num_to_zero_hinted";
    public static boolean mNeedSeletAll = true;
    public static boolean isBackFromScanner = false;

    // Reads the cached purchase info, then either starts capturing or hints about registration
    private void checkPurchaseAndCapture(boolean checkRegistration, boolean useScanner) {
        // When a cache exists and registration is checked, missing counts go to the server (the
        // task then decides), and existing counts go straight to capture. Without a registration
        // check, only the fast-registration hint can appear.
        String purchaseInfoStr = FileUtil.readFileString(Const.DIR_PRIVATE + "purchase.dat");
        if (!TextUtils.isEmpty(purchaseInfoStr)) {
            JSONObject purchases;
            try {
                purchases = new JSONObject(purchaseInfoStr);
                purchaseInfo = new PurchaseInfo(purchases);
                if (checkRegistration) {
                    // The cached counts may be stale, so the server is asked before refusing; the
                    // task shows the registration dialog itself if the counts are still zero.
                    if (!purchaseInfo.hasCommonRegNum() && !purchaseInfo.hasFastRegNum()) {
                        new PurchaseInfoLoadTask(this, true, useScanner).execute();
                        return;
                    }
                    if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        if (useScanner) {
                            openScannerForImage();
                            return;
                        }
                        openCameraForRecognition();
                    } else {
                        PermissionUtils.checkPermission(this,
                                Manifest.permission.CAMERA, REGISTER_CAMERA_REQUEST_CODE, true,
                                getString(R.string.cc659_open_camera_permission_warning));
                    }
                    return;
                } else {
                    SharedPreferences pref = CorpSettings.getSharedPreferences(this);
                    if (!purchaseInfo.hasFastRegNum()) {
                        // Example: stored false and no fast quota show the dialog and store true,
                        // so the next capture shows nothing until PurchaseInfoLoadTask resets the
                        // key.
                        if (pref.contains(KEY_HAS_FAST_REG_NUM_TO_ZERO_HINTED) && !pref.getBoolean(KEY_HAS_FAST_REG_NUM_TO_ZERO_HINTED, false)) {
                            showRegDialog(R.string.c_fast_reg_title, R.string.c_reg_msg, null);
                            pref.edit().putBoolean(KEY_HAS_FAST_REG_NUM_TO_ZERO_HINTED, true).commit();
                        }
                    }
                }
            } catch (JSONException e) {
                // A corrupt cache is logged and then treated like a missing one by the code below.
                e.printStackTrace();
            }
        }
        // Reached when the cache is missing, empty or unparseable. With a registration check,
        // capture then continues without any count check; without one, nothing happens.
        if(checkRegistration) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (useScanner) {
                    openScannerForImage();
                    return;
                }
                openCameraForRecognition();
            } else {
                PermissionUtils.checkPermission(this,
                        Manifest.permission.CAMERA, REGISTER_CAMERA_REQUEST_CODE, true,
                        getString(R.string.cc659_open_camera_permission_warning));
            }
        }
    }

    /**
     * Opens image recognition in scanner mode with QR-code adding enabled, passing -1 as the
     * second argument.
     */
    void openScannerForImage() {
        Intent intent = new Intent();
        intent.putExtra("add_qr_code", true);
        intent.putExtra("jump_to_scanner", true);
        ImageRecognizeLauncher.recognizeImage(this, -1, intent);
    }

    /**
     * Single-button dialog; a null listener just closes it.
     */
    private void showRegDialog(int titleId, int msgId, DialogInterface.OnClickListener onClickListener) {
        new DialogHelper.AlertDialogBuilder(this)
                .setTitle(titleId)
                .setMessage(msgId)
                .setPositiveButton(R.string.mycard_first_time_iknow, onClickListener)
                .create().show();
    }

    private void showScannerNotOpenDialog() {
        new DialogHelper.AlertDialogBuilder(this)
                .setTitle(R.string.c_text_tips)
                .setMessage(R.string.c_corp_account_has_not_open_scanner)
                .setPositiveButton(R.string.mycard_first_time_iknow, null)
                .create().show();
    }

    /**
     * Sets the refresh flag so the resume after capture reloads purchase counts. The in-app
     * multi-capture screen is used unless the system-camera preference is on and there is enough
     * space. Example: preference on with low space still uses the in-app screen.
     */
    void openCameraForRecognition() {
        isNeedQueryPurchaseProduct = true;
        EventLogger.print(5059);
        EventLogger.print(1078);
        //不使用系统相机
        if(!preferences.getBoolean("setting_use_system_camera", false) || !CardUtils.hasEnoughSpace()) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_PURCHASE_INFO", purchaseInfo);
            intent.putExtra("CardHolderList.isFromCardHolder", true);
            intent.putExtra("group_id", groupId);
            TagInfo tag = getCurrentTag();
            if (tag != null) {
                ArrayList<TagInfo> tags = new ArrayList<TagInfo>();
                tags.add(tag);
                intent.putExtra("EXTRA_COMPANY_TAGS", tags);
            }
            intent.putExtra("show_switch", true);
            ImageRecognizeLauncher.recognizeImageWithMulti(MainFrameActivity.this, intent);
        }else { //使用系统相机
            Intent intent = new Intent(this, SysCameraActivity.class);
            intent.putExtra("EXTRA_PURCHASE_INFO", purchaseInfo);
            intent.putExtra("CardHolderList.isFromCardHolder", true);
            intent.putExtra("group_id", groupId);
            TagInfo tag = getCurrentTag();
            if (tag != null) {
                ArrayList<TagInfo> tags = new ArrayList<TagInfo>();
                tags.add(tag);
                intent.putExtra("EXTRA_COMPANY_TAGS", tags);
            }
            startActivity(intent);
        }
        // Raised after the capture screen is launched, whichever camera path was taken.
        CompanyClientListFragment.mNeedUpdate = true;
    }

    /**
     * On the network executor, queries EU authorisation only when the stored GDPR flag is false,
     * then always asks GdprManager on the main thread whether to show its window.
     */
    private void checkEuAuth() {
        AppExecutors.get().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                if (!GdprManager.get().getEUShowFromSP(MainFrameActivity.this)){
                    TianShuAPI.queryEUAuth();
                }
                AppExecutors.get().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        GdprManager.get().tryShowEUAuthWindow(MainFrameActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Only acts when notifications are disabled. Android 13 and later ask for the
     * POST_NOTIFICATIONS runtime permission with no explanation text; older versions call
     * NotificationUtils.gotoSet.
     */
    private void requestNotificationPermission() {
        // 添加请求通知权限
        if (!NotificationUtils.isNotificationEnabled(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionUtils.checkPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS,
                        REGISTER_CAMERA_REQUEST_CODE,
                        false, "");
            }else{
                NotificationUtils.gotoSet(this);
            }
        }
    }

    /**
     * Static so it holds the activity only through an explicit field. It runs on the thread pool,
     * stores the limit on the activity (null on any exception), and posts the result to the UI
     * thread only while the activity is neither finishing nor destroyed; otherwise the callback
     * never runs.
     */
    static class LimitInfoLoader implements Runnable {
        final MainFrameActivity activity;

        final ReachLimitCallback callback;

        LimitInfoLoader(MainFrameActivity activity, ReachLimitCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                String limitInfo = MainApplication.getCCSApi().queryLimitInfo();
                activity.limitInfo = new LimitInfo(new JSONObject(limitInfo));
            } catch (Exception e) {
                activity.limitInfo = null;
                e.printStackTrace();
            }
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(new LimitResultNotifier(this));
            }
        }

        static class LimitResultNotifier implements Runnable {
            final LimitInfoLoader loader;

            LimitResultNotifier(LimitInfoLoader limitInfoLoader) {
                this.loader = limitInfoLoader;
            }

            @Override
            public void run() {
                // Counts as reached only when data exists and allowed_upload is 0. A failed query
                // leaves limitInfo null, which gives false, so capture goes ahead.
                loader.callback.reachLimit(loader.activity.limitInfo != null &&
                        loader.activity.limitInfo.data != null &&
                        loader.activity.limitInfo.data.allowed_upload == 0);
            }
        }
    }

    /**
     * Maps role 0, 1 and 3 to a user type. Any other role leaves the type empty, so nothing is
     * logged and the flag stays set for the next login. The today-task query runs again after
     * every login.
     */
    @Override
    public void loginSuccess() {
        if (needLogUserType) {
            String userType = "";
            if(TianShuAPI.getAccountAPI() != null && TianShuAPI.getAccountAPI().getLoginInfo() != null) {
                LoginInfo loginInfo = TianShuAPI.getAccountAPI().getLoginInfo();
                if(loginInfo != null) {
                    if(loginInfo.role == 0) {
                        userType = "normal";
                    }else if(loginInfo.role == 1) {
                        userType = "super";
                    }else if(loginInfo.role == 3) {
                        userType = "read_only";
                    }
                }
            }
            if (!TextUtils.isEmpty(userType)) {
                LogAgent.pageView("CCB_Start", LogAgent.json().add("user_type", userType).get());
                //对于用户是否为超级管理员只记录一次
                needLogUserType = false;
            }
        }
        new QueryTodayTaskTask().execute();
    }

    /**
     * A logged-out account goes to the login screen in a cleared task, and this activity finishes.
     * The return skips intent handling, though onCreate still runs the steps after this call. VIEW
     * and SEND intents both go to the same audio handler.
     */
    private void dealLaunchIntent() {
        if(CardUtils.isAccountLogOut(this)) {
            Intent intent = new Intent(this, LoginAccountActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        Intent intent = getIntent();
        if(intent != null) {
            if(Intent.ACTION_VIEW.equals(intent.getAction())) {
                AudioIntentHandler.INSTANCE.dealExportedIntentFilter(intent);
            }else if(Intent.ACTION_SEND.equals(intent.getAction())) {
                AudioIntentHandler.INSTANCE.dealExportedIntentFilter(intent);
            }
        }
    }

    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Exits only on a second press within 2000 ms. Presses at 0 and 1500 ms exit; presses at 0
        // and 2500 ms show the toast twice.
        if(now - lastBackPressTime < 2000) {
            super.onBackPressed();
        }else {
            lastBackPressTime = now;
            Toast.makeText(this, R.string.c_back_pressed_tips, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any UI is built so filter events reach onFilterChangeEvent; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra(EXTRA_GOTO_VERIFY, false)) {
                Intent verifyIntent = new Intent(this, ShowWebDataActivity.class);
                verifyIntent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_INVITE_VERIFY);
                startActivity(verifyIntent);
            }
        }

        LogAgent.pageView("CCB_HomeTab");

        setContentView(R.layout.activity_main_frame);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // initView needs the layout that setContentView just set. preferences and ccsApi are then
        // assigned before the first onResume and the first today-task query read them.
        initView();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mNeedSeletAll = false;
        ccsApi = MainApplication.getCCSApi();
        new QueryTodayTaskTask().execute();

        contentView = findViewById(android.R.id.content);
        // Created here so that onPause can add this layer and onResume remove it.
        overlayView = new FrameLayout(this);
        overlayView.setClickable(true);

        openGesturePasswordIfNeeded();

        checkEuAuth();
        requestNotificationPermission();
        loadWebLoginInfo();
        TempRecordManager.INSTANCE.clean(this, false);
        // Called after the setup above; if the account is logged out, it finishes the activity and
        // the audio queue still starts below.
        dealLaunchIntent();
        AudioTaskQueue.getInstance(BcrApplication.getApplication()).startQueueIfNotRunning();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((MainApplication) getApplicationContext()).setOnLoginSuccessCallBack(this);
        observer = new ContentUriObserver(new Handler());
        getContentResolver().registerContentObserver(MessageContract.CONTENT_URI, true, observer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((MainApplication) getApplicationContext()).removeOnLoginSuccessCallBack();
        getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Chooses the first fragment. A notification id opens the task list. Otherwise the company
     * list opens when the user lacks the private-cardholder permission or the company tab was
     * requested. Any other selectedTab leaves the content frame as it is.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();

        int notificationId = -1;
        Intent intent = getIntent();
        if (intent != null) {
            needLogUserType = intent.getBooleanExtra("need_logAgent_user_type", false);
            selectedTab = intent.getIntExtra(EXTRA_SELECTED_ITEM, LIST_COMPANY_CLIENT);
            notificationId = intent.getIntExtra("notification_id", -1);
            //企业管理员认证完毕
            isFromCompleteVerify = intent.getBooleanExtra(EXTRA_IS_FROM_COMPLETE_VERIFY, false);
            CardUtils.debug(TAG, "notification_id:" + notificationId + " isFromCompleteVerify:" + isFromCompleteVerify);
        }

        if (notificationId != -1) {
            if (taskListFragment == null) {
                taskListFragment = new TaskListFragment();
            }
            showFragment(taskListFragment);
            selectedTab = MainFrameActivity.LIST_TASK;
            setTitle(getString(R.string.c_task));
        } else if(!hasPrivateCardholderPermission() || selectedTab == MainFrameActivity.LIST_COMPANY_CLIENT) {    //前往企业人脉
            String defaultFilterId = CorpSettings.getDefaultFilterId(this);
            if (companyClientListFragment == null) {
                companyClientListFragment = new CompanyClientListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("KEY_DEFAULT_FILTER_ID", defaultFilterId);
                companyClientListFragment.setArguments(bundle);
            }
            showFragment(companyClientListFragment);
            selectedTab = LIST_COMPANY_CLIENT;
            //根据默认ID设置title
            setTitle(getFilterTitle(defaultFilterId));
        }

        // After verification, users with the manage permission are shown the invite-colleague
        // prompt, which gets the company name from the launch intent.
        if(isFromCompleteVerify && hasShowManagePermission()) {
            //提示成员加入企业选框
            EventLogger.print(100037);
            Intent inviteContactsAlert = new Intent(this, HintInviteColleagueDialogActivity.class);
            inviteContactsAlert.putExtra("EXTRA_COMPANY_NAME", getIntent().getStringExtra("EXTRA_COMPANY_NAME"));
            startActivity(inviteContactsAlert);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets dealLaunchIntent, which reads getIntent(), act on it rather
        // than on the launch intent.
        setIntent(intent); // 必须要调用这句
        dealLaunchIntent();
    }

    @Override
    protected void onDestroy() {
        // The shared audio player is released before the superclass tears the activity down; the
        // EventBus registration from onCreate is removed afterwards.
        AudioPlayer.Companion.getInstance().release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A null fragment, or the one already showing, returns before anything is committed.
        if (fragment == null || fragment.equals(currentFragment)) {
            return;
        }
        if (currentFragment != null) {
            // The old fragment is hidden, not removed, so its views and scroll position remain for
            // when its tab comes back.
            ft.hide(currentFragment);
        }
        if(fragment.isAdded()) {
            ft.show(fragment);
        }else {
            ft.add(R.id.content_frame, fragment);
        }
        // commitAllowingStateLoss lets a switch go through even after the state has been saved, at
        // the cost of that change being lost if the activity is later restored from saved state.
        ft.commitAllowingStateLoss();
        currentFragment = fragment;
    }

}
