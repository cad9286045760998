/*
 * Screen where a new user enters the SMS code sent to their mobile number, chaining verification,
 * company registration and login. Details come from the launching Intent; onCreate builds the
 * views and starts a 60-second countdown during which the resend link is disabled. Pressing
 * complete runs VerifyVCodeTask, whose result feeds RegisterCorpTask, whose success starts a
 * LoginTask, and a successful login replaces this screen with LoginAccountActivity in a fresh
 * task. A Timer thread decrements countdownSeconds and posts messages to a Handler that updates
 * the resend label on the UI thread.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.R;
import eventlog.EventLogger;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyMobileActivity extends ActionBarActivity implements View.OnClickListener {
    private TextView hintTextView;
    private EditText codeInput;

    private TextView resendTextView;
    private Button completeButton;

    /**
     * Created in the constructor without a Looper argument, so it is bound to the thread building
     * the activity, which lets the timer thread reach the views through it.
     */
    private Handler handler;
    /**
     * Shared between the timer thread, which decrements it, and the handler, which reads it to
     * label and enable the resend link.
     */
    private int countdownSeconds = 0;
    private final int countdownTotal = 60;

    private Timer countdownTimer;

    private String mobileNo = null;
    private String areaCode = null;
    private String password = null;

    private String userName = null;
    private String companyName = null;
    private int corpPlanCount;

    public VerifyMobileActivity() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // 1000 is the only message sent, once per timer tick. At 0 the link is enabled and
                // shows its plain label; above 0 it shows the remaining seconds, e.g. "(59)" after
                // the first tick.
                if (msg.what == 1000) {
                    if (countdownSeconds == 0) {
                        resendTextView.setEnabled(true);
                        resendTextView.setText(R.string.ccb1_7_12);
                        return;
                    } else if (countdownSeconds > 0) {
                        resendTextView.setText(getString(R.string.ccb1_7_12) + " (" + countdownSeconds + ")");
                    }
                }
            }
        };
    }

    private void initViews() {
        hintTextView = (TextView) findViewById(R.id.verify_mobile_hint_text);
        // The number is shown as "+", the area code, a space, then the number, e.g. "+44 700"; the
        // same string is searched for in the formatted hint so that part can be coloured.
        String countryMobile = "+" + areaCode + " " + mobileNo;
        String hint = getString(R.string.ccb1_7_11, countryMobile);
        SpannableStringBuilder countryMobileSpanStr = new SpannableStringBuilder(hint);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_blue));
        // The hint resource must contain the formatted number; if indexOf returned -1, setSpan
        // would get a negative start and throw.
        int start = hint.indexOf(countryMobile);
        countryMobileSpanStr.setSpan(colorSpan, start, start + countryMobile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintTextView.setText(countryMobileSpanStr);

        codeInput = (EditText) findViewById(R.id.verify_code_input_edit);
        codeInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Enables the complete button for any non-empty text, including text of only spaces.
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                if (TextUtils.isEmpty(code)) {
                    completeButton.setEnabled(false);
                } else {
                    completeButton.setEnabled(true);
                }

            }
        });

        resendTextView = (TextView) findViewById(R.id.resend_verify_code_text);
        resendTextView.setOnClickListener(this);
        completeButton = (Button) findViewById(R.id.complete_verify_btn);
        completeButton.setOnClickListener(this);
    }

    /**
     * Needs initViews to have run, since it disables resendTextView. The timer first fires one
     * second after scheduling and then every second, so 60 ticks take about 60 seconds; the tick
     * that brings the count to 0 posts a last message and cancels the timer.
     */
    private void startCountdown() {
        resendTextView.setEnabled(false);
        countdownSeconds = countdownTotal;
        // A new Timer is made on each call; the field keeps the latest one so onDestroy can cancel
        // it.
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdownSeconds--;
                handler.sendEmptyMessage(1000);
                if (countdownSeconds <= 0) {
                    countdownTimer.cancel();
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Resend is only clickable once the countdown has reached 0; the countdown restarts only
        // if the server accepts the new request, so after a failure the link stays enabled.
        if (id == R.id.resend_verify_code_text) {
            EventLogger.print(100035);
            // The account id argument is null here, as in the verify and register calls below.
            new SendVCodeTask(this, null, mobileNo, areaCode,
                    new SendVCodeTask.SendVCodeCallback() {
                        @Override
                        public void onServerOk(int code) {
                            startCountdown();
                        }
                    }).execute(new Integer[0]);
        } else if (id == R.id.complete_verify_btn) {
            // Checked again here, on the trimmed text.
            if (TextUtils.isEmpty(codeInput.getText().toString().trim())) {
                // A field holding only spaces ends up here even though the button was enabled.
                codeInput.setError(getString(R.string.c_msg_error_validate_number));
            } else {
                EventLogger.print(100034);
                final String verifyCode = codeInput.getText().toString().trim();
                // Each task starts the next only from its success callback, so a failed verify or
                // registration stops the chain after that task's own toast or dialog.
                new VerifyVCodeTask(this, null, mobileNo, areaCode, verifyCode,
                        new VerifyVCodeTask.VerifyVCodeCallback() {
                            @Override
                            public void onServerOk(String verifiedResult) {
                                // The verification result becomes the registration's verify token;
                                // the corpId returned on success is not read, and login uses the
                                // mobile number and password from the Intent.
                                new RegisterCorpTask(VerifyMobileActivity.this, verifiedResult,
                                        null, mobileNo, areaCode, userName,
                                        companyName, password, corpPlanCount,
                                        new RegisterCorpTask.RegisterCorpCallback() {
                                            @Override
                                            public void onServerOk(String corpId) {
                                                String ua = "Android-" + Build.MODEL;
                                                String clientId = BcrApplication.TS_CLIENT_ID;
                                                String clientApp = BcrApplication.CLIENT_APP;
                                                LoginAccountFragment loginAccountFragment = new LoginAccountFragment();
                                                loginAccountFragment.setActivity(VerifyMobileActivity.this);
                                                // LoginTask is an inner class of
                                                // LoginAccountFragment, so a fragment instance is
                                                // created just to construct it, with this activity
                                                // set on it first.
                                                LoginAccountFragment.LoginTask loginTask = loginAccountFragment.new LoginTask(
                                                        VerifyMobileActivity.this);
                                                loginTask.setLoginListener(new LoginAccountFragment.LoginListener() {
                                                    @Override
                                                    public void onLogin() {
                                                    	Intent intent = new Intent(VerifyMobileActivity.this, LoginAccountActivity.class);
                                                    	intent.putExtra("EXTRA_IS_FROM_COMPLETE_VERIFY", true);
                                                    	intent.putExtra("EXTRA_COMPANY_NAME", companyName);
                                                        // NEW_TASK with CLEAR_TASK clears the existing task,
                                                        // so back does not return to this registration flow;
                                                        // finish is also called on this screen.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        intent.putExtra("EXTRA_GOMAIN", true);
														startActivity(intent);
														VerifyMobileActivity.this.finish();
                                                    }

                                                    @Override
                                                    public void verifying() {

                                                    }

                                                    // Login progress and login failure take no action on
                                                    // this screen.
                                                    @Override
                                                    public void onError() {

                                                    }
                                                });
                                                // The login parameters are, in order, the mobile
                                                // number, the password, a user agent of "Android-"
                                                // plus the device model, the client id and the
                                                // client app.
                                                loginTask.execute(new String[]{mobileNo, password,
                                                        ua, clientId, clientApp});											
                                            }
                                        }).execute(new Integer[0]);
                            }
                        }).execute(new Integer[0]);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_mobile);
        Intent intent = getIntent();
        // A missing extra leaves the string fields null and the plan count 0; a null area code or
        // number shows up as "null" in the hint text.
        mobileNo = intent.getStringExtra("EXTRA_MOBILE");
        areaCode = intent.getStringExtra("EXTRA_AREA_CODE");
        password = intent.getStringExtra("EXTRA_PASSWORD");
        userName = intent.getStringExtra("EXTRA_NAME");
        companyName = intent.getStringExtra("EXTRA_COMPANY");
        corpPlanCount = intent.getIntExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", 0);
        // initViews must come first because startCountdown disables the resend link it creates;
        // the countdown starts at once, so resend is unavailable for the first 60 seconds.
        initViews();
        startCountdown();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from being posted once the activity is gone; the field is
        // null only if onCreate never reached startCountdown.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }
}
