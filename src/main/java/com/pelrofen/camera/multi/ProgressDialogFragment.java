/*
 * Shows a progress dialog whose title, message and maximum travel through the fragment arguments.
 * newInstance stores them, onCreateDialog reads them back to build a ProgressDialogCompat, and
 * updateProgress forwards values to that dialog. Because the dialog field is set only in
 * onCreateDialog, updateProgress must not be called before the dialog has been created.
 */
package com.pelrofen.camera.multi;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pelrofen.widget.ProgressDialogCompat;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * These keys reuse the string values of standard intent extra names; newInstance and
     * onCreateDialog use them as bundle keys.
     */
    public static final String EXTRA_TITLE = "android.intent.extra.TITLE";
    public static final String EXTRA_MESSAGE = "android.intent.extra.TEXT";
    public static final String EXTRA_MAX = "android.intent.extra.UID";

    public static ProgressDialogFragment newInstance(String title, String message, int max) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        args.putInt(EXTRA_MAX, max);
        dialog.setArguments(args);
        return dialog;
    }

    ProgressDialogCompat dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(EXTRA_TITLE);
        String message = args.getString(EXTRA_MESSAGE);
        // With no stored maximum, the default of -1 takes the spinner branch, while a max of 0
        // still selects the horizontal bar.
        int max = args.getInt(EXTRA_MAX, -1);
        dialog = new ProgressDialogCompat(getActivity());
        // a negative max means indeterminate (spinner) progress
        if (max < 0) {
            dialog.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
        } else {
            dialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            dialog.setMax(max);
        }
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }

    public void updateProgress(int progress) {
        dialog.setProgress(progress);

    }

}
