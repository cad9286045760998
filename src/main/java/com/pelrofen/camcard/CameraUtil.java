/*
 * Builds intents that open the app's camera screens and starts them so the caller receives a
 * result. The two captureImage methods send an explicit intent to CaptureImageActivity with flash
 * and focus as the first indicators, and with zoom, attach and second-level controls hidden. They
 * differ only in whether a fragment or an activity receives the result. Every recognizeImage
 * overload funnels into the four-argument form, which sends an implicit capture action limited to
 * this app's package and merges in the caller's extras.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;

public class CameraUtil {
    
	/**
	 * The activity only supplies the Context for the explicit intent; the result is delivered to
	 * the fragment's onActivityResult with requestcode.
	 */
	public static void captureImage(Fragment fragment, Activity activity, int requestcode) {
		final String SETTING_KEYS[] = {
				"pref_camera_flashmode_key",
				"pref_camera_focusmode_key"
			};
    	
		Intent intent = new Intent(activity, CaptureImageActivity.class);
        intent.putExtra("EXTRA_FIRST_INDICATORS", SETTING_KEYS);
        intent.setAction("com.pelrofen.camera.IMAGE_CAPTURE");
        intent.putExtra("EXTRA_SHOW_ZOOM", false);
        intent.putExtra("EXTRA_SHOW_ATTACH", false);
        intent.putExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL", false);
        
        fragment.startActivityForResult(intent, requestcode);
	}
	
	public static void captureImage(Activity activity, int requestcode) {
		final String SETTING_KEYS[] = {
				"pref_camera_flashmode_key",
				"pref_camera_focusmode_key"
			};
    	
		Intent intent = new Intent(activity, CaptureImageActivity.class);
        intent.putExtra("EXTRA_FIRST_INDICATORS", SETTING_KEYS);
        intent.setAction("com.pelrofen.camera.IMAGE_CAPTURE");
        intent.putExtra("EXTRA_SHOW_ZOOM", false);
        intent.putExtra("EXTRA_SHOW_ATTACH", false);
        intent.putExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL", false);
        
        activity.startActivityForResult(intent, requestcode);
	}
	
	public static void recognizeImage(Activity activity) {
        // A request code of -1 is negative, so startActivityForResult launches without expecting
        // any result back.
        recognizeImage(activity, -1, null);
    }
    
    public static void recognizeImage(Activity activity, Intent data) {
        recognizeImage(activity, -1, data);
    }

    public static void recognizeImage(Activity activity, int requestCode, Intent data) {
        recognizeImage(activity, requestCode, data, false);
    }
	
    public static void recognizeImage(Activity activity, int requestCode, Intent data, boolean isFinish) {
    	
        Intent intent = new Intent("com.pelrofen.camera.CAPTURE_WITH_PREVIEWCALLBACK");
        // Restricting the implicit action to the app's own package means only a component of this
        // app can receive it.
        intent.setPackage(activity.getPackageName());
        final String SETTING_KEYS[] = {
            "pref_camera_flashmode_key",
            "pref_camera_focusmode_key"
        };
        final String PORTRAIT_SETTING_KEYS[] = {
            "pref_camera_whitebalance_key",
            "pref_camera_exposure_key",
            "pref_camera_scenemode_key"
        };
        intent.putExtra("EXTRA_FIRST_INDICATORS", SETTING_KEYS);
        intent.putExtra("EXTRA_SHOW_ZOOM", false);
        // With null data, both flags are false, so the shutter button is shown and the switcher
        // depends only on the space check.
        final boolean addMyCard = (data == null ? false : data.getBooleanExtra(
                "add_my_card", false));
        final boolean addQRCode = (data == null ? false : data.getBooleanExtra(
                "add_qr_code", false));
        
        // The mode switcher is hidden when adding one's own card, when scanning a QR code, or when
        // CardUtils.hasEnoughSpace() reports too little room.
        intent.putExtra("EXTRA_SHOW_SWITCHER", !addMyCard && !addQRCode && CardUtils.hasEnoughSpace());
        intent.putExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL", false);
        intent.putExtra("EXTRA_ALLOW_NO_SDCARD", true);
        // The shutter button is hidden only for QR code scanning.
        intent.putExtra("EXTRA_SHOW_SHUTTERBUTTON", !addQRCode);
        // This runs after the fixed extras, so a key in data with the same name, such as
        // EXTRA_SHOW_ZOOM, replaces the value set above.
        if (data != null) {
            intent.putExtras(data);
        }

        // When isFinish is true, the camera starts without a result, the calling activity closes,
        // and requestCode is ignored.
        if (isFinish) {
            activity.startActivity(intent);
            activity.finish();
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
    
}
