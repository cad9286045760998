/*
 * Lets a signed-in user change the account password. onConfirm checks the typed old password
 * against the stored one and checks the new one's length. ChangePwdTast then changes the password
 * on the server, logs in again with it, and saves it locally through savePassword. The task's
 * result code chooses the outcome: 0 closes the screen, -1 from savePassword shows nothing, 206
 * opens the login screen, and other codes show the getTSMsg text in the error dialog inherited
 * from BaseActivity.
 */
package com.pelrofen.tsapp;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.crypto.CryptoUtil;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;

public class ChangePasswordActivity extends BaseActivity {
    EditText mBoxOldPwd;
    EditText mBoxNewPwd;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.change_pwd);
        Logger.print(1124);
        mBoxOldPwd = (EditText)findViewById(R.id.box_old_pwd);
        mBoxNewPwd = (EditText)findViewById(R.id.box_new_pwd);
        	
        CheckBox checkBox_showpwd = (CheckBox)findViewById(R.id.checkBox_show_pwd);
        checkBox_showpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked shows both fields as plain text; unchecked adds the password variation
				// so the characters are masked.
				mBoxNewPwd.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mBoxOldPwd.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});
    }
       
    public void onConfirm(View v) {
        String oldpwd = mBoxOldPwd.getText().toString();
        String newpwd = mBoxNewPwd.getText().toString();
        BcrApplication.AccountState as = ((BcrApplication)getApplication()).getCurrentAccount();
        String pwd = as.getPwd();
        String name = as.getEmail();
        String appid = BcrApplication.TS_CLIENT_ID;
        String secret = BcrApplication.CLIENT_APP;
        try {
            // The stored password is decrypted with the account email as key; if decryption
            // throws, pwd keeps the stored form as read.
            pwd = CryptoUtil.decrypt(name, pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The old password must be non-empty and match the stored one exactly before the length
        // rule is checked. A new password needs at least 6 characters, so "abc12" is rejected.
        if (TextUtils.isEmpty(oldpwd) || !oldpwd.equals(pwd) ) {
            Toast.makeText(this, R.string.c_msg_old_pwd_error, Toast.LENGTH_SHORT).show();
            return;
        } else if (newpwd == null || newpwd.length() < 6) {
            Toast.makeText(this, R.string.pwd_format_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        ChangePwdTast task = new ChangePwdTast();
    	// Arguments go in the fixed order doInBackground reads them by index: email, old password,
    	// new password, app id, secret.
    	task.execute(name, oldpwd, newpwd, appid, secret);
    }
    
    class ChangePwdTast extends AsyncTask<String, Integer, Integer> {
 
        @Override
        protected void onPreExecute() {
            // Uses the single-argument form, which shows DIG_PROGRESS; onPostExecute dismisses
            // that same id.
            showProgressDialog(getString(R.string.c_changepwd_msg_changing));
        }
        
        @Override
        protected Integer doInBackground(String... params) {
            String email = params[0];
            String old_pwd = params[1];
            String new_pwd = params[2];
            String appid = params[3];
            String secret = params[4];
            // 0 means every step succeeded. A TianShuException replaces it with the server's error
            // code, and savePassword can set -1.
            int errCode = 0;
            try {
                
                String userID = TianShuAPI.getUserInfo().getUserID();
                // The password is changed first, then a fresh login is made with the new one, and
                // only after both succeed is it saved locally. An exception at any step skips
                // every later step.
                TianShuAPI.modifyPassword2(old_pwd, new_pwd, userID);
                String type = "email";
                // An account name without "@" is sent to login2 with the login type "mobile"
                // instead of "email".
                if (!email.contains("@")) {
                    type = "mobile";
                }
                TianShuAPI.login2(email, new_pwd, "Android-" +  Build.MODEL,
						appid, secret, type, userID);
                errCode = savePassword(email, new_pwd);
            } catch (TianShuException e) {
                e.printStackTrace();
                logger.error("ChangePwdTast", e);
                errCode = e.getErrorCode();
            }
            return errCode;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            try {
                 // dismissDialog throws if that dialog was never shown with showDialog, so the
                 // exception is caught and the result is still handled.
                 dismissDialog(DIG_PROGRESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
              if (result == 0) {
                      Toast.makeText(getBaseContext(), R.string.c_changepwd_toast_success, Toast.LENGTH_SHORT).show();
                      ChangePasswordActivity.this.finish();
              } else if (result == -1) {
                  // local password could not be saved; nothing is shown
              } else if (result == 103){
                  showErrorDialog(getTSMsg(result));
              } else if (result == 208) {
                  showErrorDialog(getTSMsg(result));
              } else if (result == 206) {
                  // 206 sends the user to sign in again instead of showing a message, starting
                  // LoginAccountActivity for a result with request code 0, a forward extra and a
                  // dedicated action.
                  Intent i = new Intent(ChangePasswordActivity.this,  LoginAccountActivity.class);
                  i.putExtra("forward", LoginAccountActivity.class);
                  i.setAction("com.pelrofen.camcard.LOGIN_CHANGE_PWD");
                  ChangePasswordActivity.this.startActivityForResult(i, 0);
              }else {
                  showErrorDialog(getTSMsg(result));
              }
             
        };
    }
    
    /**
     * Stores the password, encrypted with the email as key, in the account row whose account_name
     * equals email, then refreshes the application's current account. Returns 0 only when exactly
     * one row was updated; no matching row or several rows give -1.
     */
    int savePassword(String email, String pwd) {
        String pwd1 = pwd;
        try {
            pwd1 = CryptoUtil.encrypt(email, pwd);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        ContentValues values = new ContentValues();
        values.put("account_pwd", pwd1);
        int ret = getContentResolver().update(CardContacts.Accounts.CONTENT_URI, values, "account_name=?", new String[] {
            email
        });
        ((BcrApplication)getApplication()).updateCurrentAccount();
        if (ret == 1) {
            return 0;
        }
        return -1;
    }
}
