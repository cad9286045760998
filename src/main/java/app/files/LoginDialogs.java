/*
 * Shows a prompt telling the user to log in first. Its positive button opens LoginAccountActivity
 * with EXTRA_FROM_INTRO set, and its negative button finishes the calling activity. The three
 * methods build the same dialog and differ only in how the login screen is launched: the first
 * without a result, the other two for a result under the given request code.
 */
package app.files;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;

import app.res.DialogHelper;

public class LoginDialogs {
    /**
     * Use this when no result from the login screen is needed; the caller is not told when login
     * ends.
     */
    public static void showNeedLoginDialog(final Activity activity) {
        new DialogHelper.Builder(activity)
                .setTitle(R.string.login_account_title)
                .setMessage(R.string.c_login_first)
                .setPositiveButton(R.string.login_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, LoginAccountActivity.class);
                        // Each launch from these dialogs carries EXTRA_FROM_INTRO as true,
                        // whatever screen actually opened the dialog.
                        intent.putExtra("EXTRA_FROM_INTRO", true);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discarding ends the calling activity rather than just closing the
                        // dialog.
                        activity.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * The login screen's result arrives in the activity's onActivityResult under requestCode.
     */
    public static void showNeedLoginDialog(final Activity activity, final int requestCode) {
        new DialogHelper.Builder(activity)
                .setTitle(R.string.login_account_title)
                .setMessage(R.string.c_login_first)
                .setPositiveButton(R.string.login_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, LoginAccountActivity.class);
                        intent.putExtra("EXTRA_FROM_INTRO", true);
                        // The request code is captured as final so the listener can pass it on
                        // later, when clicked.
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Builds the same dialog and launch as the two-argument showNeedLoginDialog overload with a
     * request code.
     */
    public static void showNeedLoginDialogForResult(final Activity activity, final int requestCode) {
        new DialogHelper.Builder(activity)
                .setTitle(R.string.login_account_title)
                .setMessage(R.string.c_login_first)
                .setPositiveButton(R.string.login_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, LoginAccountActivity.class);
                        intent.putExtra("EXTRA_FROM_INTRO", true);
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create()
                .show();
    }
}
