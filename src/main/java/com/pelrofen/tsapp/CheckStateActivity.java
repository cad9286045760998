/*
 * Shows the waiting screen after a registration or password-reset email was requested, with texts
 * chosen by the isRegister extra. One button opens a mail web page; the other resends the request
 * through SendTask on a background thread. Resending is throttled by a countdown: updateResendBtn
 * disables the button, and a Timer thread decrements count each second and posts to mHandler.
 * mHandler rewrites the label on the main thread and re-enables the button at zero. The countdown
 * starts in onCreate and again before each send, and the timer is cancelled on back press and on
 * destroy.
 */
package com.pelrofen.tsapp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.TianShuException;

import java.util.Timer;
import java.util.TimerTask;

public class CheckStateActivity extends ActionBarActivity implements View.OnClickListener{

    private final static String TAG = "CheckStateActivity";
    
    /**
     * Keys for the extras read in onCreate; the password and names are used only when resending a
     * registration.
     */
    public final static String INTENT_FOR_REGISTER = "CheckStateActivity.intent_is_register";
    public final static String INTENT_FOR_EMAIL = "CheckStateActivity.intent_email";
    public final static String INTENT_FOR_FIRSTNAME = "CheckStateActivity.intent_firstname";
    public final static String INTENT_FOR_LASTNAME = "CheckStateActivity.intent_lastname";
    public final static String INTENT_FOR_PASSWORD = "CheckStateActivity.intent_password";
    public final static String INTENT_FOR_EMAIL_POSTAL = "CheckStateActivity.intent_email_postal";
    
    private boolean isRegister;
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String emailPostal;
    
    private Button resendBtn;
    /**
     * Label without the countdown suffix, captured when a countdown starts so it can be restored
     * at zero.
     */
    private String resendBtnStr;
    Logger logger = Log4A.getLogger(TAG);
    private static final int SENDING_PRG_DLG = 200;
    
