/*
 * Tells the new administrator where the activation mail went, and on button press runs
 * LoginAccountFragment's LoginTask with the form's e-mail and password. Only a successful login
 * leaves the screen.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;

/**
 * After a company is registered by e-mail: tells where the activation mail went and logs the new
 * administrator in with the e-mail and password of the form.
 */
public class VerifyEmailActivity extends ActionBarActivity implements View.OnClickListener {
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_email);
        email = getIntent().getStringExtra(CreateCorpAccountActivity.EXTRA_EMAIL);
        password = getIntent().getStringExtra(CreateCorpAccountActivity.EXTRA_PASSWORD);
        ((TextView) findViewById(R.id.verify_email_hint_text)).setText(getString(R.string.account_verify_email_sent, email));
        findViewById(R.id.verify_email_login_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Same LoginTask setup as the code check, but without second verify or verify result.
        LoginAccountFragment loginFragment = new LoginAccountFragment();
        loginFragment.setActivity(this);
        LoginAccountFragment.LoginTask loginTask = loginFragment.new LoginTask(this);
        loginTask.setLoginListener(new LoginAccountFragment.LoginListener() {
            @Override
            public void onLogin() {
                Intent intent = new Intent(VerifyEmailActivity.this, MainFrameActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            // Errors and the verifying state leave this screen open, so the button can be pressed
            // again.
            @Override
            public void onError() {
            }

            @Override
            public void verifying() {
            }
        });
        // The client name is "Android-" followed by the device model.
        loginTask.execute(email, password, "Android-" + Build.MODEL, BcrApplication.TS_CLIENT_ID,
                BcrApplication.CLIENT_APP);
    }
}
