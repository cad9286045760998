/*
 * Registers a company account with the server in the background and reports the outcome on the UI
 * thread. onPreExecute shows a progress dialog, doInBackground hands off to
 * registerCorpInBackground, which calls regOpenCorp and turns the outcome into an integer code,
 * and onPostExecute passes that code to showResult. showResult closes the dialog and either gives
 * the callback the returned company id or shows a toast. The corpId field carries the server reply
 * from the worker thread to showResult.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.widget.ProgressDialogCompat;

public class RegisterCorpTask extends AsyncTask {
    private Context context = null;

    private String verifyToken = null;
    private String accountId = null;
    private String mobileNo = null;
    private String areaCode = null;

    private String userName = null;
    private String companyName = null;
    private String password = null;
    private int planCount;

    /**
     * Written on the worker thread and read in showResult on the UI thread; AsyncTask runs
     * onPostExecute after doInBackground, so the value is in place by then.
     */
    private String corpId = null;

    private RegisterCorpCallback callback = null;
    private ProgressDialogCompat progressDialog = null;

    public interface RegisterCorpCallback {
        void onServerOk(String corpId);
    }

    public RegisterCorpTask(Context context, String verifyToken, String accountId,
                            String mobileNo, String areaCode, String userName,
                            String companyName, String password, int planCount, RegisterCorpCallback callback) {
        this.context = context;
        this.accountId = accountId;
        this.mobileNo = mobileNo;
        this.areaCode = areaCode;
        this.verifyToken = verifyToken;
        this.userName = userName;
        this.companyName = companyName;
        this.password = password;
        this.planCount = planCount;
        this.callback = callback;
    }

    /**
     * Runs on the worker thread. Returns 1 without calling the server when there is no connection,
     * the server's code when regOpenCorp throws BaseException, and 0 after a successful call; only
     * the 0 path sets corpId.
     */
    protected Integer registerCorpInBackground(Integer... params) {
        if (CardUtils.isConnectOk(context)) {
            try {
                String lang = CardUtils.getLang();
                String address = BcrApplication.CLIENT_APP;
                // The reply is kept in a field rather than returned, because the return value
                // carries the status code.
                corpId = MainApplication.getCCSApi().regOpenCorp(verifyToken, accountId, mobileNo,
                        areaCode, userName, companyName, lang, password, address, BcrApplication.Vendor_Id, planCount);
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

        // Only 0 reaches the callback; codes 1, 111, 262 and 263 show a toast, and any other code
        // just closes the dialog with no message.
        if (retCode == 0) {
            if (callback != null) {
                callback.onServerOk(corpId);
            }
        } else if (retCode == 1) {
            Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_LONG).show();
        } else if (retCode == 111) {
            Toast.makeText(context, R.string.c_title_validate_failed, Toast.LENGTH_LONG).show();
        } else if(retCode == 262) {
            // For 262 and 263 the toast text is the bare number, e.g. "262", built by string
            // concatenation.
            Toast.makeText(context, "" + retCode, Toast.LENGTH_LONG).show();
        } else if(retCode == 263) {
            Toast.makeText(context, "" + retCode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // The cast needs execute to be given an Integer array, as callers do with new Integer[0];
        // execute with no arguments would pass an Object array and throw ClassCastException.
        return registerCorpInBackground((Integer[]) params);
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
