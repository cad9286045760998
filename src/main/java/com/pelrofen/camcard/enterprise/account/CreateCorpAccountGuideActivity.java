/*
 * Intro screen of the corporate account creation flow. It receives a plan count, hides the up and
 * home actions, and when the start button is pressed opens CreateCorpAccountActivity with the same
 * plan count.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;

import eventlog.EventLogger;

/**
 * 企业版创建账号流程的公告页面。
 */
public class CreateCorpAccountGuideActivity extends ActionBarActivity implements View.OnClickListener {
    private int planCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 0 when the launching intent has no plan count extra.
        planCount = intent.getIntExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", 0);
        setContentView(R.layout.activity_create_corp_account_guide);

        ActionBar bar = this.getSupportActionBar();
        if (null != bar) {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
        }
        findViewById(R.id.btn_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_start) {
            EventLogger.print(100074);
            Intent intent = new Intent(this, CreateCorpAccountActivity.class);
            intent.putExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", planCount);
            // This screen is not finished, so going back from the form returns here.
            startActivity(intent);
        }
    }
}
