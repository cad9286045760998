/*
 * Shows the dialog that follows a failed card recognition and routes the user onward. The title
 * and message depend on the engine error code. Each button is added only when its flag asks for
 * it, and all buttons share one click listener. Negative opens manual contact editing with both
 * image paths, neutral restarts capture, and positive just closes. Every button finishes the
 * calling activity after acting.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.res.DialogHelper;
import com.pelrofen.log.Logger;
import com.pelrofen.nativelib.BCREngine;

public class RecognizeCardFailDialog {	


	public static void show(final Activity activity, final String trimedCardImagePath, final String originalCardImagePath, boolean showRecapture, boolean showManualInput, boolean needCancle, int error_code){
        
		DialogInterface.OnClickListener dialig_listener = new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
            	CardUtils.debug("", "which"+which);
            	switch(which){
                	case DialogInterface.BUTTON_NEGATIVE:
                		Logger.print(2101);
                		Intent intent = new Intent(activity, EditContactActivity2.class);
                		// Forwards the calling activity's extras so the edit screen gets the same
                		// launch data, then sets edit_contact_from to 5 and adds both image paths.
                		Bundle extras = activity.getIntent().getExtras();
                		if(extras != null){
                			intent.putExtras(extras);
                		}
                		intent.putExtra("edit_contact_from", 5);
                		intent.putExtra("trimed_image_path", trimedCardImagePath);
                        intent.putExtra("image_path", originalCardImagePath);
                        activity.startActivity(intent);
                		activity.finish();
                		break;
                	case DialogInterface.BUTTON_NEUTRAL:
                        SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(activity);
                        Intent orgintent = activity.getIntent();
                        // 重新拍摄开始识别
                        if (mPreference.getBoolean("setting_use_system_camera", false) && CardUtils.hasEnoughSpace()) {
                            Class<?> sysCameraActivityClass = ((BcrApplication)activity.getApplication()).getSysCameraActivityClass();
                            if (sysCameraActivityClass != null) {
                                Intent i = new Intent(activity, sysCameraActivityClass);
                                i.putExtras(orgintent);
                                activity.startActivity(i);
                            }
                        } else {
                            CameraUtil.recognizeImage(activity, orgintent);
                        }
                        activity.finish();
                		break;
                	case DialogInterface.BUTTON_POSITIVE:
                		Logger.print(2103);
                		activity.finish();
                		break;
            	}
            }
        };
		
    	// The default title is replaced only for the focus and low-light errors. Any other code
    	// keeps that title and gets a generic message.
    	DialogHelper.Builder builder = new DialogHelper.Builder(activity).setTitle(R.string.regfailed_failed_prompt);
    	
    	if(error_code == BCREngine.OCR_ERR_WRONG_FOCUS){
    		builder.setTitle(R.string.c_title_pick_card_fuzzy);
    		builder.setMessage(R.string.c_msg_pick_card_fuzzy);
    	}else if(error_code == BCREngine.OCR_ERR_LIGHT_WEAK){
    		builder.setTitle(R.string.c_title_too_dark);
    		builder.setMessage(R.string.c_msg_too_dark);
    	}else{
    		builder.setMessage(R.string.c_msg_not_recognize);
    	}
    	
    	// The positive slot carries the cancel label; its handler only closes the activity.
    	if(needCancle){
    		
    		builder.setPositiveButton(R.string.cancle_button,dialig_listener);
    	}
    	builder.setCancelable(false);
    	if(showRecapture){
    		builder.setNeutralButton(R.string.recapture_btn_label,dialig_listener);
    	}
    	if(showManualInput){
    		builder.setNegativeButton(R.string.hand_input_btn_label,dialig_listener);
    	}

    	builder.create().show();
    	
	}
}
