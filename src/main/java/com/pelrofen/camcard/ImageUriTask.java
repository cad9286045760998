/*
 * AsyncTask that turns the Uri passed as the first execute argument into a file path with
 * CardUtils.getGoogleImagePath on a background thread. Back on the main thread it dismisses any
 * progress dialog and passes the path to the registered listener. The dialog is shown only when
 * the context is an Activity.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelrofen.widget.ProgressDialogCompat;

public class ImageUriTask extends AsyncTask {

    private ProgressDialogCompat progressDialog;

    private Context context;

    public ImageUriTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Object... args) {
        // Only args[0] is read, and it must be a Uri or the cast throws.
        Uri imageUri = (Uri) args[0];
        String path;
        path = CardUtils.getGoogleImagePath(context, imageUri);
        return path;
    }

    protected void deliverResult(String path) {
        super.onPostExecute(path);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A listener set after the task completes never receives the path.
        if (onGetImageListener != null) {
            onGetImageListener.onGet(path);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        if (context instanceof Activity) {
            progressDialog = new ProgressDialogCompat(context);
            progressDialog.show();
        }
        super.onPreExecute();
    }

    private OnGetImageListener onGetImageListener;

    public interface OnGetImageListener {
        public void onGet(String path);
    }

    public void setOnGetImageListener(OnGetImageListener onGetImageListener) {
        this.onGetImageListener = onGetImageListener;
    }

}
