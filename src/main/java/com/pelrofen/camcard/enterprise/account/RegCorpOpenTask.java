/*
 * AsyncTask that registers and opens a company account through regOpenCorp, showing a progress
 * dialog while it runs. doInBackground returns a status code: 0 on success, 1 when there is no
 * network, otherwise the code from the BaseException. onPostExecute closes the dialog and maps
 * that status to the callback, which gets the login token, or to a toast. Status codes other than
 * 0, 1, 111, 262 and 263 give no feedback.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.exception.BaseException;

public class RegCorpOpenTask extends AsyncTask<Integer, Integer, Integer> {
    private static final String TAG = "VerifyVCodeTask";

    private String mEmail = null;
    private String mMobile = null;
    private String mAreaCode = null;
    private String mToken = null;
    private String mUserName = null;
    private String mCorpName = null;
    private String mPassWord = null;
    /**
     * Written by doInBackground and read by onPostExecute. It stays null if regOpenCorp throws.
     */
    private String mLoginToken = null;

    private Context mContext = null;
    private ProgressDialogCompat mDialog = null;
    private OnRegCorpOpenCallBack mCallBack = null;

    public RegCorpOpenTask(Context ctx, String token, String email,
            String mobile, String area_code, String user_name,
            String crop_name, String pwd, OnRegCorpOpenCallBack callBack) {
        mContext = ctx;
        mEmail = email;
        mMobile = mobile;
        mAreaCode = area_code;
        mToken = token;
        mUserName = user_name;
        mCorpName = crop_name;
        mPassWord = pwd;
        mCallBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        // Created once with the constructor's context, so calling onPreExecute again reuses the
        // same dialog.
        if (mDialog == null) {
            mDialog = new ProgressDialogCompat(mContext);
        }
        mDialog.show();
    }

    @Override
    protected Integer doInBackground(Integer... arg0) {
        Integer type = 0;
        // Connectivity is checked first, so no API call is made offline and status 1 leads to the
        // network-error toast.
        if (!CardUtils.isConnectOk(mContext)) {
            type = 1;
            return type;
        }
        try {
            String lang = CardUtils.getLang();
            String clientApp = MainApplication.CLIENT_APP;
            mLoginToken = MainApplication.getCCSApi().regOpenCorp(mToken,
                    mEmail, mMobile, mAreaCode, mUserName, mCorpName, lang,
                    mPassWord, clientApp, MainApplication.Vendor_Id, 0);
        } catch (BaseException ex) {
            ex.printStackTrace();
            // The server's error code becomes the status that onPostExecute switches on; for
            // example, 111 shows the validation-failed toast.
            type = ex.code;
        }
        return type;
    }

    @Override
    protected void onPostExecute(Integer type) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (type == 0) {
            if (mCallBack != null) {
                mCallBack.onServerOk(mLoginToken);
            }
        } else if (type == 1) {
            Toast.makeText(mContext, R.string.c_global_toast_network_error,
                    Toast.LENGTH_LONG).show();
        } else if (type == 111) {
            Toast.makeText(mContext, R.string.c_title_validate_failed,
                    Toast.LENGTH_LONG).show();

        } else if (type == 262) {
            // For 262 and 263 the toast text is only the numeric code.
            Toast.makeText(mContext, "" + type, Toast.LENGTH_LONG).show();
        } else if (type == 263) {
            Toast.makeText(mContext, "" + type, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called only on status 0, with the token from regOpenCorp. Nothing is reported through it on
     * any failure.
     */
    public interface OnRegCorpOpenCallBack {
        void onServerOk(String logintoken);
    }
}
