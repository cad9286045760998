/*
 * Positive-button handler for ShowMessageTask's dialog: starts the task's stored intent from the
 * application context.
 */
package com.pelrofen.camcard;

import android.content.DialogInterface;

class ShowMessageClickListener implements DialogInterface.OnClickListener {
    final ShowMessageTask task;

    ShowMessageClickListener(ShowMessageTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.application.startActivity(task.intent);
    }
}
