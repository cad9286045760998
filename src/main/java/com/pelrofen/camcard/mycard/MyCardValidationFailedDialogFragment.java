/*
 * Shows why validation of the user's own card failed, chosen by an error code, and offers to
 * re-validate or to capture the card again. getInstance stores the code, image path and account as
 * arguments, and onCreate reads them back. onCreateDialog then sets the title, and onCreateView
 * builds the body: it shows either the card image or the re-validate button, picks the message,
 * and logs and tracks the case. onClick sends a re-validate press to the callback set through
 * setReValidation, or sends a recapture press to the capture screen, and dismisses the dialog in
 * both cases.
 */
package com.pelrofen.camcard.mycard;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

public class MyCardValidationFailedDialogFragment extends DialogFragment
        implements View.OnClickListener {
    private static final String TAG = "MyCardValidationFailedDialogFragment";

    /**
     * These codes, with the two below, are the only ones the switch statements match; any other
     * code gets the generic unknown-error message and no logging or tracking.
     */
    public static final int DPS_ERROR_201 = 201;
    public static final int DPS_ERROR_202 = 202;
    public static final int DPS_ERROR_220 = 220;
    public static final int DPS_ERROR_221 = 221;

    /**
     * This is the only code that hides the card image and shows the re-validate button.
     */
    public static final int TASK_STATE_N11 = -11;

    /**
     * 无法识别名片
     */
    public static final int TASK_NOT_CARD = 256;

    private Button mReValidationBtn;
    private Button mReCapture;
    private ImageView mMyCardImageView;

    private TextView mTextView;

    private int mErrorCode;
    private String mMyCardImagePath;
    private String mAccount;

    /**
     * Held only in this field and not in the arguments, so a fragment instance recreated by the
     * framework has no callback until setReValidation is called again.
     */
    private OnReValidation mOnReValidation;

    /**
     * 重新验证
     */
    public interface OnReValidation {
        public void reValidate();
    }

    public void setReValidation(OnReValidation reValidation) {
        this.mOnReValidation = reValidation;
    }

    /**
     * The keys "errorCode", "path" and "account" must match the ones onCreate reads, or the fields
     * stay at their defaults.
     */
    public static MyCardValidationFailedDialogFragment getInstance(
            int errorCode, String myCardPath, String account) {
        MyCardValidationFailedDialogFragment fragment = new MyCardValidationFailedDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("path", myCardPath);
        bundle.putString("account", account);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there is nothing to describe, so the dialog is dismissed and the
        // fields keep their defaults, an error code of 0 and null strings.
        if (getArguments() == null) {
            dismiss();
            return;
        }
        mErrorCode = getArguments().getInt("errorCode");
        mMyCardImagePath = getArguments().getString("path");
        mAccount = getArguments().getString("account");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Default title for every code; for example 256 switches it to c_msg_cannot_validation,
        // while 201 keeps c_title_validate_failed.
        int cc4_1_127 = R.string.c_title_validate_failed;
        if(mErrorCode == TASK_NOT_CARD){
            cc4_1_127 = R.string.c_msg_cannot_validation;
        }
        dialog.setTitle(cc4_1_127);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.validation_failed, container,
                false);
        mMyCardImageView = (ImageView) view
                .findViewById(R.id.validation_failed_re_validation);
        mTextView = (TextView) view.findViewById(R.id.validation_failed_tips);
        mReValidationBtn = (Button) view.findViewById(R.id.re_validation);
        mReCapture = (Button) view.findViewById(R.id.validation_failed_recapture);
        mReValidationBtn.setOnClickListener(this);
        mReCapture.setOnClickListener(this);

        // Only TASK_STATE_N11 hides the image area and shows the re-validate button; every other
        // code shows the decoded card image and hides re-validate, so for those codes the only way
        // on is recapture.
        if (mErrorCode == TASK_STATE_N11) {
            view.findViewById(R.id.imageview_scroll).setVisibility(View.GONE);
            mReValidationBtn.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.imageview_scroll).setVisibility(View.VISIBLE);
            // decodeFile returns null when the file cannot be decoded, which leaves the image view
            // empty rather than failing.
            Bitmap mycardImage = BitmapFactory.decodeFile(mMyCardImagePath);
            mMyCardImageView.setImageBitmap(mycardImage);
            mReValidationBtn.setVisibility(View.GONE);
        }

        // Kept for codes the switch does not list, such as 0 when there were no arguments.
        String msg = getString(R.string.c_msg_validation_error_unkown);
        CardUtils.debug(TAG, "mErrorCode="+mErrorCode);
        switch (mErrorCode) {
            case TASK_NOT_CARD:
                Logger.print(4310);
                GAUtil.trackEvent(getActivity(), TAG, "dp_5d_auth_card_4_2_1d", "", 0L);

                // TASK_NOT_CARD is the only case that also reveals the notice_pick text, with its
                // own hint.
                msg = getString(R.string.cc4_1_165);
                TextView pickTv = (TextView) view.findViewById(R.id.notice_pick);
                pickTv.setVisibility(View.VISIBLE);
                pickTv.setText(R.string.cc4_1_164);
                break;
            case TASK_STATE_N11:
                Logger.print(4450);
                GAUtil.trackEvent(getActivity(), TAG, "dp_5d_auth_card_4_2_6c_tip", "", 0L);

                // The account string is formatted into the message, so a null account shows up
                // inside the text.
                msg = getString(R.string.c_msg_validation_error_N11, mAccount);
                break;
            case DPS_ERROR_201:
                Logger.print(4460);
                GAUtil.trackEvent(getActivity(), TAG, "dp_5d_auth_card_4_2_6d_tip", "", 0L);

                msg = getString(R.string.c_msg_validation_error_201);
                break;
            case DPS_ERROR_202:
                Logger.print(4470);
                GAUtil.trackEvent(getActivity(), TAG, "dp_5d_auth_card_4_2_6i_tip", "", 0L);

                msg = getString(R.string.c_msg_validation_error_202);
                break;
            case DPS_ERROR_220:
                Logger.print(4480);
                GAUtil.trackEvent(getActivity(), TAG, "dp_5d_auth_card_4_2_6f_tip", "", 0L);

                msg = getString(R.string.c_msg_validation_error_220);
                break;
            case DPS_ERROR_221:
                Logger.print(4490);
                GAUtil.trackEvent(getActivity(), TAG, "dp_5d_auth_card_4_2_6j_tip", "", 0L);

                msg = getString(R.string.c_msg_validation_error_221);
                break;
        }
        mTextView.setText(msg);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The ids are the two buttons wired to this listener in onCreateView.
        int id = v.getId();
        if (id == R.id.re_validation) {
            // 重新验证
            if (mOnReValidation != null) {
                // With no callback set, a press only logs, tracks, dismisses and clears the flags.
                mOnReValidation.reValidate();
            }
            Logger.print(4451);
            GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_6c_reverify", "", 0L);

            dismiss();

            //防止认证失败主页面频繁弹窗口
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Both flags are reset after re-validation starts; commit writes synchronously, so
            // they are stored before the method returns.
            sp.edit().putBoolean("KEY_SHOW_AR_VALIDATION_FAIL", false)
                    .putBoolean("KEY_SHOW_CONGRATULATION", false)
                    .commit();
        } else if (id == R.id.validation_failed_recapture) {
            // 跳转到拍摄页面
            switch (mErrorCode) {
                // Tracking differs per code, but the capture screen opens for every code,
                // including ones not listed here.
                case TASK_NOT_CARD:
                    Logger.print(4311);
                    GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_1d_recapture", "", 0L);
                    break;
                case TASK_STATE_N11:
                    Logger.print(4452);
                    GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_6c_recapture", "", 0L);
                    break;
                case DPS_ERROR_201:
                    Logger.print(4461);
                    GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_6d_recapture", "", 0L);
                    break;
                case DPS_ERROR_202:
                    Logger.print(4471);
                    GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_6i_recapture", "", 0L);
                    break;
                case DPS_ERROR_220:
                    Logger.print(4481);
                    GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_6f_recapture", "", 0L);
                    break;
                case DPS_ERROR_221:
                    Logger.print(4491);
                    GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_6j_recapture", "", 0L);
                    break;
            }
            // The capture screen is started while getActivity is still attached, before dismiss.
            BindUtil.go2CaptureMycard(getActivity());
            dismiss();
        }
    }
}
