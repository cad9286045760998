/*
 * Guards the app behind a stored gesture pattern and returns RESULT_OK to its caller only after
 * the pattern is drawn correctly or the account password is re-verified. Failed gestures are
 * counted in CorpSettings along with the time of the last failure. Reaching five failures disables
 * the pattern view and starts a twenty-minute countdown, in which a Timer posts message 16 to the
 * main-thread handler once a second. The forgot-password path runs LoginTask off the main thread.
 * On success it clears the stored gesture, then either finishes or, with the "open_coded_lock"
 * permission, first asks DrawGesturePasswordActivity for a new one.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.views.GesturesLockView;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.TianShuException;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;

import java.util.Timer;
import java.util.TimerTask;

import app.sync.NoteCache;
import app.sync.TagSyncStore;
import app.sync.TaskSyncStore;
import app.sync.VcfSyncManager;

import app.util.LogoutTask;
import app.util.CorpSettings;

public class GesturePasswordLockActivity extends ActionBarActivity implements View.OnClickListener {

    private GesturesLockView gestureLockView;
    private TextView hintView;
    /**
     * Time of the last back press that only showed the toast; a second press within 2000 ms of it
     * closes the task.
     */
    private long lastBackPressTime = 0L;
    private View errorHintLayout;
    private TextView countdownView;
    /**
     * Replaced by each startCountdown call; onDestroy cancels whichever Timer it refers to last.
     */
    private Timer countdownTimer;
    /**
     * Milliseconds left in the lockout. The Timer thread lowers it by 1000 per tick, and the
     * handler reads it on the main thread.
     */
    private long remainingTime;
    /**
     * Created on the activity's thread, so timer ticks reach the views through this handler rather
     * than from the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16: //倒计时
                    // Example: 61000 ms left shows 2 minutes, because toMinutes rounds up.
                    if (remainingTime > 0) {
                        countdownView.setText(getString(R.string.ccb1_9_input_gesture_password_error_too_much_title, toMinutes(remainingTime)));
                    } else {
                        // The lockout is over, so the count and timestamp are cleared; the next
                        // failure then starts again from one. Touch and the normal prompt are
                        // restored.
                        CorpSettings.clearLocalGesturePasswordInputErrorTimes();
                        CorpSettings.clearLastLocalGesturePasswordInputErrorTime();
                        gestureLockView.setTouchable(true);
                        errorHintLayout.setVisibility(View.GONE);
                        hintView.setText(R.string.ccb1_9_please_input_gesture_password);
                        hintView.setTextColor(getResources().getColor(R.color.color_font_black));
                        hintView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
    private Animation shakeAnimation;
    /**
     * Receives the result of each drawn gesture from the lock view in verify mode, together with
     * the start of each new gesture.
     */
    private GesturesLockView.GestureListener gestureFinishListener = new GesturesLockView.GestureListener() {
        @Override
        public void OnGestureFinish(boolean success, String password, int errorTimes) {
            // A correct pattern wipes the failure history and hands RESULT_OK back to the caller.
            if (success) {
                CorpSettings.clearLocalGesturePasswordInputErrorTimes();
                CorpSettings.clearLastLocalGesturePasswordInputErrorTime();
                setResult(RESULT_OK);
                finish();
            } else {
                long lastLocalGesturePasswordInputErrorTime =
                    CorpSettings.getLastLocalGesturePasswordInputErrorTime();
                long currentTimeMillis = System.currentTimeMillis();
                // If more than five minutes (300000 ms) have passed since the previous failure,
                // the count restarts. Failures spaced six minutes apart therefore never reach the
                // lockout.
                if (currentTimeMillis - lastLocalGesturePasswordInputErrorTime > 300000l) {
                    //大于五分钟恢复次数
                    CorpSettings.clearLocalGesturePasswordInputErrorTimes();
                }
                // 输错五次后要等20分钟
                int times = CorpSettings.updateLocalGesturePasswordInputErrorTimes();
                // Saved after the check, so the five-minute window is always measured from the
                // most recent failure.
                CorpSettings.saveLastLocalGesturePasswordInputErrorTime(currentTimeMillis);
                // From the fifth failure on, the view is locked for 20 minutes (1200000 ms). The
                // return skips the red hint, which startCountdown has already hidden.
                if (times >= 5) {
                    startCountdown(20 * 60 * 1000);
                    return;
                } else if (5 - times <= 2) {
                    hintView.setText(getString(R.string.ccb1_9_please_input_correct_gesture_password_and_remain_chance_num, 5 - times));
                } else {
                    hintView.setText(R.string.ccb1_9_please_input_correct_gesture_password);
                }
                hintView.setTextColor(getResources().getColor(R.color.color_gesture_password_error_hint));
                hintView.startAnimation(getShakeAnimation());
            }
        }

        @Override
        public void onGestureStart() {
            hintView.setText(R.string.ccb1_9_please_input_gesture_password);
            hintView.setTextColor(getResources().getColor(R.color.color_font_black));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String localGesturePassword = CorpSettings.getLocalGesturePassword();
        // With no stored pattern the activity closes without setting a result, so the caller sees
        // RESULT_CANCELED.
        if (TextUtils.isEmpty(localGesturePassword)) {
            // 未设置过手势密码
            finish();
            return;
        }

        setContentView(R.layout.activity_gesture_password_lock);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The views must be looked up before the lockout check below, because startCountdown
        // writes to them.
        gestureLockView = (GesturesLockView) findViewById(R.id.gesture_lock_view);
        hintView = (TextView) findViewById(R.id.tv_gesture_hint);
        errorHintLayout = findViewById(R.id.ll_gesture_password_error_too_much_hint);
        countdownView = (TextView) findViewById(R.id.tv_gesture_error_time_countdown);

        int localGesturePasswordInputErrorTimes = CorpSettings.getLocalGesturePasswordInputErrorTimes();
        // Restores a lockout across restarts. Example: the last failure was 5 minutes ago, so
        // between is 300000 and the countdown resumes at 900000 ms, showing 15 minutes.
        if (localGesturePasswordInputErrorTimes >= 5) {
            // 输错五次后要等20分钟
            long lastLocalGesturePasswordInputErrorTime =
                CorpSettings.getLastLocalGesturePasswordInputErrorTime();
            long between = System.currentTimeMillis() - lastLocalGesturePasswordInputErrorTime;
            if (between > 1200000l) {
                //大于20分钟恢复次数
                CorpSettings.clearLocalGesturePasswordInputErrorTimes();
                CorpSettings.clearLastLocalGesturePasswordInputErrorTime();
            } else {
                startCountdown(1200000l - between);
            }
        }

        // The view compares each drawn pattern with the stored one and reports the outcome through
        // gestureFinishListener.
        gestureLockView.setIsVerifyMode(true, localGesturePassword);
        hintView.setText(R.string.ccb1_9_please_input_gesture_password);
        gestureLockView.setOnGestureFinishListener(gestureFinishListener);
        findViewById(R.id.tv_forget_gesture_password).setOnClickListener(this);
        findViewById(R.id.tv_login_other_account).setOnClickListener(this);
    }

    /**
     * The signed-in account's email is used both in the hint text and as the login account. An
     * empty entry opens the error dialog, whose retry button reopens this dialog.
     */
    private void showForgetPasswordDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_input_account_password,null);
        TextView hintTextView = (TextView) view.findViewById(R.id.tv_input_password_hint);
        final String email =
            ((MainApplication) getApplication()).getCurrentAccount().getEmail();
        hintTextView.setText(getString(R.string.ccb1_9_input_correct_password_to_clear_local_gesture_password, email));
        final EditText passwordInput = (EditText) view.findViewById(R.id.et_password);
        final DialogHelper alertDialog =
            new DialogHelper.AlertDialogBuilder(this).setTitle(R.string.ccb1_9_input_correct_password)
                .setView(view)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordInput.getText().toString();
                        if (TextUtils.isEmpty(password)) {
                            showVerifyErrorDialog(getString(R.string.ccb1_9_password_cannot_be_null));
                            return;
                        } else {
                            // The order of the arguments must match the params indices 0 to 4 read
                            // in doInBackground.
                            new LoginTask(GesturePasswordLockActivity.this)
                                .execute(email, password, "Android-" + Build.MODEL, BcrApplication.TS_CLIENT_ID, BcrApplication.CLIENT_APP);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();


        passwordInput.requestFocus();
        // One-shot timer that raises the soft keyboard 300 ms later, after show() below has run,
        // and then cancels itself so its thread ends.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(passwordInput,InputMethodManager.SHOW_IMPLICIT);
                timer.cancel();
            }
        };
        timer.schedule(task, 300);

        alertDialog.show();
    }


    /**
     * Disables pattern input and swaps the hint for the countdown. Ticks start after 1 s and
     * repeat every 1 s. Each tick posts message 16, and the tick that brings remainingTime to 0 or
     * below stops the timer; its message triggers the reset branch in the handler. Example:
     * 1200000 ms gives 1200 ticks.
     */
    private void startCountdown(long countdownTime) {
        countdownView.setText(getString(R.string.ccb1_9_input_gesture_password_error_too_much_title, toMinutes(countdownTime)));
        errorHintLayout.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.GONE);
        gestureLockView.setTouchable(false);

        remainingTime = countdownTime;
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                remainingTime -= 1000;
                handler.sendEmptyMessage(16);
                if (remainingTime <= 0) {
                    countdownTimer.cancel();
                }
            }
        }, 1000, 1000);
    }


    @Override
    protected void onDestroy() {
        // Stops the timer and drops queued messages, so that no tick updates views after the
        // activity is destroyed.
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Built once and reused. It moves ±10 px horizontally in 50 ms legs, with 10 reversed repeats,
     * so it plays 11 legs in about 550 ms.
     */
    private Animation getShakeAnimation() {
        if (shakeAnimation == null) {
            shakeAnimation = new TranslateAnimation(-10, 10, 0, 0);
            shakeAnimation.setDuration(50);
            shakeAnimation.setRepeatCount(10);
            shakeAnimation.setRepeatMode(Animation.REVERSE);
        }
        return shakeAnimation;
    }

    private int toMinutes(long milliseconds) {
        // Rounds up to whole minutes: 1 and 60000 ms both give 1, 60001 ms gives 2, and 0 gives 0.
        return (int) Math.ceil(milliseconds / (60.0 * 1000));
    }

    private boolean hasCodedLockPermission() {
        // Returns false while the application has no base permission object.
        MainApplication application = (MainApplication) getApplicationContext();
        Permission permission = application.getBasePermission();
        if (permission == null) {
            return false;
        }
        return permission.getPermission("open_coded_lock");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 16 is the draw-pattern screen started by LoginTask after a successful login.
        // Only an OK result closes the lock with RESULT_OK.
        if (requestCode == 16) { // 开启手势密码
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        long time = System.currentTimeMillis();
        // Within two seconds of the previous press, finishAffinity closes this and every activity
        // below it in the task. Otherwise the toast is shown and the time is recorded.
        if (time - lastBackPressTime < 2000) {
            finishAffinity();
        } else {
            lastBackPressTime = time;
            Toast.makeText(this, R.string.c_back_pressed_tips, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_forget_gesture_password) { // 忘记密码
            showForgetPasswordDialog();

        } else if (id == R.id.tv_login_other_account) { // 登录其他账号
            // Logout is offered only when all four local stores are empty. Otherwise the user is
            // told to sync first.
            if (hasNoLocalAccountData()) {
                new DialogHelper.AlertDialogBuilder(this).setTitle(R.string.c_setting_log_out)
                    .setMessage(R.string.c_label_account_logout_message)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new LogoutTask(GesturePasswordLockActivity.this).execute();
                        }
                    })
                    .setNegativeButton(R.string.cancle_button, null)
                    .create()
                    .show();
            } else {
                new DialogHelper.AlertDialogBuilder(this)
                    .setTitle(R.string.c_need_to_sync_title)
                    .setMessage(R.string.c_need_to_sync_msg)
                    .setPositiveButton(R.string.mycard_first_time_iknow, null)
                    .create()
                    .show();
            }
        }
    }

    /**
     * 判断本地是否没有数据
     */
    private boolean hasNoLocalAccountData() {
        return TaskSyncStore.getInstance().getAllValue().size() <= 0
            && TagSyncStore.getInstance().getAllValue().size() <= 0
            && VcfSyncManager.getInstance().getAllValueSize() <= 0
            && NoteCache.getInstance().getAllValue().size() <= 0;
    }

    /**
     * Checks the password on a background thread and returns a code: 0 for success, -99 for no
     * network, 201 for an account that can't be resolved, or the error code of the caught
     * TianShuException.
     */
    private class LoginTask extends AsyncTask<String, Void, Integer> {

        private String account;
        private String password;
        private String deviceName;
        private String clientId;
        private String clientApp;
        private String uid;
        private ProgressDialogCompat progressDialog;
        private Context context;

        public LoginTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Checked before the params are read, so the fields stay unset on the -99 path.
            if (!CardUtils.isConnectOk(context)) {
                return -99;
            }
            account = params[0];
            password = params[1];
            deviceName = params[2];
            clientId = params[3];
            clientApp = params[4];

            // The account kind is "email" when the account contains '@', and "mobile" otherwise. A
            // number starting with "0" is replaced by the mData of getMobileDetails; if that is
            // empty, the task returns 201.
            String accountName = "mobile";
            int errorCode = 0;
            try {
                SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
                String abbr = BcrApplication.Vendor_Id;

                String id = pre.getString("ID", null);

                try {
                    if (account.contains("@")) {
                        accountName = "email";
                    } else {
                        if (account.startsWith("0")) {
                            String areaCode = CardUtils.getMobileDetails(context, account).mData;
                            account = areaCode;
                        }
                        if (TextUtils.isEmpty(account)) {
                            return 201;
                        }
                    }

                    // The uid is cached in default preferences under a key of kind + "_" +
                    // account. A missing value or the text "null" triggers a server lookup, and a
                    // null answer from that lookup becomes error 201.
                    uid = pre.getString(accountName + "_" + account, null);
                    CardUtils.debug("GesturePasswordLockActivity", "uid-->" + uid);
                    if (TextUtils.isEmpty(uid) || uid.equals("null")) {
                        try {
                            uid = TianShuAPI.getAccountAPI().queryUser(accountName, account);
                            if (uid == null) {
                                throw new TianShuException(201, "");
                            }
                        } catch (BaseException e) {
                            e.printStackTrace();
                            // Rewrapped with the same code, so the outer catch can return it as
                            // the result.
                            throw new TianShuException(e.getCode(), e.toString());
                        }
                    }
                    TianShuAPI.login2(account, password, deviceName, clientId, clientApp, accountName,
                        uid, -1, id, abbr, true);
                } catch (EurekaException eurekaException) {
                    eurekaException.printStackTrace();
                    try {
                        String accountId = uid = TianShuAPI.getAccountAPI().queryUser(accountName, account);
                        TianShuAPI.login2(account, password, deviceName, clientId, clientApp,
                            accountName, accountId, -1, id, abbr, true);
                    } catch (BaseException e) {
                        e.printStackTrace();
                        throw new TianShuException(e.getCode(), e.toString());
                    }
                }
            } catch (TianShuException e) {
                e.printStackTrace();
                CardUtils.debug("GesturePasswordLockActivity", "login e=" + e.getMessage() + " errorCode=" + e.getErrorCode());
                // Any TianShuException, including the rewrapped ones, becomes the returned code.
                errorCode = e.getErrorCode();
            }
            return errorCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(context);
            }
            // Not cancelable, so the user cannot dismiss the dialog while verification runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.ccb1_9_verify_password_ing));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A verified password removes the gesture pattern and its failure history altogether.
            if (result == 0) {
                // 登陆成功
                CorpSettings.clearLocalGesturePassword();
                CorpSettings.clearLocalGesturePasswordInputErrorTimes();
                CorpSettings.clearLastLocalGesturePasswordInputErrorTime();

                // With the permission, a new pattern must be drawn first (request 16);
                // onActivityResult then finishes with OK.
                if (hasCodedLockPermission()) {
                    Intent intent = new Intent(GesturePasswordLockActivity.this, DrawGesturePasswordActivity.class);
                    intent.putExtra(
                        "EXTRA_DRAW_GESTURE_MODE",
                        DrawGesturePasswordActivity.DRAW_GESTURE_MODE.OPEN.name());
                    intent.putExtra("EXTRA_SHOW_SET_GESTURE_PASSWORD_TO_CONTINUE_HINT", true);
                    startActivityForResult(intent, 16);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (result == -99) {
                showVerifyErrorDialog(getString(R.string.c_global_toast_network_error));
            } else if (result != 500 && result != 502) {
                showVerifyErrorDialog(getString(R.string.ccb1_9_password_not_correct));
            } else {
                showVerifyErrorDialog(getString(R.string.server_error));
            }
        }

    }

    /**
     * Retry reopens the password dialog, which lets the user correct the entry without leaving the
     * lock screen.
     */
    private void showVerifyErrorDialog(String message) {
        new DialogHelper.AlertDialogBuilder(this)
            .setTitle(R.string.ccb1_9_login_password_verify_error_title)
            .setMessage(message)
            .setPositiveButton(R.string.ccb1_9_retry,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showForgetPasswordDialog();
                }
            })
            .setNegativeButton(R.string.button_cancel, null)
            .create()
            .show();
    }
}
