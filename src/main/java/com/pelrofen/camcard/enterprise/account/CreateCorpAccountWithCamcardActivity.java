/*
 * Signs a user in with an existing account and routes them according to the server's answer. The
 * email field draws suggestions from the Accounts provider and, once GET_ACCOUNTS is granted, from
 * the phone's own addresses; typing "@" swaps in domain completions. The login button validates
 * both fields and runs CorpLoginTask, which logs in through TianShuAPI and runs a token check off
 * the main thread. Its integer result then picks a dialog, a toast or the CompleteInfoActivity
 * screen. Confirming the success dialog starts a second login through
 * LoginAccountFragment.LoginTask, which opens MainFrameActivity when it completes.
 */
package com.pelrofen.camcard.enterprise.account;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.provider.CamCardContract.Accounts;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.TianShuException;

import app.files.PermissionUtils;
import app.address.EmailFormatter;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import java.util.ArrayList;

public class CreateCorpAccountWithCamcardActivity extends ActionBarActivity implements View.OnClickListener, TextWatcher{
    /**
     * Keys under which the token and credentials are forwarded to CompleteInfoActivity when the
     * login result is 262.
     */
    public static final String EXTRA_LOGIN_TOKEN = "EXTRA_LOGIN_TOKEN";
    public static final String EXTRA_LOGIN_ACCOUNT = "EXTRA_LOGIN_ACCOUNT";
    public static final String EXTRA_LOGIN_PASSWORD = "EXTRA_LOGIN_PASSWORD";

    private AutoCompleteTextView emailInput;
    private EditText passwordInput;
    /**
     * Read from the launching intent in onCreate, 0 when the extra is absent, and passed on
     * unchanged to CompleteInfoActivity.
     */
    private int corpPlanCount;

    /**
     * Null until loadPhoneEmails runs; loadEmailSuggestions then appends provider names into this
     * same list rather than a copy.
     */
    ArrayList phoneEmails;

    /**
     * Snapshot of all known addresses used as the default dropdown; stays null while no address
     * has been found.
     */
    private String[] emailHistory;
    /**
     * True while the dropdown shows emailHistory and false after domain completions replace it, so
     * afterTextChanged rebuilds an adapter only when the mode changes.
     */
    private boolean showingDefaultList = true;

