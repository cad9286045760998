/*
 * Shows a guide screen with one action, opening a download page. onCreate inflates the layout,
 * turns off the action bar's up and home buttons, and sends clicks on the download button to
 * onClick, which builds a view intent for the page.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.View;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;

/**
 * 下载引导页
 */
public class DownloadCCGuideActivity extends ActionBarActivity implements View.OnClickListener{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_cc_guide);
        // getSupportActionBar returns null when the theme has no action bar, hence the check. With
        // both buttons off, this screen offers no up navigation.
        ActionBar bar = getSupportActionBar();
        if (bar != null){
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
        }
        findViewById(R.id.btn_download).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        if (viewID == R.id.btn_download){
            // Opens the download page in whatever app handles web links, launched through
            // CCEUtils rather than by this activity directly.
            com.pelrofen.camcard.enterprise.util.CCEUtils.startActivityIntent(DownloadCCGuideActivity.this,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/site/download")));
        }
    }
}
