/*
 * Shows a dialog, not closable by back or an outside touch, that holds only a spinner centred in a
 * layout built in code. show sets showPending before adding the fragment, and onAttach clears it
 * once the fragment is attached, after which isAdded takes over. Together they block a second show
 * until the fragment is dismissed.
 */
package com.pelrofen.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/** A spinner over the screen while work runs; the back key doesn't close it. */
public class LoadingDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    private boolean showPending;

    public static class Companion {
        public LoadingDialogFragment newInstance() {
            return new LoadingDialogFragment();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        showPending = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        Dialog dialog = new Dialog(requireContext());
        FrameLayout frame = new FrameLayout(requireContext());
        ProgressBar bar = new ProgressBar(requireContext());
        frame.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(frame);
        return dialog;
    }

    /** A second show while this one shows does nothing. */
    @Override
    public void show(FragmentManager manager, String tag) {
        // super.show commits its fragment transaction asynchronously, so isAdded stays false until
        // the commit runs; showPending covers that gap.
        if (!isAdded() && !showPending) {
            showPending = true;
            super.show(manager, tag);
        }
    }
}
