/*
 * Builds the dialog from its layout and wires its two buttons: accept closes the dialog and then
 * calls the listener given at construction, while cancel only closes it.
 */
package com.pelrofen.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.pelrofen.camcard.enterprise.R;

/**
 * Tells what cancelling the account does; accepting hands on to the listener, which goes on with
 * the cancellation request.
 */
public class CancellationGuideDialog extends Dialog {
    public interface OnAcceptListener {
        void onAccept();
    }

    public CancellationGuideDialog(Context context, final OnAcceptListener listener) {
        super(context);
        setContentView(R.layout.dialog_cancellation_guide);
        findViewById(R.id.cancellation_guide_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the listener starts its work; a null
                // listener makes the accept click throw a NullPointerException.
                dismiss();
                listener.onAccept();
            }
        });
        findViewById(R.id.cancellation_guide_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
