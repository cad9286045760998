/*
 * Gives activities shared dialog handling. Numbered dialogs are built once in onCreateDialog and
 * refreshed in onPrepareDialog from message fields, which the show and set methods fill just
 * before calling showDialog. There are two progress dialogs: one without a bar, and a horizontal
 * one kept in mProgressDialog so updateProgress can move it. The error dialog takes its title,
 * text and button listener from fields. getTSMsg maps server error codes to user-facing strings.
 */
package com.pelrofen.tsapp;

import android.app.Dialog;
import android.content.DialogInterface;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

public class BaseActivity extends ActionBarActivity {
    protected static final int DIG_PROGRESS = 1;
    protected static final int DIG_ERROR = 2;
    protected static final int DIG_PROGRESS2 = 3;
    /**
     * Set only when the DIG_PROGRESS2 dialog is created and stays null otherwise, which is why
     * updateProgress checks it before use.
     */
    ProgressDialogCompat mProgressDialog;
    private String mProgressMessage;
    private String mErrorMessage;
    private String mErrorTitle;
    DialogInterface.OnClickListener mOnClickListener;
    private static final String TAG = "BaseActivity";
    Logger logger = Log4A.getLogger(TAG);

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIG_PROGRESS:
                ProgressDialogCompat ph = new ProgressDialogCompat(BaseActivity.this);
                ph.setCancelable(false);
                // Placeholder text; onPrepareDialog replaces it with mProgressMessage every time
                // the dialog is shown.
                ph.setMessage(getString(R.string.a_dialog_msg_downloading));
                dialog = ph;
                break;
            case DIG_ERROR:
                // The empty message is a placeholder; onPrepareDialog fills the title and message
                // and adds a negative button carrying mOnClickListener on each show.
                DialogHelper ad = new DialogHelper.Builder(this)
                        .setTitle(R.string.a_dialog_title_error).setMessage("")
                        .setPositiveButton(android.R.string.ok, null).create();
                dialog = ad;
                break;
            case DIG_PROGRESS2:
                mProgressDialog = new ProgressDialogCompat(BaseActivity.this);
                // 1 = horizontal progress bar
                mProgressDialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.a_dialog_msg_downloading));
                dialog = mProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIG_PROGRESS:
                ((ProgressDialogCompat) dialog).setMessage(mProgressMessage);
                break;
            case DIG_ERROR:
                DialogHelper ad = (DialogHelper) dialog;
                ad.setMessage(mErrorMessage);
                ad.setTitle(mErrorTitle);
                ad.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.ok),
                        mOnClickListener);
                break;
            case DIG_PROGRESS2:
                mProgressDialog.setMessage(mProgressMessage);
                // Resets the bar so a reopened dialog does not start at the value left from the
                // previous run.
                mProgressDialog.setProgress(0);
                break;
        }
    }

    protected void showProgressDialog(String Msg) {
        // Defaults to the DIG_PROGRESS dialog, which has no progress bar.
        showProgressDialog(Msg, true);
    }
    
    protected void showProgressDialog(String Msg, boolean isProgress) {
        mProgressMessage = Msg;
        // true selects DIG_PROGRESS; false selects DIG_PROGRESS2, the horizontal bar that
        // updateProgress drives with values from 0 to its max of 100.
        showDialog(isProgress ? DIG_PROGRESS : DIG_PROGRESS2);
    }
    
    protected void updateProgress(int progress) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
        }
    }
    
    protected void showErrorDialog(String title, String msg, DialogInterface.OnClickListener OnClickListener) {
        mErrorMessage = msg;
        // A null title leaves mErrorTitle as the previous call set it, so the dialog keeps showing
        // that older title.
        if (title != null) {
            mErrorTitle = title;
        }
        mOnClickListener = OnClickListener;
        showDialog(DIG_ERROR);
    }
    
    protected void showErrorDialog(String msg) {
        showErrorDialog(getString(R.string.dlg_title), msg);
    }
    
    protected void showErrorDialog(String title, String msg) {
        showErrorDialog(title, msg, null);
    }
    
    protected void setErrorMessage(String msg) {
        mErrorMessage = msg;
    }
    
    protected void setProgressMessage(String msg) {
        mProgressMessage = msg;
    }
    
    /**
     * Codes without their own case, including the listed negative ones, fall to the network error
     * string. 201 and 206 share one message, so 206 yields the msg_account_pwd_not_match text.
     */
    public String getTSMsg(int errorCode) {
        logger.debug("getTSMsg id=" + errorCode);
        String msg;
        switch (errorCode) {
            case 103:
                msg = getString(R.string.c_msg_pwd_error);
                break;
            case 205:
                msg = getString(R.string.c_msg_account_disable);
                break;
            case 201:  
            case 206:
                msg = getString(R.string.msg_account_pwd_not_match);
                break;
            case 208:
                msg = getString(R.string.c_msg_old_pwd_error);
                break;
            case 500:
                msg = getString(R.string.c_sync_msg_server_unavail);
                break;
            case -200:
            case -100:
            case -99:
            default:
                msg = getString(R.string.c_global_toast_network_error);
        }
        return msg;
    }
}
