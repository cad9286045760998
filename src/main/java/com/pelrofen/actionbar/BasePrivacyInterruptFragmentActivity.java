/*
 * The same two empty overridable hooks on a plain FragmentActivity, without ActionBarActivity's
 * toolbar wrapping or drawers.
 */
package com.pelrofen.actionbar;

import androidx.fragment.app.FragmentActivity;

/**
 * 支持隐私策略更新中断的FragmentActivity
 * @see BasePrivacyInterruptActivity
 * @see FragmentActivity
 */
public class BasePrivacyInterruptFragmentActivity extends FragmentActivity {

    public void onCreateAfterPrivacy() {

    }

    public void onResumeAfterPrivacy() {

    }
}
