/*
 * Requests a registration verification code for a mobile number in the background and reports back
 * on the UI thread. onPreExecute shows the progress dialog, sendCodeInBackground calls sendVCode
 * with the fixed type "register" and returns a status code, and showResult closes the dialog and
 * calls the callback on success or shows a toast.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.widget.ProgressDialogCompat;

public class SendVCodeTask extends AsyncTask {
    private Context context = null;
    private String accountId = null;
    private String mobileNo = null;
    private String areaCode = null;
    private SendVCodeCallback callback = null;
    private ProgressDialogCompat progressDialog = null;

    public interface SendVCodeCallback {
        void onServerOk(int type);
    }

    public SendVCodeTask(Context context, String accountId, String mobileNo, String areaCode, SendVCodeCallback callback) {
        this.accountId = accountId;
        this.mobileNo = mobileNo;
        this.areaCode = areaCode;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Returns 1 with no server call when offline, the BaseException code when sendVCode throws,
     * and 0 otherwise; the language is read before the connectivity check, so it is computed even
     * when offline.
     */
    protected Integer sendCodeInBackground(Integer... params) {
        String lang = CardUtils.getLang();
        if (CardUtils.isConnectOk(context)) {
            try {
                String type = "register";
                MainApplication.getCCSApi().sendVCode(type, accountId, mobileNo, areaCode, lang);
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

        // Anything thrown while handling the result, including from the callback, is printed and
        // dropped, so it never propagates out of onPostExecute.
        try {
            // The callback is only reached with 0. Codes other than 0, 1 and 211 only close the
            // dialog.
            if (retCode == 0) {
                if (callback != null) {
                    callback.onServerOk(retCode);
                }
            } else if (retCode == 1) {
                Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_LONG).show();
            } else if (retCode == 211) {
                Toast.makeText(context, R.string.c_msg_send_sms_error_211, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // The cast needs execute to be given an Integer array, such as new Integer[0].
        return sendCodeInBackground((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogCompat(context);
        }
        progressDialog.show();
    }
}
