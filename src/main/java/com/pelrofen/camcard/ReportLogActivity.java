package com.pelrofen.camcard;

import android.app.Activity;
import android.content.Context;

/**
 * The screen that sends the app's log files with a problem report (started from settings, help and
 * the card verification screens).
 */
public class ReportLogActivity extends Activity {

    /**
     * Called when the app comes to the foreground and when the network comes back: sends a log
     * upload left pending. Nothing in the code queues one, so there is nothing to send.
     */
    public static void checkUploadLog(Context context) {
        android.util.Log.i("ReportLogActivity", "checkUploadLog: nothing pending");
    }
}
