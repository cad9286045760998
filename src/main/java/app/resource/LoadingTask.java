/*
 * Runs work off the main thread behind a modal spinner dialog. onPreExecute shows the dialog on
 * the main thread, and doInBackground runs the callback's processDataInBackground on a worker
 * thread. onPostExecute then dismisses the dialog and passes the result to handleData on the main
 * thread. Subclasses can override processInBackground to replace the callback's work.
 */
package app.resource;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelrofen.widget.ProgressDialogCompat;

public class LoadingTask extends AsyncTask<Void, Void, Object> {
    private ProgressDialogCompat dialog;
    private Context context;
    private String message = "";

    private TaskCallback cb;

    public interface TaskCallback {
        Object processDataInBackground();

        void handleData(Object data);
    }

    /**
     * A null or empty message is replaced by the default loading string when the dialog is first
     * shown.
     */
    public LoadingTask(Context c, TaskCallback cb, String message) {
        this.context = c;
        this.cb = cb;
        this.message = message;
    }

    private void dismissDialog() {
        if (dialog != null) {
            try {
                // Exceptions from dismiss are printed and dropped, so handleData still runs.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        return processInBackground(params);
    }

    @Override
    protected void onPostExecute(Object data) {
        dismissDialog();

        if (cb != null)
            cb.handleData(data);
    }

    @Override
    protected void onPreExecute() {
        showDialog();
    }

    private void showDialog() {
        // The dialog is built once and reused, so a later show keeps the first message.
        if (dialog == null) {
            dialog = new ProgressDialogCompat(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);

            if (TextUtils.isEmpty(message))
                message = context.getString(StringResources.a_global_msg_loading);

            dialog.setMessage(message);
        }

        dialog.show();
    }

    protected Object processInBackground(Void... params) {

        if (cb != null)
            return cb.processDataInBackground();

        return null;
    }

}
