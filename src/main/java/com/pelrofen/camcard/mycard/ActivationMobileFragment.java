/*
 * Runs the SMS-code step of binding a card image to a phone number. The nested Activity reads
 * intent extras and attaches the fragment. The fragment shows the number, collects the code and
 * runs CheckVCodeTask, which verifies the code, submits the bind with the returned SMS token, then
 * reads the bind task state. State 4 opens VerifyNoticeFagment.Activity, state 5 records progress
 * and closes, and other states leave the user here. SendVCodeTask asks for a new code while
 * updateResendBtn locks the resend button for a 60-second countdown, which onBackPressed and
 * onDestroy cancel; mHandler carries QueryState's worker-thread results back to the dialog and
 * navigation.
 */
package com.pelrofen.camcard.mycard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.entity.CountryCode;
import com.pelrofen.camcard.fragment.ActivityEventCallback;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.util.GAUtil;

import org.json.JSONObject;

public class ActivationMobileFragment extends Fragment implements View.OnClickListener, ActivityEventCallback {

    private static final String TAG = "ActivationMobileFragment";

    /**
     * Length of the resend lockout in seconds; updateResendBtn turns it into a 60000 ms countdown
     * with 1000 ms ticks, and it also seeds mResendCount.
     */
    private static final int MAX_RESEND_COUNT = 60;

    /**
     * What codes for mHandler: UPDATE_RESEND redraws the resend button from mResendCount, and the
     * two CHECK codes bracket the work QueryState reports.
     */
    private static final int UPDATE_RESEND = 23;

    private static final int MSG_BEGIN_CHECK = 24;

    private static final int MSG_FINISHED_CHECK = 25;

    /**
     * Request code that onActivityResult answers by starting QueryState; other request codes are
     * ignored.
     */
    private static final int REQUEST_REGISTER = 202;

    /**
     * Seconds left as read by the UPDATE_RESEND branch of mHandler; 0 re-enables the resend
     * button, and a positive value is shown in parentheses after the label.
     */
    private int mResendCount = MAX_RESEND_COUNT;

    private String mCountryCode;

    private String mPhoneNumber;

    private String mVCode;

    /**
     * Latest non-empty SMS token from CheckVCodeTask, also persisted under KEY_SMS_TOKEN.
     */
    private String mSMSToken;

    private TextView mPhoneNuberText;

    private EditText mVcodeText;

    private Button mReSendButton;

    private Button mModifyButton;

    private Button mVerifyButton;

    private String mResendStr;

    private long mCardID;

    /**
     * Bind task token that CheckVCodeTask uses for verifying, attaching and reading the bind
     * progress.
     */
    private String mTaskToken;

    private ProgressDialogCompat mProgressDlg;

    /**
     * Only the most recent countdown is held, and it is the one that onBackPressed and onDestroy
     * cancel.
     */
    private CountDownTimer mResendCountdownTimer;

