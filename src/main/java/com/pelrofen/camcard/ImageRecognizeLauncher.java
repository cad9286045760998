/*
 * Static helpers that build intents for BcrCaptureActivity or CaptureImageActivity, setting
 * EXTRA_SHOW_SWITCHER and copying any extras the caller supplies. The shorter recognizeImage
 * overloads fill in request code -1, no extras and no finishing, and all lead into the
 * four-argument form.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.Intent;

public class ImageRecognizeLauncher {

    public static void recognizeImage(Activity activity) {
        recognizeImage(activity, -1, null);
    }

    public static void recognizeImage(Activity activity, Intent intent) {
        recognizeImage(activity, -1, intent);
    }

    public static void recognizeImage(Activity activity, int requestCode, Intent intent) {
        recognizeImage(activity, requestCode, intent, false);
    }

    /**
     * With isFinish the capture screen starts without a result and the caller activity finishes.
     * Otherwise it starts for a result, and a negative request code such as the default -1 means
     * no result is delivered back.
     */
    public static void recognizeImage(Activity activity, int requestCode, Intent intent, boolean isFinish) {
        Intent it = new Intent(activity, BcrCaptureActivity.class);
        it.setPackage(activity.getPackageName());
        it.putExtra("EXTRA_SHOW_SWITCHER", false);
        if (intent != null) {
            // Caller extras are copied after the switcher flag, so a caller-supplied
            // EXTRA_SHOW_SWITCHER overrides the false default.
            it.putExtras(intent);
        }
        if (isFinish) {
            activity.startActivity(it);
            activity.finish();
        } else {
            activity.startActivityForResult(it, requestCode);
        }
    }

    public static void captureImage(Activity activity, int requestCode) {
        Intent it = new Intent(activity, CaptureImageActivity.class);
        it.putExtra("EXTRA_SHOW_SWITCHER", false);
        activity.startActivityForResult(it, requestCode);
    }

    public static void recognizeImageWithMulti(Activity activity, Intent intent) {
        Intent it = new Intent(activity, BcrCaptureActivity.class);
        it.setPackage(activity.getPackageName());
        it.putExtra("EXTRA_SHOW_SWITCHER", true);
        if (intent != null) {
            it.putExtras(intent);
        }
        activity.startActivityForResult(it, -1);
    }

}
