/*
 * Asks the server to send an activation email for a new company account in the background, then
 * reacts on the UI thread. onPreExecute shows a progress dialog, sendEmailInBackground calls
 * sendActivateEmail and maps the outcome to a status code, and showResult closes the dialog and
 * picks one of the two callback methods, a toast, or nothing, depending on that code.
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
import android.text.TextUtils;
import com.pelrofen.widget.ProgressDialogCompat;

public class SendActivateEmailTask extends AsyncTask {
    private ProgressDialogCompat progressDialog = null;
    private Context context = null;
    private SendActivateEmailCallback callback = null;

    private String mobileNo = null;
    private String areaCode = null;
    private String countryCode = null;
    private String password = null;
    private String userName = null;
    private int corpPlanCount;

    public interface SendActivateEmailCallback {
        void onServerOk(int type);

        void onErrorRegisterForCorp();
    }

    public SendActivateEmailTask(Context context, String mobileNo, String areaCode,
                                 String countryCode, String userName, String password,
                                 int corpPlanCount, SendActivateEmailCallback callback) {
        this.context = context;
        this.mobileNo = mobileNo;
        this.areaCode = areaCode;
        this.countryCode = countryCode;
        this.userName = userName;
        this.password = password;
        this.corpPlanCount = corpPlanCount;
        this.callback = callback;
    }

    /**
     * Returns 1 when offline, the BaseException code when the server call throws, 263 when the
     * reply parses to that number, and 0 otherwise, including for an empty or null reply.
     */
    protected Integer sendEmailInBackground(Integer... params) {
        if (CardUtils.isConnectOk(context)) {
            try {
                String lang = CardUtils.getLang();
                String address = BcrApplication.CLIENT_APP;
                // The fixed argument 1, the language and the plan count are sent with the account
                // fields; the reply is a string that is read as a number below.
                String strCorpId = MainApplication.getCCSApi().sendActivateEmail(mobileNo, areaCode,
                        countryCode, userName, password, 1, lang, address, BcrApplication.Vendor_Id, corpPlanCount);

                // Only a reply equal to 263 changes the result: "263" returns 263, while "5" or an
                // empty string fall through to 0.
                if (!TextUtils.isEmpty(strCorpId)) {
                    Integer corpId = Integer.valueOf(strCorpId);
                    if (corpId == 263) {
                        return corpId;
                    }
                }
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

        if (retCode == 0) {
            if (callback == null) {
                return;
            }
            // onServerOk receives 0 here, since this branch is only taken when retCode is 0.
            callback.onServerOk(retCode);
        } else if (retCode == 1) {
            Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_LONG).show();
        } else if (retCode == 211) {
            Toast.makeText(context, R.string.c_msg_send_sms_error_211, Toast.LENGTH_LONG).show();
        } else if (retCode == 261) {
            // ignored
        } else if (retCode == 262) {
            // ignored
        } else if (retCode == 263) {
            // 263, whether parsed from the reply or carried by a BaseException, goes to
            // onErrorRegisterForCorp instead of a toast; codes not listed here only close the
            // dialog.
            if (callback == null) {
                return;
            }
            callback.onErrorRegisterForCorp();
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // The cast needs execute to be given an Integer array, such as new Integer[0].
        return sendEmailInBackground((Integer[]) params);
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
