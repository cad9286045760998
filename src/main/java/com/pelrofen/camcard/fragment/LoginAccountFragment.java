package com.pelrofen.camcard.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import app.cytatia.CytaTiaUtil;
import app.address.EmailFormatter;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.mycard.SelectVerifyEmailActivity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.crypto.CryptoUtil;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.snslogin.AccessInfo;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tsapp.FindPasswordActivity;
import com.pelrofen.tsapp.IntroBenefitActivity;
import com.pelrofen.tsapp.RegisterAccountActivity;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GA_Consts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for clicks on the register, login and find-password buttons, and watches the email
 * field's text so it can swap the autocomplete list between saved accounts and email domain
 * suggestions.
 */
public class LoginAccountFragment extends Fragment implements
        View.OnClickListener, TextWatcher {

    private static final String EXTAR_FROM_LAUNCH = "LoginAccountFragment.from_launch";
    /**
     * Int extra on the launching intent, copied into mLoginFromType in onCreateView; when the
     * extra is missing the value is -1, which matches neither LOGIN_FROM_EXCHANGE nor
     * LOGIN_FROM_SYNC.
     */
    public static final String EXTRA_LOGIN_FROM = "LoginAccountFragment.Login_from";

    public static final int LOGIN_FROM_EXCHANGE = 0;
    public static final int LOGIN_FROM_SYNC = 1;

    /**
     * Static, so every instance and every LoginTask share it, and the last onCreateView to run
     * decides its value; before any onCreateView it is 0, which equals LOGIN_FROM_EXCHANGE.
     */
    private static int mLoginFromType = 0;

    private static final String TAG = "LoginAccountActivity";
    /**
     * Result codes that LoginTask can return; onPostExecute compares against them to pick the
     * failure dialog's title, and getErrorMessage compares against them to pick its text.
     */
    private static final int IS_ADMINISTRATOR = 276;
    private static final int SERVICE_EXPIRED = 275;
    private static final int DEVICE_PERMISSION = 278;

    /**
     * HTTP status codes that can come back as the result; 500 and 502 both map to the same
     * server_error message.
     */
    private static final int SERVER_ERROR_502 = 502;
    private static final int SERVER_ERROR_500 = 500;

    /**
     * Request codes passed to startActivityForResult; onActivityResult handles only
     * REQ_FACEBOOK_LOGIN and REQ_WEIBO_LOGIN by request code, while RES_FROM_PHONE is checked as a
     * result code under any request.
     */
    private static final int REQ_FROM_FIND_PWD = 100;
    private static final int REQ_FROM_REGISTER = 101;
    private static final int REQ_FACEBOOK_LOGIN = 102;
    private static final int REQ_WEIBO_LOGIN = 103;
    public static final int RES_FROM_PHONE = 200;
    private static final int REQ_AR_LOGIN = 104;
    private static final int REQ_EXCHANGE_LOGIN = 105;
    private static final int NOT_JOIN_CROP = 262;

    /**
     * When the hosting activity was started with this action, onCreateView locks the email field
     * and cancels the notification posted under the id R.string.app_name.
     */
    public static final String ACTION_RELOGIN = "com.pelrofen.camcard.RELOGIN";
    public static final String EXTRA_LOGIN_EMAIL = "com.pelrofen.camcard.Extra.email";
    /**
     * Result set in doInBackground when queryBasePermission returns false; getErrorMessage shows
     * the generic server_error text for it.
     */
    private static final int BASEPERMISSION_ERROR = -100;

    Logger logger = Log4A.getLogger("LoginAccountActivity");

    /**
     * Created only in onFacebook; onActivityResult calls authorizeCallback on it for
     * REQ_FACEBOOK_LOGIN, so that request code only arrives after onFacebook has run.
     */
    Facebook fb;

    /**
     * Callback run after a successful login; if nothing was set through setLoginListener by the
     * time go2Login runs, go2Login installs a default one that opens the main screen and finishes
     * the activity.
     */
    private LoginListener mLoginListener;
    private EditText pwdEditText;
    private AutoCompleteTextView emailEditText;

    /**
     * Raw text of both fields, captured at login click without trimming, so leading or trailing
     * spaces reach validation and the server.
     */
    private String mEmail;
    private String mPasswds;

    private View contentView;
    private boolean mIsFromIntroCard = false;

    private boolean mIsFromMycardBindEmail = false;
    private boolean mIsFromGo2MyCard = false;

    /**
     * Email passed in by the launching intent; when present it is placed in the field and the
     * field is made read-only.
     */
    private String mMyCardLoginEmail = null;
    private String mMyCardLoginPwd = null;

    /**
     * Default autocomplete entries built by initAutoCompleteAdapter; stays null when no emails
     * were found, and afterTextChanged then never restores a default list.
     */
    private String[] emailArray;
    /**
     * True while the email field shows the default list in emailArray and false while it shows
     * domain suggestions, so afterTextChanged swaps adapters only when the mode changes.
     */
    private boolean showDefaultAdapter = true;

    /**
     * Must be called before the user taps Login to take effect; go2Login only creates its default
     * listener when this field is still null.
     */
    public void setLoginListener(LoginListener loginListener) {
        mLoginListener = loginListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initAutoCompleteAdapter assigns emailEditText, so it has to run before any code below
        // touches that field.
        contentView = inflater.inflate(R.layout.login_account, container, false);

        contentView.findViewById(R.id.register_btn).setOnClickListener(this);
        contentView.findViewById(R.id.login_btn).setOnClickListener(this);
        contentView.findViewById(R.id.btn_find_pwd).setOnClickListener(this);

        initAutoCompleteAdapter();
        pwdEditText = (EditText) contentView.findViewById(R.id.login_pwd);

        // Prefills the email field with the current account's email and puts the cursor at its
        // end; a null account state or null email leaves the field empty.
        BcrApplication.AccountState accountState = ((BcrApplication) getActivity().getApplication())
                .getCurrentAccount();

        if (accountState != null) {
            String email = accountState.getEmail();

            if (email != null) {
                emailEditText.setText(email);
                emailEditText.setSelection(email.length());
            }
        }

        // A relogin keeps the account fixed to the one already in the field and clears the
        // notification that asked the user to log in again.
        String action = getActivity().getIntent().getAction();
        if (ACTION_RELOGIN.equals(action)) {
            emailEditText.setEnabled(false);
            NotificationManager nm = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(R.string.app_name);
        }
        
        // Read on every view creation, overwriting the static value left by any earlier instance.
        mLoginFromType = getActivity().getIntent().getIntExtra(EXTRA_LOGIN_FROM, -1);
        mIsFromIntroCard = getActivity().getIntent().getBooleanExtra(
                "EXTRA_FROM_INTRO",
                false);
        
        initTitleView();

        mIsFromMycardBindEmail = getActivity().getIntent().getBooleanExtra(
                "extra_from_bound_email",
                false);
        // When opened to bind an email to a my-card, registering from here is disabled.
        if (mIsFromMycardBindEmail) {
            contentView.findViewById(R.id.register_btn).setEnabled(false);
        }

        mMyCardLoginEmail = getActivity().getIntent().getStringExtra(
                "extra_login_email");
        if (mMyCardLoginEmail != null) {
            // 用邮箱登录
            emailEditText.setText(mMyCardLoginEmail);
            emailEditText.setEnabled(false);
            emailEditText.setFocusable(false);
        }

        // Read from the intent here but not consulted anywhere else in this fragment.
        mIsFromGo2MyCard = getActivity().getIntent().getBooleanExtra("extra_from_go2_mycard",
                false);

        // Registered after the setText calls above, so prefilling the field does not trigger
        // afterTextChanged and its adapter swap.
        emailEditText.addTextChangedListener(this);

        CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.checkBox_show_pwd);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // setInputType moves the cursor, so its position is saved first and restored
                // after; a cursor at index 4 stays at index 4 when the user toggles visibility.
                int index = pwdEditText.getSelectionStart();
                
                // Checked means plain visible text; unchecked adds the password variation, which
                // masks the characters.
                int inputType = arg1 ? InputType.TYPE_CLASS_TEXT :
                    (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pwdEditText.setInputType(inputType);
                pwdEditText.setSelection(index);
            }
        });
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While an account is still logged in the login button is disabled; nothing in this
        // fragment re-enables it.
        boolean islogout = CardUtils.isAccountLogOut(getActivity());
        if (!islogout) {
            contentView.findViewById(R.id.login_btn).setEnabled(false);
        }
    }

    /**
     * Builds the default email suggestions: device emails from CardUtils, followed by each
     * non-empty account_name from the Accounts table that is not already in the list, in cursor
     * order.
     */
    private void initAutoCompleteAdapter() {
        emailEditText = (AutoCompleteTextView) contentView.findViewById(R.id.login_email);
        final ArrayList<String> emailList = CardUtils.getPhoneEmail(getActivity());
        Cursor c = getActivity().getContentResolver().query(CardContacts.Accounts.CONTENT_URI, new String[] {
                    "account_name"
            }, null, null, null);
        // 将登录的邮箱
        if (c != null) {
            while (c.moveToNext()) {
                String email = c.getString(0);
                // contains keeps each address once, so an account name equal to a device email
                // does not appear twice.
                if (!TextUtils.isEmpty(email) && !emailList.contains(email)) {
                    emailList.add(email);
                }
            }
            c.close();
        }
        // 将生成的邮箱全亮加入
        if (emailList != null && emailList.size() > 0) {
            int size = emailList.size();
            emailArray = new String[size];

            for (int i = 0; i < size; i++) {
                emailArray[i] = emailList.get(i);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                     android.R.layout.simple_list_item_1, emailArray);
            emailEditText.setAdapter(adapter);
            emailEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // After a suggestion is picked, the cursor moves to the end of the inserted
                    // text so typing continues after it.
                    int index = emailEditText.getText().toString().length();
                    emailEditText.setSelection(index);
                }
            });
        }
    }

    private void initTitleView() {
    }

    /**
     * Uses the login button's window token to close the keyboard; getView must be non-null, which
     * holds for clicks after onCreateView.
     */
    private void hideSoftKeyBoard() {
        if (getActivity() != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                View view = getView();
                im.hideSoftInputFromWindow(view.findViewById(R.id.login_btn).getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the three buttons registered in onCreateView: register, login, and the
        // find-password chooser.
        int id = v.getId();
        if (id == R.id.register_btn) {
            GAUtil.trackEvent(getActivity(), "LoginAccountFragment", "click_register", "", 0L);
            go2Register();
            com.pelrofen.log.Logger.print(1135);
        } else if (id == R.id.login_btn) {
            // The keyboard is hidden before validation so any error set on a field is not covered
            // by it.
            hideSoftKeyBoard();
            go2Login();
            com.pelrofen.log.Logger.print(1136);
        } else if (id == R.id.btn_find_pwd) {
            go2FinePwd();
        }
    }

    /**
     * Starts Facebook authorization with the listed permissions and REQ_FACEBOOK_LOGIN; the result
     * comes back through onActivityResult, which forwards it to fb.authorizeCallback, and that
     * call then reaches the listener below.
     */
    public void onFacebook(View v) {
        fb = new Facebook("YOUR_FACEBOOK_APP_ID");

        fb.authorize(getActivity(), new String[] {
                "publish_stream", "email", "user_website",
                "user_work_history"
        }, REQ_FACEBOOK_LOGIN, new Facebook.DialogListener() {

            @Override
            public void onComplete(Bundle values) {
                logger.debug(" complete ");

                // expires_in arrives as a string and Long.valueOf requires it to be a decimal
                // number; for example "5183999" becomes 5183999L.
                long expires_time = Long.valueOf(values.getString("expires_in"));
                AccessInfo info = new AccessInfo(
                        values.getString("access_token"),
                        null,
                        expires_time);

                final LoginTask lt = new LoginTask(getActivity());
                lt.execute("facebook.com", info.getAccessToken());
            }

            @Override
            public void onFacebookError(FacebookError e) {
                logger.debug(" onFacebookError " + e);
            }

            @Override
            public void onError(DialogError e) {
                e.printStackTrace();
                logger.debug(" onError " + e);
            }

            @Override
            public void onCancel() {
                logger.debug(" onCancel ");
            }

        });
    }

    /**
     * Opens email password recovery; the field's trimmed text is passed on only when it contains
     * "@", so a phone number typed there is not forwarded.
     */
    private void go2FindPassword() {
        com.pelrofen.log.Logger.print(1137);
        Intent intent = new Intent(getActivity(), FindPasswordActivity.class);
        String email = emailEditText.getText().toString().trim();
        if (email.length() > 0 && email.contains("@")) {
            intent.putExtra("FindPasswordActivity.account", email);
        }
        startActivityForResult(intent, REQ_FROM_FIND_PWD);
    }

    /**
     * Opens RegisterAccountActivity in find-password mode; the untrimmed field text is forwarded
     * only when CardUtils considers it a possible phone number.
     */
    private void go2FindPwdByPhone() {
        Intent intent = new Intent(getActivity(), RegisterAccountActivity.class);
        intent.putExtra("RgisterAcccountActivity.findpwd", true);
        String phone = emailEditText.getText().toString();

        if (phone.length() > 0 && CardUtils.isPossiablePhoneFormated(phone)) {
            intent.putExtra("FindPasswordActivity.account", phone);
        }
        startActivityForResult(intent, REQ_FROM_FIND_PWD);
    }

    /**
     * Offers two choices, where index 0 is recovery by phone and index 1 is recovery by email;
     * each choice logs an event, opens the screen and dismisses the chooser.
     */
    protected void go2FinePwd() {
        String[] items = { getActivity().getString(R.string.c_find_pwd_by_phone),
                getActivity().getString(R.string.c_find_pwd_by_email) };
        DialogHelper dialog = new DialogHelper.Builder(getActivity())
                .setTitle(R.string.find_pwd_btn)
                .setItems(items,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    GAUtil.trackEvent(getActivity(), "LoginAccountFragment", "forgot_password",
                                            "use_phone_number", 0L);
                                    com.pelrofen.log.Logger.print(5037);
                                    go2FindPwdByPhone();
                                    dialog.dismiss();
                                } else if (which == 1) {
                                    GAUtil.trackEvent(getActivity(), "LoginAccountFragment", "forgot_password",
                                            "use_email", 0L);
                                    com.pelrofen.log.Logger.print(5038);
                                    go2FindPassword();
                                    dialog.dismiss();
                                }
                            }

                        }).create();

        dialog.show();
    }

    /**
     * Chooses how to open registration: a trimmed email containing "@" together with a non-empty
     * password goes to go2Register(email, pwd); otherwise text that CardUtils accepts as a phone
     * number goes to go2Register(mobile); anything else opens a blank registration.
     */
    protected void go2Register() {
        String email = emailEditText.getText().toString().trim();
        String pwd = pwdEditText.getText().toString().trim();

        if (email.length() > 0 && pwd.length() > 0 && email.contains("@")) {
            go2Register(email, pwd);
        } else {
            if (CardUtils.isPhoneFormated(email, getActivity())) {
                // The typed number is replaced by the mData value CardUtils derives from it before
                // it is handed to registration.
                email = CardUtils.getMobileDetails(getActivity(), email).mData;
                go2Register(email);
            } else {
                go2RegisterDirect();
            }
        }
    }

    /**
     * Registration prefilled with a phone number; fromLogin tells RegisterAccountActivity it was
     * opened from this screen.
     */
    private void go2Register(String mobile) {
        Intent intent = new Intent(getActivity(), RegisterAccountActivity.class);
        intent.putExtra("RegisterAccountActivity.fromLogin", true);
        intent.putExtra("RegisterAccountActivity.MOBILE", mobile);
        startActivityForResult(intent, REQ_FROM_REGISTER);
    }

    /**
     * Registration prefilled with an email and password, under the same request code, so both
     * variants come back through onActivityResult in the same way.
     */
    private void go2Register(String email, String pwd) {
        Intent intent = new Intent(getActivity(), RegisterAccountActivity.class);
        intent.putExtra("RegisterAccountActivity.fromLogin", true);
        intent.putExtra("RegisterAccountActivity.email", email);
        intent.putExtra("RegisterAccountActivity.pwd", pwd);
        startActivityForResult(intent, REQ_FROM_REGISTER);
    }

    public void go2IntroBenefit() {
        com.pelrofen.log.Logger.print(1138);
        Intent intent = new Intent(getActivity().getApplicationContext(), IntroBenefitActivity.class);
        startActivity(intent);
    }

    /**
     * Registration with no prefilled values; the registerMethod extra is set to 2.
     */
    private void go2RegisterDirect() {
        Intent intent = new Intent(getActivity(), RegisterAccountActivity.class);
        intent.putExtra("RegisterAccountActivity.registerMethod", 2);
        startActivityForResult(intent, REQ_FROM_REGISTER);
    }

    /**
     * Validates the fields before any network work: the account must pass CardUtils' email check
     * or its possible-phone check, then the password must pass isPasswordsFormated; the first
     * failing field gets an error and focus, and no task starts.
     */
    private void go2Login() {
        mEmail = emailEditText.getText().toString();
        mPasswds = pwdEditText.getText().toString();

        if (!CardUtils.isEmailFormated(mEmail) && !CardUtils.isPossiablePhoneFormated(mEmail)) {
            emailEditText.setError(getString(R.string.c_login_username_form_error));
            emailEditText.requestFocus();
            return;
        }

        if (!CardUtils.isPasswordsFormated(mPasswds)) {
            pwdEditText.setError(getString(R.string.pwd_format_wrong));
            pwdEditText.requestFocus();
            return;
        }
        BcrApplication.AccountState accountState = ((BcrApplication) getActivity().getApplication())
                .getCurrentAccount();
        accountState.getEmail();
        
        // Default listener, used only when none was set: unless this screen was opened from the
        // intro card, it opens the application's main class with EXTRA_AFTER_LOGIN; in every case
        // it then finishes the hosting activity.
        if (mLoginListener == null) {
            mLoginListener = new LoginListener() {

                @Override
                public void onLogin() {
                    if (!mIsFromIntroCard) {
                        Intent intent = new Intent(getActivity(),
                                ((BcrApplication) getActivity().getApplicationContext()).getMainClass());
                        intent.putExtra("EXTRA_AFTER_LOGIN", true);
                        startActivity(intent);
                    }
                    getActivity().finish();
                }
            };
        }

        GAUtil.trackEvent(getActivity(), "LoginAccountFragment", "log_in", "", 0L);
        com.pelrofen.log.Logger.print(5040);
        // Hands the raw field values and the listener to login, which runs the request in the
        // background.
        login(getActivity(), mEmail, mPasswds, mLoginListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Checked in doInBackground after the server login succeeds; returning false makes the task
     * return -100 without saving the account.
     */
    protected boolean queryBasePermission() {
        return true;
    }

    /**
     * Called from onPostExecute instead of the failure dialog when the result is
     * DEVICE_PERMISSION; its body is empty, so that result shows nothing.
     */
    public void showDevicePermission(final Context context) {
    }

    public void showNotJoinCropDialog(final Context context, final String mAccount, final String mPassword) {
    }

    /**
     * Maps a task result code to user text; any code not listed falls to the default
     * account/password mismatch message, for example 201, which doInBackground produces when no
     * user id is found for the account.
     */
    private static String getErrorMessage(int type, Context context) {

        CardUtils.debug(TAG, "getErrorMessage type-->" + type);
        String errorMsg = null;
        switch (type) {
            case SERVER_ERROR_500:
            case SERVER_ERROR_502: {
                errorMsg = context.getString(R.string.server_error);
                break;
            }
            case IS_ADMINISTRATOR: {
                errorMsg = context.getString(R.string.c_is_administrator_msg);
                break;
            }
            case SERVICE_EXPIRED: {
                errorMsg = context.getString(R.string.c_service_expired_msg);
                break;
            }
            case BASEPERMISSION_ERROR: {
                errorMsg = context.getString(R.string.server_error);
                break;
            }
            case NOT_JOIN_CROP: {
                errorMsg = context.getString(R.string.msg_account_not_join_crop);
                break;
            }
            case DEVICE_PERMISSION: {
                errorMsg = context.getString(R.string.c_device_permission);
                break;
            }
            // -99 is what doInBackground returns when CardUtils reports no network connection.
            case -99: {
                errorMsg = context.getString(R.string.c_global_toast_network_error);
                break;
            }
            case -200: {
                errorMsg = context.getString(R.string.c_global_toast_network_error);
                break;
            }
            default:
                errorMsg = context.getString(R.string.msg_account_pwd_not_match);
        }
        return errorMsg;
    }

    /**
     * 登录成功后保存账户信息，并将伪账户的数据迁移到该账户下
     */
    public static boolean saveAccount(Context activity, String uid,
            String email, String pwd, String type, String token, String sns_uid, UserInfo.AppSetting as) {

        // The password is stored encrypted with the email as input; if encryption throws, the
        // trace is printed and the value passed in is stored as it is.
        try {
            pwd = CryptoUtil.encrypt(email, pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentResolver resolver = activity.getContentResolver();

        BcrApplication.AccountState accountState = ((BcrApplication) activity
                .getApplicationContext()).getCurrentAccount();

        // Values of the account that is active before this login; they decide below whether data
        // is migrated, the account is refreshed, or a different account is replaced.
        String old_email = accountState.getEmail();
        long old_aid = accountState.getId();
        String old_uid = accountState.getUid();
        accountState.getState();
        CardUtils.debug(TAG, "accountState.getEmail()=" + old_email + "  old_uid="
                + old_uid);

        CardUtils.debug(TAG, "email=" + email + "  uid=" + uid);

        Cursor c = null;
        if (email.equals(old_email) && !old_uid.equals(uid)) {
            CardUtils.debug(TAG,
                    "email.equals(old_email) && !old_uid .equals(uid)");
        }
        // 查找是否已经有Uid对象的帐号
        c = resolver.query(CardContacts.Accounts.CONTENT_URI, new String[] {
                "_id", "account_state"
        },
                "account_uid=?", new String[] {
                        uid
                },
                null);
        // Set to the _id of the first Accounts row whose account_uid equals the new uid; it stays
        // -1 when there is no such row or no cursor.
        long aid = -1;
        // 查到该UID的账户信息
        if (c != null) {
            if (c.moveToNext()) {

                aid = c.getLong(0);
                c.getInt(1);
            }
            c.close();
        }
        // Fields written to the new account's row in every branch; account_state 1 marks it as the
        // active account.
        ContentValues values = new ContentValues();
        values.put("account_name", email);
        values.put("account_pwd", pwd);
        values.put("account_uid", uid);
        values.put("account_state", 1);

        // Taken when the active account is the local noaccount@default account with no email,
        // meaning its data should move to the account just logged in.
        if (old_email == null && "noaccount@default".equals(old_uid)) {
            // When the real account already has a local row, its own my-card data is removed first
            // so the local account's my-card can replace it.
            if (aid > 0) {
                deleteOldAccountData(resolver, old_aid, aid);
            }
            // Copies the local account's my-card fields onto the new row only when def_mycard is
            // not -1, so a real account keeps its own values when the local one never set a card.
            Uri uri = ContentUris.withAppendedId(
                    CardContacts.Accounts.CONTENT_URI,
                    old_aid);
            c = resolver.query(uri, new String[] {
                    "def_mycard", "def_mycard_sid",
                    "arid",
                    "arstatus"
            },
                    null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    int mycard = c.getInt(0);
                    String mycard_sid = c.getString(1);
                    String ar = c.getString(2);
                    int ar_status = c.getInt(3);
                    if (mycard != -1) {
                        values.put("def_mycard", mycard);
                        values.put("def_mycard_sid", mycard_sid);
                        values.put("arid", ar);
                        values.put("arstatus", ar_status);
                    } else {
                        CardUtils.debug(TAG, "relogin account mycard update ");
                    }
                }
                c.close();
            }

            // 伪账户登录真实的账户中去
            if (aid > 0) {
                // An existing row for the uid is updated in place; otherwise a row is inserted and
                // aid takes its new id, staying -1 if insert returns null.
                Uri u = ContentUris.withAppendedId(
                        CardContacts.Accounts.CONTENT_URI,
                        aid);
                int row = resolver.update(u, values, null, null);
                CardUtils.debug(TAG, "relogin account " + u + "\t" + row);
            } else {
                Uri u = resolver.insert(CardContacts.Accounts.CONTENT_URI,
                        values);
                if (u != null) {
                    aid = ContentUris.parseId(u);
                }
            }
            // 删除伪账户的名片相关信息
            values.clear();
            // Resets the local account row to inactive with no my-card, so only the real account
            // remains current when updateCurrentAccount reloads it.
            values.put("account_state", -1);
            values.put("def_mycard", -1);
            values.put("def_mycard_sid", (String) null);
            values.put("arid", (String) null);
            values.put("arstatus", -1);
            int clearRows = resolver.update(uri, values, null, null);

            CardUtils.debug(TAG, "logout default account update " + uri
                    + "  rows " + clearRows);
            ((BcrApplication) activity.getApplicationContext())
                    .updateCurrentAccount();

            // Moves cards, file sync state and groups from old_aid to aid by rewriting
            // sync_account_id; the new account must have its id in aid by this point.
            if ("noaccount@default".equals(old_uid)) {
                values.clear();
                values.put("sync_account_id", aid);
                resolver.update(
                        CardContacts.CardTable.CONTENT_URI,
                        values,
                        "sync_account_id=" + old_aid,
                        null);
                values.clear();

                // Before the local account's sync-state rows are moved, the target account's rows
                // for the four my-card file names are deleted, so for those names only the rows
                // carried over from old_aid remain.
                c = resolver.query(CardContacts.FileSyncStateTable.CONTENT_URI, new String[] {
                        "_id"
                },
                        "sync_account_id=" + aid
                                + " AND file_name IN('mycard','mycard_5d.dat','mycard_back.jpg','mycard_front.jpg')",
                        null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        resolver.delete(
                                CardContacts.FileSyncStateTable.CONTENT_URI,
                                "sync_account_id=" + aid
                                        + " AND file_name IN('mycard','mycard_5d.dat','mycard_back.jpg','mycard_front.jpg')",
                                null);
                    }
                    c.close();

                }

                // values was cleared after the card update, so sync_account_id is put back before
                // each remaining update.
                values.put("sync_account_id", aid);
                resolver.update(CardContacts.FileSyncStateTable.CONTENT_URI, values,
                        "sync_account_id=" + old_aid, null);
                values.clear();

                values.put("sync_account_id", aid);
                resolver.update(CardContacts.Groups.CONTENT_URI, values, "sync_account_id=" + old_aid, null);

            }

            ((BcrApplication) activity.getApplicationContext())
                    .updateAccountLimitNum(true);

            // Moves image folders: if the local folder exists and the uid folder does not, the
            // whole folder is renamed and given a .nomedia file; if both exist, only the files
            // inside .CamCard_Profile are moved; if the local folder is missing, an empty uid
            // folder with .nomedia is created.
            File newF = new File(Const.CARD_FOLDER + File.separator + uid);
            File def = new File(Const.CARD_FOLDER + "noaccount@default");
            if (def.exists()) {
                if (!newF.exists()) {
                    def.renameTo(newF);
                    File nomedia = new File(newF, ".nomedia");
                    if (!nomedia.exists()) {
                        try {
                            nomedia.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    File[] jpgs = def.listFiles();
                    if (jpgs != null) {
                        for (File f : jpgs) {
                            if (f.isDirectory() &&
                                    f.getName().equals(".CamCard_Profile")) {
                                try {
                                    File dstFolder = new File(newF, f.getName());
                                    File[] fdsFiles = f.listFiles();
                                    if (fdsFiles != null) {
                                        for (File ff : fdsFiles) {
                                            // A file with the same name in the destination is
                                            // deleted first so renameTo can put the moved file in
                                            // its place.
                                            File newPath = new File(dstFolder, ff.getName());
                                            if (newPath.exists()) {
                                                newPath.delete();
                                            }
                                            ff.renameTo(newPath);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else if (!newF.exists()) {
                newF.mkdirs();
                File file = new File(newF, ".nomedia");
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Makes sure the profile folder exists under the uid whichever of the cases above ran.
            File profile_dir = new File(Const.CARD_FOLDER + uid + File.separator + ".CamCard_Profile");
            if (!profile_dir.exists()) {
                profile_dir.mkdirs();
            }

            // Starts MessageService once the new account is in place.
            activity.startService(new Intent(activity,
                    MessageService.class));
        } else {
            // Same uid as the active account, as on a relogin: the existing row gets the new name,
            // encrypted password and state; when no row matched the uid, nothing is written.
            if (old_uid.equals(uid)) { // 根据相同的Uid来处理帐户信息
                if (aid > 0) {
                    Uri u = ContentUris.withAppendedId(
                            CardContacts.Accounts.CONTENT_URI,
                            aid);
                    int row = resolver.update(u, values, null, null);
                    CardUtils.debug(TAG, "relogin account " + u + "\t" + row);
                }
                ((BcrApplication) activity.getApplicationContext())
                        .updateCurrentAccount();
            } else {
                ((BcrApplication) ((Activity) activity).getApplication())
                        .onLogout();
                // Reached when switching from one real account to a different uid; the logout call
                // just above casts the context to Activity, so this path needs an Activity
                // context.
                BindUtil.clearMyCardBindInfo(activity);

                // The previous account's row is marked inactive before the new one is written, so
                // only the new row carries state 1.
                ContentValues values1 = new ContentValues();
                values1.put("account_state", -1);
                resolver.update(ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, old_aid), values1,
                        null, null);

                if (aid > 0) {
                    Uri uri = ContentUris
                            .withAppendedId(CardContacts.Accounts.CONTENT_URI, aid);

                    // Reads the target row's own my-card fields into values, so the update below
                    // changes name, password, uid and state while leaving those fields as they
                    // were.
                    c = resolver
                            .query(uri, new String[] {
                                    "def_mycard",
                                    "def_mycard_sid",
                                    "arid",
                                    "arstatus"
                            },
                                    null,
                                    null,
                                    null);
                    if (c != null) {
                        if (c.moveToNext()) {
                            int mycard = c.getInt(0);
                            String mycard_sid = c.getString(1);
                            String ar = c.getString(2);
                            int ar_status = c.getInt(3);
                            values.put("def_mycard", mycard);
                            values.put("def_mycard_sid", mycard_sid);
                            values.put("arid", ar);
                            values.put("arstatus", ar_status);
                        }
                        c.close();
                    }

                    resolver.update(
                            uri,
                            values,
                            null,
                            null);

                } else {
                    // No row exists for this uid yet, so a new one is inserted with only the
                    // common fields.
                    resolver.insert(
                            CardContacts.Accounts.CONTENT_URI,
                            values);

                }

                ((BcrApplication) activity.getApplicationContext())
                        .updateCurrentAccount();
                ((BcrApplication) activity.getApplicationContext())
                        .updateAccountLimitNum(true);
            }

            // Every path of the else branch starts MessageService as well.
            activity.startService(new Intent(activity,
                    MessageService.class));
        }

        // Every path in this method returns true.
        return true;
    }

    /**
     * Moves cards whose sync_account_id equals the email to account aid, adds each to group
     * mycard_id through a CardRelation row, and moves matching .jpg files from the email-named
     * folder to the uid-named folder, rewriting each moved image's data2 path.
     */
    static void updateMyCard(Context context, long mycard_id, long aid,
            String uid, String email) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cur = resolver.query(CardContacts.CardTable.CONTENT_URI, new String[] {
                "_id"
        },
                "sync_account_id=?", new String[] {
                        email
                }, null);

        ContentValues values = new ContentValues();
        File discardFolder = new File(Const.CARD_FOLDER + email);
        if (cur != null) {
            File[] imgs = null;
            while (cur.moveToNext()) {
                long id = cur.getLong(0);
                values.clear();
                values.put("sync_account_id", aid);
                Uri uri = ContentUris
                        .withAppendedId(
                                CardContacts.CardTable.CONTENT_URI,
                                id);
                resolver.update(uri, values, null, null);
                values.clear();
                values.put("group_id", mycard_id);
                values.put("contact_id", id);

                resolver.insert(
                        CardContacts.CardRelation.CONTENT_URI,
                        values);

                String syncFolder = Const.CARD_FOLDER + uid;

                SyncUtil.ImageSyncOperation imgSync = new SyncUtil.ImageSyncOperation(
                        context);
                // For each card every .jpg in the old folder is checked, and a file moves only
                // when the card's first image content row (mimetype 12 or 13) has a data2 that
                // contains the file name.
                if ((imgs = discardFolder.listFiles()) != null) {
                    for (File f : imgs) {
                        String name = f.getName();
                        if (name.endsWith(".jpg")) {
                            Uri u = ContentUris.withAppendedId(
                                    CardContacts.CardContent.CONTENT_URI_PERSON,
                                    id);
                            Cursor c = resolver.query(
                                    u,
                                    new String[] {
                                            "_id", "data2"
                                    },
                                    "content_mimetype=12 OR content_mimetype=13",
                                    null, null);
                            if (c != null) {
                                if (c.moveToNext()) {
                                    long rid = c.getLong(0);
                                    String oldName = c.getString(1);
                                    if (oldName != null && oldName.contains(name)) {
                                        f.renameTo(new File(syncFolder + "/" + name));
                                        // The moved file is also registered with
                                        // ImageSyncOperation under CamCard_Image so it is picked
                                        // up for upload.
                                        imgSync.addFileLocal(
                                                "CamCard_Image", name);

                                        values.clear();
                                        values.put("data2", syncFolder + "/" + name);
                                        Uri ru = ContentUris.withAppendedId(
                                                CardContacts.CardContent.CONTENT_URI,
                                                rid);
                                        resolver.update(ru, values, null, null);
                                    }
                                }

                                c.close();
                            }
                        }
                    }
                }
                // Called once per card, so with several cards the last one in the cursor ends up
                // as the default my-card.
                CardUtils.setMyCardDefaultId(context, id);
            }
            cur.close();

            // 删除原来所有的记录图片信息
            if ((imgs = discardFolder.listFiles()) != null) {
                for (File f : imgs) {
                    f.delete();
                }
            }
            discardFolder.delete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook results must go back to the SDK; a Weibo login that returned OK closes this
        // screen; RES_FROM_PHONE from any child sets RESULT_OK on this activity and closes it.
        if (REQ_FACEBOOK_LOGIN == requestCode) {
            fb.authorizeCallback(requestCode, resultCode, data);
        } else if (REQ_WEIBO_LOGIN == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            }
        } else if (resultCode == RES_FROM_PHONE) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Switches suggestions as the email is typed: when the text ends with "@" the list becomes
     * EmailFormatter's domain suggestions; when "@" is removed again the saved list is restored
     * once. Example: "tom@" shows domains, "tom@g" keeps them because it still contains "@", and
     * deleting back to "tom" restores emailArray.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = emailEditText.getText().toString();
        if (text != null) {
            int len = text.length();
            if (len > 0) {
                if (text.contains("@")) {
                    // 输入以@结尾时，提示常用邮箱后缀
                    if ("@".equals(text.subSequence(len - 1, len))) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_list_item_1, EmailFormatter.getFormatedEmails(text));
                        emailEditText.setAdapter(adapter);
                        showDefaultAdapter = false;
                    }
                } else if (!showDefaultAdapter && emailArray != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_list_item_1, emailArray);
                    emailEditText.setAdapter(adapter);
                    showDefaultAdapter = true;
                }
            }
        }
    }

    /**
     * The five strings are passed in the order doInBackground reads them: account, password, a
     * client name of "Android-" followed by the device model, client id and client app.
     */
    public void login(Activity activity, String account, String psw, LoginListener l) {
        String client = "Android-" + Build.MODEL;
        String clientId = BcrApplication.TS_CLIENT_ID;
        String clientApp = BcrApplication.CLIENT_APP;
        LoginTask lt = new LoginTask(activity);
        lt.setLoginListener(l);
        lt.execute(account, psw, client, clientId, clientApp);
    }

    /**
     * Invoked on the UI thread from onPostExecute, and only when the task result is 0.
     */
    public interface LoginListener {
        void onLogin();
    }

    /**
     * Runs the server login off the UI thread and returns an Integer code: 0 on success, -99 with
     * no network, -100 when queryBasePermission refuses, 201 when no user exists, or the error
     * code of a caught TianShuException. The context must be a FragmentActivity, because the
     * dialogs are shown through its support fragment manager.
     */
    public class LoginTask extends AsyncTask<String, Void, Integer> {
        ProgressDialogFragment mProgressDialog;
        String errorMsg;
        String type, sns_uid = null;
        String uid, fbVcard = null;
        String mAccount, mPassword, mClient, mClientId, mClientApp;
        Context mContext;

        LoginListener mLoginListener = null;

        /**
         * Written in the background only for LOGIN_FROM_EXCHANGE and read in onPostExecute to fill
         * the result intent.
         */
        boolean isHaveMyCardOnServer = false;

        public LoginTask(Context activity) {
            super();

            mContext = activity;
        }

        public void setLoginListener(LoginListener l) {
            mLoginListener = l;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            String type = null;
            String token = null;
            // Checked before reading params, so without a connection the task ends at once with
            // -99, which getErrorMessage maps to the network error text.
            if (!CardUtils.isConnectOk(mContext)) {
                return -99;
            }

            mAccount = params[0];
            mPassword = params[1];
            mClient = params[2];
            mClientId = params[3];
            mClientApp = params[4];

            try {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(mContext);

                String phone_id = sp.getString("ID", null);
                try {
                    type = "mobile";
                    // An account containing "@" is treated as an email; otherwise it is a mobile
                    // number, and numbers starting with "0" are replaced by the mData that
                    // CardUtils derives from them, which must not be empty or the task returns
                    // 201.
                    if (mAccount.contains("@")) {
                        type = "email";
                        // 邮箱登录
                    } else {
                        if (mAccount.startsWith("0")) {
                            com.pelrofen.camcard.entity.SelectEmailOrMobileEntity entity = CardUtils.getMobileDetails(
                                    mContext, mAccount);
                            mAccount = entity.mData;
                        }

                        if (TextUtils.isEmpty(mAccount)) {
                            return 201;
                        }
                    }

                    String userId = sp.getString(type + "_" + mAccount, null);
                    if (userId == null || userId.equals("null")) {
                        try {
                            // A null id from queryUser becomes TianShuException 201, which the
                            // outer catch turns into result 201 and the default mismatch message.
                            userId = TianShuAPI.getAccountAPI().queryUser(type, mAccount);
                            if (userId == null) {
                                throw new TianShuException(201, "");
                            }
                        } catch (BaseException e) {
                            e.printStackTrace();
                            // Rethrown as TianShuException with the same code so the outer catch
                            // can return it as the task result.
                            throw new TianShuException(e.getCode(), e.toString());
                        }
                    }
                    // The id is cached only after login2 returns without throwing, so a failed
                    // login does not store it.
                    TianShuAPI.login2(mAccount, mPassword, mClient, mClientId,
                            mClientApp, type, userId, -1L,
                            phone_id);
                    sp.edit().putString(type + "_" + mAccount, userId).commit();

                } catch (EurekaException e) {
                    e.printStackTrace();
                    try {
                        String userId = TianShuAPI.getAccountAPI().queryUser(
                                type, mAccount);
                        TianShuAPI.login2(mAccount, mPassword, mClient, mClientId,
                                mClientApp, type, userId, -1L,
                                phone_id);
                        sp.edit().putString(type + "_" + mAccount, userId).commit();
                    } catch (BaseException e1) {

                        e1.printStackTrace();
                        throw new TianShuException(e1.getCode(), e1.toString());
                    }

                }
                // The uid comes from the user info that login2 filled, so these reads must follow
                // a successful login.
                uid = TianShuAPI.getUserInfo().getUserID();

                UserInfo.AppSetting as = TianShuAPI.getUserInfo().getAppSetting("CamCardSync");

                if (!queryBasePermission()) {
                    result = -100;

                } else {
                    // 保存所登录的帐号
                    boolean retFlag = saveAccount(mContext, uid, mAccount, mPassword, type, token, sns_uid,
                            as);
                    // saveAccount returns true on every path, so execution continues with the
                    // block below.
                    if (!retFlag) {
                        CardUtils.debug(TAG, "save failed result is -1");
                        result = -1;
                    } else {
                        {
                            // Stores the CamCard feature string in preferences under
                            // setting_camcard_full_code, or null when the server has no such
                            // feature.
                            UserInfo.Feature f = TianShuAPI.getUserInfo().getFeature("CamCard");
                            String featrue = null;
                            if (f != null) {
                                featrue = f.getFeature();
                            }

                            PreferenceManager.getDefaultSharedPreferences(mContext)
                                    .edit()
                                    .putString(
                                            "setting_camcard_full_code",
                                            featrue)
                                    .commit();
                        }

                        // A LOGIN_CHANGE_PWD launch returns 0 right after saving, skipping the
                        // sync and the exchange my-card query; every other action starts a manual
                        // sync through SyncService.
                        final Activity activity = (Activity) mContext;
                        String action = activity.getIntent().getAction();

                        if ("com.pelrofen.camcard.LOGIN_SYNC".equals(action)) {
                            Intent i = new Intent(activity, SyncService.class);
                            i.setAction("com.pelrofen.camcard_SYNC_MANUNAL");
                            activity.startService(i);

                        } else if ("com.pelrofen.camcard.LOGIN_CHANGE_PWD".equals(action)) {
                            return 0;
                        } else {
                            Intent in = new Intent(activity, SyncService.class);
                            in.setAction("com.pelrofen.camcard_SYNC_MANUNAL");
                            activity.startService(in);

                        }
                        
                        // Only an exchange launch asks the server whether a my-card exists there,
                        // and logs either outcome with its own event value.
                        if (mLoginFromType == LOGIN_FROM_EXCHANGE) {
                            isHaveMyCardOnServer = CytaTiaUtil.isHaveMyCardOnServer();
                            if (isHaveMyCardOnServer) {
                                com.pelrofen.log.Logger.print(5147);
                                GAUtil.trackEvent(mContext, "LoginAccountFragment", "query_server_ishavemycard",
                                        "", 1L);
                            } else {
                                com.pelrofen.log.Logger.print(5148);
                                GAUtil.trackEvent(mContext, "LoginAccountFragment", "query_server_ishavemycard",
                                        "", 2L);
                            }
                        }
                        result = 0;
                    }

                }
            } catch (TianShuException e) {
                e.printStackTrace();
                CardUtils.debug(TAG, "login e=" + e.getMessage());
                // The server's message is kept in errorMsg, but the dialog text is chosen later
                // from the code by getErrorMessage.
                errorMsg = e.getErrorMsg();
                CardUtils.debug(TAG, "errorMsg=" + errorMsg + " e.getErrorCode()="
                        + e.getErrorCode());
                result = e.getErrorCode();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismissal is wrapped in try so an exception from dismissing the dialog cannot stop
            // the result handling below.
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The logged-in analytics dimension is "Yes" only for result 0 and "No" for any other
            // code.
            GAUtil.setCustomDimension(mContext, GA_Consts.GA_DIMENSION_INDEX.LOGGINED_IN,
                    (result != 0) ? "No" : "Yes");
            // Result 0 reports success; 911 is passed to the application's onError; 102 marks the
            // email field; every other code shows a failure dialog.
            if (result == 0) {
                // 登录成功
                Toast.makeText(mContext, R.string.login_success, Toast.LENGTH_LONG)
                        .show();

                Intent intent = null;
                // Only an exchange launch attaches the server my-card flag; otherwise setResult
                // gets a null intent.
                if (mLoginFromType == LOGIN_FROM_EXCHANGE) {
                    intent = new Intent();
                    intent.putExtra("extra_isHaveMyCardOnServer", isHaveMyCardOnServer);
                }
                ((Activity) mContext).setResult(Activity.RESULT_OK, intent);

                NotificationManager nm = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(R.string.app_name);
                // 检查帐号是否需要全功能化
                ((BcrApplication) mContext.getApplicationContext())
                        .liteToFullCheck();
                // The listener runs last, after the activity result is set and the notification is
                // cleared, because the default listener finishes the activity.
                if (mLoginListener != null) {
                    mLoginListener.onLogin();
                }
            } else if (911 == result) {
                ((BcrApplication) mContext.getApplicationContext()).onError(
                        result);
            } else if (102 == result) {
                // 弹出提示
                if (emailEditText != null) {
                    // Result 102 is shown as a format error on the account field rather than in a
                    // dialog.
                    emailEditText.setError(getString(R.string.c_login_username_form_error));
                    emailEditText.requestFocus();
                }
            } else {
                // 登录失败弹出框
                try {
                    MessageDialogFragment dlg = new MessageDialogFragment();
                    Bundle args = new Bundle();

                    String title;
                    // SERVICE_EXPIRED and IS_ADMINISTRATOR get their own titles, and every other
                    // failure uses the login_fail title.
                    if (result == SERVICE_EXPIRED) {
                        title = mContext.getString(R.string.c_service_expired_title);
                    } else if (result == IS_ADMINISTRATOR) {
                        title = mContext.getString(R.string.c_is_administrator_title);
                    } else {
                        title = mContext.getString(R.string.login_fail);
                    }
                    // DEVICE_PERMISSION is handed to showDevicePermission and gets no dialog here.
                    if (result == DEVICE_PERMISSION) {
                        showDevicePermission(mContext);
                    } else {
                        args.putString(MessageDialogFragment.EXTRA_TITLE,
                                title);
                        String msg = getErrorMessage(result, mContext);
                        args.putString(MessageDialogFragment.EXTRA_MSG, msg);
                        dlg.setArguments(args);
                        // Shown under tag "LOGIN"; the surrounding try prints any exception thrown
                        // while building or showing the dialog.
                        dlg.show(((FragmentActivity) mContext).getSupportFragmentManager(), "LOGIN");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute
            // dismisses it; it shows the login_in text under tag "LOGIN_Progress".
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialogFragment();
            }
            Bundle args = new Bundle();
            args.putString(ProgressDialogFragment.EXTRA_MSG,
                    mContext.getString(R.string.login_in));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setArguments(args);
            mProgressDialog.show(((FragmentActivity) mContext)
                    .getSupportFragmentManager(), "LOGIN_Progress");
        }
    }

    /**
     * Static nested class, so the fragment manager can recreate it; the message is read from its
     * arguments under EXTRA_MSG.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        public static final String EXTRA_MSG = "MSG";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialogCompat dlg = new ProgressDialogCompat(getActivity());
            Bundle args = getArguments();
            if (args != null) {
                dlg.setMessage(args.getString(EXTRA_MSG));
            }
            return dlg;
        }

        /**
         * Returns false before a dialog has been created as well as after it is hidden.
         */
        public boolean isShowing() {
            return getDialog() == null ? false : getDialog().isShowing();
        }
    }

    /**
     * Requires arguments with EXTRA_TITLE and EXTRA_MSG set before show, as onPostExecute does;
     * the single OK button only closes the dialog.
     */
    public static class MessageDialogFragment extends DialogFragment {
        public static final String EXTRA_TITLE = "TLE";
        public static final String EXTRA_MSG = "MSG";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            return new DialogHelper.Builder(getActivity())
                    .setTitle(args.getString(EXTRA_TITLE))
                    .setMessage(args.getString(EXTRA_MSG))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }

    /**
     * Clears the real account's own my-card before the local account's card takes its place, and
     * does nothing unless the local account (old_aid) has a def_mycard above 0 that still exists
     * as a card row.
     */
    public static void deleteOldAccountData(ContentResolver resolver,
            long old_aid, long aid) {
        // 判断默认的名片是否存在，存在，即该伪账户已经生成了自己的名片，否则不处理
        Cursor c = resolver.query(
                ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, old_aid),
                new String[] {
                        "def_mycard"
                },
                null, null, null);
        boolean noaccountHasArCard = false;
        if (c != null) {
            if (c.moveToFirst()) {
                long noaccountMyCardId = c.getLong(0);
                if (noaccountMyCardId > 0) {
                    Cursor cardCursor = resolver.query(ContentUris.withAppendedId(
                            CardContacts.CardTable.CONTENT_URI,
                            noaccountMyCardId),
                            new String[] {
                                    "_id"
                            },
                            null, null, null);
                    if (cardCursor != null) {
                        if (cardCursor.moveToFirst()) {
                            noaccountHasArCard = true;
                        }
                        cardCursor.close();
                    }
                }
            }
            c.close();
        }
        if (noaccountHasArCard) {
            c = resolver.query(
                    ContentUris.withAppendedId(
                            CardContacts.Accounts.CONTENT_URI,
                            aid),
                    new String[] {
                            "def_mycard", "account_uid"
                    },
                    null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Only a positive def_mycard on the real account (aid) has a card to delete;
                    // the profile folder below is cleared either way.
                    long old_mycardId = c.getLong(0);
                    if (old_mycardId > 0) {
                        Uri cardUri = ContentUris.withAppendedId(
                            CardContacts.CardTable.CONTENT_URI,
                            old_mycardId);

                        // 删除老帐号名片对应的图片
                        Uri uri = CardContacts.CardContent.CONTENT_URI;
                        // The file paths are read before the content rows are deleted below,
                        // and before the card row, whose delete drops them too, because they
                        // cannot be found once the rows are gone.
                        Cursor contentCursor = resolver.query(uri, new String[] {
                                "data1", "data5"
                        },
                                "contact_id=" + old_mycardId + " AND content_mimetype IN(12,13,15)",
                                null, null);
                        if (contentCursor != null) {
                            String trimOrAvatar = null, thumOrnot = null;
                            while (contentCursor.moveToNext()) {
                                trimOrAvatar = contentCursor.getString(0);
                                thumOrnot = contentCursor.getString(1);
                                // data1 files are deleted only when their path contains
                                // Const.PATH_CARM_IMG, while any non-null data5 path is deleted if
                                // the file exists.
                                if (trimOrAvatar != null && trimOrAvatar.contains(Const.PATH_CARM_IMG)) {
                                    File file = new File(trimOrAvatar);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                if (thumOrnot != null) {
                                    File file = new File(thumOrnot);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                            contentCursor.close();
                        }

                        // 删除老帐号名片对应name,phone,email等信息
                        resolver.delete(uri,
                                "contact_id=" + old_mycardId,
                                null);
                        // The card row is deleted after its content rows, which were removed by
                        // the delete just above.
                        resolver.delete(cardUri, null, null);
                    }

                    // The folder is built from the real account's account_uid, and only plain
                    // files directly inside .CamCard_Profile are deleted; subfolders are left in
                    // place.
                    String dir = Const.CARD_FOLDER + File.separator + c.getString(1) + File.separator + ".CamCard_Profile";
                    File profile = new File(dir);
                    if (profile.exists()) {
                        File[] files = profile.listFiles();
                        for (File file : files) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                }
                c.close();
            }
        }
    }
}
