/*
 * Shows a progress dialog that back presses and outside touches cannot dismiss while it downloads
 * a package from the URL in EXTRA_DOWNLOAD_URI into update.apk in the app cache. It then hands the
 * file to the system installer. A worker thread streams the body in 8 KB chunks and posts each
 * running byte count, with the total, to a main-thread handler that updates the bar and texts.
 * When the stream ends, or on IOException, the worker posts back to the main thread to start the
 * install intent if one was built, and then finishes.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.files.FileUriHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadingActivity extends Activity {
    private ProgressBar progressBar = null;
    private TextView downloadSizeText = null;
    private TextView percentText = null;
    /**
     * Created during field initialization on the main thread. Message code 100 carries downloaded
     * bytes in arg1 and the total in arg2.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100){
                int downSize = msg.arg1;
                int totalsize = msg.arg2;
                // getContentLength returns -1 when the length is unknown; in that case, and before
                // any bytes arrive, the display is left unchanged.
                if (totalsize <= 0 || downSize <= 0) {
                    return;
                }
                progressBar.setMax(totalsize);
                progressBar.setProgress(downSize);
                downloadSizeText.setText((downSize / 1000) + "/" + (totalsize / 1000) + "K");
                // The multiplication is done in long so byte counts above about 21 MB do not
                // overflow int. Example: 512000 of 2048000 bytes gives 51200000 / 2048000 = 25%,
                // shown as 512/2048K.
                long percent = downSize * 100L;
                percent /= totalsize;
                percentText.setText(percent + "%");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.ac_downloading);
        progressBar = (ProgressBar) findViewById(R.id.pb_downloading);
        downloadSizeText = (TextView) findViewById(R.id.tv_download_size);
        percentText = (TextView) findViewById(R.id.tv_percent_size);
        final String uri = getIntent().getStringExtra("EXTRA_DOWNLOAD_URI");
        if (TextUtils.isEmpty(uri)) {
            // An empty or missing URL ends the whole app process, not just this screen.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        // Each download overwrites the same cache file.
        final File apk = new File(getCacheDir(), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent install = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                    try {
                        int total = conn.getContentLength();
                        int size = 0;
                        InputStream in = conn.getInputStream();
                        try {
                            OutputStream out = new FileOutputStream(apk);
                            try {
                                byte[] buffer = new byte[8192];
                                // read returns -1 at end of stream, which ends the loop.
                                for (int n; (n = in.read(buffer)) > 0; ) {
                                    out.write(buffer, 0, n);
                                    size += n;
                                    handler.obtainMessage(100, size, total).sendToTarget();
                                }
                            } finally {
                                // The nested finally blocks close the output, then the input, then
                                // the connection, even when a read or write fails.
                                out.close();
                            }
                        } finally {
                            in.close();
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // the downloaded package goes to the system installer
                    install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileUriHelper.getSafeUri(DownLoadingActivity.this, apk),
                                    "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // install stays null after an IOException, so the UI thread only finishes.
                final Intent done = install;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done != null) {
                            startActivity(done);
                        }
                        finish();
                    }
                });
            }
        }).start();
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
