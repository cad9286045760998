/*
 * Dialog-style screen that shows a success message built from the EXTRA_COMPANY_NAME extra, with a
 * single invite button. Tapping the button logs an event, opens InviteColleagueActivity, marks the
 * invite guide as read and closes. A touch outside the window also closes it, but leaves the guide
 * unmarked.
 */
package com.pelrofen.camcard.enterprise.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.InviteColleagueActivity;
import com.pelrofen.camcard.enterprise.R;

import app.util.CorpSettings;
import eventlog.EventLogger;

public class HintInviteColleagueDialogActivity extends Activity implements View.OnClickListener{
    public static final String EXTRA_COMPANY_NAME = "EXTRA_COMPANY_NAME";
    private TextView successText;

    private void initViews() {
        successText = (TextView) findViewById(R.id.create_corp_account_success_text);

        Intent intent = getIntent();
        String company = intent.getStringExtra(EXTRA_COMPANY_NAME);
        // The company name fills the format argument of ccb1_7_16 and is null when the extra is
        // missing.
        successText.setText(getString(R.string.ccb1_7_16,company));

        findViewById(R.id.btn_invite_colleague).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.btn_invite_colleague){
            EventLogger.print(100038);

            Intent intent = new Intent(this,InviteColleagueActivity.class);
            startActivity(intent);

            // The guide is marked read only on this path, after the invite screen has been
            // started.
            CorpSettings.setInviteColleagueGuideRead(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hint_invite_colleague);
        initViews();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives only when the window is set to watch outside touches.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