    /**
     * Reached from the btn_find_pwd button.
     */
    private void openWebDataPage() {
        Intent intent = new Intent(this, ShowWebDataActivity.class);
        intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_PWD);
        startActivity(intent);
    }

    private void loadEmailSuggestions() {
        ArrayList emailList = phoneEmails == null ? new ArrayList() : phoneEmails;
        Cursor cursor = getContentResolver().query(Accounts.CONTENT_URI,
                                                new String[]{
                                                        "account_name",
                                                },
                                                null,
                                                null,
                                                null);
        // A null cursor leaves only the phone addresses.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String email = cursor.getString(0);
                if (!TextUtils.isEmpty(email) && !emailList.contains(email)) {
                    emailList.add(email);
                }
            }
            cursor.close();
        }
        // 登录框记住输入邮件
        if (emailList.size() > 0) {
            // With an empty list, emailHistory and the adapter keep whatever they held before.
            final int size = emailList.size();
            emailHistory = new String[size];
            for (int i = 0; i < size; i ++) {
                emailHistory[i] = (String) emailList.get(i);
            }

            CCEUtils.initAutoCompleteAdapterList(this, emailInput, emailHistory);
        }
    }

    private void initViews() {
        emailInput = (AutoCompleteTextView) findViewById(R.id.login_email);
        passwordInput = (EditText) findViewById(R.id.login_pwd);
        CheckBox showPwd = (CheckBox) findViewById(R.id.checkBox_show_pwd);
        showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The caret position is saved first and restored after the input-type switch, so
                // toggling visibility does not move it.
                int selectionStart = CreateCorpAccountWithCamcardActivity.this.passwordInput.getSelectionStart();
                CreateCorpAccountWithCamcardActivity.this.passwordInput.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                CreateCorpAccountWithCamcardActivity.this.passwordInput.setSelection(selectionStart);
            }
        });
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.btn_find_pwd).setOnClickListener(this);

        // Request code 123 must match the check in onRequestPermissionsResult, which loads the
        // phone addresses once access is granted.
        PermissionUtils.checkPermission(this, Manifest.permission.GET_ACCOUNTS, 123, true,
                getString(R.string.cc659_open_contacts_permission_warning));
        // The first load runs before any permission result, so at this point only provider
        // accounts can appear.
        loadEmailSuggestions();

        emailInput.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        final String keyWord = emailInput.getText().toString();
        if (keyWord != null) {
            final int length = keyWord.length();

            if (length > 0) {
                if (keyWord != null && keyWord.contains("@")) {
                    if ("@".equals(keyWord.subSequence(length-1, length))) {
                        ArrayAdapter<String> adapter= new ArrayAdapter<>(CreateCorpAccountWithCamcardActivity.this,
                                android.R.layout.simple_list_item_1, EmailFormatter.getFormatedEmails(keyWord));
                        emailInput.setAdapter(adapter);
                        showingDefaultList = false;
                    }
                } else if (!showingDefaultList && emailHistory != null) {
                    ArrayAdapter<String> adapter= new ArrayAdapter<>(CreateCorpAccountWithCamcardActivity.this,
                            android.R.layout.simple_list_item_1, emailHistory);
                    emailInput.setAdapter(adapter);
                    showingDefaultList = true;
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    void loadPhoneEmails() {
        // Called only after GET_ACCOUNTS is granted; the list it returns becomes the base that
        // provider accounts are added to.
        phoneEmails = CardUtils.getPhoneEmail(this);
        loadEmailSuggestions();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.login_btn) {
            // Both values are trimmed before validation, so surrounding spaces never reach the
            // server.
            String emal = emailInput.getText().toString().trim();
            String pwd = passwordInput.getText().toString().trim();

            // The account must look like either an email or a possible phone number. Failing
            // either check focuses the field, shows the error and starts no task.
            if (!CardUtils.isEmailFormated(emal) && !CardUtils.isPossiablePhoneFormated(emal)) {
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.c_login_username_form_error));
                return;
            }
            if (!CardUtils.isPasswordsFormated(pwd)) {
                passwordInput.requestFocus();
                passwordInput.setError(getString(R.string.pwd_format_wrong));
                return;
            }
            // The account and password arrive in the task as params[0] and params[1].
            new CorpLoginTask(this).execute(emal, pwd);

        } else if(id == R.id.btn_find_pwd) {
            openWebDataPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_corp_account_with_camcard);
        initViews();

        Intent intent = getIntent();
        // Read after initViews; this only matters once a login result comes back.
        corpPlanCount = intent.getIntExtra("EXTRA_CORP_REGISTER_PLAN_COUNT",0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled; a denial leaves the provider-only suggestions in
        // place.
        if (requestCode == 123) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PermissionChecker.PERMISSION_GRANTED) {
                loadPhoneEmails();
            }
        }
    }

    /**
     * Result codes: 0 means success, 1 means no connectivity, 201 means a mobile number could not
     * be resolved, and any other value is an error code taken from a caught exception.
     * loginAccount and loginPassword are set in the background step and read later by
     * onLoginResult and the success dialog.
     */
    public class CorpLoginTask extends AsyncTask<String, String, Integer> {

        private ProgressDialogCompat progressDialog = null;
        private String loginAccount = null;
        private String loginPassword = null;
        private Context context;

        public CorpLoginTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is built once per task and made non-cancelable, so the user cannot leave
            // it while the login runs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(context);
                progressDialog.setMessage(context.getString(R.string.login_in));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return loginInBackground(params);
        }

        /**
         * Repeats the login through LoginAccountFragment's own task, with the same credentials and
         * client info. Only onLogin acts: it starts MainFrameActivity in a cleared task and
         * finishes this screen. Because verifying and onError are empty, a failure there leaves
         * the user on this screen.
         */
        private void loginWithFragment(String loginAccount, String loginPassword) {
            String client_info = "Android-" + android.os.Build.MODEL;
            String device_id = BcrApplication.TS_CLIENT_ID;
            String app_id = BcrApplication.CLIENT_APP;
            String[] mParams = {loginAccount, loginPassword
                    , client_info, device_id, app_id};
            LoginAccountFragment loginFragment = new LoginAccountFragment();
            loginFragment.setActivity(CreateCorpAccountWithCamcardActivity.this);
            // LoginTask is an inner class, so it is built from the fragment instance; setActivity
            // is called first to give that fragment an activity.
            LoginAccountFragment.LoginTask task = loginFragment.new LoginTask(CreateCorpAccountWithCamcardActivity.this);
            task.setLoginListener(new LoginAccountFragment.LoginListener() {
                @Override
                public void verifying() {

                }

                @Override
                public void onLogin() {
                    Intent intent = new Intent(CreateCorpAccountWithCamcardActivity.this, MainFrameActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("EXTRA_IS_FROM_COMPLETE_VERIFY", false);
                    intent.putExtra(LoginAccountActivity.EXTRA_GOMAIN, true);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onError() {

                }
            });
            task.execute(mParams);
        }

        protected Integer loginInBackground(String... params) {
            // Without connectivity it returns 1 before touching the credentials.
            if (!CardUtils.isConnectOk(context)) {
                return 1;
            }

            loginAccount = params[0];
            loginPassword = params[1];

            String client_info = "Android-" + Build.MODEL;
            String device_id = BcrApplication.TS_CLIENT_ID;
            String app_id = BcrApplication.CLIENT_APP;
            String account_type = "";
            String mToken = "";
            // Any "@" marks an email; everything else is treated as a mobile number.
            if (loginAccount.contains("@")) {
                account_type = "email";
            } else {
                // Numbers with a leading "0" are replaced by the mData of getMobileDetails. If
                // that is empty, or the account was empty to begin with, the task returns 201 and
                // no server call is made.
                if (loginAccount.startsWith("0")) {
                    loginAccount = CardUtils.getMobileDetails(context, loginAccount).mData;
                }
                if (TextUtils.isEmpty(loginAccount)) {
                    return 201;
                }
                account_type = "mobile";
            }
            try {
                // The queryUser result is passed as the last argument of login23, so that call
                // must come first.
                String email_vcode = TianShuAPI.getAccountAPI().queryUser(account_type, loginAccount);
                TianShuAPI.login23(loginAccount, loginPassword, client_info,
                        device_id, app_id, account_type, email_vcode);

                // The token is read from the user info that login23 has just filled.
                mToken = TianShuAPI.getUserInfo().getToken();

                // 登录完成之后做一次 token_check
                MainApplication.getCCSApi().tokenCheck(mToken, 0);
            } catch (TianShuException e) {
                e.printStackTrace();
                // Each of the three exception families maps to its own error code, and
                // onLoginResult compares that code against 262.
                return e.getErrorCode();
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            } catch (com.pelrofen.camcard.sales.api.exception.BaseException e) {
                e.printStackTrace();
                return e.code;
            }
            return 0;
        }

        protected void onPostExecute(final Integer errorCode) {
            onLoginResult(errorCode);
        }

        /**
         * A failing dismiss is only logged, so the result is still handled.
         */
        protected void onLoginResult(Integer errCode) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Success only offers a confirmation dialog; loginWithFragment runs when the user taps
            // its login button, and cancel does nothing further.
            if (errCode == 0) {
                new DialogHelper.AlertDialogBuilder(context)
                        .setTitle(R.string.remind_title)
                        .setMessage(R.string.ccb1_7_25)
                        .setPositiveButton(R.string.login_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                loginWithFragment(loginAccount, loginPassword);
                            }
                        })
                        .setNegativeButton(R.string.cancle_button, null)
                        .create()
                        .show();
            } else if (errCode == 1) {
                Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            } else if (errCode == 262) {
                // Code 262 opens CompleteInfoActivity with the plan count, the current token and
                // the credentials, then closes this screen.
                Intent intent = new Intent(context,CompleteInfoActivity.class);
                intent.putExtra("EXTRA_CORP_REGISTER_PLAN_COUNT",corpPlanCount);
                intent.putExtra(EXTRA_LOGIN_TOKEN,TianShuAPI.getUserInfo().getToken());
                intent.putExtra(EXTRA_LOGIN_ACCOUNT,loginAccount);
                intent.putExtra(EXTRA_LOGIN_PASSWORD,loginPassword);
                context.startActivity(intent);
                CreateCorpAccountWithCamcardActivity.this.finish();
            } else {
                // Every remaining code, including 201 and server errors, shows the same account
                // and password mismatch dialog.
                new DialogHelper.AlertDialogBuilder(context)
                        .setTitle(R.string.login_fail)
                        .setMessage(R.string.msg_account_pwd_not_match)
                        .setPositiveButton(R.string.ok_button, null)
                        .create()
                        .show();
            }
        }
    }
}
