/*
 * Shows a dialog asking the user to log in. The positive button opens LoginAccountActivity with
 * EXTRA_FROM_INTRO set to true, and the negative button finishes the calling activity.
 */
package com.pelrofen.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.res.DialogHelper;
import com.pelrofen.camcard.R;
import com.pelrofen.tsapp.LoginAccountActivity;

public class IntroCardUtil {
    public static void showNeedLoginDialog(final Activity activity) {
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);
        builder.setTitle(R.string.login_account_title);
        builder.setMessage(R.string.c_login_first);
        builder.setPositiveButton(R.string.login_btn, 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, LoginAccountActivity.class);
                intent.putExtra("EXTRA_FROM_INTRO", true);
                // The calling activity is not finished here, so it stays under the login screen.
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.create().show();
    }
}
