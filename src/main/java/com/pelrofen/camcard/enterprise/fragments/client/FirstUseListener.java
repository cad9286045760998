/*
 * Handles the button on the first-use notice: it stores false for "FIRST_USE_CARDTEMPLATE" so the
 * notice is not shown again, then starts SendEmailTask for the address held by the calling
 * EmailChoiceListener.
 */
package com.pelrofen.camcard.enterprise.fragments.client;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class FirstUseListener implements DialogInterface.OnClickListener {

    final EmailChoiceListener listener;
    final SharedPreferences preferences;

    FirstUseListener(EmailChoiceListener listener, SharedPreferences preferences) {
        this.listener = listener;
        this.preferences = preferences;
    }

    public void onClick(DialogInterface dialog, int which) {
        // commit() writes synchronously, so the flag is saved before the task starts.
        preferences.edit().putBoolean("FIRST_USE_CARDTEMPLATE",
                false).commit();
        listener.fragment.new SendEmailTask(listener.email).execute(new String[0]);
    }
}
