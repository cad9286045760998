/*
 * Empty onCreateAfterPrivacy and onResumeAfterPrivacy hooks on ActionBarActivity, for subclasses
 * to override.
 */
package com.pelrofen.actionbar;

/**
 * 支持隐私策略更新中断的Activity
 * @see BasePrivacyInterruptFragmentActivity
 * @see ActionBarActivity
 */
public class BasePrivacyInterruptActivity extends ActionBarActivity {

    public void onCreateAfterPrivacy() {

    }

    public void onResumeAfterPrivacy() {

    }
}
