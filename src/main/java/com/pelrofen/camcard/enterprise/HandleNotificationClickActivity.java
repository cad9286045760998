/*
 * Decides in onResume, after a notification tap, which path to take. With a stored gesture it asks
 * GesturePasswordLockActivity (request 16) or opens the target. A logged-in account with
 * "open_coded_lock" first gets DrawGesturePasswordActivity (request 17). Otherwise the target
 * opens once.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.tianshu.message.data.BaseMessage;

import app.util.CorpSettings;

/**
 * 该类的作用：点击系统消息通知栏后，判断手势密码是否打开。<br>
 * 如果打开就先验证手势密码，再跳转目标页面
 */
public class HandleNotificationClickActivity extends Activity {

    /**
     * Set through setIsNeedJumpGestureLockActivity and reset to false when used, so each setting
     * triggers at most one lock request.
     */
    private boolean needJumpGestureLock = false;
    public static final String EXTRA_BASE_MESSAGE = "EXTRA_BASE_MESSAGE";
    private BaseMessage message;
    private int notificationId;
    /**
     * Keeps the unguarded path from opening the target again when onResume runs a second time.
     */
    private boolean hasJumped = false;

    private boolean hasCodedLockPermission() {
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
        // Both request codes behave alike: RESULT_OK opens the target, and any other result simply
        // closes this activity.
        if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                openTargetActivity();
            } else {
                finish();
            }
        } else if (requestCode == 17){ // 开启手势密码
            if (resultCode == RESULT_OK) {
                openTargetActivity();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        message = (BaseMessage) intent.getSerializableExtra(EXTRA_BASE_MESSAGE);
        // Defaults to 0 when the extra is missing, and is passed on unchanged to the target.
        notificationId = intent.getIntExtra("notification_id", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(CorpSettings.getLocalGesturePassword())) {
            // 跳转手势密码锁
            if (needJumpGestureLock) {
                needJumpGestureLock = false;
                Intent intent = new Intent(this, GesturePasswordLockActivity.class);
                startActivityForResult(intent, 16);
            } else {
                openTargetActivity();
            }
            return;
        }

        //是登录状态，则判断手势密码功能是否需要开启
        if (!CardUtils.isAccountLogOut(this) && hasCodedLockPermission()) {
            //如果开启手势密码功能
            needJumpGestureLock = false;
            Intent intent = new Intent(HandleNotificationClickActivity.this, DrawGesturePasswordActivity.class);
            intent.putExtra(
                "EXTRA_DRAW_GESTURE_MODE",
                DrawGesturePasswordActivity.DRAW_GESTURE_MODE.OPEN.name());
            intent.putExtra("EXTRA_SHOW_SET_GESTURE_PASSWORD_TO_CONTINUE_HINT", true);
            startActivityForResult(intent, 17);
            return;
        }

        if (!hasJumped) {
            hasJumped = true;
            openTargetActivity();
        }
    }

    private void openTargetActivity() {
        Intent intent = null;
        // Join-request messages go to ShowWebDataActivity as TYPE_INVITE_VERIFY, TYPE_TASK_NUM
        // messages go to MainFrameActivity, and every other type goes to
        // TaskCooperationListActivity.
        if (message.Type
            == BaseMessage.TYPE_APPLY_JOIN_TO_CORP) {
            intent = new Intent();
            intent.setClass(this,
                ShowWebDataActivity.class);
            intent.putExtra(
                "EXTRA_TYPE",
                ShowWebDataActivity.TYPE_INVITE_VERIFY);
        } else {
            intent = new Intent();
            Class<?> clzz;
            if (message.Type == BaseMessage.TYPE_TASK_NUM) {
                clzz = MainFrameActivity.class;
            } else {
                clzz = TaskCooperationListActivity.class;
            }
            intent.setClass(this, clzz);
        }
        intent.putExtra("notification_id", notificationId);
        // NEW_TASK with CLEAR_TOP reuses an existing instance of the target. The finish() below
        // removes this activity from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void setIsNeedJumpGestureLockActivity(boolean need) {
        needJumpGestureLock = need;
    }

}
