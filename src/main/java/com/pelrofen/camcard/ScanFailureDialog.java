/*
 * Shows a non-cancelable alert after a card scan fails. Its title and message depend on isFront,
 * and three flags decide which buttons appear. One shared listener handles every button:
 * recapture, manual entry in the contact editor, or cancel. Every branch that leaves the screen
 * finishes the activity, except the in-place recapture on BcrCaptureActivity.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.enterprise.CCEditContactActivity;
import com.pelrofen.camcard.enterprise.R;

import app.res.DialogHelper;
import eventlog.EventLogger;

public class ScanFailureDialog {
    public static void show(final Activity activity, final String trimmed_image_path, final String image_path,
                            boolean isOnline, boolean autoReCapture, boolean showCancel, int isFront) {
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CardUtils.debug("", "which" + which);
                // The legacy constants map BUTTON1 to positive, BUTTON2 to negative and BUTTON3 to
                // neutral. These match the cancel, manual-input and recapture buttons set below.
                switch (which) {
                    case DialogInterface.BUTTON3:
                        // 再拍一次
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                        Intent intent = activity.getIntent();
                        // Uses the system camera only when the preference is on (default false)
                        // and CardUtils reports enough space. The original intent's extras are
                        // forwarded, and the activity finishes even if no camera class is
                        // returned.
                        if (settings.getBoolean("setting_use_system_camera", false)
                                && CardUtils.hasEnoughSpace()) {
                            Class<?> cls = ((BcrApplication) activity
                                    .getApplication()).getSysCameraActivityClass();
                            if (cls != null) {
                                Intent it = new Intent(activity, cls);
                                it.putExtras(intent);
                                activity.startActivity(it);
                            }
                            activity.finish();
                        } else if (activity instanceof BcrCaptureActivity) {
                            ((BcrCaptureActivity) activity).reCapture();
                            ((BcrCaptureActivity) activity).rePreviewCard();
                        } else {
                            // Hands the current intent to the recognizer before finishing, so the
                            // recognition flow keeps the incoming extras.
                            ImageRecognizeLauncher.recognizeImage(activity, intent);
                            activity.finish();
                        }
                        break;
                    case DialogInterface.BUTTON2:
                        // 手动输入
                        EventLogger.print(2101);
                        Intent it = new Intent(activity, CCEditContactActivity.class);
                        // Copies the incoming extras first, so the three putExtra calls below
                        // override any copied values with the same keys.
                        Bundle bdl = activity.getIntent().getExtras();
                        if (bdl != null) {
                            it.putExtras(bdl);
                        }
                        // Keys are spelled as the receiving editor expects, including
                        // "trimed_image_path".
                        it.putExtra("edit_contact_from", 5);
                        it.putExtra("trimed_image_path", trimmed_image_path);
                        it.putExtra("image_path", image_path);
                        activity.startActivity(it);
                        activity.finish();
                        break;
                    case DialogInterface.BUTTON1:
                        // 取消
                        EventLogger.print(2103);
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        };
        DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(activity)
                .setTitle(R.string.regfailed_failed_prompt);
        // Only -3 and -4 replace the default title, each with its own title and message. Any other
        // value keeps the default failure title with the generic message.
        if (isFront == -3) {
            builder.setTitle(R.string.c_title_pick_card_fuzzy);
            builder.setMessage(R.string.c_msg_pick_card_fuzzy);

        } else if (isFront == -4) {
            builder.setTitle(R.string.c_title_too_dark);
            builder.setMessage(R.string.c_msg_too_dark);
        } else {
            builder.setMessage(R.string.c_msg_not_recognize);
        }

        if (showCancel) {
            // 取消 cancle_button
            builder.setPositiveButton(R.string.cancle_button, listener);
        }
        // Back and outside taps cannot dismiss the dialog, so a button is the only way out. With
        // all three flags false, the dialog shows no buttons.
        builder.setCancelable(false);
        if (autoReCapture) {
            // 再拍一次 recapture_btn_label
            builder.setNeutralButton(R.string.recapture_btn_label, listener);

        }

        // Manual input is offered only when isOnline is true.
        if (isOnline) {
            builder.setNegativeButton(R.string.hand_input_btn_label, listener);
        }
        builder.create().show();

    }


}
