/*
 * Holds one ProgressDialogCompat for an activity, set up with the app's loading text and
 * setCancelable(false). Builder is the only way to create it, as the constructor is private, and
 * the same dialog is shown and dismissed again on each use.
 */
package com.pelrofen.widget;

import android.app.Activity;

import com.pelrofen.camcard.enterprise.R;

/** A "loading" progress dialog for an activity, shown and closed by name. */
public class ProgressDialogWrapper {
    private final ProgressDialogCompat dialog;

    private ProgressDialogWrapper(Activity activity) {
        dialog = new ProgressDialogCompat(activity);
        dialog.setMessage(activity.getString(R.string.a_global_msg_loading));
        dialog.setCancelable(false);
    }

    public void showProgressDialog() {
        dialog.show();
    }

    /** Closes it if it shows. */
    public void dismissProgressDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public ProgressDialogWrapper build() {
            return new ProgressDialogWrapper(activity);
        }
    }
}
