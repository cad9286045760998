/*
 * Blocks the app until the user answers the agreement and privacy versions passed in the intent.
 * The two text links open the agreement page (0) or the privacy page (1). Accept uploads both
 * versions, calls the application's initAfterAcceptPolicy and closes only this screen. Refuse and
 * back both close the whole task.
 */
package com.pelrofen.camcard.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.R;

import app.agreement.AgreementUtils;

/**
 * The privacy gate, opened by BcrApplication when the server's agreement or privacy version
 * differs from the accepted one (VERSION_AGREEMENT, VERSION_POLICY). Accepting uploads the
 * versions and runs the initialisation that waited for it; refusing leaves the app.
 */
public class UserPrivacyActivity extends Activity implements View.OnClickListener {

    private String agreementVersion;
    private String privacyVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privacy);
        // A missing extra reads as null; it is then shown in the text and uploaded as it is.
        agreementVersion = getIntent().getStringExtra("VERSION_AGREEMENT");
        privacyVersion = getIntent().getStringExtra("VERSION_POLICY");
        ((TextView) findViewById(R.id.tv_privacy_versions)).setText(
                getString(R.string.start_privacy_versions, agreementVersion, privacyVersion));
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_privacy).setOnClickListener(this);
        findViewById(R.id.btn_privacy_accept).setOnClickListener(this);
        findViewById(R.id.btn_privacy_refuse).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_agreement) {
            AgreementUtils.startPage(0, this);
        } else if (id == R.id.tv_privacy) {
            AgreementUtils.startPage(1, this);
        } else if (id == R.id.btn_privacy_accept) {
            AgreementUtils.uploadUserAgreement(this, agreementVersion, privacyVersion);
            ((BcrApplication) getApplication()).initAfterAcceptPolicy();
            finish();
        } else if (id == R.id.btn_privacy_refuse) {
            // finishAffinity closes this activity and those below it with the same affinity, so
            // refusing leaves no app screen behind.
            finishAffinity();
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a refusal, so the gate cannot be passed without an answer.
        finishAffinity();
    }
}
