/*
 * Hosts a CompatDelegate inside a legacy PreferenceActivity and forwards activity results,
 * dialogs, menus and lifecycle calls to it. Subclasses build the delegate in onCreateDelegate,
 * which onCreate calls after super.onCreate. onResume and onPause also set and clear the
 * application's current-activity reference.
 */
package com.pelrofen.camcard.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;

import app.compat.CompatDelegate;

public abstract class TemplateDelegatePreferenceActivity extends PreferenceActivity {

    /**
     * Null until onCreate runs; every forwarding method dereferences it.
     */
    CompatDelegate delegate;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        delegate.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = onCreateDelegate();
        delegate.onCreate(savedInstanceState);
        CardUtils.showHomeUp(this);
    }

    public abstract CompatDelegate onCreateDelegate();

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = delegate.onCreateDialog(id);
        // A null from the delegate means it has no dialog for that id, so the framework default is
        // used.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CardUtils.info("TemplateDelegatePreferenceActivity", "onCreateOptionsMenu");
        // If the delegate returns true, super.onCreateOptionsMenu is not called.
        return delegate.onCreateOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CardUtils.info("TemplateDelegatePreferenceActivity", "onOptionsItemSelected");
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        // The home item finishes the screen but is still passed on. Both super and the delegate
        // are always called, and the result is true if either one handled the item.
        boolean isHandled = super.onOptionsItemSelected(item);
        return delegate.onOptionsItemSelected(item) || isHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();

        ((MainApplication) getApplication()).mCurrentActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();

        ((MainApplication) getApplication()).mCurrentActivity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // LanguageSettingDelegate applies the chosen languages to the engine at this point.
        delegate.onStop();
    }
}
