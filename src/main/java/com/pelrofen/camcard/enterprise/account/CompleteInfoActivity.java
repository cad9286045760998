/*
 * Collects a name and a company, opens a corporate account with them, then logs in again and
 * restarts the login screen. The token, account, password and plan count all come from the
 * launching intent in onCreate. A click validates both fields and then runs OpenCorpTask. That
 * task calls openCorp off the UI thread, maps the outcome to an integer code, and on 0 starts a
 * LoginTask. The listener of that LoginTask replaces the whole task stack with
 * LoginAccountActivity.
 */
package com.pelrofen.camcard.enterprise.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.exception.BaseException;

public class CompleteInfoActivity extends ActionBarActivity implements View.OnClickListener {
    private EditText nameInput;
    private EditText companyInput;
    private String loginToken = null;
    private String loginAccount = null;
    private String loginPassword = null;
    /**
     * Defaults to 0 when the intent carries no plan count.
     */
    private int registerPlanCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_information);
        Intent intent = getIntent();
        loginToken = intent.getStringExtra("EXTRA_LOGIN_TOKEN");
        loginAccount = intent.getStringExtra("EXTRA_LOGIN_ACCOUNT");
        loginPassword = intent.getStringExtra("EXTRA_LOGIN_PASSWORD");
        registerPlanCount = intent.getIntExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", 0);
        initViews();
    }

    private void initViews() {
        nameInput = (EditText) findViewById(R.id.name_input_edit);
        companyInput = (EditText) findViewById(R.id.company_input_edit);
        findViewById(R.id.complete_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.complete_btn) {
            String name = nameInput.getText().toString().trim();
            String companyName = companyInput.getText().toString().trim();
            // Builds a comma-separated list of the empty fields for the required-fields message;
            // for example, both empty gives the name label, then ",", then the company label.
            StringBuilder errorMsgBuilder = new StringBuilder();
            if (TextUtils.isEmpty(name)) {
                errorMsgBuilder.append(getString(R.string.name));
            }
            if (TextUtils.isEmpty(companyName)) {
                if (errorMsgBuilder.length() > 0) {
                    errorMsgBuilder.append(",");
                }
                errorMsgBuilder.append(getString(R.string.company));
            }
            if (errorMsgBuilder.length() > 0) {
                DialogHelper.AlertDialogBuilder alertBuilder = new DialogHelper.AlertDialogBuilder(this);
                alertBuilder.setTitle(R.string.dlg_title)
                        .setMessage(getString(R.string.c_tips_required_fields,
                                errorMsgBuilder.toString())).setPositiveButton(
                                R.string.ok_button, null).create().show();
                return;
            }
            // The task reads the name as args[0] and the company as args[1].
            new OpenCorpTask(this).execute(name, companyName);
        }
    }

    /**
     * Result codes are 0 for success, 1 for no connection, and otherwise the code carried by the
     * thrown BaseException.
     */
    private class OpenCorpTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialogCompat progressDialog = null;
        private Context context;

        private OpenCorpTask(Context context){
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... args) {
            if(CardUtils.isConnectOk(context)) {
                String name = args[0];
                String companyName = args[1];
                try {
                    // Returning normally from the call is taken as success; only a BaseException
                    // yields a nonzero code.
                    MainApplication.getCCSApi().openCorp(loginToken, name, companyName, 1, BcrApplication.Vendor_Id, registerPlanCount);
                } catch (BaseException e) {
                    e.printStackTrace();
                    return e.code;
                }
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible during the
            // network call and is dismissed in onOpenCorpResult.
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(context);
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onOpenCorpResult(result);
        }

        protected void onOpenCorpResult(Integer errorCode) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only 0, 1 and 263 lead to a visible response; any other code just closes the dialog
            // and leaves the form open for another try.
            if (errorCode == 0) {
                startVerifyLogin();
            } else {
                if (errorCode == 1) {
                    Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_LONG).show();
                } else if (errorCode == 263) {
                    DialogHelper.AlertDialogBuilder alertBuilder = new DialogHelper.AlertDialogBuilder(context);
                    alertBuilder.setTitle(R.string.dlg_title).setMessage("").setPositiveButton(
                            R.string.ok_button, null).create().show();
                }
            }
        }

        /**
         * The fragment instance exists only to create its inner LoginTask, which needs an
         * enclosing instance; setActivity hands it this activity before the task runs.
         */
        private void startVerifyLogin() {
            String dev = "Android-" + Build.MODEL;
            String clientId = BcrApplication.TS_CLIENT_ID;
            String clientApp = BcrApplication.CLIENT_APP;
            LoginAccountFragment loginHelp = new LoginAccountFragment();
            loginHelp.setActivity(CompleteInfoActivity.this);
            LoginAccountFragment.LoginTask loginTask = loginHelp.new LoginTask(CompleteInfoActivity.this);

            loginTask.setLoginListener(new LoginAccountFragment.LoginListener() {
                @Override
                public void onLogin() {
                    Intent intent = new Intent(CompleteInfoActivity.this, LoginAccountActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every existing activity, so Back
                    // cannot return to this form after the login.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("EXTRA_IS_FROM_COMPLETE_VERIFY", true);
                    intent.putExtra("EXTRA_COMPANY_NAME",
                            companyInput.getText().toString().trim());
					intent.putExtra("EXTRA_GOMAIN", true);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onError() {
                }

                @Override
                public void verifying() {
                }
            });

            // The arguments go in this order: account, password, device label, client id and
            // client app, all taken from the intent or the application.
            loginTask.execute(loginAccount, loginPassword, dev, clientId, clientApp);
        }
    }
}