    /**
     * Packs the arguments into the Bundle that onCreate reads back under the same keys; cardId
     * travels as contact_id and is forwarded when the user chooses to change the number.
     */
    public static ActivationMobileFragment getInstance(String countryCode, String phonenumber, String taskToken, boolean isFrom,
                                                 long cardId) {
        ActivationMobileFragment fragment = new ActivationMobileFragment();
        Bundle b = new Bundle();
        b.putString("countryCode", countryCode);
        b.putString("phoneNumber", phonenumber);
        b.putString("taskToken", taskToken);
        b.putBoolean("isFrom", isFrom);
        b.putLong("contact_id", cardId);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() == null) {
            getActivity().finish();
        }
        // The country code may be empty here; onActivityCreated then derives it from mPhoneNumber.
        mCountryCode = getArguments().getString("countryCode");
        mPhoneNumber = getArguments().getString("phoneNumber");
        CardUtils.debug(TAG, "mPhoneNumber =="+mPhoneNumber);
        mCardID = getArguments().getLong("contact_id");
        mTaskToken = getArguments().getString("taskToken");
        Logger.print(4400);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mobile_verify, container, false);
        mPhoneNuberText = (TextView) view.findViewById(R.id.activation_phone_textview);
        mVcodeText = (EditText) view.findViewById(R.id.activation_validate_input);
        mVerifyButton = (Button) view.findViewById(R.id.activation_check_btn);
        mReSendButton = (Button) view.findViewById(R.id.activation_resend_btn);
        mModifyButton = (Button) view.findViewById(R.id.activation_mobile_modify);

        mVerifyButton.setOnClickListener(this);
        mReSendButton.setOnClickListener(this);
        mModifyButton.setOnClickListener(this);

        mVcodeText.requestFocus();
        // Verify is enabled only while the trimmed input is non-empty, so a code made only of
        // spaces keeps it disabled.
        mVcodeText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString().trim();
                if (TextUtils.isEmpty(code)) {
                    mVerifyButton.setEnabled(false);
                } else {
                    mVerifyButton.setEnabled(true);
                }
            }
        });
        // Setting the text fires the watcher once, so the verify button starts disabled.
        mVcodeText.setText("");
        // Without a country code the number is shown as given; otherwise it is prefixed, e.g. code
        // 86 and number 13800000000 show as +8613800000000.
        String phone = TextUtils.isEmpty(mCountryCode) ? mPhoneNumber : "+"+ mCountryCode + mPhoneNumber;
        mPhoneNuberText.setText(getString(R.string.c_register_you_phone_tile, phone));
        return view;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When no code came in, mPhoneNumber is treated as a full number and split into a country
        // code and a local part; if no code can be found, the screen closes.
        if (TextUtils.isEmpty(mCountryCode)) {
            com.pelrofen.camcard.entity.SelectEmailOrMobileEntity entity = com.pelrofen.camcard.CardUtils
                    .getMobileDetails(getActivity(), mPhoneNumber);
            CountryCode cc = entity.mCountryCode;
            mCountryCode = cc.getCode();
            mPhoneNumber = entity.mData;
            if (TextUtils.isEmpty(mCountryCode)) {
                getActivity().finish();
            }
        }
        // isFrom true means the caller has just sent a code, so the resend lockout starts right
        // away.
        boolean isfrom = getArguments().getBoolean("isFrom", false);
        if (isfrom){
            updateResendBtn();
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.activation_check_btn) {
            Logger.print(4401);
            GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_4a_next", "", 0);
            // The trimmed code is sent with the fixed reason bind_card_image; the array order must
            // match what CheckVCodeTask.doInBackground reads.
            mVCode = mVcodeText.getText().toString().trim();
            if (!TextUtils.isEmpty(mVCode)) {
                new CheckVCodeTask(getActivity()).execute(new String[]{
                        mVCode, mCountryCode, mPhoneNumber, "bind_card_image", mTaskToken});
            } else {
                mVcodeText.setError(getString(R.string.c_msg_error_validate_number));
            }
        } else if (id == R.id.activation_resend_btn) {
            Logger.print(4402);
            GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_4a_regain", "", 0);
            // The lockout starts as soon as the request is queued, without waiting for
            // SendVCodeTask's result.
            new SendVCodeTask(getActivity(), true).execute(new String[]{mCountryCode, mPhoneNumber, "bind_card_image"});
            updateResendBtn();
        } else if (id == R.id.activation_mobile_modify) {
            Logger.print(4403);
            GAUtil.trackEvent(getActivity(), TAG, "cc_5d_auth_card_4_2_4a_modify_phone_number", "", 0);
            // Changing the number restarts from SelectVerifyEmailActivity with the same card id
            // and closes this screen.
            Intent i = new Intent(getActivity(), SelectVerifyEmailActivity.class);
            i.putExtra("contact_id", mCardID);
            startActivity(i);
            getActivity().finish();
        }
    }

    /**
     * Created with no Looper, so it binds to the thread that builds the fragment; messages posted
     * from QueryState's worker thread are handled there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BEGIN_CHECK:
                    // The fragment's own dialog is created lazily and reused; it is separate from
                    // the dialogs the AsyncTasks create.
                    if (mProgressDlg == null) {
                        mProgressDlg = new ProgressDialogCompat(getActivity());
                    }
                    mProgressDlg.show();
                    break;
                case MSG_FINISHED_CHECK:
                    if (mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();
                    // arg1 carries the bind task state: 5 closes the screen, 4 opens the notice
                    // screen and closes, and any other value leaves the screen open.
                    int step = msg.arg1;
                    if (step == 5) {
                        getActivity().finish();
                    } else if (step == 4) {
                        Intent intent = new Intent(getActivity(), VerifyNoticeFagment.Activity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                    break;
                case UPDATE_RESEND:
                    // Negative counts change nothing on the button.
                    if (mResendCount == 0) {
                        mReSendButton.setEnabled(true);
                        mReSendButton.setText(R.string.c_msg_resend_sms);
                    } else if (mResendCount > 0) {
                        mReSendButton.setEnabled(false);
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(R.string.c_msg_resend_sms)).append(" (")
                                .append(mResendCount).append(")");
                        mReSendButton.setText(sb.toString());
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Verifies the entered code and submits the bind on a worker thread, then reads the task
     * state; params are code, country code, phone, reason and task token, in that order.
     */
    public class CheckVCodeTask extends AsyncTask<String, Integer, Integer> {

        private Context mContext;
        /**
         * Bind task state from queryBindProgress3; it stays 0 if that query fails, and 0 triggers
         * no navigation.
         */
        private int mStep;
        private ProgressDialogCompat mProgressDlg;
        /**
         * SMS token returned by the verify call; it is written on the worker thread and read in
         * onPostExecute.
         */
        private String smstoken;

        public CheckVCodeTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task instance gets its own dialog, shown before the work starts and dismissed
            // in onPostExecute.
            if (mProgressDlg == null) {
                mProgressDlg = new ProgressDialogCompat(mContext);
                mProgressDlg.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            String vcode = params[0];
            String countryCode = params[1];
            String phone = params[2];
            String reason = params[3];
            String taskToken = params[4];
            int errorcode = 0;
            try {
                // The token from a successful code check is what verifyBindCardImage receives; if
                // the check throws, the later calls in this block are skipped.
                smstoken = TianShuAPI.verifySmsVCode(countryCode, phone, reason, vcode);
                CardUtils.debug(TAG, "smstoken received="+!TextUtils.isEmpty(smstoken));
                String lang = com.pelrofen.camcard.CardUtils.getLang();
                TianShuAPI.verifyBindCardImage(taskToken, lang, null, smstoken);
                // The bind is attached to the account only when isAccountLogOut reports false; a
                // failure there is logged and does not change errorcode.
                boolean b = com.pelrofen.camcard.CardUtils.isAccountLogOut(mContext);
                if (!b) {
                    try {
                        TianShuAPI.attachBindCardImage(taskToken);
                    } catch (TianShuException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (TianShuException e) {
                e.printStackTrace();
                // The server error code becomes the result; onPostExecute maps 102, 107 and 211 to
                // messages and shows nothing for other codes.
                errorcode = e.getErrorCode();
                CardUtils.debug(TAG, "e="+e.getMessage());
            }
            // The task state is queried even after a failed verification, so navigation follows
            // the server's state rather than the outcome of this attempt.
            try {
                JSONObject j = TianShuAPI.queryBindProgress3(taskToken);
                mStep = j.optInt("task_state");
                CardUtils.debug(TAG, "mStep="+mStep);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return errorcode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }
            // Only a non-empty token replaces mSMSToken and the stored KEY_SMS_TOKEN value, so a
            // failed check keeps the previous token.
            if(!TextUtils.isEmpty(smstoken)){
                mSMSToken = smstoken;
                PreferenceManager
                        .getDefaultSharedPreferences(mContext).edit()
                        .putString("KEY_SMS_TOKEN", smstoken)
                        .commit();
            }
            if (result != 0) {
                if (result == 102) {
                    Toast.makeText(mContext, R.string.c_msg_error_phone, Toast.LENGTH_LONG).show();
                } else if (result == 107) {
                    Toast.makeText(mContext, R.string.c_msg_error_validate_number , Toast.LENGTH_LONG).show();
                }else if(result == 211){
                    Toast.makeText(mContext, R.string.c_msg_send_sms_error_211 , Toast.LENGTH_LONG).show();
                }
            }
            // State 3 (manual review) keeps the user on this screen
            if(mStep == 4){
                Intent intent = new Intent(mContext, VerifyNoticeFagment.Activity.class);
                mContext.startActivity(intent);
                ((Activity)mContext).finish();
            }else if(mStep == 5){
                // State 5 is recorded under key_pre_bind_progress before the screen closes.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                sp.edit().putInt("key_pre_bind_progress", 5).commit();
                ((Activity)mContext).finish();
            }
        }
    }

    /**
     * Requests a new SMS code on a worker thread; params are country code, phone and reason, and
     * the dialog is shown only when showDialog is true.
     */
    public class SendVCodeTask extends AsyncTask<String, Integer, Integer> {

        private Context mContext;
        private ProgressDialogCompat mProgressDlg;
        private boolean mShowDialog;

        public SendVCodeTask(Context context, boolean showDialog) {
            mContext = context;
            mShowDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mShowDialog) {
                if (mProgressDlg == null) {
                    mProgressDlg = new ProgressDialogCompat(mContext);
                }
                mProgressDlg.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            String countryCode = params[0];
            String phone = params[1];
            String reason = params[2];
            int errorcode = 0;
            try {
                String lang = com.pelrofen.camcard.CardUtils.getLang();
                // A TianShuException's code becomes the result; onPostExecute shows messages for
                // 211 and 102 only.
                TianShuAPI.sendSmsVCode(countryCode, phone, reason, lang);
            } catch (TianShuException e) {
                errorcode = e.getErrorCode();
                e.printStackTrace();
            }
            return errorcode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }
            if (result != 0) {
                if (result == 211) {
                    Toast.makeText(mContext, R.string.c_msg_send_sms_error_211, Toast.LENGTH_LONG).show();
                } else if (result == 102) {
                    Toast.makeText(mContext, R.string.c_msg_error_phone, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Disables resend and starts a fresh countdown of MAX_RESEND_COUNT seconds that ticks each
     * second; the label shows whole seconds left, e.g. 42500 ms remaining shows as the label
     * followed by (42).
     */
    private void updateResendBtn() {
        mResendStr = getString(R.string.c_msg_resend_sms);
        mReSendButton.setEnabled(false);
        mResendCountdownTimer = new CountDownTimer(MAX_RESEND_COUNT * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mReSendButton.setEnabled(false);
                StringBuilder sb = new StringBuilder();
                sb.append(mResendStr).append("(").append(millisUntilFinished / 1000).append(")");
                mReSendButton.setText(sb.toString());
            }

            @Override
            public void onFinish() {
                mResendCountdownTimer.cancel();
                mReSendButton.setEnabled(true);
                mReSendButton.setText(mResendStr);
            }
        };
        mResendCountdownTimer.start();
    }

    /**
     * Host screen that reads the ActivationMobile.* extras plus contact_id (default -1) and passes
     * them to getInstance.
     */
    public static class Activity extends ActionBarActivity {

        public static final String INTENT_COUNTRYCODE = "ActivationMobile.countryCode";

        public static final String INTENT_PHONENUMBER = "ActivationMobile.phoneNumber";

        public static final String INTENT_TASKTOKEN = "ActivationMobile.taskToken";

        public static final String INTENT_IS_FROM_SELECTACCOUNT = "ActivationMobile.isFromSelectAccount";

        ActivationMobileFragment mFragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.new5d_layout);

            // On tablets the window is wrapped as a dialog.
            if (com.pelrofen.camcard.CardUtils.isTabletDevice(this)) {
                wrapDialog(getWindow());
            }

            Intent intent = getIntent();
            if (intent == null) {
                finish();
            }
            String countryCode = intent.getStringExtra(INTENT_COUNTRYCODE);
            String phoneNumber = intent.getStringExtra(INTENT_PHONENUMBER);
            String taskToken = intent.getStringExtra(INTENT_TASKTOKEN);
            CardUtils.debug(TAG, "taskToken empty="+TextUtils.isEmpty(taskToken));
            long cardId    = intent.getLongExtra("contact_id", -1);
            boolean isFromSelectAccount = intent.getBooleanExtra(INTENT_IS_FROM_SELECTACCOUNT, false);
            CardUtils.debug(TAG, "countryCode+"+countryCode+" phoneNumber="+phoneNumber);
            // The fragment is added only on first creation; after recreation the manager has
            // already restored it, so it is looked up by the same tag and no duplicate is added.
            if (savedInstanceState == null) {
                mFragment = ActivationMobileFragment.getInstance(countryCode, phoneNumber, taskToken,
                                                    isFromSelectAccount, cardId);
                getSupportFragmentManager().beginTransaction().add(R.id.content, mFragment, "ActivationMobile").commit();
            } else {
                mFragment = (ActivationMobileFragment) getSupportFragmentManager().findFragmentByTag("ActivationMobile");
            }
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            return super.onCreateView(parent, name, context, attrs);
        }

        @Override
        public void onBackPressed() {
            // Back runs the default handling first, then lets the fragment cancel its countdown.
            super.onBackPressed();
            if (mFragment != null) {
                mFragment.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only an OK result with REQUEST_REGISTER starts QueryState; other results reach neither
        // QueryState nor super.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == REQUEST_REGISTER) {
                com.pelrofen.camcard.CardUtils.isAccountLogOut(getActivity());
                boolean isLogout = false;
                if (isLogout) {
                    return;
                }
                new Thread(new QueryState()).start();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts MSG_BEGIN_CHECK, then MSG_FINISHED_CHECK with state 4, so mHandler shows the dialog,
     * dismisses it and opens the notice screen; the catch path sends the same state.
     */
    class QueryState implements Runnable {

        @Override
        public void run() {
            try {
                mHandler.sendEmptyMessage(MSG_BEGIN_CHECK);
                int step = 4;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISHED_CHECK,
                        step, 0));
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISHED_CHECK,
                        4, 0));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer touch the button of a destroyed view.
        if (mResendCountdownTimer != null) {
            mResendCountdownTimer.cancel();
        }
    }

    /**
     * Returns the first country code whose plus-prefixed form starts the number, or null if none
     * does; e.g. +8613800000000 matches a code 86. List order decides between overlapping codes,
     * and mobile must be non-null.
     */
    public static CountryCode spiteMobile(String mobile, Context context) {
        String temp = mobile;
        CountryCode cc = null;
        for (CountryCode countryCode : com.pelrofen.camcard.CardUtils.getCountryCodes(context)) {
            if (temp.startsWith("+" + countryCode.getCode())) {
                cc = countryCode;
                break;
            }
        }
        return cc;
    }

    @Override
    public boolean onBackPressed() {
        // Cancels the pending countdown and reports the back event as not consumed by returning
        // false.
        if (mResendCountdownTimer != null) {
            mResendCountdownTimer.cancel();
        }
        return false;
    }
}
