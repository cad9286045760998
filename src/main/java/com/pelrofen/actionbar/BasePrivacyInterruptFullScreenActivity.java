/*
 * The same two empty overridable hooks, on a plain Activity base.
 */
package com.pelrofen.actionbar;

import android.app.Activity;

/**
 * 支持隐私策略更新中断的全屏Activity
 */
public class BasePrivacyInterruptFullScreenActivity extends Activity {

    public void onCreateAfterPrivacy() {

    }

    public void onResumeAfterPrivacy() {

    }
}
