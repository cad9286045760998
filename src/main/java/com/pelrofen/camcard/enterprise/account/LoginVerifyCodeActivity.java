/*
 * Finishes a login that the server paused for a verification code. onCreate keeps the credentials
 * and token passed in, and each button press sends them again through LoginAccountFragment's
 * LoginTask, flagged as a second verify with the code attached. The listener moves on to the main
 * screen, marks the input on error, or hands over to the account verifying screen.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second login step (server answer 901): the code sent to the account is entered here and the
 * login runs again with {"vcode_token","vcode"} as its verify result. A wrong code (902) is shown
 * on the input.
 */
public class LoginVerifyCodeActivity extends ActionBarActivity implements View.OnClickListener {
    private EditText codeInput;
    private String account;
    private String password;
    private String client;
    private String clientId;
    private String clientApp;
    private String vcodeToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_code);
        Intent intent = getIntent();
        account = intent.getStringExtra("EXTRA_ACCOUNT");
        password = intent.getStringExtra("EXTRA_PWD");
        client = intent.getStringExtra("EXTRA_CLIENT");
        // EXTRA_CODE carries the token of the pending check, not the code typed by the user.
        vcodeToken = intent.getStringExtra("EXTRA_CODE");
        clientApp = intent.getStringExtra("EXTRA_CLIENT_APP");
        clientId = intent.getStringExtra("EXTRA_CLIENT_ID");
        ((TextView) findViewById(R.id.login_verify_code_hint)).setText(getString(R.string.account_verify_code_sent, account));
        codeInput = (EditText) findViewById(R.id.login_verify_code_input);
        findViewById(R.id.login_verify_code_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            codeInput.setError(getString(R.string.c_msg_error_validate_number));
            return;
        }
        String verifyResult;
        try {
            // For token T and input 123456 this gives {"vcode_token":"T","vcode":"123456"}.
            verifyResult = new JSONObject().put("vcode_token", vcodeToken).put("vcode", code).toString();
        } catch (JSONException e) {
            return;
        }
        // A new fragment is made only to create its inner LoginTask, tied to this activity through
        // setActivity.
        LoginAccountFragment loginFragment = new LoginAccountFragment();
        loginFragment.setActivity(this);
        LoginAccountFragment.LoginTask loginTask = loginFragment.new LoginTask(this);
        loginTask.setSecondVerify(true);
        loginTask.setVerifyResult(verifyResult);
        loginTask.setLoginListener(new LoginAccountFragment.LoginListener() {
            @Override
            public void onLogin() {
                Intent intent = new Intent(LoginVerifyCodeActivity.this,
                        ((BcrApplication) getApplicationContext()).getMainClass());
                // Clears the task so Back cannot return to the login screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("EXTRA_AFTER_LOGIN", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError() {
                codeInput.setError(getString(R.string.c_msg_error_validate_number));
            }

            @Override
            public void verifying() {
                startActivity(new Intent(LoginVerifyCodeActivity.this, AccountVerifyingActivity.class));
                finish();
            }
        });
        // Arguments go in the order account, password, client, clientId, clientApp.
        loginTask.execute(account, password, client, clientId, clientApp);
    }
}
