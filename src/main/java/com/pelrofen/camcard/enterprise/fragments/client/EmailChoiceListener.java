/*
 * Handles the email choice dialog: index 0 sends a template email and index 1 opens a plain mailto
 * compose. On the first template use, a one-time explanation dialog is shown instead; its button,
 * through FirstUseListener, clears the flag and starts the send. Each later template choice starts
 * SendEmailTask directly.
 */
package com.pelrofen.camcard.enterprise.fragments.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.res.DialogHelper;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import com.pelrofen.camcard.enterprise.R;

import eventlog.EventLogger;

class EmailChoiceListener implements DialogInterface.OnClickListener {

    final ContactBaseInfoFragment fragment;
    final String email;

    EmailChoiceListener(ContactBaseInfoFragment fragment, String email) {
        this.fragment = fragment;
        this.email = email;
    }

    public void onClick(DialogInterface dialog, int which) {
        EventLogger.print(5032);
        if (which == 0) {
            SharedPreferences pres = PreferenceManager
                    .getDefaultSharedPreferences(fragment.getActivity());
            // The flag defaults to true, so the notice appears until FirstUseListener stores
            // false.
            if (pres.getBoolean("FIRST_USE_CARDTEMPLATE", true)) {
                new DialogHelper.AlertDialogBuilder(fragment.getActivity())
                        .setMessage(R.string.c_first_template_email_msg)
                        .setPositiveButton(R.string.mycard_first_time_iknow,
                                new FirstUseListener(this, pres)).create().show();
                return;
            }

            fragment.new SendEmailTask(email).execute(new String[0]);

        } else if (which == 1) {
            Intent email_intent = new Intent(Intent.ACTION_SENDTO);
            email_intent.setData(Uri.parse("mailto:" + email));
            CCEUtils.startActivityIntent(fragment, email_intent,
                    fragment.getString(R.string.card_category_sendmail_padding_str));
        }
    }
}
