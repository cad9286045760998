/*
 * A preference fragment that forwards its lifecycle, activity results and options-menu callbacks
 * to a CompatDelegate created by the subclass. The delegate is made in onCreate, so
 * onCreateDelegate must return non-null, and no forwarded callback may arrive before onCreate.
 */
package com.pelrofen.camcard.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.compat.CompatDelegate;

public abstract class TemplateDelegatePreferenceFragment extends PreferenceFragment {

    CompatDelegate delegate;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        delegate.onActivityResult(requestCode, resultCode, data);
        // The delegate sees the result before the framework's default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = onCreateDelegate();
        delegate.onCreate(savedInstanceState);
        // The fragment receives menu callbacks only after setHasOptionsMenu(true), so the
        // delegate's answer decides whether the two menu methods below are ever called.
        if(delegate.hasOptionsMenu()) {
            setHasOptionsMenu(true);
        }
    }

    public abstract CompatDelegate onCreateDelegate();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        delegate.onCreateOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The framework's return value is discarded; the delegate alone decides whether the item
        // counts as handled.
        super.onOptionsItemSelected(item);
        return delegate.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // For each of start, resume, pause and stop, the framework step runs first and the
        // delegate runs after it.
        super.onPause();
        delegate.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        delegate.onStop();
    }
}
