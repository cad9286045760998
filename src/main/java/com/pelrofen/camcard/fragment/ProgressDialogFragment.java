/*
 * Wraps a progress dialog in a DialogFragment whose title, message and maximum come from
 * arguments. A negative maximum gives an indeterminate spinner; otherwise a horizontal bar is
 * shown, which callers advance through updateProgress.
 */
package com.pelrofen.camcard.fragment;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.pelrofen.widget.ProgressDialogCompat;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * The argument keys reuse standard Intent extra names as Bundle keys.
     */
    public static final String EXTRA_TITLE = "android.intent.extra.TITLE";
    public static final String EXTRA_MESSAGE = "android.intent.extra.TEXT";
    public static final String EXTRA_MAX = "android.intent.extra.UID";

    public static ProgressDialogFragment newInstance(String title,
            String message, int max) {
        ProgressDialogFragment dlg = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        args.putInt(EXTRA_MAX, max);
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * Assigned only in onCreateDialog, so updateProgress must not be called before the dialog has
     * been created.
     */
    ProgressDialogCompat dialog;

    public void updateProgress(int v) {
        dialog.setProgress(v);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(EXTRA_TITLE);
        String message = args.getString(EXTRA_MESSAGE);
        // A missing maximum defaults to -1 and selects the spinner; for example max 100 gives a
        // bar from 0 to 100 that setProgress(40) fills to 40 percent.
        int max = args.getInt(EXTRA_MAX, -1);

        dialog = new ProgressDialogCompat(getActivity());

        // 0: spinner, 1: horizontal bar
        if (max < 0)
            dialog.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
        else {
            dialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            dialog.setMax(max);
        }

        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }
}
