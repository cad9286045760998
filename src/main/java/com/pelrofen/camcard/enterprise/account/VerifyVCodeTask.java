/*
 * Checks a registration SMS code against the server in the background and, on success, hands the
 * server's reply string to the callback. onPreExecute shows the progress dialog,
 * verifyInBackground calls verifyVCode with type "register" and stores the reply in
 * verifiedResult, and showResult closes the dialog and either calls the callback or shows a toast
 * or alert for the failure code.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;

public class VerifyVCodeTask extends AsyncTask {
    private Context context = null;
    private String accountId = null;
    private String mobileNo = null;
    private String areaCode = null;
    private String verifyCode = null;
    /**
     * Written on the worker thread and read in showResult on the UI thread; stays null unless
     * verifyVCode returns normally.
     */
    private String verifiedResult = null;
    private ProgressDialogCompat progressDialog = null;
    private VerifyVCodeCallback callback = null;

    public interface VerifyVCodeCallback {
        void onServerOk(String verifiedResult);
    }

    public VerifyVCodeTask(Context context, String accountId, String mobileNo, String areaCode, String verifyCode, VerifyVCodeCallback callback) {
        this.context = context;
        this.accountId = accountId;
        this.mobileNo = mobileNo;
        this.areaCode = areaCode;
        this.verifyCode = verifyCode;
        this.callback = callback;
    }

    /**
     * Returns 1 without contacting the server when offline, the BaseException code when
     * verifyVCode throws, and 0 after a successful call.
     */
    protected Integer verifyInBackground(Integer... params) {
        if (CardUtils.isConnectOk(context)) {
            try {
                String type = "register";
                verifiedResult = MainApplication.getCCSApi().verifyVCode(type, accountId, mobileNo, areaCode, verifyCode);
            } catch (BaseException exception) {
                exception.printStackTrace();
                return exception.code;
            }
        } else {
            return 1;
        }
        return 0;
    }

    protected void showResult(Integer retCode) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Only 0 calls the callback; 1 and 107 show toasts, 211 shows an alert, and any other code
        // only closes the dialog.
        if (retCode == 0) {
            if (callback != null) {
                callback.onServerOk(verifiedResult);
            }
        } else if (retCode == 1) {
            Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_LONG).show();
        } else if (retCode == 211) {
            // Built non-cancelable with a single button that has a null listener, so the user
            // closes it by pressing that button.
            new DialogHelper.AlertDialogBuilder(context)
                    .setTitle(R.string.ccb1_7_14)
                    .setMessage(R.string.ccb1_7_15)
                    .setPositiveButton(R.string.mycard_first_time_iknow, null)
                    .setCancelable(false)
                    .create().show();
        } else if (retCode == 107) {
            Toast.makeText(context, R.string.c_msg_error_validate_number, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // The arguments passed to execute are not used by the verification.
        return verifyInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background call, so the dialog covers the whole request
        // and is the first thing dismissed in showResult.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogCompat(context);
        }
        progressDialog.show();
    }
}