    private static final int MSG_UPDATE_BTN = 1000;
    Timer timer;
    /**
     * Countdown length in seconds, since the timer ticks once per second.
     */
    private final int Len = 60;
    /**
     * Seconds left; written on the Timer thread and read by mHandler on the main thread.
     */
    private int count = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.check_state);
        findViewById(R.id.activate_btn).setOnClickListener(this);
        resendBtn = (Button)findViewById(R.id.resend_btn);
        resendBtn.setOnClickListener(this);
        Intent intent = getIntent();
        isRegister = intent.getBooleanExtra(INTENT_FOR_REGISTER, false);
        email = intent.getStringExtra(INTENT_FOR_EMAIL);
        password = intent.getStringExtra(INTENT_FOR_PASSWORD);
        firstName = intent.getStringExtra(INTENT_FOR_FIRSTNAME);
        lastName = intent.getStringExtra(INTENT_FOR_LASTNAME);
        emailPostal = intent.getStringExtra(INTENT_FOR_EMAIL_POSTAL);
        // Must run before updateResendBtn, which captures the label set here as the base text for
        // the countdown.
        initUIText();
        
        // The countdown starts immediately, so the resend button cannot be used for the first 60
        // seconds.
        updateResendBtn();
    }
    
    private void initUIText() {
        TextView titleTV = (TextView)findViewById(R.id.check_state_title);
        TextView resendHinTV = (TextView)findViewById(R.id.check_state_resend_hint);
        Button activateBtn = (Button)findViewById(R.id.activate_btn);
        Button resendBtn = (Button)findViewById(R.id.resend_btn);
        if (isRegister) {
            setTitle(R.string.c_sign_check_state_title);
            titleTV.setText(getString(R.string.check_email, email));
            resendHinTV.setText(R.string.no_check_email_hint);
            activateBtn.setText(R.string.login_email_btn);
            resendBtn.setText(R.string.resend_activate_email_btn);
        } else {
            setTitle(R.string.c_global_title_reset_pwd_mail);
            titleTV.setText(getString(R.string.findpwd_email, email));
            resendHinTV.setText(R.string.no_email_for_pwd);
            activateBtn.setText(R.string.login_email_for_pwd);
            resendBtn.setText(R.string.resend_findpwd_email_btn);
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (R.id.resend_btn == id) {
            resendInfo();
        } else if (R.id.activate_btn == id) {
            go2Email();
            com.pelrofen.log.Logger.print(1150);
        }
    }
    
    private void resendInfo() {
        SendTask sTask = new SendTask();
        sTask.execute();
    }

    private void go2Email() {
        logger.debug("emailPostal=" + emailPostal);
        // A given address is opened directly; otherwise a web address is built from the email's
        // domain.
        if (emailPostal != null) {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(emailPostal));
            startActivity(Intent.createChooser(it, getString(R.string.whichApplication)));
            return;
        }
        String str = null;
        if (email != null) {
            int pos = email.indexOf("@");
            str = email.substring(pos + 1, email.length());
        }
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + str));
        startActivity(Intent.createChooser(it, getString(R.string.whichApplication)));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case SENDING_PRG_DLG:
                ProgressDialogCompat dlg = new ProgressDialogCompat(CheckStateActivity.this);
                
                // The message follows the mode: resending a registration uses the register_in
                // text, and a reset request uses sending_email.
                if (isRegister) {
                    dlg.setMessage(getString(R.string.register_in));
                } else {
                    dlg.setMessage(getString(R.string.sending_email));
                }
                dlg.setCancelable(false);
                // 0 = spinner style
                dlg.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Resends the request for the current mode, returning SUCCESS or the error code carried by a
     * TianShuException.
     */
    class SendTask extends AsyncTask<Void, Integer, Integer> {
        final int SUCCESS = 1;
        final int FAILED = 2;

        @Override
        protected Integer doInBackground(Void... arg0) {
            int result = SUCCESS;
            try {
                if (isRegister) {
                    String language = CardUtils.getLang();
                    BcrApplication ba = (BcrApplication)getApplication();
                    String appid = ba.getAppId();
                    try {
                        // A EurekaException is retried once with the same arguments; an exception
                        // from the retry is not handled by this inner catch.
                        TianShuAPI.register(email, password, firstName, lastName, language, "", null, appid);
                    } catch (EurekaException e) {
                        TianShuAPI.register(email, password, firstName, lastName, language, "", null, appid);
                    }
                    com.pelrofen.log.Logger.print(1151);
                } else {
                    String language = CardUtils.getLang();
                    try {
                        TianShuAPI.resetPassword(email, language);
                    } catch (EurekaException e) {
                        TianShuAPI.resetPassword(email, language);
                    }
                    com.pelrofen.log.Logger.print(1146);
                }
            } catch (TianShuException ex) {
                ex.printStackTrace();
                logger.error("register", ex);
                // The raw server code is returned so onPostExecute can tell 202 apart from other
                // failures.
                return ex.getErrorCode();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dismissDialog(SENDING_PRG_DLG);
            // 202 gets its own registration email message; any other value besides SUCCESS shows
            // the generic failure text.
            if (result == SUCCESS) {
                Toast.makeText(CheckStateActivity.this,
                        R.string.sending_email_success, Toast.LENGTH_LONG)
                        .show();
            } else if (result == 202) {
                Toast.makeText(CheckStateActivity.this,
                        R.string.c_tianshu_error_email_reg, Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(CheckStateActivity.this,
                        R.string.sending_email_fail, Toast.LENGTH_LONG).show();
            }
        };
        
        

        @Override
        protected void onPreExecute() {
            showDialog(SENDING_PRG_DLG);
            // Restarts the countdown for each send. The earlier timer has already cancelled
            // itself, because the button is only enabled again once count reached 0.
            updateResendBtn();
        }
    }
    
    
    
    private void updateResendBtn() {
        // The label is read here, so it must not carry a suffix at this point. It is plain because
        // the button only becomes clickable after the handler restores the label.
        resendBtnStr = resendBtn.getText().toString();
        resendBtn.setEnabled(false);
        count = Len;
        timer = new Timer();
        // First tick after 1 second, then every second. With Len 60, the label shows "(59)" after
        // one second, and after 60 ticks count is 0.
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                count--;
                logger.debug("count=" + count);
                mHandler.sendEmptyMessage(MSG_UPDATE_BTN);
                // Cancels from the timer's own thread after the last message is posted, so the
                // update for 0 still arrives.
                if (count <= 0) {
                    timer.cancel();
                }
            }
        }, 1000, 1000);
        
    }
    
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_BTN:
                    logger.debug("count=" + count);
                    // At 0 the button is enabled and the plain label restored; negative counts
                    // change nothing.
                    if (count == 0) {
                        resendBtn.setEnabled(true);
                        resendBtn.setText(resendBtnStr);
                    } else if(count > 0) {
                        resendBtn.setText(resendBtnStr + " (" + count + ")");
                    }
                    break;
            }
        }

    };
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling stops further ticks; messages already posted are removed in onDestroy.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        // Drops queued updates so the handler does not touch the button after the activity is
        // gone.
        mHandler.removeMessages(MSG_UPDATE_BTN);
        super.onDestroy();
    }
}
