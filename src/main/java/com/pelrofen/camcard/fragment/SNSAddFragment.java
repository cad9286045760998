/*
 * Builds a multi-choice dialog of the six types from the fragment arguments and reports each
 * change to the listener. onCreateDialog pre-checks the types already added, and ticking an item
 * opens askUrl's second dialog. Only a non-empty address reaches onLoad; cancelling or leaving it
 * empty undoes the tick. With no listener set, the checks still change but nothing is reported.
 */
package com.pelrofen.camcard.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelrofen.camcard.R;

import java.util.ArrayList;

/**
 * Adds social-network profiles to the 5D card. SNS types: 1 facebook, 2 twitter, 3 linkedIn,
 * 4 qq, 5 googlePlus, 6 weibo; the types the card already has come in checked. Checking a type
 * asks for the profile address and hands it to OnLoadListener.onLoad; unchecking one calls
 * onUnLoad. No network sign-in happens here, so an entity carries no profile picture
 * (getUserPicPath is null) even when the caller asks for an avatar.
 */
public class SNSAddFragment extends DialogFragment {

    private static final String ARG_ADDED_TYPES = "sns_added_types";
    private static final String ARG_NEED_AVATAR = "sns_need_avatar";

    /**
     * TYPES and NAMES are parallel arrays: index i holds a type and its label, and the dialog's
     * item index is that same i.
     */
    private static final int[] TYPES = {1, 2, 3, 4, 5, 6};
    private static final int[] NAMES = {R.string.c_sns_facebook, R.string.c_sns_twitter,
            R.string.c_sns_linkedin, R.string.c_sns_qq, R.string.c_sns_googleplus, R.string.c_sns_weibo};

    public interface OnLoadListener {
        void onLoad(SNSEntity entity);

        void onUnLoad(SNSEntity entity);
    }

    public static class SNSEntity {
        private final int subType;
        private final String url;
        /**
         * Always null for entities built by this dialog.
         */
        private final String userPicPath;

        public SNSEntity(int subType, String url, String userPicPath) {
            this.subType = subType;
            this.url = url;
            this.userPicPath = userPicPath;
        }

        public int getSubType() {
            return subType;
        }

        public String getUrl() {
            return url;
        }

        public String getUserPicPath() {
            return userPicPath;
        }
    }

    private OnLoadListener mOnLoadListener;

    /**
     * addedTypes may be null, in which case no type starts checked.
     */
    public static SNSAddFragment getInstance(ArrayList<Integer> addedTypes, boolean needAvatar) {
        SNSAddFragment fragment = new SNSAddFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_ADDED_TYPES, addedTypes);
        args.putBoolean(ARG_NEED_AVATAR, needAvatar);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are optional; without them every type starts unchecked.
        ArrayList<Integer> added = getArguments() != null
                ? getArguments().getIntegerArrayList(ARG_ADDED_TYPES) : null;
        CharSequence[] names = new CharSequence[TYPES.length];
        final boolean[] checked = new boolean[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            names[i] = getString(NAMES[i]);
            // contains receives an autoboxed Integer, which matches the Integer values stored in
            // the list.
            checked[i] = added != null && added.contains(TYPES[i]);
        }
        // A one-element array lets the click listener, built before create() returns, reach the
        // finished dialog for its ListView.
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.c_sns_add_title)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which, boolean isChecked) {
                        if (isChecked) {
                            // The tick is already shown; askUrl either keeps it by reporting the
                            // address or clears it.
                            askUrl(dialog[0].getListView(), checked, which);
                        } else if (mOnLoadListener != null) {
                            // Only the type is known on an uncheck, so the url and the picture are
                            // both null.
                            mOnLoadListener.onUnLoad(new SNSEntity(TYPES[which], null, null));
                        }
                    }
                })
                .setPositiveButton(R.string.ok_button, null)
                .create();
        return dialog[0];
    }

    /**
     * Asks for the profile address; without one the type is unchecked again, in the list and in
     * the dialog's checked array that the list redraws from.
     */
    private void askUrl(final ListView list, final boolean[] checked, final int which) {
        final EditText edit = new EditText(getActivity());
        // URI variation so the keyboard offers address-friendly keys.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edit.setHint(R.string.c_sns_profile_url_hint);
        // The dialog is not cancelable, so the back key can't close it without the undo; only the
        // two buttons close it.
        new AlertDialog.Builder(getActivity())
                .setTitle(NAMES[which])
                .setView(edit)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        String url = edit.getText().toString().trim();
                        // An entry that is empty after trim counts as no address and undoes the
                        // tick.
                        if (TextUtils.isEmpty(url)) {
                            checked[which] = false;
                            list.setItemChecked(which, false);
                        } else if (mOnLoadListener != null) {
                            mOnLoadListener.onLoad(new SNSEntity(TYPES[which], url, null));
                        }
                    }
                })
                .setNegativeButton(R.string.cancle_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Cancel undoes the tick in both places, the same way an empty entry does.
                        checked[which] = false;
                        list.setItemChecked(which, false);
                    }
                })
                .setCancelable(false)
                .show();
    }
}
