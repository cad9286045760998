/*
 * Shows a non-cancelable dialog offering to open the app's store listing, in two forms. A static
 * helper builds the dialog and shows it straight on an Activity. A DialogFragment can also finish
 * the host Activity from its negative button. The fragment reads its finish flag from arguments,
 * so create it through newInstance. Both forms use the same title, message and button strings.
 */
package com.pelrofen.camcard.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import app.res.DialogHelper;
import com.pelrofen.camcard.R;

public class NeedUpdateAppDialogFragment extends DialogFragment {

    /**
     * Argument key under which newInstance stores the finish flag for onCreateDialog to read back.
     */
    static final String KEY_FINISH = "finish";
    
    /**
     * Keeping the flag in arguments lets it survive the framework re-creating the fragment, which
     * a constructor field would not.
     */
    public static NeedUpdateAppDialogFragment newInstance(boolean finish){
        NeedUpdateAppDialogFragment fragment = new NeedUpdateAppDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FINISH, finish);
        fragment.setArguments(args);
        return fragment;
    }
    public static void showInActivity(final Activity activity){
        new DialogHelper.Builder(activity)
        .setTitle(R.string.capture_dialog_not_support_5d_title)
        .setMessage(R.string.capture_dialog_not_support_5d_msg)
        .setNegativeButton(R.string.capture_dialog_not_support_5d_cancel, 
                new DialogInterface.OnClickListener() {
            
            // In this static variant the negative button only dismisses; it never finishes the
            // Activity.
            @Override
            public void onClick(DialogInterface dialog, int which) {
               
            }
        })
        .setPositiveButton(R.string.capture_dialog_not_support_5d_ok, 
                new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens a view intent on the store details URL built from this application's
                // package name.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getApplication().getPackageName())));
            }
        }).setCancelable(false).create().show();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is read directly, so a fragment created without newInstance would have no
        // arguments here.
        final boolean finish = getArguments().getBoolean(KEY_FINISH);
        // For a DialogFragment it is the fragment's own cancelable flag that blocks the back key
        // and outside touches. The builder's setCancelable below does not control the shown dialog
        // on its own.
        setCancelable(false);
        
        return new DialogHelper.Builder(getActivity())            
                .setTitle(R.string.capture_dialog_not_support_5d_title)
                .setMessage(R.string.capture_dialog_not_support_5d_msg)
                .setNegativeButton(R.string.capture_dialog_not_support_5d_cancel, 
                        new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the flag is true, dismissing with the negative button also closes
                        // the host Activity.
                        if(finish){
                            getActivity().finish();
                        }
                    }
                })
                .setPositiveButton(R.string.capture_dialog_not_support_5d_ok, 
                        new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same store intent as the static helper, started through the fragment.
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName())));
                    }
                }).setCancelable(false).create();
    }

    
}
