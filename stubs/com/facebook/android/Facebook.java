/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which can't be had here.
 * Sign-in goes through the Facebook app (package com.facebook.katana): without it the listener
 * hears onError (not installed); with it, the app is asked for a token, and its result comes back
 * through authorizeCallback: extras access_token and expires_in complete the sign-in, anything
 * else cancels it.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook {
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private int requestCode;
    private DialogListener listener;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        try {
            activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            Intent intent = new Intent().setPackage(FACEBOOK_PACKAGE)
                    .putExtra("client_id", appId)
                    .putExtra("scope", TextUtils.join(",", permissions));
            activity.startActivityForResult(intent, requestCode);
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            this.listener = null;
            listener.onError(new DialogError("Facebook app not installed"));
        }
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener l = listener;
        if (requestCode != this.requestCode || l == null) {
            return;
        }
        listener = null;
        Bundle extras = data == null ? null : data.getExtras();
        if (resultCode == Activity.RESULT_OK && extras != null && extras.getString("access_token") != null) {
            String error = extras.getString("error");
            if (error != null) {
                l.onFacebookError(new FacebookError(error));
            } else {
                l.onComplete(extras);
            }
        } else {
            l.onCancel();
        }
    }
}
