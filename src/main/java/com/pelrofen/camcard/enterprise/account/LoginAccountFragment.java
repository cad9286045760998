/*
 * Runs the login screen: it checks an email or phone number and a password, then runs LoginTask
 * off the main thread to sign in and record the account. LoginTask resolves the user id, calls the
 * account API and fetches base permissions. It then writes the account row through saveAccount and
 * starts the message service. onPostExecute turns the integer result into navigation, a listener
 * callback or a dialog. The screen also offers a password-help page, a device-id popup and a
 * company-size sheet for registration. The static loginFrom value is set in onCreateView and read
 * later by LoginTask.
 */
package com.pelrofen.camcard.enterprise.account;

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
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.BcrApplication.AccountState;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.enterprise.fragments.DeviceIdInfoFragment;
import com.pelrofen.camcard.provider.CamCardContract.Accounts;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.base.MobileLoginDeviceTooMuchException;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.MobileLoginDeviceTooMuchTianshuException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tsapp.message.MessageService;

import app.address.EmailFormatter;
import app.cytatia.CytaTiaUtil;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.crypto.CryptoUtil;
import eventlog.EventLogger;
import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for its four buttons and the text watcher for the email
 * field, so onClick and afterTextChanged receive those events directly.
 */
public class LoginAccountFragment extends Fragment implements View.OnClickListener,
        TextWatcher {

	private View rootView;

	/**
	 * The launching intent may carry one of these values under EXTRA_LOGIN_FROM. Only
	 * LOGIN_FROM_EXCHANGE is tested: it adds a server card check in the background and passes a
	 * result Intent on success.
	 */
	public final static int LOGIN_FROM_EXCHANGE = 0;
	public final static int LOGIN_FROM_SYNC = 1;

	/**
	 * onCreateView reads this extra with a default of -1, which matches neither LOGIN_FROM
	 * constant.
	 */
	public final static String EXTRA_LOGIN_FROM = "LoginAccountFragment.Login_from";
	/**
	 * When the host intent has this action, the email field is locked and the notification posted
	 * under R.string.app_name is cancelled.
	 */
	public final static String ACTION_RELOGIN = "com.pelrofen.camcard.RELOGIN";

	/**
	 * Static so that LoginTask can read it. Every instance shares it, and the most recent
	 * onCreateView wins.
	 */
	private static int loginFrom;
	/**
	 * An error code from the login exception. LoginTask saves the account with state 5 for it, and
	 * onPostExecute sends it to the verifying page.
	 */
	public static final int LOGIN_VERIFYING = 287;

	private AutoCompleteTextView emailInput;
	private EditText passwordInput;

    private String accountName;
    private String accountPassword;

    Logger logger = Log4A.getLogger("LoginAccountActivity");

    /**
     * When true, a successful login sets RESULT_OK and finishes the host instead of starting the
     * main class.
     */
    private boolean fromIntro = false;
	private boolean fromBoundEmail = false;
	/**
	 * When the host intent supplies this email, it replaces any prefilled address and the field
	 * becomes read-only.
	 */
	private String loginEmail = null;
	public static final String EXTRA_LOGIN_EMAIL = "com.pelrofen.camcard.Extra.email";
	/**
	 * A fallback context for saveBasePermission, which runs on the background thread and may find
	 * getActivity() null.
	 */
	private Activity hostActivity = null;

	/**
	 * When non-null, loadEmailHistory appends to this list instead of a new one.
	 */
	ArrayList emailHistory;

	/**
	 * Created lazily in doLogin unless setLoginListener supplied one first. After that the same
	 * listener is reused for every attempt.
	 */
	private LoginListener loginListener;
	/**
	 * Stored account names, kept so afterTextChanged can restore the history adapter after a
	 * domain list replaced it.
	 */
	private String[] emailSuggestions;

	/**
	 * Handles the options in the registration bottom sheet. The team option opens the guide with
	 * -1, and the size buckets pass 5, 29 and 30. The one-person option only logs the click.
	 */
	private View.OnClickListener typeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			EventLogger.print(100075);
			final int id = v.getId();
			if (id == R.id.tv_1) {
				LogAgent.action("CCB_LoginPage", "click_one_person_use", null);
			}
			else if (id == R.id.tv_team) {
				LogAgent.action("CCB_LoginPage", "click_team_use", null);
                openCorpGuide(-1);
			}
			else if (id == R.id.tv_2_to_5) {
				openCorpGuide(5);
			}
			else if (id == R.id.tv_6_to_29) {
				openCorpGuide(29);
			}
			else if (id == R.id.tv_over_30) {
				openCorpGuide(30);
			}

			// Dismissing and clearing the sheet means the next register tap builds a new one.
			if (bottomSheet != null) {
				bottomSheet.dismiss();
				bottomSheet = null;
			}
		}
	};
	/**
	 * Non-null only while a sheet opened from the register button is showing.
	 */
	private BottomSheetDialog bottomSheet;

	/**
	 * The count goes into EXTRA_CORP_REGISTER_PLAN_COUNT, so -1 marks the team choice and the size
	 * buckets pass their upper bound.
	 */
	private void openCorpGuide(int count) {
		Intent intent = new Intent(getActivity(), CreateCorpAccountGuideActivity.class);
		intent.putExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", count);
		startActivity(intent);
	}


	/**
	 * Maps a LoginTask result code to a message string. -99 comes from a missing connection and
	 * -100 from a failed permission fetch. Any code not listed falls to the account/password
	 * mismatch text, including -1 from a failed save. For example, 502 gives server_error. Codes
	 * 278 and 262 have text here, but onPostExecute shows its own dialogs for them first.
	 */
	private static String getErrorMessage(int type, Context context) {
		CardUtils.debug("LoginAccountActivity", "getErrorMessage type-->" + type);
		switch (type) {
            case 278:
                return context.getString(R.string.c_device_permission);
            case -200:
                return context.getString(R.string.c_global_toast_network_error);
			case 500:
			case 502:
				return context.getString(R.string.server_error);
			case -100: return context.getString(R.string.server_error);
			case -99: return context.getString(R.string.c_global_toast_network_error);
			case 276:
                return context.getString(R.string.c_is_administrator_msg);
            case 275:
                return context.getString(R.string.c_service_expired_msg);

            case 262:
                return context.getString(R.string.msg_account_not_join_crop);
            default: return context.getString(R.string.msg_account_pwd_not_match);
		}
	}

	/**
	 * Writes the logged-in account to the Accounts provider and picks one of three paths from the
	 * current account snapshot. The paths are leaving the built-in placeholder account, logging in
	 * again as the same uid, or switching to a different uid. It returns false only when
	 * encryption fails; provider writes that touch zero rows still return true.
	 */
	public static boolean saveAccount(Context context, String uid, String email,
			String pwd, String accountType, String addbookName,
			String sessionTag, UserInfo.AppSetting appSetting, int state) {
		try {
			// The stored password is the ciphertext produced with the email as the first argument.
			// If encryption throws, the method returns before any provider or file write.
			pwd = CryptoUtil.encrypt(email, pwd);
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		ContentResolver cr = context.getContentResolver();
		// The snapshot is read before any write, so accountId still points at the previous row
		// when that row is later marked -1.
		AccountState accountState = ((BcrApplication) context.getApplicationContext())
				.getCurrentAccount();
		String oldEmail = accountState.getEmail();
		long accountId = accountState.getId();
		String oldUid = accountState.getUid();
		int oldState = accountState.getState();
		CardUtils.debug("LoginAccountActivity", "accountState.getEmail()="
				+ oldEmail + "  old_uid=" + oldUid);
		CardUtils.debug("LoginAccountActivity", "email=" + email + "  uid="
				+ uid);
		if (email.equals(oldEmail) && !oldUid.equals(uid)) {
			CardUtils.debug("LoginAccountActivity",
					"email.equals(old_email) && !old_uid .equals(uid)");
		}
		long accountIdTemp = -1;
		// Looks for an existing row with the new uid and uses only the first match. When there is
		// none, accountIdTemp stays -1 and the branches below insert instead of update.
		Cursor c = cr.query(Accounts.CONTENT_URI, new String[] { "_id",
				"account_state", }, "account_uid=?", new String[] { uid }, null);
		int oldStateTemp = -1;
		if (c != null) {
			if (c.moveToNext()) {
				accountIdTemp = c.getLong(0);
				oldStateTemp = c.getInt(1);
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("account_name", email);
		values.put("account_pwd", pwd);
		values.put("account_uid", uid);
		values.put("account_state", state);
		// The current account is the placeholder: it has no email and the placeholder uid. The new
		// uid's row is reused or inserted. The placeholder row is then reset to state -1 with its
		// card fields cleared, and updateCurrentAccount runs before the folders are moved.
		if (oldEmail == null
				&& "noaccount@default".equals(oldUid)) {
			int r = -1;
			if (accountIdTemp > 0) {
				Uri accountNew = ContentUris.withAppendedId(
						Accounts.CONTENT_URI, accountIdTemp);
				r = cr.update(accountNew, values, null, null);
				CardUtils.debug("LoginAccountActivity", "relogin account "
						+ accountNew + "\t" + r);
			} else {
				// parseId runs only when the insert returned a Uri. A null result leaves
				// accountIdTemp at -1.
				Uri accountNew = cr.insert(Accounts.CONTENT_URI, values);
				if (accountNew != null) {
					accountIdTemp = ContentUris.parseId(accountNew);
				}
			}
			Uri account = ContentUris.withAppendedId(Accounts.CONTENT_URI,
					accountId);
			values.clear();
			values.put("account_state", -1);
			values.put("def_mycard", -1);
			values.put("def_mycard_sid", (String) null);
			values.put("arid", (String) null);
			values.put("arstatus", -1);
			r = cr.update(account, values, null, null);
			CardUtils.debug("LoginAccountActivity", "logout default account update " + account +
					"  rows " + r);
			((BcrApplication) context.getApplicationContext())
					.updateCurrentAccount();
			// If the placeholder folder exists and the uid folder does not, the whole folder is
			// renamed and a .nomedia file is added. If both exist, only the files inside the
			// profile subfolder move, and other contents stay behind. If there is no placeholder
			// folder, an empty uid folder with .nomedia is created.
			File dir = new File(Const.CARD_FOLDER + File.separator + uid);

			File defDir = new File(Const.CARD_FOLDER + "noaccount@default");
			if(defDir.exists())  {
				if(!dir.exists()) {
					defDir.renameTo(dir);
					File nomedia = new File(dir, ".nomedia");
					if (!nomedia.exists()) {
						try {
							nomedia.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else { //相互切换时
					File[] children = defDir.listFiles();
					if(children != null) {
						for(File item: children) {
							if(item.isDirectory()) {
								// Only the profile subfolder is carried over when both folders
								// already exist.
								if(item.getName().equals(".CamCard_Profile")) {
									try {
                                        File toDir = new File(dir, item.getName());
                                        File[] profileFiles = item.listFiles();
										if(profileFiles != null) {
                                            for (File src : profileFiles) {
                                                File dest = new File(toDir, src.getName());
                                                // An existing destination file is deleted first, so
                                                // the moved file replaces it.
                                                if (dest.exists()) {
                                                    dest.delete();
                                                }
                                                src.renameTo(dest);
                                            }
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}

			} else if(!dir.exists())  {
                    dir.mkdirs();
                    File nomedia = new File(dir, ".nomedia");
                    try {
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

			// The profile folder is made sure to exist whichever folder path ran above, so later
			// profile writes have a target.
			File profileDir = new File(Const.CARD_FOLDER + uid + File.separator +
					".CamCard_Profile");
			if(!profileDir.exists()) {
				profileDir.mkdirs();
			}

		} else if (oldUid.equals(uid)) {
			int r = -1;
			if (accountIdTemp > 0) {
				Uri accountNew = ContentUris.withAppendedId(
						Accounts.CONTENT_URI, accountIdTemp);
				r = cr.update(accountNew, values, null, null);

				CardUtils.debug("LoginAccountActivity", "relogin account "
						+ accountNew + "\t" + r);
			}
			((BcrApplication) context.getApplicationContext())
					.updateCurrentAccount();
		} else {
			((BcrApplication) ((Activity) context).getApplication()).onLogout();

			ContentValues v = new ContentValues();
			v.put("account_state", -1);
			Uri account = ContentUris.withAppendedId(Accounts.CONTENT_URI,
					accountId);
			cr.update(account, v, null, null);
			if (accountIdTemp > 0) {
				Uri accountNew = ContentUris.withAppendedId(
						Accounts.CONTENT_URI, accountIdTemp);
				cr.update(accountNew, values, null, null);
			} else {
				cr.insert(Accounts.CONTENT_URI, values);
			}
			((BcrApplication) context.getApplicationContext())
					.updateCurrentAccount();
		}
		return true;
	}



	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public LoginAccountFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogAgent.pageView("CCB_LoginPage");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflates the layout and routes all four buttons to this fragment's onClick.
		rootView = inflater.inflate(R.layout.login_account, container, false);
		rootView.findViewById(R.id.login_btn).setOnClickListener(this);
		rootView.findViewById(R.id.btn_find_pwd).setOnClickListener(this);
		rootView.findViewById(R.id.tv_device_id).setOnClickListener(this);
		rootView.findViewById(R.id.tv_register).setOnClickListener(this);

		// This call assigns emailInput, so it must run before any use of the field below.
		loadEmailHistory();

		passwordInput = (EditText) rootView.findViewById(R.id.login_pwd);
		BcrApplication application = (BcrApplication) getActivity()
				.getApplication();
		AccountState accountState = application.getCurrentAccount();
		// Prefills the current account's email with the cursor at the end. The extra_login_email
		// handling below can overwrite it.
		if (accountState != null) {
			String email = accountState.getEmail();
			if (email != null) {
				emailInput.setText(email);
				emailInput.setSelection(email.length());
			}
		}


		if (ACTION_RELOGIN.equals(getActivity().getIntent().getAction())) {
			emailInput.setEnabled(false);
			// 将旧的Notification取消
			NotificationManager notificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(R.string.app_name);
		}

		// Stored in the static field so the LoginTask started later sees how the screen was
		// opened.
		loginFrom = getActivity().getIntent().getIntExtra(EXTRA_LOGIN_FROM, -1);

		fromIntro = getActivity().getIntent().getBooleanExtra("EXTRA_FROM_INTRO", false);

		initHook();

		fromBoundEmail = getActivity().getIntent().getBooleanExtra("extra_from_bound_email", false);
		loginEmail = getActivity().getIntent().getStringExtra("extra_login_email");
		// Runs after the prefill, so a supplied email wins. The field is then disabled and made
		// unfocusable.
		if (loginEmail != null) {
			emailInput.setText(loginEmail);
			emailInput.setEnabled(false);
			emailInput.setFocusable(false);
		}

		// The watcher is attached after the programmatic setText calls, so prefilling does not
		// trigger afterTextChanged and swap the suggestion adapter.
		emailInput.addTextChangedListener(this);
		CheckBox cbShowPwd = (CheckBox) rootView.findViewById(R.id.checkBox_show_pwd);
		// Changing the input type resets the cursor, so the selection start is saved and restored
		// around the switch between visible and masked text.
		cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int position = passwordInput.getSelectionStart();
				passwordInput.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT :
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordInput.setSelection(position);
			}
		});

		return rootView;
	}

	private void initHook() {

	}

	/**
	 * Opens the web page for the password-help type.
	 */
	private void openWebHelp() {
		Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
		intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_PWD);
		startActivity(intent);
	}

	/**
	 * True while the stored-account adapter is on the email field. False after a domain adapter
	 * replaced it on typing '@'.
	 */
	private boolean suggestionsShown = true;

	/**
	 * Reads both fields and stops with a field error and focus if the name is neither an email nor
	 * a phone format, or the password fails its format check. No request is sent in that case.
	 * forceLogin is passed through to LoginTask; it is true only from the too-many-devices dialog.
	 */
	private void doLogin(boolean forceLogin) {
        accountName = emailInput.getText().toString();
        accountPassword = passwordInput.getText().toString();
        if (!CardUtils.isEmailFormated(accountName) && !CardUtils.isPossiablePhoneFormated(accountName)) {
            emailInput.setError(getString(R.string.c_login_username_form_error));
            emailInput.requestFocus();
            return;
        }

        if (!CardUtils.isPasswordsFormated(accountPassword)) {
            passwordInput.setError(getString(R.string.pwd_format_wrong));
            passwordInput.requestFocus();
            return;
        }

        String account = ((BcrApplication) getActivity().getApplication())
                .getCurrentAccount().getEmail();
        // Kept null-guarded so a listener set through setLoginListener, or one built on an earlier
        // attempt, is reused.
        if (this.loginListener == null) {
            this.loginListener = new LoginAccountFragment.LoginListener() {

                @Override
                public void verifying() {
                    openVerifyingPage();
                }

                @Override
                public void onLogin() {
                    try {
                        // Success is logged only while the activity is alive. The account kind is
                        // "mobile" when the name matches the phone format and "email" otherwise.
                        if (!CardUtils.isActivityDestroyed(getActivity())) {
                            String from = CardUtils.getLogagentUserType(getActivity());
                            if (!TextUtils.isEmpty(from)) {
                                LogAgent.trace("CCB_LoginPage", "login_successful", LogAgent.json()
                                        .add("user_type", from)
                                        .add("account", CardUtils.isPossiablePhoneFormated(accountName) ? "mobile" : "email").get());
                            } else {
                                LogAgent.trace("CCB_LoginPage", "login_successful", LogAgent.json()
                                        .add("account", CardUtils.isPossiablePhoneFormated(accountName) ? "mobile" : "email").get());
                            }
                        }
                        // Opened normally, the fragment starts the application's main class with
                        // EXTRA_AFTER_LOGIN. Opened from the intro, it only returns RESULT_OK. The
                        // host finishes in both cases.
                        if (!fromIntro) {
                            Intent intent = new Intent(getActivity(), ((BcrApplication) getActivity().getApplicationContext()).getMainClass());
                            intent.putExtra("EXTRA_AFTER_LOGIN", true);
                            startActivity(intent);
                        }
                        else {
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                        getActivity().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Empty, so result 902 from this screen's own listener has no visible effect.
                @Override
                public void onError() {
                }
            };
        }

        EventLogger.print(5040);
        this.login(getActivity(), this.accountName, this.accountPassword, this.loginListener, forceLogin);
	}

	/**
	 * Finishes the host so the verifying page replaces the login screen.
	 */
	private void openVerifyingPage() {
		Intent intent = new Intent(getActivity(), AccountVerifyingActivity.class);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Uses the login button's window token. getView() is assumed non-null whenever the activity
	 * exists.
	 */
	private void hideKeyboard() {
		Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getView().findViewById(R.id.login_btn).getWindowToken(), 0);
            }
        }
	}

	/**
	 * Swaps the email field's suggestions. Text ending in '@', such as "abc@", gets
	 * EmailFormatter's domain list and clears suggestionsShown. Text with no '@', such as "abc"
	 * after deleting the '@', gets the stored-account list back. Text that contains '@' but does
	 * not end with it keeps whichever adapter is installed.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// 通过邮件域名加载adapter
		String str = emailInput.getText().toString();
		if (str != null) {
			int len = str.length();
			if (len > 0) {
				if (str.contains("@")) {
					// Takes the last character only, so the domain list is built at the moment '@'
					// is typed and not on later edits.
					String chkStr = (String) str.subSequence(len - 1, len);
					if ("@".equals(chkStr)) {
						ArrayAdapter adapter = new ArrayAdapter(getActivity(),
								android.R.layout.simple_list_item_1,
								EmailFormatter.getFormatedEmails(str));
						emailInput.setAdapter(adapter);
						suggestionsShown = false;
					}

				} else if (!suggestionsShown && emailSuggestions != null) {
					ArrayAdapter adapter = new ArrayAdapter(getActivity(),
							android.R.layout.simple_list_item_1,
							emailSuggestions);
					emailInput.setAdapter(adapter);
					suggestionsShown = true;
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Background login. The params must be account, password, client, clientId and clientApp in
	 * that order. It returns 0 on success, -99 without a connection, -100 if permissions cannot be
	 * fetched, -1 if saving fails and 201 for an empty phone number. It returns 901 or 902 from
	 * the verification login, or the TianShuException error code otherwise. As an inner class it
	 * reaches loginFrom, emailInput and the fragment's dialog methods.
	 */
	public class LoginTask extends AsyncTask<String, Object, Integer> {
		Activity activity;
		String account;
		String password;
		String client;
		String clientId;
		String clientApp;
		String errorMsg;
		String uid;
		String lastUid = null;
		String sessionTag = null;
		ProgressDialogFragment progressDialog;
		LoginListener loginListener = null;

		boolean haveMyCard = false;
		/**
		 * Filled only for error 290 and shown in the too-many-devices dialog.
		 */
		int maxDeviceCount = 0;
		/**
		 * Picks loginWithVcodeVerify over login2.
		 */
		boolean secondVerify = false;
		/**
		 * The data from a 901 exception, forwarded as EXTRA_CODE to the verification-code screen.
		 */
		String verifyData = "";
		/**
		 * Passed to loginWithVcodeVerify. It is an empty string unless setVerifyResult was called.
		 */
		String verifyResult = "";
		boolean forceLogin;

		public LoginTask(Activity activity) {
			this.activity = activity;
		}

		public void setLoginListener(LoginListener loginListener) {
			this.loginListener = loginListener;
		}

		public void setSecondVerify(boolean secondVerify) {
			this.secondVerify = secondVerify;
		}

		public void setVerifyResult(String verifyResult) {
			this.verifyResult = verifyResult;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Without a connection the task returns -99 and never reads the params.
			if (CardUtils.isConnectOk(activity)) {
				account = params[0];
				password = params[1];
				client = params[2];
				clientId = params[3];
				clientApp = params[4];
				String type = null;

				try {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
					// The device ID preference is sent as the phone id. The device-permission
					// dialog shows the same value.
					String pid = pref.getString("ID", null);
					String adt = BcrApplication.Vendor_Id;

					try {
						// An account containing '@' is an email and anything else a mobile number.
						// A number starting with 0 is normalized through getMobileDetails, and an
						// empty result ends with 201.
						type = "mobile";
						if (account.contains("@")) {
							type = "email";
						} else {
							if (account.startsWith("0")) {
								account = CardUtils.getMobileDetails(activity,
										account).mData;
							}
							if (TextUtils.isEmpty(account)) {
								return 201;
							}
						}
						uid = pref.getString(type + "_" + account, null);
						CardUtils.debug("LoginAccountActivity", "uid-->" + uid);
						if (TextUtils.isEmpty(uid) || uid.equals("null")) {
							try {
								uid = TianShuAPI.getAccountAPI().queryUser(
										type, account);
								if (uid == null) {
									throw new TianShuException(201, "");
								}
							} catch (com.pelrofen.tianshu.base.BaseException e) {
								e.printStackTrace();
								throw new TianShuException(e.getCode(),
										e.toString());
							}
						}
						CardUtils.debug(
								"LoginAccountActivity",
								"mAccount-->" + account
										+ " mClient-->" + client
										+ " mClientId-->" + clientId
										+ " mClientApp-->" + clientApp
										+ " type-->" + type + " uid-->" + uid
										+ " phone_id-->" + pid);
						if(!secondVerify) {
							TianShuAPI.login2(account, password, client,
									clientId, clientApp, type, uid, -1, pid, forceLogin, adt);
						} else {
							try {
								TianShuAPI.loginWithVcodeVerify(account, password, client,
										clientId, clientApp, type, uid, pid, adt, forceLogin, verifyResult);
							} catch(com.pelrofen.tianshu.base.BaseException e){
								// 901 saves the exception data and returns early, and 902 returns
								// directly; neither caches the uid. The too-many-devices exception
								// is rethrown with its device limit, because the case 290 branch
								// below casts to that type.
								if(e.getCode() == 901) {
									verifyData = e.getData();
									return 901;
								} else if(e.getCode() == 902) {
									return 902;
								} else if (e instanceof MobileLoginDeviceTooMuchException) {
									throw new MobileLoginDeviceTooMuchTianshuException(e.getCode(), e.toString(),
											((MobileLoginDeviceTooMuchException) e).getMaxLoginDeviceCount());
								}
								e.printStackTrace();
								throw new TianShuException(e.getCode(), e.toString());
							}

						}

						// The uid is cached only after the login call returns without throwing.
						pref.edit()
								.putString(type + "_" + account, uid).commit();
					} catch (EurekaException e) {
						e.printStackTrace();
						try {
							uid = TianShuAPI.getAccountAPI().queryUser(
									type, account);
                            if (secondVerify) {
								try {
									TianShuAPI.loginWithVcodeVerify(account, password, client,
											clientId, clientApp, type, uid, pid, adt, forceLogin, verifyResult);

								} catch(com.pelrofen.tianshu.base.BaseException be) {
									if(be.getCode() == 901) {
										verifyData = be.getData();
										return 901;
									} else if (be instanceof MobileLoginDeviceTooMuchException) {
										throw new MobileLoginDeviceTooMuchTianshuException(be.getCode(), be.toString(),
												((MobileLoginDeviceTooMuchException) be).getMaxLoginDeviceCount());
									}
									be.printStackTrace();
									throw new TianShuException(be.getCode(), be.toString());
								}
							} else {
                                TianShuAPI.login2(account, password, client,
                                        clientId, clientApp, type, uid, -1, pid, forceLogin, adt);
                            }
							pref.edit()
									.putString(type + "_" + account, uid)
									.commit();
						} catch (com.pelrofen.tianshu.base.BaseException be) {
							be.printStackTrace();
						}
					}

					// The uid is replaced by the server's user id, which is used for saving below.
					uid = TianShuAPI.getUserInfo().getUserID();

					UserInfo.AppSetting appSet = TianShuAPI.getUserInfo().getAppSetting("CamCardSync");
					// Base permissions must load before the account is saved. Failure returns -100
					// with nothing written.
					if (!saveBasePermission()) {
						return -100;
					}

					String user_id = uid;
					// A successful login is saved with state 1. The error path saves state 5 for
					// LOGIN_VERIFYING.
					boolean result = saveAccount(activity, user_id, account,
							password, type, null, sessionTag, appSet,
							1);
					if (!result) {
						CardUtils.debug("LoginAccountActivity",
								"save failed result is -1");
						return -1;
					}

					CardUtils.generateProfileKeyIfNotExist(activity);

					Intent messageService = new Intent(activity,
							MessageService.class);
					ServiceStarter.safeStartService(activity, messageService);

					// Stores the feature code in preferences, or null when the feature entry is
					// missing.
					UserInfo.Feature ft = TianShuAPI.getUserInfo().getFeature("CamCard");
					String camcardfullfeature = null;
					if(ft != null) {
						camcardfullfeature = ft.getFeature();
					}
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					prefs.edit().putString("setting_camcard_full_code", camcardfullfeature).commit();

					Intent intent = activity.getIntent();
					String action = intent.getAction();
					// Exchange logins also check whether a card exists on the server and log one
					// of two events.
					if (loginFrom == LOGIN_FROM_EXCHANGE) {
						haveMyCard = CytaTiaUtil.isHaveMyCardOnServer();
						if (haveMyCard) {
							EventLogger.print(5147);
						} else {
							EventLogger.print(5148);
						}
					}
					return 0;
				} catch (TianShuException e) {
					e.printStackTrace();
					CardUtils.debug("LoginAccountActivity",
							"login e=" + e.getMessage());
					errorMsg = e.getErrorMsg();
					CardUtils
							.debug("LoginAccountActivity", "errorMsg="
									+ errorMsg + " e.getErrorCode()="
									+ e.getErrorCode());
					int errorCode = e.getErrorCode();
					switch (errorCode) {
						case LOGIN_VERIFYING:
							boolean result = saveAccount(
									activity, uid, account, password, type, null, sessionTag,
									null, 5);
							if (!result) {
								CardUtils.debug("LoginAccountActivity",
										"save failed result is -1");

								return -1;
							}
							break;
                        case 290:
                            maxDeviceCount = ((MobileLoginDeviceTooMuchTianshuException) e).getMaxLoginDeviceCount();
                            break;
                    }
                    return errorCode;
				}
			} else {
				return -99;
			}
		}

		/**
		 * Shows a non-cancelable progress dialog on the host's support fragment manager, so the
		 * host must be a FragmentActivity.
		 */
		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialogFragment();
			}
			Bundle args = new Bundle();
			args.putString(ProgressDialogFragment.EXTRA_MSG,
					activity.getString(R.string.login_in));
			progressDialog.setCancelable(false);
			progressDialog.setArguments(args);
            progressDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "LOGIN_Progress");
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissal is guarded so that a failure there does not stop the result handling
			// below.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

            // On success it sets the district relogin flag and shows a toast. setResult gets an
            // empty Intent for exchange logins and null otherwise. The notification is cancelled
            // and onLogin runs.
            if (result == 0) {
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(activity);
                pref.edit().putBoolean("key_has_relogin_for_district", true).commit();
                EventLogger.print(100024);
                Toast.makeText(activity, R.string.login_success,
                        Toast.LENGTH_LONG).show();
                Intent intent = null;
                if (loginFrom == LOGIN_FROM_EXCHANGE) {
                    intent = new Intent();
                }
                activity.setResult(Activity.RESULT_OK, intent);
                NotificationManager notificationManager = (NotificationManager) activity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.app_name);
                if (loginListener != null) {
                    loginListener.onLogin();
                }
            } else if (result == 911) {
                ((BcrApplication) activity.getApplicationContext())
                        .onError(result);
            } else if (result == 102) {
                // 102 marks the email field with the username format error, if the field exists.
                if (emailInput != null) {
                    emailInput.setError(LoginAccountFragment.this.getString(R.string.c_login_username_form_error));
                    emailInput.requestFocus();
                }
            } else if (result == LOGIN_VERIFYING) {
                if (loginListener != null) {
                    loginListener.verifying();
                }
            } else if (result == 901) {
                // 901 forwards the credentials, the client values and verifyData to the
                // verification-code screen. The login screen stays open.
                Intent intent = new Intent(activity, LoginVerifyCodeActivity.class);
                intent.putExtra("EXTRA_ACCOUNT", account);
                intent.putExtra("EXTRA_PWD", password);
                intent.putExtra("EXTRA_CLIENT", client);
                intent.putExtra("EXTRA_CODE", verifyData);
                intent.putExtra("EXTRA_CLIENT_APP", clientApp);
                intent.putExtra("EXTRA_CLIENT_ID", clientId);
                activity.startActivity(intent);
            } else if (result == 902) {
                loginListener.onError();
            } else {
                try {
                    MessageDialogFragment alertDialog = new MessageDialogFragment();
                    Bundle args = new Bundle();
                    String title = null;
                    // The title is chosen first, but codes 278, 262 and 290 show their own dialogs
                    // and do not use it.
                    if (result == 275) {
                        title = activity
                                .getString(R.string.c_service_expired_title);
                    } else if (result == 276) {
                        title = activity.getString(R.string.c_is_administrator_title);
                    } else {
                        title = activity.getString(R.string.login_fail);
                    }
                    if (result == 278) {
                        showDevicePermission(activity);
                    } else if (result == 262) {
                        showNotJoinCropDialog(activity, account, password);
                    } else if (result == 290) {
                        showMobileLoginDeviceTooMuchDialog(activity, maxDeviceCount);
                    } else  {
                        args.putString(MessageDialogFragment.EXTRA_TITLE, title);
                        // Every other code shows a generic dialog whose text comes from
                        // getErrorMessage.
                        args.putString(MessageDialogFragment.EXTRA_MSG, getErrorMessage(result, activity));
                        alertDialog.setArguments(args);
                        alertDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "LOGIN");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}

        public void setForceLogin(boolean forceLogin) {
            this.forceLogin = forceLogin;
        }
    }

	/**
	 * LoginTask calls onLogin on result 0, verifying on LOGIN_VERIFYING and onError on 902.
	 */
	public interface LoginListener {
		void onLogin();
        void onError();

		void verifying();
	}

	/**
	 * Expects arguments holding a title and message under EXTRA_TITLE and EXTRA_MSG, and shows
	 * them with a single OK button.
	 */
	public static class MessageDialogFragment extends DialogFragment {
		public static final String EXTRA_MSG = "MSG";
		public static final String EXTRA_TITLE = "TLE";
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			Dialog dialog = new DialogHelper.AlertDialogBuilder(getActivity())
					.setTitle(args.getString(EXTRA_TITLE))
					.setMessage(args.getString(EXTRA_MSG))
					.setPositiveButton(android.R.string.ok, null).create();
			return dialog;
		}
	}

	/**
	 * The message argument is optional. isShowing returns false until the dialog has been created.
	 */
	public static class ProgressDialogFragment extends DialogFragment {
		public static final String EXTRA_MSG = "MSG";

		public boolean isShowing() {
			if (getDialog() == null) {
				return false;
			}
			return getDialog().isShowing();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialogCompat dlg = new ProgressDialogCompat(getActivity());
			Bundle args = getArguments();
			if (args != null) {
				dlg.setMessage(args.getString(EXTRA_MSG));
			}
			
			return dlg;
		}
	}

	/**
	 * Builds the params in the order doInBackground reads them, with the client as "Android-" plus
	 * the device model. It always sets secondVerify, so the task uses loginWithVcodeVerify.
	 */
	public void login(Activity activity, String mEmail,
			String password, LoginListener loginListener, boolean forceLogin) {
		String[] params = new String[] {
				mEmail,
				password,
				"Android-" + Build.MODEL,
				com.pelrofen.camcard.BcrApplication.TS_CLIENT_ID,
				com.pelrofen.camcard.BcrApplication.CLIENT_APP, };
		LoginTask loginTask = new LoginTask(activity);
		loginTask.setSecondVerify(true);
		loginTask.setLoginListener(loginListener);
		loginTask.setForceLogin(forceLogin);
		loginTask.execute(params);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.login_btn) {
			hideKeyboard();
			doLogin(false);
			LogAgent.action("CCB_LoginPage", "click_login", null);
			EventLogger.print(1136);
			return;
		}
		else if (id == R.id.btn_find_pwd) {
			openWebHelp();
			LogAgent.action("CCB_LoginPage", "click_forgot_pwd", null);
			return;
		}
		else if (id == R.id.tv_device_id) {
		    DeviceIdInfoFragment idFragment = new DeviceIdInfoFragment();
		    idFragment.show(getChildFragmentManager(), "Device_Id_Show");
        }
		else if (id == R.id.tv_register) {
			// Each tap builds a new sheet, and all five options share typeClickListener.
			bottomSheet = new BottomSheetDialog(getActivity());
			bottomSheet.setContentView(R.layout.dialog_corp_size);
			for (int size : new int[] {R.id.tv_1, R.id.tv_team, R.id.tv_2_to_5, R.id.tv_6_to_29, R.id.tv_over_30}) {
				bottomSheet.findViewById(size).setOnClickListener(typeClickListener);
			}
			bottomSheet.show();
		}
	}


	/**
	 * Assigns emailInput, then collects distinct non-empty account names from the provider in
	 * cursor order. An adapter is installed only when at least one name was found, so an empty
	 * provider leaves emailSuggestions null.
	 */
	private void loadEmailHistory() {
		emailInput = (AutoCompleteTextView) rootView.findViewById(R.id.login_email);
		ArrayList emailHis = (emailHistory == null) ? new ArrayList() : emailHistory;
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cursor = cr.query(Accounts.CONTENT_URI, new String[]{"account_name"},
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String foundEmail = cursor.getString(0);
				if (!TextUtils.isEmpty(foundEmail)) {
					if (!emailHis.contains(foundEmail)) {
						emailHis.add(foundEmail);
					}
				}
			}
			cursor.close();
		}
		if (emailHis.size() > 0) {
			int emailHisSize = emailHis.size();
			emailSuggestions = new String[emailHisSize];
			for (int i = 0; i < emailHisSize; i++) {
				emailSuggestions[i] = (String) emailHis.get(i);
			}
			CCEUtils.initAutoCompleteAdapterList(getActivity(), emailInput, emailSuggestions);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When isAccountLogOut returns false, the login button is disabled on every resume.
		if (!CardUtils.isAccountLogOut(getActivity())) {
			rootView.findViewById(R.id.login_btn).setEnabled(false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * The message includes the device limit. The force button calls doLogin(true), which reads the
	 * fields again and repeats the validation.
	 */
	public void showMobileLoginDeviceTooMuchDialog(Context context, int maxDeviceCount) {
		new DialogHelper.AlertDialogBuilder(context)
				.setTitle(R.string.login_fail)
				.setMessage(getString(R.string.ccb1_10_mobile_login_device_too_much_msg1, maxDeviceCount))
                .setPositiveButton(R.string.ccb1_10_force_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doLogin(true);
                    }
                })
				.setNegativeButton(R.string.cancle_button, null)
				.create().show();
	}

	/**
	 * The create button starts a CorpLoginTask with the same account and password. The neutral
	 * button opens the registration guide page.
	 */
	public void showNotJoinCropDialog(final Context context, final String account,
			final String password) {
		new DialogHelper.AlertDialogBuilder(context)
				.setTitle(R.string.login_fail)
				.setMessage(R.string.msg_account_not_join_crop)
				.setPositiveButton(R.string.c_create_admin_acount, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						new CreateCorpAccountWithCamcardActivity()
								.new CorpLoginTask(context).execute(new String[] {account, password});
					}
				})
				.setNeutralButton(R.string.ccb1_7_58, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
						intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_REGISTER_GUIDE);
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.cancle_button, null)
				.create().show();
	}

	/**
	 * The message includes the stored device ID, and the dialog is shown on the host's support
	 * fragment manager.
	 */
	public void showDevicePermission(Context context) {
		Bundle args = new Bundle();
		args.putString("EXTRA_TITLE",
				context.getString(R.string.login_fail));
		args.putString("EXTRA_MESSAGE",
				context.getString(R.string.device_id_info_login_msg,
						PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getString("ID", null)));
		DeviceIdInfoFragment idFragment = new DeviceIdInfoFragment();
		idFragment.setArguments(args);
		idFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "DeviceInfo");
	}

	/**
	 * Fetches the base permission JSON and writes it to permission.dat before parsing, so the file
	 * is written even when parsing fails. It then sets the parsed Permission on the application.
	 * It returns false on an API or JSON error, and getActivity() falls back to hostActivity
	 * because this runs on the background thread.
	 */
	protected boolean saveBasePermission() {
		String path = Const.DIR_PERMISSION + "permission.dat";
		Context context = getActivity();
		if(context == null) {
			context = hostActivity;
		}
		try {
			String json = MainApplication.getCCSApi().queryBasePermission();
			CardUtils.debug("LoginAccountActivity", "queryBasePermission : " + json);
			FileUtil.saveFile(json, path, false);

			try {
				Permission permission = new Permission(new JSONObject(json));
				((MainApplication)context.getApplicationContext()).setBasePermission(permission);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (BaseException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setLoginListener(LoginListener listener) {
		loginListener = listener;
	}

	/**
	 * Supplies the context saveBasePermission uses when the fragment is not attached.
	 */
	public void setActivity(Activity hostActivity) {
		this.hostActivity = hostActivity;
	}
}
