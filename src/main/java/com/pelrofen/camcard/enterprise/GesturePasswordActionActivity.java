/*
 * Settings screen that offers opening, closing or changing the local gesture password, each option
 * starting DrawGesturePasswordActivity in the matching mode. onResume shows either the open item
 * alone or the close and modify items, depending on whether a password is stored, so the choices
 * update after the user returns from the drawing screen. Closing is refused with a dialog when the
 * app's base permission grants "open_coded_lock".
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.sales.api.Permission;

import app.res.DialogHelper;
import app.util.CorpSettings;

public class GesturePasswordActionActivity extends ActionBarActivity implements View.OnClickListener {
    private View openPasswordItem;
    private View closePasswordItem;
    private View modifyPasswordItem;

    private void startDrawGesturePassword(DrawGesturePasswordActivity.DRAW_GESTURE_MODE gestureMode) {
        Intent intent = new Intent(this, DrawGesturePasswordActivity.class);
        // The mode travels as its name(), so DrawGesturePasswordActivity can rebuild it with
        // valueOf.
        intent.putExtra(DrawGesturePasswordActivity.EXTRA_DRAW_GESTURE_MODE, gestureMode.name());
        startActivity(intent);
    }

    private boolean hasCodedLockPermission() {
        MainApplication application = (MainApplication) getApplicationContext();
        Permission permission = application.getBasePermission();
        // A missing permission object counts as no coded-lock permission, so closing stays
        // allowed.
        if (permission == null) {
            return false;
        }
        return permission.getPermission("open_coded_lock");
    }

    private void showCodedLockDialog() {
        new DialogHelper.AlertDialogBuilder(this)
                .setTitle(R.string.ccb1_9_open_coded_lock_title)
                .setMessage(R.string.ccb1_9_open_coded_lock_message)
                .setPositiveButton(R.string.mycard_first_time_iknow, null)
                .create().show();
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
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_open_local_gesture_password) {
            startDrawGesturePassword(DrawGesturePasswordActivity.DRAW_GESTURE_MODE.OPEN);
        } else if (id == R.id.ll_close_local_gesture_password) {
            // Users holding the coded-lock permission cannot turn the password off; they see only
            // an explanation dialog.
            if (!hasCodedLockPermission()) {
                startDrawGesturePassword(DrawGesturePasswordActivity.DRAW_GESTURE_MODE.CLOSE);
            } else {
                showCodedLockDialog();
            }
        } else if (id == R.id.tv_modify_local_gesture_password) {
            startDrawGesturePassword(DrawGesturePasswordActivity.DRAW_GESTURE_MODE.MODIFY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password_action);
        openPasswordItem = findViewById(R.id.tv_open_local_gesture_password);
        closePasswordItem = findViewById(R.id.ll_close_local_gesture_password);
        modifyPasswordItem = findViewById(R.id.tv_modify_local_gesture_password);
        openPasswordItem.setOnClickListener(this);
        closePasswordItem.setOnClickListener(this);
        modifyPasswordItem.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the items switch as soon as the user comes back after a
        // password is set or removed.
        String originLocalGesturePassword = CorpSettings.getLocalGesturePassword();
        if (TextUtils.isEmpty(originLocalGesturePassword)) {
            openPasswordItem.setVisibility(View.VISIBLE);
            closePasswordItem.setVisibility(View.GONE);
            modifyPasswordItem.setVisibility(View.GONE);
        } else {
            openPasswordItem.setVisibility(View.GONE);
            closePasswordItem.setVisibility(View.VISIBLE);
            modifyPasswordItem.setVisibility(View.VISIBLE);
        }
    }
}
