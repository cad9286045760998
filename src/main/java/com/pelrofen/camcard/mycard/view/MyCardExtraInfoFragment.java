/*
 * Renders one of four verification states from two arguments, the target address and the bind task
 * token, and shows the verify button only while a token is pending. The arguments are stored by
 * newInstance, read in onCreate, and used in onCreateView to pick the text. onClick later passes
 * the card id and token on to SelectVerifyEmailActivity. Null and empty strings are treated alike,
 * through TextUtils.isEmpty.
 */
package com.pelrofen.camcard.mycard.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.mycard.SelectVerifyEmailActivity;

/**
 * The verification part of the my-card profile. With no bind task token the card is verified
 * (by the target e-mail or mobile when known). While a task token is pending it shows where the
 * verification went, or asks for one, and opens SelectVerifyEmailActivity to choose an address.
 */
public class MyCardExtraInfoFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_CARD_ID = "contact_id";
    private static final String ARG_TARGET = "target_email";
    private static final String ARG_TASK_TOKEN = "bind_card_tasktoken";

    /**
     * Stays -1 when the fragment has no arguments, and that -1 is then forwarded unchanged to
     * SelectVerifyEmailActivity.
     */
    private long mCardId = -1;
    private String mTarget;
    private String mTaskToken;

    /**
     * targetEmail and taskToken may be null; a null value reads back as null and counts as empty
     * in onCreateView.
     */
    public static MyCardExtraInfoFragment newInstance(long cardId, String targetEmail, String taskToken) {
        MyCardExtraInfoFragment fragment = new MyCardExtraInfoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CARD_ID, cardId);
        args.putString(ARG_TARGET, targetEmail);
        args.putString(ARG_TASK_TOKEN, taskToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCardId = args.getLong(ARG_CARD_ID, -1);
            mTarget = args.getString(ARG_TARGET);
            mTaskToken = args.getString(ARG_TASK_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mycard_extra_info, container, false);
        TextView state = (TextView) view.findViewById(R.id.mycard_extra_state);
        Button verify = (Button) view.findViewById(R.id.mycard_extra_verify);
        verify.setOnClickListener(this);
        // The token decides whether verification is done, and the target only decides which text
        // is shown. For example, a null token with target a@b gives the verified-with text, while
        // a pending token with no target asks for verification.
        if (TextUtils.isEmpty(mTaskToken)) {
            if (TextUtils.isEmpty(mTarget)) {
                state.setText(R.string.c_mycard_extra_verified);
            } else {
                state.setText(getString(R.string.c_mycard_extra_verified_with, mTarget));
            }
            // Hiding the button means onClick can only run while a token is pending.
            verify.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(mTarget)) {
                state.setText(R.string.c_mycard_extra_need_verify);
            } else {
                state.setText(getString(R.string.c_mycard_extra_verify_sent, mTarget));
            }
            verify.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mycard_extra_verify) {
            Intent intent = new Intent(getActivity(), SelectVerifyEmailActivity.class);
            // The extras reuse the argument keys for the card id and the token, so the chosen
            // address is tied to the same bind task.
            intent.putExtra("contact_id", mCardId);
            intent.putExtra("bind_card_tasktoken", mTaskToken);
            startActivity(intent);
        }
    }
}
