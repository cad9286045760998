/*
 * Maps an integer error code to a localized message string read from the given context's
 * resources; every path overwrites the initial empty value.
 */
package com.pelrofen.camcard.fragment;

import android.content.Context;

import com.pelrofen.camcard.R;

public class ErrorMessageUtils {

    public static String getTSMsg(int errCode, Context context){
        String msg = "";
        switch (errCode){
            case 103:
                msg = context.getString(R.string.c_msg_pwd_error);
                break;
            case 201:
                msg = context.getString(R.string.c_globat_email_not_reg);  
                break;
            case 203:
                msg = context.getString(R.string.c_msg_account_not_active);
                break;
            case 205:
                msg = context.getString(R.string.c_msg_account_disable);
                break;
            case 206:
                msg = context.getString(R.string.msg_account_pwd_not_match);
                break;
            case 208:
                msg = context.getString(R.string.c_msg_old_pwd_error);
                break;
            case 500:
                msg = context.getString(R.string.c_sync_msg_server_unavail);
                break;
            // Both -100 and -200 share the network-error string, and so does any code without its
            // own case, through default; an unknown code never yields a message of its own.
            case -100:
            case -200:
                msg = context.getString(R.string.c_global_toast_network_error);
                break;
            default:
                msg = context.getString(R.string.c_global_toast_network_error);
                break;
        }
        return msg;
    }
}
