package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownLoadingActivity extends Activity {
    private ProgressBar progressBar = null;
    private TextView downloadSizeText = null;
    private TextView percentText = null;
    /**
     * Message 100 carries downloaded bytes in arg1 and total bytes in arg2.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100){
                int downSize = msg.arg1;
                int totalsize = msg.arg2;
                // Non-positive values are ignored, which also keeps the division below from
                // dividing by zero.
                if (totalsize <= 0 || downSize <= 0) {
                    return;
                }
                progressBar.setMax(totalsize);
                progressBar.setProgress(downSize);
                downloadSizeText.setText((downSize / 1000) + "/" + (totalsize / 1000) + "K");
                // Multiplying in long avoids int overflow. For example, 1,500,000 of 3,000,000
                // bytes shows 1500/3000K and 50%.
                long percent = downSize * 100L;
                percent /= totalsize;
                percentText.setText(percent + "%");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither an outside touch nor back (see onBackPressed) dismisses this screen.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.ac_downloading);
        progressBar = (ProgressBar) findViewById(R.id.pb_downloading);
        downloadSizeText = (TextView) findViewById(R.id.tv_download_size);
        percentText = (TextView) findViewById(R.id.tv_percent_size);
        String uri = getIntent().getStringExtra("EXTRA_DOWNLOAD_URI");
        if (TextUtils.isEmpty(uri)) {
            // Without a download URI the whole app process is killed, not just this screen.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
    }

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
