/*
 * Builds a feedback message from the form and uploads it through TianShuAPI with the exported
 * event log archive attached. onClick checks the content, joins it with the hidden text and runs
 * upload on an AsyncTask, then shows a toast with the outcome. checkUploadLog runs the same upload
 * on a plain thread and clears its preference flag only after a successful send.
 */
package com.pelrofen.camcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import eventlog.EventLogger;

/**
 * Sends a message with the app's log archive to the feedback server. Contact-support callers give
 * a text to show (extra_contact_support_show_string) and one sent unseen after it
 * (extra_contact_support_hide_string); the account-cancellation request (is_written_off_msg)
 * starts with its own text. checkUploadLog sends the log that a crash asked to report.
 */
public class ReportLogActivity extends ActionBarActivity implements View.OnClickListener {
    private EditText contactInput;
    private EditText contentInput;
    private String hiddenText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_log);
        contactInput = (EditText) findViewById(R.id.report_log_contact);
        contentInput = (EditText) findViewById(R.id.report_log_content);
        findViewById(R.id.report_log_send).setOnClickListener(this);
        // The written-off text is set first, so when the intent carries both extras the shown
        // support text replaces it.
        if (getIntent().getBooleanExtra("is_written_off_msg", false)) {
            contentInput.setText(R.string.report_log_written_off_msg);
        }
        String shown = getIntent().getStringExtra("extra_contact_support_show_string");
        if (shown != null) {
            contentInput.setText(shown);
        }
        // Null when the caller gave no hidden text; onClick then sends the typed content alone.
        hiddenText = getIntent().getStringExtra("extra_contact_support_hide_string");
    }

    @Override
    public void onClick(View v) {
        // An empty contact is still sent: having no @, upload passes it as the phone number.
        final String contact = contactInput.getText().toString().trim();
        String content = contentInput.getText().toString().trim();
        // Empty or whitespace-only content stops here with an error on the field, and nothing is
        // sent.
        if (TextUtils.isEmpty(content)) {
            contentInput.setError(getString(R.string.report_log_empty));
            return;
        }
        // Example: content Hi and hidden text uid=5 are sent as Hi and uid=5 on two lines.
        final String message = hiddenText == null ? content : content + "\n" + hiddenText;
        // Exporting the archive and uploading it touch files and the network, so they run off the
        // UI thread; onPostExecute is back on it for the toast.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return upload(ReportLogActivity.this, contact, message, true);
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                Toast.makeText(ReportLogActivity.this, sent ? R.string.report_log_sent
                        : R.string.c_global_toast_network_error, Toast.LENGTH_LONG).show();
                // On failure the screen stays open with the typed text, so the user can try again.
                if (sent) {
                    finish();
                }
            }
        }.execute();
    }

    /** Uploads the message with the exported log archive; contact is an e-mail address or a phone number. */
    static boolean upload(Context context, String contact, String content, boolean userFeedback) {
        // A null path means no archive was exported; the feedback is then sent with a null stream.
        String path = EventLogger.exportZip(context, new byte[0]);
        InputStream stream = null;
        try {
            stream = path == null ? null : new FileInputStream(new File(path));
            boolean email = contact != null && contact.contains("@");
            TianShuAPI.uploadFeedback(email ? contact : null, email ? null : contact, content,
                    context.getString(R.string.report_log_title), context.getString(R.string.key_app_id),
                    context.getString(R.string.versionName), stream, true, false, userFeedback, 0);
            // Success means uploadFeedback returned without an IOException or TianShuException;
            // any other exception reaches the caller.
            return true;
        } catch (IOException | TianShuException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The archive stream is closed on every path; a failed close is only logged and does
            // not change the returned result.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Sends the log once a crash has set key_auto_log_upload_is_need, when a network is there. */
    public static void checkUploadLog(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns at once unless a crash set the flag and a network is available; the flag stays
        // set, so a later call tries again.
        if (!pref.getBoolean("key_auto_log_upload_is_need", false) || !CardUtils.isConnectOk(context)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The report title serves as the message body, no contact is given, and
                // userFeedback is false, unlike a send from onClick.
                if (upload(context, null, context.getString(R.string.report_log_title), false)) {
                    // The flag is cleared only after a successful upload, so a failed one is
                    // retried on the next check.
                    pref.edit().putBoolean("key_auto_log_upload_is_need", false).commit();
                }
            }
        }).start();
    }
}
