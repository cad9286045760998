/*
 * Posted to BcrApplication.mHandler by showMessage; when run it builds a notification-centre
 * dialog on whatever activity is current at that moment, showing the message text, with Cancel
 * just closing it and View opening the stored intent through ShowMessageClickListener.
 */
package com.pelrofen.camcard;

import android.content.Intent;

import com.pelrofen.camcard.enterprise.R;

import app.res.DialogHelper;

class ShowMessageTask implements Runnable {
    final BcrApplication application;
    final String message;
    final Intent intent;

    ShowMessageTask(BcrApplication application, String message, Intent intent) {
        this.application = application;
        this.message = message;
        this.intent = intent;
    }

    @Override
    public void run() {
        DialogHelper.Builder b = new DialogHelper.Builder(application.mCurrentActivity);
        b.setTitle(R.string.c_msg_notification_center).setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.c_msg_view, new ShowMessageClickListener(this))
                .create().show();
    }
}
