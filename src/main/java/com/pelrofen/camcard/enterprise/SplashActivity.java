/*
 * Runs the launch screen. After the privacy step it logs start-up analytics, builds a four-page
 * animated guide and, unless told to skip it, waits two seconds before routing the user. The
 * countdown posts message 1 to the shared handler. The handler checks free storage and the current
 * account state, then either reveals the guide with its login button, opens account verification,
 * asks for the gesture password or opens the main frame. The gesture-lock result returns through
 * onActivityResult, and storage permission results can start the file logger.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.pelrofen.actionbar.ActivityActionListener;
import com.pelrofen.actionbar.BasePrivacyInterruptFullScreenActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.account.AccountVerifyingActivity;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.view.Indicator;

import app.files.AndroidVersion;
import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import eventlog.EventLogger;
import executor.AppExecutors;
import com.pelrofen.log4a.Log4A;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SplashActivity extends BasePrivacyInterruptFullScreenActivity implements View.OnClickListener {

    /**
     * Intent extra read in onCreateAfterPrivacy, defaulting to true. False skips the countdown and
     * shows the guide at once, so the handler's account routing never runs.
     */
    public static final String EXTRA_SHOW_SPLASH = "EXTRA_SHOW_SPLASH";
    /**
     * Wall-clock time taken in onCreate; onStop logs the time elapsed since then as the guide
     * duration.
     */
    private long startSplashCountdown;
    /**
     * Kept so onDestroy can cancel a countdown that is still running; stays null when the splash
     * is skipped.
     */
    private CountDownTimer countDownTimer;

    /**
     * Serves pages straight from guidePageViews, so initGuidePages must fill that list before the
     * adapter is set on the pager.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        public GuidePagerAdapter() {
        }

        /**
         * Only detaches the page view; it stays in guidePageViews and instantiateItem adds it back
         * later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            View view = (View) object;
            ((ViewGroup) container).removeView(view);
        }

        @Override
        public int getCount() {
            return guidePageViews.size();
        }

        /**
         * Adds the prebuilt page for this index and returns that same view as the page key, which
         * isViewFromObject then matches by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = (View) guidePageViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    int[] guideImages = new int[]{
            R.drawable.guide_2,
            R.drawable.guide_3,
            R.drawable.guide_1,
            R.drawable.guide_4
    };

    /**
     * Titles and descriptions are read by the same index in initGuidePages, so both arrays must
     * keep equal length and matching order. Their length sets the number of pages.
     */
    int[] guideTitles = new int[]{
            R.string.c_guide_title1,
            R.string.c_guide_title4,
            R.string.c_guide_title2,
            R.string.c_guide_title3
    };

    int[] guideDescriptions = new int[]{
            R.string.c_guide_description1,
            R.string.c_guide_description4,
            R.string.c_guide_description2,
            R.string.c_guide_description3
    };

    /**
     * One LottieAnimationView per page, in page order, so a selected pager position indexes
     * straight into it.
     */
    private List animationViews = new ArrayList();

    private List guidePageViews = new ArrayList();

    /**
     * Set when no user type could be derived at start, and passed to the main frame as an extra.
     */
    boolean needLogAgentUserType = false;

    /**
     * Handles message 1 from the finished countdown. The checks run in order, and the first one
     * that matches decides where the user goes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Without enough space, routing stops at a dialog; the flag picks which
                    // message that dialog shows.
                    if (!CardUtils.hasEnoughSpace()) {
                        boolean existSDCard = CardUtils.isSDCardExists();
                        showSdCardErrorDialog(existSDCard);
                        return;
                    }
                    MainApplication app = (MainApplication) getApplicationContext();
                    BcrApplication.AccountState state = app.getCurrentAccount();
                    // A missing account, an empty email, or state 0, 2 or -1 keeps the user here.
                    // The logo is hidden and the guide container with its login button is shown.
                    if (state == null || TextUtils.isEmpty(state.getEmail())
                            || state.getState() == 0 || state.getState() == 2
                            || state.getState() == -1) {
                        findViewById(R.id.splash_logo_layout).setVisibility(View.GONE);
                        findViewById(R.id.corporation_name_text).setVisibility(View.GONE);
                        findViewById(R.id.layout_splash_container).setVisibility(View.VISIBLE);
                        EventLogger.print(100020);
                        return;
                    }
                    // State 5 opens account verification and finishes this activity.
                    if (state.getState() == 5) {
                        openAccountVerifying();
                        return;
                    }
                    // A stored gesture password must be entered first. The lock screen's result
                    // comes back in onActivityResult under the same request code 0x10.
                    if (!TextUtils.isEmpty(CorpSettings.getLocalGesturePassword())) {
                        Intent intent = new Intent(SplashActivity.this, GesturePasswordLockActivity.class);
                        startActivityForResult(intent, 0x10);
                        return;
                    }
                    openMainFrame();
                }
            }
        }
    };

    /**
     * Set from the results of permission request 1323. The flags persist across calls, so grants
     * that arrive in separate results still add up.
     */
    boolean readPermissionGranted = false;
    boolean writePermissionGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeManager.enableEdgeToEdge(getWindow(), EdgeToEdgeManager.Axis.FULL_SCREEN, false);
        startSplashCountdown = System.currentTimeMillis();
        LogAgent.pageView("CCB_GuideToUse");
        // Only the first launch is traced, because the flag is stored just before the trace.
        if (!CorpSettings.getHasOpenedApp(this)) {
            CorpSettings.setHasOpenedApp(this);
            LogAgent.trace("CCB_Start", "first_time_open_app", null);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and drops a pending message 1 so the account routing does not run on
        // a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application is told only when it implements ActivityActionListener; resume reports
        // action 2 and onPause reports action 3.
        if (getApplication() instanceof ActivityActionListener) {
            ((ActivityActionListener) getApplication())
                    .onActivityAction(SplashActivity.this, 2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getApplication() instanceof ActivityActionListener) {
            ((ActivityActionListener) getApplication())
                    .onActivityAction(SplashActivity.this, 3);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so each later stop logs the time since onCreate again.
        LogAgent.trace("CCB_GuideToUse", "time_duration",
                LogAgent.json().add("time", System.currentTimeMillis() - startSplashCountdown).get());
    }

    private void startCountdownTimer() {
        // Runs two seconds in total. The 500 ms ticks do nothing; only onFinish posts message 1.
        countDownTimer = new CountDownTimer(2000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(1);
            }
        };
        countDownTimer.start();
    }

    private void openAccountVerifying() {
        Intent intent = new Intent(this, AccountVerifyingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Forwards needLogAgentUserType and finishes this activity so Back does not return to the
     * splash.
     */
    private void openMainFrame() {
        Intent intent = new Intent(this, MainFrameActivity.class);
        intent.putExtra("need_logAgent_user_type", needLogAgentUserType);
        startActivity(intent);
        finish();
    }

    /**
     * Inflates one page per title. Page i loads the asset "guide_animation_" + (i+1) + ".json", so
     * the first page uses guide_animation_1.json. A repeat count of 0 plays each animation once.
     */
    private void initGuidePages() {
        View view = null;
        for (int i = 0; i < guideTitles.length; i++) {
            view = View.inflate(this, R.layout.splash_guide_page, null);
            LottieAnimationView guideImageView = view.findViewById(R.id.guide_image);
            TextView guideTitleView = view.findViewById(R.id.guide_title);
            TextView guideDescriptionView = view.findViewById(R.id.guide_description);
            String jsonFileName = "guide_animation_" + (i + 1) + ".json";
            guideImageView.setAnimation(jsonFileName);
            guideImageView.setRepeatCount(0);
            animationViews.add(guideImageView);
            guideTitleView.setText(guideTitles[i]);
            guideDescriptionView.setText(guideDescriptions[i]);
            guidePageViews.add(view);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user cannot dismiss it and continue; its only button
     * kills the app's process. A true existSDCard shows the not-enough-space text, and false shows
     * the no-card text.
     */
    private void showSdCardErrorDialog(boolean existSDCard) {
        DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.c_text_tips)
                .setMessage(existSDCard ? R.string.sdcard_not_enough : R.string.sdcard_not_exist);

        builder.setPositiveButton(R.string.hc_show_btn_label_exist,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the login screen with a fade and finishes this activity so it leaves the back stack.
     */
    public void go2LoginScreen(){
        Intent intent = new Intent(SplashActivity.this, LoginAccountActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Called by the base class once privacy handling allows. The layout is set first because every
     * later findViewById depends on it.
     */
    @Override
    public void onCreateAfterPrivacy() {
        setContentView(R.layout.splash_activity);

        // Any exception is printed and skips the remaining steps, which leaves the screen partly
        // set up.
        try {
            if (isFinishing()) {
                return;
            }

            // The user type is "not_login" when logged out and "try" when the stored purchase data
            // has package level 1. Otherwise it comes from the login role: 0 gives normal, 1 gives
            // super and 3 gives read_only. Any other role, or missing login info, leaves it empty.
            String userType = "";
            if (CardUtils.isAccountLogOut(getApplicationContext())) {
                userType = "not_login";
            } else {
                PurchaseInfo purchaseInfo = PurchaseInfo.parse(FileUtil.readFileString(Const.DIR_PRIVATE + "purchase.dat"));
                if (purchaseInfo != null && purchaseInfo.package_level == 1) {
                    userType = "try";
                } else {
                    if (TianShuAPI.getAccountAPI() != null && TianShuAPI.getAccountAPI().getLoginInfo() != null) {
                        LoginInfo loginInfo = TianShuAPI.getAccountAPI().getLoginInfo();
                        if (loginInfo != null) {
                            int role = loginInfo.role;
                            switch (role) {
                                case 0:
                                    userType = "normal";
                                    break;
                                case 1:
                                    userType = "super";
                                    break;
                                case 3:
                                    userType = "read_only";
                                    break;
                            }
                        }
                    }
                }
            }

            // An empty user type is not logged here; the flag hands that logging to the main
            // frame.
            if (!TextUtils.isEmpty(userType)) {
                LogAgent.pageView("CCB_Start", LogAgent.json().add("user_type", userType).get());
            } else {
                // 需要在mainframe页写日志
                needLogAgentUserType = true;
            }

            Intent intent = getIntent();

            EventLogger.print(5190);
            if (!CardUtils.isAccountLogOut(getApplicationContext())) {
                EventLogger.print(100052);
            }

            // Logs one of three events for the active network: Wi-Fi, another connected type, or
            // none.
            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    EventLogger.print(100027);
                } else {
                    EventLogger.print(100026);
                }
            } else {
                EventLogger.print(100025);
            }

            boolean showSplash = true;
            if (getIntent() != null) {
                showSplash = getIntent().getBooleanExtra(EXTRA_SHOW_SPLASH, true);
            }
            // When the splash is shown, the logo stays until the countdown ends. Otherwise the
            // same views are switched as in the handler's not-logged-in branch.
            if (showSplash) {
                startCountdownTimer();
            } else {
                findViewById(R.id.splash_logo_layout).setVisibility(View.GONE);
                findViewById(R.id.corporation_name_text).setVisibility(View.GONE);
                findViewById(R.id.layout_splash_container).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.btn_splash_login).setOnClickListener(this);

            initGuidePages();
            ViewPager viewPager = findViewById(R.id.guide_pages);
            GuidePagerAdapter pagerAdapter = new GuidePagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            // A limit of 4 with four pages keeps every page attached, so the views in
            // animationViews stay live.
            viewPager.setOffscreenPageLimit(4);
            Indicator indicator = findViewById(R.id.indicator);
            indicator.setCount(pagerAdapter.getCount());
            // Selecting a page replays its animation, logs an event for the first and the last
            // page, and moves the indicator.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    ((LottieAnimationView) animationViews.get(position)).playAnimation();
                    if (position == 0) {
                        EventLogger.print(100020);
                    } else if (position == 3) {
                        EventLogger.print(100021);
                    }
                    indicator.setPosition(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            viewPager.setCurrentItem(0);

            // The first page's animation is started directly here rather than through the page
            // listener.
            if (animationViews != null && animationViews.get(0) != null) {
                ((LottieAnimationView) animationViews.get(0)).playAnimation();
            }

            // Clears the temporary folder on the disk I/O executor, off the main thread; skipped
            // when that path is null.
            AppExecutors.get().diskIO().execute(new Runnable() {
                @Override
                public void run() {
                    if (Const.DIR_TMP != null) {
                        CCEUtils.deleteFiles(new File(Const.DIR_TMP));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the login button uses this listener; it logs the click before opening the login
        // screen.
        if (view.getId() == R.id.btn_splash_login) {
            LogAgent.action("CCB_GuideToUse", "click_start_use", null);
            go2LoginScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0x10 is the gesture lock. RESULT_OK opens the main frame, and any other result
        // finishes the splash.
        switch (requestCode) {
            case 0x10: {
                if (resultCode == Activity.RESULT_OK) {
                    openMainFrame();
                } else {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1323:
                // Reads grantResults at the same index as permissions; only granted entries set a
                // flag.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            writePermissionGranted = true;
                        } else if (permissions[i].equals(AndroidVersion.getReadStoragePermission())) {
                            readPermissionGranted = true;
                        }
                    }
                }
                // The logger starts only once both the read and the write permission have been
                // granted.
                if (readPermissionGranted && writePermissionGranted) {
                    initEnviroment();
                }
        }
    }

    /**
     * 初始化日志
     */
    public void initEnviroment() {
        initLogger();
    }

    /**
     * Configures Log4A at debug level with the file size limit set to 10M. The folder is
     * CARD_FOLDER plus "log-", the package name and a slash; for example, package x.y gives
     * CARD_FOLDER + "log-x.y/".
     */
    void initLogger() {
        Properties p = new Properties();
        p.put("log4a.level", "debug");
        p.put("log4a.appender.file.maxsize", "10M");

        final String logFolder = Const.CARD_FOLDER + "log-" + getApplication().getPackageName() + "/";
        p.put("log4a.appender.file.dir", logFolder);
        Log4A.init(p);
    }
}
