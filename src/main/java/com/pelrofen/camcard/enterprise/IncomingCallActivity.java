/*
 * Shows a settings screen with one switch for the caller-ID feature and a row that opens a help
 * page in a web view. The switch state is stored through CorpSettings, but it is shown as on only
 * while IncomingCallDialogFragment reports that every needed permission is granted; otherwise both
 * the view and the stored value are forced off. Touches on the switch are intercepted, so every
 * change goes through applyIncomingCallSwitch, either directly or from the permission dialog's
 * listener. refreshSwitch runs at setup and again on every resume, so losing a permission while
 * away turns the feature off.
 */
package com.pelrofen.camcard.enterprise;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.dialog.IncomingCallDialogFragment;
import com.pelrofen.camcard.UrlConfig;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.webview.WebViewActivity;

import app.files.ClickThrottle;

import app.util.CorpSettings;

public class IncomingCallActivity extends ActionBarActivity {

    /**
     * Bound in initView; it must be set before refreshSwitch runs, which onResume also calls.
     */
    private SwitchCompat incomingCallSwitch;

    @Override
    protected boolean useNewToolBar() {
        return true;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAgent.pageView("CCB_CallerIDSettings");
        setContentView(R.layout.activity_incoming_call);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the permission state each time the screen comes back, for example after the
        // user has left to change permissions.
        refreshSwitch();
    }

    private void initView() {
        incomingCallSwitch = findViewById(R.id.sc_incoming_call);
        refreshSwitch();
        // A touch listener is used instead of a checked-change listener so that the widget never
        // flips itself; its state changes only through applyIncomingCallSwitch.
        incomingCallSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Acts on the press alone, and only when ClickThrottle accepts it, so a quick
                // repeated tap does not toggle twice.
                if (ev.getAction() == MotionEvent.ACTION_DOWN && ClickThrottle.getInstance().isClick()) {
                    boolean isChecked = incomingCallSwitch.isChecked();
                    // turn_on logs the intended new state: if the switch is on now it logs 0 and
                    // turns it off, and if it is off it logs 1.
                    LogAgent.action("CCB_CallerIDSettings", "click_caller_id_switch",
                            LogAgent.json().add("turn_on", isChecked ? 0 : 1).get());
                    if (isChecked) {
                        applyIncomingCallSwitch(false);
                    } else {
                        // Without all permissions the switch is not flipped here; the dialog's
                        // listener turns it on once the dialog reports success.
                        if (IncomingCallDialogFragment.isHasAllPermission()) {
                            applyIncomingCallSwitch(true);
                        } else {
                            LogAgent.trace("CCB_CallerIDSettings",
                                    "show_enable_switch_method", null);
                            showEnableDialog();
                        }
                    }
                }
                // Returning true consumes every event, including move and up, so the switch's own
                // toggle never runs.
                return true;
            }
        });

        LinearLayout llIncomingCallBlog = findViewById(R.id.ll_incoming_call_blog);
        llIncomingCallBlog.setOnClickListener(view -> {
            LogAgent.action("CCB_CallerIDSettings", "click_tips", null);
            WebViewActivity.startActivity(this, UrlConfig.getInComingCallUrl());
        });
    }

    /**
     * The stored value counts only with permissions granted; without them the stored flag is also
     * reset to false, so it cannot come back on later.
     */
    private void refreshSwitch() {
        boolean isSwitchChecked = CorpSettings.getIncomingCallSwitchChecked(this);
        if (IncomingCallDialogFragment.isHasAllPermission()) {
            incomingCallSwitch.setChecked(isSwitchChecked);
        } else {
            incomingCallSwitch.setChecked(false);
            CorpSettings.setIncomingCallSwitchChecked(this, false);
        }
    }

    private void applyIncomingCallSwitch(boolean toChecked) {
        // Updates the view and the stored setting together so the two stay in step.
        incomingCallSwitch.setChecked(toChecked);
        CorpSettings.setIncomingCallSwitchChecked(this, toChecked);
    }

    private void showEnableDialog() {
        IncomingCallDialogFragment incomingCallDialogFragment = IncomingCallDialogFragment.newInstance();
        incomingCallDialogFragment.setListener(() -> {
            applyIncomingCallSwitch(true);
        });
        incomingCallDialogFragment.show(getSupportFragmentManager(), "dialog_incoming_call");
    }
}
