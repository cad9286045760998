/*
 * Lets the user set, remove or change a local gesture password, choosing the flow from the mode
 * name passed in the intent. onCreate points the GesturesLockView at one of four listeners, and
 * the listeners then swap each other in. Setting a password goes first draw, then a redraw checked
 * in verify mode, then save. Changing one first verifies the stored pattern and then enters that
 * same draw-and-confirm chain. Failed checks of the stored pattern share a persisted error counter
 * that sends the user to the lock screen after five misses, and onResume closes the screen
 * whenever the stored password no longer fits the mode.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.views.GesturesLockView;

import app.util.CorpSettings;

public class DrawGesturePasswordActivity extends ActionBarActivity {
    /**
     * Modes are sent as their name() string and read back with valueOf, so renaming a constant
     * breaks any caller that builds the extra.
     */
    public enum DRAW_GESTURE_MODE {
        OPEN(),
        CLOSE(),
        MODIFY()
    }

    public static final String EXTRA_DRAW_GESTURE_MODE = "EXTRA_DRAW_GESTURE_MODE";
    public static final String EXTRA_SHOW_SET_GESTURE_PASSWORD_TO_CONTINUE_HINT = "EXTRA_SHOW_SET_GESTURE_PASSWORD_TO_CONTINUE_HINT";
    /**
     * Time of the last back press that only showed the exit toast; it starts at 0, so the first
     * press can never count as a double press.
     */
    private long lastBackPressTime = 0;
    private DRAW_GESTURE_MODE gestureMode;
    private boolean showContinueHint;
    private GesturesLockView gesturesLockView;
    private TextView hintText;
    private View continueHintLayout;
    private Animation shakeAnimation;
    /**
     * Handles the first drawing of a new pattern: in OPEN mode, after a failed confirm, and after
     * a passed MODIFY check.
     */
    private GesturesLockView.GestureListener firstDrawListener = new GesturesLockView.GestureListener() {
        @Override
        public void onGestureStart() {
            hintText.setText(R.string.ccb1_9_draw_gesture_password);
            hintText.setTextColor(getResources().getColor(R.color.color_font_black));
        }

        @Override
        public void OnGestureFinish(boolean suc, final String response, int cellNumber) {
            // Patterns through fewer than four cells are rejected at once; the view stays in draw
            // mode with this listener, so the user simply draws again.
            if (cellNumber < 4) {
                hintText.setText(R.string.ccb1_9_gesture_password_at_least_four_point);
                hintText.setTextColor(getResources().getColor(R.color.color_gesture_password_error_hint));
                hintText.startAnimation(getShakeAnimation());
                gesturesLockView.setIsError(true);
                return;
            }
            // The one-second delay keeps the finished pattern on screen before the view switches
            // to verify mode. The view then holds this drawing as the expected pattern and hands
            // the next result to confirmDrawListener.
            gesturesLockView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hintText.setText(R.string.ccb1_9_redraw_gesture_password);
                    gesturesLockView.setIsVerifyMode(true, response);
                    gesturesLockView.setOnGestureFinishListener(confirmDrawListener);
                }
            }, 1000);

        }
    };
    /**
     * Checks the redraw against the first drawing; suc is the match flag that the view reports in
     * verify mode.
     */
    private GesturesLockView.GestureListener confirmDrawListener = new GesturesLockView.GestureListener() {
        @Override
        public void onGestureStart() {
            hintText.setText(R.string.ccb1_9_redraw_gesture_password);
            hintText.setTextColor(getResources().getColor(R.color.color_font_black));
        }

        @Override
        public void OnGestureFinish(boolean suc, String password, int cellNumber) {
            if (!suc) {
                // 重新设置密码
                hintText.setText(R.string.ccb1_9_gesture_password_not_same_with_last_one);
                hintText.setTextColor(getResources().getColor(R.color.color_gesture_password_error_hint));
                hintText.startAnimation(getShakeAnimation());
                // On a mismatch the whole setup restarts: after a second the view returns to draw
                // mode with firstDrawListener, so the next drawing becomes a new first pattern
                // rather than another try at the confirm.
                gesturesLockView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gesturesLockView.setIsVerifyMode(false, null);
                        gesturesLockView.setOnGestureFinishListener(firstDrawListener);
                    }
                }, 1000);
            } else {
                // 密码一致
                CorpSettings.saveLocalGesturePassword(password);
                // The password is saved only here, so a MODIFY flow keeps the old pattern stored
                // until a new one is confirmed. RESULT_OK tells a caller that started this for a
                // result that a password now exists.
                setResult(RESULT_OK);
                finish();
            }
        }
    };
    /**
     * In CLOSE mode the view verifies against the stored pattern; a match wipes the password and
     * both error records, so a later setup starts from a zero count.
     */
    private GesturesLockView.GestureListener closeVerifyListener = new GesturesLockView.GestureListener() {
        @Override
        public void onGestureStart() {
            hintText.setText(R.string.ccb1_9_draw_origin_gesture_password);
            hintText.setTextColor(getResources().getColor(R.color.color_font_black));
        }

        @Override
        public void OnGestureFinish(boolean suc, String response, int cellNumber) {
            if (suc) {
                CorpSettings.clearLocalGesturePassword();
                CorpSettings.clearLocalGesturePasswordInputErrorTimes();
                CorpSettings.clearLastLocalGesturePasswordInputErrorTime();
                finish();
            } else {
                showPasswordError();
            }
        }
    };
    /**
     * In MODIFY mode a match against the stored pattern resets the error records and, after a
     * second, moves into the same draw-and-confirm chain that OPEN uses.
     */
    private GesturesLockView.GestureListener modifyVerifyListener = new GesturesLockView.GestureListener() {
        @Override
        public void onGestureStart() {
            hintText.setText(R.string.ccb1_9_draw_origin_gesture_password);
            hintText.setTextColor(getResources().getColor(R.color.color_font_black));
        }

        @Override
        public void OnGestureFinish(boolean suc, String response, int cellNumber) {
            if (suc) {
                CorpSettings.clearLocalGesturePasswordInputErrorTimes();
                CorpSettings.clearLastLocalGesturePasswordInputErrorTime();
                gesturesLockView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hintText.setText(R.string.ccb1_9_draw_gesture_password);
                        gesturesLockView.setIsVerifyMode(false, null);
                        gesturesLockView.setOnGestureFinishListener(firstDrawListener);
                    }
                }, 1000);
            } else {
                showPasswordError();
            }
        }
    };

    /**
     * Counts one failed check against the stored pattern, then either shows a warning or locks the
     * user out.
     */
    private void showPasswordError() {
        long lastInputTime = CorpSettings.getLastLocalGesturePasswordInputErrorTime();
        long currentInputTime = System.currentTimeMillis();
        // Misses add up only while each comes within five minutes (300000 ms) of the previous one;
        // after a longer gap the count is reset before this miss is added, so it counts as the
        // first.
        if (currentInputTime - lastInputTime > 5 * 60 * 1000) { // 当前时间距上次输入超过5分钟，清空错误次数
            CorpSettings.clearLocalGesturePasswordInputErrorTimes();
        }
        int errorTimes = CorpSettings.updateLocalGesturePasswordInputErrorTimes();
        // The time is stored after the gap check, so each miss restarts the five-minute window.
        CorpSettings.saveLastLocalGesturePasswordInputErrorTime(currentInputTime);
        if (errorTimes >= 5) {   // 错误达到5次，强制跳转到手势密码锁定页面
            gotoPasswordLockActivity();
        } else {
            // Example: the third miss inside the window gives errorTimes 3 and remainChance 2, so
            // the hint names the two chances left; the first miss leaves 4 and shows only the
            // plain prompt.
            int remainChance = 5 - errorTimes;
            if (remainChance <= 2) { // 剩余次数小于等于2，显示提示信息
                hintText.setText(getString(R.string.ccb1_9_please_input_correct_gesture_password_and_remain_chance_num, remainChance));
            } else {
                hintText.setText(R.string.ccb1_9_please_input_correct_gesture_password);
            }
            hintText.setTextColor(getResources().getColor(R.color.color_gesture_password_error_hint));
            hintText.startAnimation(getShakeAnimation());
        }
    }

    /**
     * Built once and reused: a horizontal swing from -10 to 10 pixels lasting 50 ms, played 11
     * times in all (one run plus 10 reverse repeats), so one shake takes about 550 ms.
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

    /**
     * finish() removes this screen, so it is not left in the back stack under the lock screen.
     */
    private void gotoPasswordLockActivity() {
        startActivity(new Intent(this, GesturePasswordLockActivity.class));
        finish();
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
    protected boolean useNewToolBar() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // When a password is required to continue, back cannot simply close this screen. Two
        // presses within 2000 ms close all of the task's activities through finishAffinity, while
        // a single press only records its time and shows a toast.
        if (showContinueHint) {
            long backPressedTime = System.currentTimeMillis();
            if (backPressedTime - lastBackPressTime < 2000) {
                finishAffinity();
                return;
            } else {
                lastBackPressTime = backPressedTime;
                Toast.makeText(this, R.string.c_back_pressed_tips, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_gesture_password);
        Intent intent = getIntent();
        String gestureModeStr = intent.getStringExtra(EXTRA_DRAW_GESTURE_MODE);
        // The extra must hold a DRAW_GESTURE_MODE name, because valueOf throws on a null or
        // unknown string; callers must always supply it.
        gestureMode = DRAW_GESTURE_MODE.valueOf(gestureModeStr);
        showContinueHint = intent.getBooleanExtra(EXTRA_SHOW_SET_GESTURE_PASSWORD_TO_CONTINUE_HINT, false);
        // Hiding the action bar and its up button leaves the double back press as the only way
        // out.
        if (showContinueHint) {
            // 需要设置手势密码才能继续时，隐藏ActionBar，连按两次返回键退出APP
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                actionBar.hide();
            }
        }

        gesturesLockView = findViewById(R.id.gesture_lock_view);
        hintText = findViewById(R.id.tv_gesture_hint);
        continueHintLayout = findViewById(R.id.ll_set_gesture_password_to_continue_hint);
        continueHintLayout.setVisibility(showContinueHint ? View.VISIBLE : View.GONE);


        // Each mode sets the starting view mode, hint, listener and title; CLOSE and MODIFY load
        // the stored pattern as the one to match.
        if (gestureMode == DRAW_GESTURE_MODE.OPEN) {
            gesturesLockView.setIsVerifyMode(false, null);
            hintText.setText(R.string.ccb1_9_draw_gesture_password);
            gesturesLockView.setOnGestureFinishListener(firstDrawListener);
            setTitle(getString(R.string.ccb1_9_open_local_gesture_password));
        } else if (gestureMode == DRAW_GESTURE_MODE.CLOSE) {
            String originLocalGesturePassword = CorpSettings.getLocalGesturePassword();
            gesturesLockView.setIsVerifyMode(true, originLocalGesturePassword);
            hintText.setText(R.string.ccb1_9_draw_origin_gesture_password);
            gesturesLockView.setOnGestureFinishListener(closeVerifyListener);
            setTitle(getString(R.string.ccb1_9_close_local_gesture_password));
        } else if (gestureMode == DRAW_GESTURE_MODE.MODIFY) {
            String originLocalGesturePassword = CorpSettings.getLocalGesturePassword();
            gesturesLockView.setIsVerifyMode(true, originLocalGesturePassword);
            hintText.setText(R.string.ccb1_9_draw_origin_gesture_password);
            gesturesLockView.setOnGestureFinishListener(modifyVerifyListener);
            setTitle(getString(R.string.ccb1_9_modify_local_gesture_password));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first. OPEN closes the screen once a password
        // exists, and CLOSE or MODIFY close it when no password is stored.
        if (gestureMode == DRAW_GESTURE_MODE.OPEN) {
            String originLocalGesturePassword = CorpSettings.getLocalGesturePassword();
            if (!TextUtils.isEmpty(originLocalGesturePassword)) {
                finish();
            }
        } else {
            String originLocalGesturePassword = CorpSettings.getLocalGesturePassword();
            if (TextUtils.isEmpty(originLocalGesturePassword)) {
                finish();
            }
        }
    }
}
