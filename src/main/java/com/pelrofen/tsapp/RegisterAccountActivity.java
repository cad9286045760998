/*
 * Drives account sign-up by email or by mobile number, plus a phone-based password reset, against
 * the TianShuAPI service. The email path checks the fields, runs RegisterTask in the background
 * and, on success, hands the email, password and server reply to CheckStateActivity. The phone
 * path has two steps. SendValidationNumberTask checks the number and requests an SMS code, and the
 * handler then switches the layout to step 2 and starts a resend countdown. CheckVCodeTask trades
 * the typed code for a token that RegisterPhoneTask uses to register or to set a new password.
 * Intent extras read in onCreate choose the tab, mode and prefilled values, which onStart applies
 * through onTabChange and onStepNext; a nested dialog fragment and adapter let the user search for
 * and pick a country calling code.
 */
package com.pelrofen.tsapp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.CountryCode;
import app.address.EmailFormatter;
import com.pelrofen.camcard.mycard.SelectVerifyEmailActivity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import app.net.ShortUuid;
import com.pelrofen.tianshu.exception.AccountAleradyRegisterException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GetCardImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click listener for every button wired in onCreate and
 * initRegisterPhoneUI, and its own text watcher for the email box. Tab and step state live in
 * instance fields, so a later call to onTabChange or onStepNext redraws the views from them.
 */
@SuppressLint("ValidFragment")
public class RegisterAccountActivity extends ActionBarActivity implements View.OnClickListener, TextWatcher {
	private static final String TAG = "RegisterAccountActivity";
	/**
	 * Id of the managed progress dialog: showDialog creates it through onCreateDialog, and
	 * RegisterTask dismisses it by the same id.
	 */
	private static final int REGISTER_PRG_DLG = 200;
	/**
	 * Request code matched in onActivityResult to open the captured image whose path is kept in
	 * mImageFilePath.
	 */
	private static final int REQ_CAPTURE_BY_SYS = 10;
	private static final int REQUEST_AUTO_LOGIN = 11;
	/**
	 * Values for the INTENT_REG_METHOD extra; onCreate falls back to REG_BY_HAND when the extra is
	 * absent.
	 */
	public static final int REG_BY_CARD = 1;
	public static final int REG_BY_HAND = 2;
	public static final int REG_BY_TMP_CARD = 3;
	/**
	 * Intent extra keys are compared as exact strings, so senders must use these constants rather
	 * than retyping the values.
	 */
	public static final String INTENT_FROM_LOGIN = "RegisterAccountActivity.fromLogin";
	public static final String INTENT_FOR_EMAIL = "RegisterAccountActivity.email";
	public static final String INTENT_FOR_PWD = "RegisterAccountActivity.pwd";
	public static final String INTENT_FOR_MOBILE = "RegisterAccountActivity.MOBILE";
	public static final String INTENT_REG_METHOD = "RegisterAccountActivity.registerMethod";
	public static final String INTENT_REG_CARD_ID = "RegisterAccountActivity.registerCardId";

	public static final String INTENT_REG_BY_EMAIL = "RegisterAccountActivity.registerByEmail";
	public static final String INTENT_REG_CONTIUNE = "RegisterAccountActivity.continue";
	public static final String INTENT_FOR_FIND_PWD = "RgisterAcccountActivity.findpwd";
	public static final String INTENT_FOR_AR_CHECK = "RgisterAcccountActivity.ar_mobile_ckeck";
	public static final String INTETN_VERIFY_PHONE  = "RgisterAcccountActivity.verify_phone";
	/**
	 * Message codes for mHandler, posted from background tasks and the resend timer so that view
	 * changes run on the main thread.
	 */
	private static final int SHOW_PROGRESS = 21;
	private static final int DISMISS_PROGRESS = 22;
	private static final int UPDATE_RESEND = 23;
	
	/**
	 * Tab and phone-step values are compared against TAB_MODE and PHONE_STEP by onTabChange,
	 * onStepNext, onClick and onBackPressed.
	 */
	private static int TAB_PHONE = 1;
	private static int TAB_EMAIL = 2;
	private static int PHONE_STEP_1 = 1;
	private static int PHONE_STEP_2 = 2;
	private static int PHONE_STEP_3 = 3;
	
	/**
	 * Start value of the resend countdown; the timer lowers it once per second until it reaches
	 * zero.
	 */
	private static final int MAX_RESEND_COUNT = 60;
	Logger logger = Log4A.getLogger(TAG);
	private AutoCompleteTextView emailEditText;
	private EditText pwdEditText;
	private String[] emailArray;
	private int registerMethod;
	private TextView mRegisterByOther;
	private EditText mPhoneNumberText;
	private EditText mValidationNumberText;
	private Button mResendButton;
	/**
	 * Token returned by a successful SMS code check; RegisterPhoneTask needs it and returns -1
	 * when it is empty.
	 */
	private String mSMSToken;
	private EditText mPhonePwdText;
	private Button mCheckVCodeBtn;
	private Button mSelectAreaBtn;

	private String password;
	private String mPhoneNumber;
	private Button mSendVCode;
	/**
	 * Country calling code as a digit string without the plus sign. It is parsed with
	 * Integer.valueOf and sent with the SMS calls, and is set by the country picker, the default
	 * in onStepNext or the continue intent.
	 */
	private String mPhoneIso;
	private ProgressDialogCompat mProgressDlg;
	private RadioButton mTabEmailBtn;
	private RadioButton mTabPhoneBtn;

	private boolean mIsFromArCheck = false;
	private boolean mIsFromFindPassword = false;
	/**
	 * Trimmed email text, refreshed by afterTextChanged and sendRegisterInfo; go2CheckState and
	 * the card-copy helpers read it later.
	 */
	private String email = "";
	private TextView mTitlePhoneText;
	/**
	 * Purpose string sent with both the SMS send and the SMS verify calls; onCreate switches it to
	 * "reset_password" in find-password mode.
	 */
	private String mReason = "register";

	/**
	 * Written on the Timer thread and read on the main thread when UPDATE_RESEND is handled.
	 */
	private int mResendCount = MAX_RESEND_COUNT;
	private Timer mResendTimer;
	private TextView mCountryCodeTextView;
	private List<CountryCode> mCountryCodes;
	/**
	 * Path of a captured image, kept across recreation through the saved-state bundle.
	 */
	private String mImageFilePath;
	/**
	 * Created while the activity is being constructed on the main thread, so it is bound to the
	 * main looper and its messages update views there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				// The progress dialog is created lazily once and reused for every later
				// SHOW_PROGRESS.
				if (mProgressDlg == null) {
					mProgressDlg = new ProgressDialogCompat(RegisterAccountActivity.this);
					mProgressDlg.setMessage(getString(R.string.c_msg_validate_phone));
				}
				mProgressDlg.show();
				break;
			case DISMISS_PROGRESS:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}
				// arg1 of 1 means a code was sent, so the flow moves to step 2 and the countdown
				// restarts; arg1 of 2 only closes the dialog.
				if (msg.arg1 == 1) {
					PHONE_STEP = PHONE_STEP_2;
					updateResendBtn();
					onStepNext();
					String phone = (String) msg.obj;
					// Prefixes the calling code for display; for example, code "44" and number
					// "7700900123" give "+44 7700900123".
					if(mPhoneIso!=null){
						phone = "+"+mPhoneIso+" "+phone;
					}
					mTitlePhoneText.setText(getString(R.string.c_register_you_phone_tile, phone));
				}
				break;
			case UPDATE_RESEND:
				// At zero the resend button is re-enabled; while positive it stays disabled and
				// shows the remaining seconds; a negative count changes nothing.
				if (mResendCount==0) {
					mResendButton.setEnabled(true);
					mResendButton.setText(R.string.c_text_re_send_vcode_enabled);
				} else if(mResendCount>0){
					mResendButton.setEnabled(false);
					mResendButton.setText(getString(R.string.c_text_re_send_vcode, mResendCount));
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Restores the image path so that a capture result arriving after the activity was recreated
	 * can still find the file.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState !=null){
			mImageFilePath = savedInstanceState.getString("mImageFilePath");
		}
	}
	/**
	 * Saves the image path, which would otherwise be lost if the activity is recreated while the
	 * camera is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState!=null){
			outState.putString("mImageFilePath", mImageFilePath);
		}
	}
	
	/**
	 * Current tab and phone step; onCreate and the click handlers set them, and onStart draws the
	 * views from them.
	 */
	private int TAB_MODE = TAB_PHONE;
	private int PHONE_STEP = PHONE_STEP_1;
	/**
	 * Builds both tabs and then reads the intent extras to decide the mode and prefilled values;
	 * the chosen tab and step are applied to the views in onStart, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On tablets the window is wrapped to look like a dialog before the content view is set.
		if (CardUtils.isTabletDevice(this)) {
			wrapDialog(getWindow());
		}
		CardUtils.setOrientation(this);
		setContentView(R.layout.register_account);
		com.pelrofen.log.Logger.print(1104);// For Action log
		findViewById(R.id.send_btn).setOnClickListener(this);
		findViewById(R.id.guide_login_btn).setOnClickListener(this);
		this.emailEditText = ((AutoCompleteTextView) findViewById(R.id.register_email));
		this.emailEditText.addTextChangedListener(this);
		this.pwdEditText = ((EditText) findViewById(R.id.register_pwd));
		mCountryCodeTextView = (TextView) findViewById(R.id.countrycode_textview);
		mRegisterByOther = (TextView) findViewById(R.id.sign_up_by_other);
		mRegisterByOther.setOnClickListener(this);

		// Shared watcher on the email and password boxes that enables the send button only when
		// both are non-empty.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String text = emailEditText.getText().toString();
				final String pass = pwdEditText.getText().toString();
				if (TextUtils.isEmpty(text) || TextUtils.isEmpty(pass)) {
					findViewById(R.id.send_btn).setEnabled(false);
				} else {
					findViewById(R.id.send_btn).setEnabled(true);
				}
			}
		};
		// The email box is cleared after the watcher is attached, so the send button starts
		// disabled; the device email suggestions are installed afterwards.
		emailEditText.addTextChangedListener(textWatcher);
		emailEditText.setText("");
		initAutoCompleteAdapter();
		pwdEditText.addTextChangedListener(textWatcher);

		// Must run before the intent handling below, which writes to mPhoneNumberText,
		// mPhonePwdText and mCheckVCodeBtn that this call assigns.
		initRegisterPhoneUI();
		TextView link = (TextView) findViewById(R.id.check_contracts_link);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAUtil.trackEvent(RegisterAccountActivity.this, TAG, "click_on_agree", "", 0);
				com.pelrofen.log.Logger.print(5130);//For Action Log
			}
		});

		// The agreement text is wrapped in a colored font tag and given link movement so that any
		// links in the string resource can be tapped.
		link.setText(Html.fromHtml("<font color='#1b84b2'>" +  getString(R.string.agree_contract)+ "</font>"));
		link.setMovementMethod(LinkMovementMethod.getInstance());

		Intent intent = getIntent();
		boolean isRegisterEmail = false;
		// When coming from login, the typed email, password and mobile are copied over, and an
		// empty mobile selects the email tab.
		boolean fromLogin = intent.getBooleanExtra(INTENT_FROM_LOGIN, false);
		if (fromLogin) {
			emailEditText.setText(intent.getStringExtra(INTENT_FOR_EMAIL));
			pwdEditText.setText(intent.getStringExtra(INTENT_FOR_PWD));
			mPhoneNumber = intent.getStringExtra(INTENT_FOR_MOBILE);
			mPhoneNumberText.setText(mPhoneNumber);
			if (TextUtils.isEmpty(mPhoneNumber)) {
				isRegisterEmail = true;
			}
		}
		registerMethod = intent.getIntExtra(INTENT_REG_METHOD, REG_BY_HAND);
		// A phone passed in this extra only sets mPhoneNumber; the number box keeps whatever the
		// login extras put there.
		String phone  = intent.getStringExtra(INTETN_VERIFY_PHONE);
		if(!TextUtils.isEmpty(phone)){
			mPhoneNumber = phone;
		}
		mIsFromFindPassword = intent.getBooleanExtra(INTENT_FOR_FIND_PWD, false);
		mIsFromArCheck = intent.getBooleanExtra(INTENT_FOR_AR_CHECK, false);
		// Find-password mode hides the tabs, the login and sign-up-by-other links and the
		// agreement link, forces the phone tab and relabels the password field and check button
		// for a reset.
		if (mIsFromFindPassword) {
			findViewById(R.id.register_tab_layout).setVisibility(View.GONE);
			findViewById(R.id.guide_login_btn).setVisibility(View.GONE);
			TAB_MODE = TAB_PHONE;
			setTitle(R.string.find_pwd_btn);
			mReason="reset_password";
			mPhonePwdText.setHint(R.string.input_new_pwd_hint);
			String phoneText = intent.getStringExtra("FindPasswordActivity.account");
			if (!TextUtils.isEmpty(phoneText)) {
				mPhoneNumberText.setText(phoneText);
			}
			mCheckVCodeBtn.setText(R.string.c_msg_reset_pass);
			findViewById(R.id.check_contracts_link).setVisibility(View.GONE);
			mRegisterByOther.setVisibility(View.GONE);
		}

		// Outside the Chinese locale, and not in find-password mode, the email tab becomes the
		// default.
		if (!mIsFromFindPassword && !isRegisterEmail && !CardUtils.isChinaCN(this)) {
			isRegisterEmail = true;
		}

		// An explicit email flag overrides the defaults chosen above, but a continue extra below
		// still forces the phone tab.
		if (intent.hasExtra(INTENT_REG_BY_EMAIL)) {
			isRegisterEmail = intent.getBooleanExtra(INTENT_REG_BY_EMAIL, false);
		}

		// Resumes an earlier SMS flow; the mobile extra is expected as "code::number", the same
		// format SendValidationNumberTask caches.
		if (intent.hasExtra(INTENT_REG_CONTIUNE)) {
			isRegisterEmail = false;
			String tempPhone = intent.getStringExtra(INTENT_FOR_MOBILE);
			if (!TextUtils.isEmpty(tempPhone)) {
				// For example, "44::7700900123" gives code "44" and number "7700900123"; any
				// string that does not split into exactly two parts is ignored.
				String[] tmp = tempPhone.split("::");
				if (tmp != null && tmp.length == 2) {
					mPhoneIso = tmp[0];
					mPhoneNumber = tmp[1];
					mPhoneNumberText.setText(mPhoneNumber);
				}
			}
		}
		if (isRegisterEmail) {
			TAB_MODE = TAB_EMAIL;
		}

		((CheckBox) findViewById(R.id.checkBox_email_show_pwd))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean checkboxIsChecked) {
						// Toggles between plain text and password input types so that the typed
						// password can be shown or masked.
						pwdEditText.setInputType(checkboxIsChecked ? InputType.TYPE_CLASS_TEXT
								: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
					}
				});
		((CheckBox) findViewById(R.id.checkBox_phone_show_pwd))
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checkboxIsChecked) {
				mPhonePwdText.setInputType(checkboxIsChecked ? InputType.TYPE_CLASS_TEXT
						: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			}
		});
	}

	/**
	 * Wires the phone tab's buttons and fields, and adds watchers that keep each action button
	 * disabled until its required inputs are filled.
	 */
	void initRegisterPhoneUI() {
		findViewById(R.id.register_tab_email).setOnClickListener(this);
		findViewById(R.id.register_tab_phone).setOnClickListener(this);
		findViewById(R.id.register_phone_btn_area).setOnClickListener(this);
		findViewById(R.id.send_validate_phone_btn).setOnClickListener(this);
		findViewById(R.id.regisiter_check_btn).setOnClickListener(this);
		findViewById(R.id.regisiter_resend_btn).setOnClickListener(this);		
		mTabEmailBtn = (RadioButton) findViewById(R.id.register_tab_email);
		mTabPhoneBtn = (RadioButton) findViewById(R.id.register_tab_phone);
		mPhoneNumberText = (EditText) findViewById(R.id.register_mobile_number);
		mValidationNumberText = (EditText) findViewById(R.id.register_validate_input);
		mResendButton = (Button) findViewById(R.id.regisiter_resend_btn);
		mSelectAreaBtn = (Button) findViewById(R.id.register_phone_btn_area);
		mTitlePhoneText = (TextView) findViewById(R.id.register_phone_textview);
		mPhonePwdText = (EditText) findViewById(R.id.register_mobile_psw);
		mCheckVCodeBtn = (Button) findViewById(R.id.regisiter_check_btn);
		mSendVCode = (Button) findViewById(R.id.send_validate_phone_btn);
		// The check button needs both the code and the password, so this watcher and the password
		// watcher below each test both fields after trimming.
		mValidationNumberText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String text = arg0.toString().trim();
				String psw = mPhonePwdText.getText().toString().trim();
				if (TextUtils.isEmpty(text) || TextUtils.isEmpty(psw)) {
					mCheckVCodeBtn.setEnabled(false);
				} else {
					mCheckVCodeBtn.setEnabled(true);
				}
			}
		});
		mPhoneNumberText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String text = arg0.toString().trim();
				if (TextUtils.isEmpty(text)) {
					mSendVCode.setEnabled(false);
				} else {
					mSendVCode.setEnabled(true);
				}
			}
		});
		mPhonePwdText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String text = arg0.toString().trim();
				String vcode = mValidationNumberText.getText().toString().trim();
				if (TextUtils.isEmpty(text) || TextUtils.isEmpty(vcode)) {
					mCheckVCodeBtn.setEnabled(false);
				} else {
					mCheckVCodeBtn.setEnabled(true);
				}
			}
		});
		// Clearing the fields fires the watchers, so the send and check buttons start disabled.
		mPhoneNumberText.setText("");
		mPhonePwdText.setText("");
		mValidationNumberText.setText("");
	}

	/**
	 * Copies the device email list into emailArray, which afterTextChanged later reinstalls; with
	 * a null or empty list no adapter is set and emailArray stays null.
	 */
	private void initAutoCompleteAdapter() {
		ArrayList<String> emailList = CardUtils.getPhoneEmail(this);

		if (emailList != null && emailList.size() > 0) {
			int size = emailList.size();
			emailArray = new String[size];
			for (int index = 0; index < size; index++) {
				emailArray[index] = emailList.get(index);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, emailArray);
			emailEditText.setAdapter(adapter);
		}
	}

	/**
	 * Dispatches by view id; each network action first checks connectivity and shows a toast
	 * instead when offline.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.send_btn) {
			if (!CardUtils.isConnectOk(this)) {
				Toast.makeText(this, getString(R.string.c_global_toast_network_error), Toast.LENGTH_LONG).show();
			} else {
				sendRegisterInfo();
				com.pelrofen.log.Logger.print(1142);
			}
		} else if (id == R.id.register_tab_phone) {
			TAB_MODE = TAB_PHONE;
			onTabChange();
		} else if (id == R.id.register_tab_email) {
			TAB_MODE = TAB_EMAIL;
			onTabChange();
		} else if (id == R.id.send_validate_phone_btn) {
			if (!CardUtils.isConnectOk(this)) {
				Toast.makeText(this, getString(R.string.c_global_toast_network_error), Toast.LENGTH_LONG).show();
			} else {
				// Integer.valueOf throws on a null or non-numeric calling code; the catch leaves
				// isValidNumber false, so the user sees the phone format error.
				mPhoneNumber = mPhoneNumberText.getText().toString().trim();
				boolean isValidNumber = false;
				try {
					isValidNumber = CardUtils.isPhoneFormated(mPhoneNumber, Integer.valueOf(mPhoneIso));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (isValidNumber) {
					GAUtil.trackEvent(this, TAG, "send_verification_code", "", 0);
					com.pelrofen.log.Logger.print(5131);
					// The number is replaced by the form returned from getMobileDetails before
					// sending, and that stored value is reused by resend and verify.
					mPhoneNumber = CardUtils.getMobileDetails(this, mPhoneNumber, Integer.valueOf(mPhoneIso)).mData;
					new SendValidationNumberTask().execute(mPhoneNumber);
				} else {
					mPhoneNumberText.setError(getString(R.string.c_msg_error_phone));
				}				
			}
		} else if (id == R.id.register_phone_btn_area) {
			GAUtil.trackEvent(this, TAG, "click_on_choose_country", "", 0);
			com.pelrofen.log.Logger.print(5132);

			// The picker opens with the current code highlighted, and the callback updates the
			// country name, the "+code" label and mPhoneIso.
			ChoosePhoneCountryCodeDialogFragment cpFragment = ChoosePhoneCountryCodeDialogFragment
					.getInstance(mPhoneIso);
			cpFragment.setOnCountryCodeSelect(new OnCountryCodeSelect() {
				@Override
				public void onItemSelected(CountryCode countryCode) {
					final String code = countryCode.getCode();
					final String country = countryCode.getCountry();
					mSelectAreaBtn.setText(country);
					mCountryCodeTextView.setText("+" + code);
					mPhoneIso = code;
				}
			});
			cpFragment.show(getSupportFragmentManager(), TAG + "_countryCode");
		} else if (id == R.id.regisiter_check_btn) {
			if (!CardUtils.isConnectOk(this)) {
				Toast.makeText(this, getString(R.string.c_global_toast_network_error), Toast.LENGTH_LONG).show();
			} else {
				String pass = mPhonePwdText.getText().toString();
				// The password format is checked before the code is sent for verification, so a
				// bad password never reaches the server.
				if (!CardUtils.isPasswordsFormated(pass)) {
					Toast.makeText(this, R.string.pwd_format_wrong, Toast.LENGTH_LONG).show();
				}else{
					String vcode = mValidationNumberText.getText().toString().trim();
					if (!TextUtils.isEmpty(vcode)) {
						GAUtil.trackEvent(this, TAG, "click_check_vcode", "", 0);
						com.pelrofen.log.Logger.print(5133);
						new CheckVCodeTask().execute(vcode);
					} else {
						mValidationNumberText.setError(getString(R.string.c_msg_error_validate_number));
					}
				}				
			}
		} else if (id == R.id.regisiter_resend_btn) {
			if (!CardUtils.isConnectOk(this)) {
				Toast.makeText(this, getString(R.string.c_global_toast_network_error), Toast.LENGTH_LONG).show();
			} else {
				// Resend validates the stored mPhoneNumber rather than the text box, so edits made
				// after step 1 are not used.
				boolean isValidNumber = false;
				try {
					isValidNumber = CardUtils.isPhoneFormated(mPhoneNumber, Integer.valueOf(mPhoneIso));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isValidNumber) {
					GAUtil.trackEvent(this, TAG, "resend_sms", "", 0);
					com.pelrofen.log.Logger.print(5134);
					new SendValidationNumberTask().execute(mPhoneNumber);
					// The countdown restarts right away; a successful send restarts it again
					// through the DISMISS_PROGRESS handler.
					updateResendBtn();
				} else {
					mValidationNumberText.setError(getString(R.string.c_msg_error_phone));
				}				
			}
		} else if (id == R.id.guide_login_btn) {
			Intent intent = new Intent(this, LoginAccountActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (id == R.id.sign_up_by_other) {
			// Switches to the other tab by clicking its radio button, which runs the same onClick
			// branch as a direct tap.
			if (TAB_MODE == TAB_PHONE) {
				mTabEmailBtn.performClick();
			} else {
				mTabPhoneBtn.performClick();
			}
		}
	}

	/**
	 * Cancels any running countdown and starts a new one at MAX_RESEND_COUNT. The first tick runs
	 * at once, so the label shows 59 first and the button is re-enabled about 59 seconds later,
	 * when the count reaches zero and the timer cancels itself.
	 */
	private void updateResendBtn() {
		mResendButton.setEnabled(false);
		if (mResendTimer != null) {
			mResendTimer.cancel();
		}
		mResendCount = MAX_RESEND_COUNT;
		final Timer timer = new Timer();
		mResendTimer = timer;
		mResendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mResendCount--;
				mHandler.sendEmptyMessage(UPDATE_RESEND);
				if (mResendCount <= 0) {
					timer.cancel();
				}
			}
		}, 0, 1000);
	}

	/**
	 * Shows one tab's layout and hides the other, syncs the radio buttons and sets the swap link
	 * to name the other method. Only the email branch changes the swap link's visibility; for the
	 * phone tab, onStepNext sets it.
	 */
	private void onTabChange() {
		CardUtils.debug(TAG, "onTabChange TAB_MODE="+TAB_MODE);
		if (TAB_MODE == TAB_EMAIL) {
			findViewById(R.id.register_mobile_layout).setVisibility(View.GONE);
			findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_up_by_other).setVisibility(View.VISIBLE);
			mTabPhoneBtn.setChecked(false);
			mTabEmailBtn.setChecked(true);
			mRegisterByOther.setText(R.string.c_text_login_mobile);
		} else {
			findViewById(R.id.register_mobile_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout2).setVisibility(View.GONE);
			mTabPhoneBtn.setChecked(true);
			mTabEmailBtn.setChecked(false);
			mRegisterByOther.setText(R.string.c_text_login_email);
		}
	}

	/**
	 * Lays out the phone flow for PHONE_STEP. Step 1 shows number entry and fills in the country;
	 * step 2 shows code and password entry. Steps 2 and 3 hide the links and close the soft
	 * keyboard.
	 */
	private void onStepNext() {
		if (PHONE_STEP == PHONE_STEP_1) {
			findViewById(R.id.register_phone_1_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.register_phone_2_layout).setVisibility(View.GONE);
			// Without a chosen code, the default comes from getMobileDetails; if even that is
			// empty, the button asks the user to select a country.
			if (TextUtils.isEmpty(mPhoneIso)) {
				com.pelrofen.camcard.entity.SelectEmailOrMobileEntity entity = CardUtils.getMobileDetails(this, null);
				mPhoneIso = entity.mCountryCode.getCode();
				mSelectAreaBtn.setText(entity.mCountryCode.getCountry());
				
				mCountryCodeTextView.setText("+" + mPhoneIso);
				if (TextUtils.isEmpty(mPhoneIso)) {
					mSelectAreaBtn.setText(R.string.c_select_country);
				}
			} else {
				mSelectAreaBtn.setText(CardUtils.getCountry(this, mPhoneIso));
				mCountryCodeTextView.setText("+" + mPhoneIso);
			}
			if (!mIsFromFindPassword) {
				findViewById(R.id.sign_up_by_other).setVisibility(View.VISIBLE);
				findViewById(R.id.check_contracts_link).setVisibility(View.VISIBLE);
			}
		} else if (PHONE_STEP == PHONE_STEP_2) {
			findViewById(R.id.register_phone_2_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.register_phone_1_layout).setVisibility(View.GONE);
			findViewById(R.id.sign_up_by_other).setVisibility(View.GONE);
			findViewById(R.id.guide_login_btn).setVisibility(View.GONE);
			findViewById(R.id.check_contracts_link).setVisibility(View.GONE);

			InputMethodManager imms = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imms.hideSoftInputFromWindow(findViewById(R.id.register_phone_2_layout).getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} else if (PHONE_STEP == PHONE_STEP_3) {
			// Step 3 also hides the tab bar and linearLayout1, leaving neither registration form
			// on screen.
			findViewById(R.id.register_tab_layout).setVisibility(View.GONE);
			findViewById(R.id.linearLayout1).setVisibility(View.GONE);
			findViewById(R.id.sign_up_by_other).setVisibility(View.GONE);
			findViewById(R.id.guide_login_btn).setVisibility(View.GONE);
			findViewById(R.id.check_contracts_link).setVisibility(View.GONE);

			InputMethodManager imms = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imms.hideSoftInputFromWindow(findViewById(R.id.register_phone_2_layout).getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Validates the email first and then the password, marking only the first failing field; only
	 * when both pass does it start the registration.
	 */
	private void sendRegisterInfo() {
		email = this.emailEditText.getText().toString().trim();
		password = this.pwdEditText.getText().toString().trim();
		if (!CardUtils.isEmailFormated(email))
			this.emailEditText.setError(getString(R.string.email_format_wrong));
		else if (!CardUtils.isPasswordsFormated(password))
			pwdEditText.setError(getString(R.string.pwd_format_wrong));
		else {
			GAUtil.trackEvent(this, TAG, "send_activation_email", "", 0);
			com.pelrofen.log.Logger.print(5136);

			RegisterTask task = new RegisterTask();
			// The two empty strings fill the third and fourth register arguments, which
			// RegisterTask passes on as they are.
			task.execute(new String[] { email, password, "", "" });
		}
	}

	/**
	 * Passes the email and password from the fields set by sendRegisterInfo, empty name fields and
	 * the value returned by the register call.
	 */
	private void go2CheckState(String emailPostal) {
		Intent intent = new Intent(this, CheckStateActivity.class);
		intent.putExtra("CheckStateActivity.intent_is_register", true);
		intent.putExtra("CheckStateActivity.intent_email", email);
		intent.putExtra("CheckStateActivity.intent_password", password);
		intent.putExtra("CheckStateActivity.intent_firstname", "");
		intent.putExtra("CheckStateActivity.intent_lastname", "");
		intent.putExtra("CheckStateActivity.intent_email_postal", emailPostal);
		startActivity(intent);
	}

	/**
	 * Assigns the card with this id to the current email account. It moves its image file, if any,
	 * into that account's card folder, stores only the file name in the row and removes the card's
	 * relation rows.
	 */
	private void updateMyCard(long id) {
		ContentResolver resolver = getContentResolver();
		Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
		ContentValues values = new ContentValues();
		values.put("sync_account_id", this.email);
		resolver.update(u, values, null, null);
		u = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
		// Mimetype 12 marks the card image row: data2 holds its file path and _id the row to
		// update.
		Cursor c = resolver.query(u, new String[] { "data2", "_id" },
				"content_mimetype=12", null, null);

		if (c != null) {
			if (c.moveToNext()) {
				String path = c.getString(0);
				long rowid = c.getLong(1);
				File f = new File(path);
				File dst = new File(Const.CARD_FOLDER + "/" + this.email + "/" + f.getName());
				f.renameTo(dst);
				values.clear();
				values.put("data2", f.getName());
				Uri rowUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, rowid);
				resolver.update(rowUri, values, null, null);
			}
			c.close();
		}
		resolver.delete(CardContacts.CardRelation.CONTENT_URI, "contact_id=" + id, null);
	}

	/**
	 * Inserts a new card row copying the sort and creation fields under the current email account,
	 * then copies every content row of the old card onto the new id.
	 */
	private void copyMyCard(long id) {
		ContentResolver resolver = getContentResolver();
		Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
		Cursor c = resolver.query(u,
				new String[] { "sort_comapny_pinyin", "sort_name_pinyin", "created_date" },
				null, null, null);

		if (c != null) {
			ContentValues values = new ContentValues();
			long newId = -1;
			Uri newCard;
			if (c.moveToNext()) {
				values.put("sort_comapny_pinyin", c.getString(0));
				values.put("sort_name_pinyin", c.getString(1));
				values.put("created_date", c.getString(2));
				values.put("sync_account_id", this.email);
				newCard = resolver.insert(CardContacts.CardTable.CONTENT_URI, values);
				newId = ContentUris.parseId(newCard);
			}
			c.close();
			// newId stays -1 when the source card has no row, so nothing is copied.
			if (newId >= 0) {
				u = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id);
				String[] projection = new String[] { "content_mimetype", "data2", "data3",
						"is_primary", "data1", "data2", "data3",
						"data4", "data5", "data6", "data7", "data8",
						"data9", "data10", "data11", "data12",
						"data13", "data14", "data15", "data16",
						"data17", "data18" };
				c = resolver.query(u, projection, null, null, null);
				if (c != null) {

					while (c.moveToNext()) {
						values.clear();
						int type = c.getInt(0);
						values.put("content_mimetype", type);
						values.put("data2", c.getInt(1));
						values.put("data3", c.getString(2));
						values.put("is_primary", c.getInt(3));
						values.put("data1", c.getString(4));
						values.put("data2", c.getString(5));
						values.put("data3", c.getString(6));
						values.put("data4", c.getString(7));
						values.put("data5", c.getString(8));
						values.put("data6", c.getString(9));
						values.put("data7", c.getString(10));
						values.put("data8", c.getString(11));
						values.put("data9", c.getString(12));
						values.put("data10", c.getString(13));
						values.put("data11", c.getString(14));
						values.put("data12", c.getString(15));
						values.put("data13", c.getString(16));
						values.put("data14", c.getString(17));
						values.put("data15", c.getString(18));
						values.put("data16", c.getString(19));
						values.put("data17", c.getString(20));
						values.put("data18", c.getString(21));
						values.put("contact_id", newId);
						// card image row: copy the image files under new names
						if (type == 12) {
							// Image rows get new random file names: data2 is copied into the
							// account's card folder and data1 next to its original, and the rows
							// point at the copies.
							String path = c.getString(5);
							File f;
							if (path != null) {
								f = new File(path);
								String name = ShortUuid.gen() + ".jpg";
								CardUtils.copyFile(path, Const.CARD_FOLDER + "/" + this.email + "/" + name);
								values.put("data2", name);
							}
							path = c.getString(4);
							if (path != null) {
								f = new File(path);
								String name = ShortUuid.gen() + ".jpg";
								CardUtils.copyFile(path, f.getParent() + "/" + name);
								values.put("data1", f.getParent() + "/" + name);
							}
						}
						// For mimetype 13 rows, data2 is cleared in the copy.
						if (type == 13) {
							values.put("data2", "");
						}
						resolver.insert(CardContacts.CardContent.CONTENT_URI, values);
					}
					c.close();
				}
			}
		}
	}

	/**
	 * Builds the managed registration dialog as a non-cancelable spinner; other ids go to the
	 * default implementation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case REGISTER_PRG_DLG:
			ProgressDialogCompat progressDialog = new ProgressDialogCompat(this);
			progressDialog.setMessage(getString(R.string.register_in));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Swaps the email suggestions: typing "@" as the last character installs domain completions
	 * for the typed prefix, and removing the "@" puts the device email list back. For example,
	 * "alice@" shows completions, while "alice@ex" changes nothing.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		email = this.emailEditText.getText().toString().trim();

		if (email == null) {
			return;
		}
		int len = email.length();
		if (len <= 0) {
			return;
		}
		if (email.contains("@")) {			
			if ("@".equals(email.subSequence(len-1, len))) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
						EmailFormatter.getFormatedEmails(email));
				emailEditText.setAdapter(adapter);
				showDefaultAdapter = false;
			}
		}else if (!showDefaultAdapter && emailArray!=null){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
					emailArray);
			emailEditText.setAdapter(adapter);
			showDefaultAdapter = true;
		}
	}

	/**
	 * True while the device email list, or no list, is the active suggestion source.
	 */
	private boolean showDefaultAdapter = true;
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	/**
	 * Registers the email account in the background and returns 0 or the server error code, so
	 * onPostExecute can choose the message.
	 */
	class RegisterTask extends AsyncTask<String, Integer, Integer> {
		String emailPostal;
		int errorCode = 0;
		int extraCode = 0;

		protected Integer doInBackground(String[] params) {
			try {
				String lang = CardUtils.getLang();
				final String appId = ((BcrApplication)getApplication()).getAppId();
				// The returned value is kept for go2CheckState, and the email is cached in
				// preferences only after the call returns without an exception.
				emailPostal = TianShuAPI.register(params[0], params[1], params[2], params[3], lang, "", null, appId);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				sp.edit().putString("key_register_catche_account", params[0]).commit();
			} catch (AccountAleradyRegisterException e) {
				e.printStackTrace();
				logger.error("register", e);
				errorCode = e.getErrorCode();
				extraCode = e.getEmailState();
			} catch (TianShuException e) {
				e.printStackTrace();
				logger.error("register", e);
				errorCode = e.getErrorCode();
			}
			return errorCode;
		}

		/**
		 * dismissDialog throws if the dialog was never shown, so it is wrapped. On 0 the activity
		 * opens the check-state screen, returns RESULT_OK and finishes; every other code shows a
		 * toast.
		 */
		protected void onPostExecute(Integer result) {
			try {
				dismissDialog(REGISTER_PRG_DLG);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result == 0) {
				go2CheckState(emailPostal);
				setResult(RESULT_OK);
				finish();
			} else if (result == 202) {
				// A 202 with email state 1 gets its own message; other 202 cases use the generic
				// mapping.
				if (extraCode == 1) {
					Toast.makeText(RegisterAccountActivity.this, R.string.c_tianshu_error_email_already_bound,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(RegisterAccountActivity.this, getErrorMsg(errorCode), Toast.LENGTH_LONG).show();
				}
			} else if (result == -99) {
				Toast.makeText(RegisterAccountActivity.this, getErrorMsg(errorCode), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(RegisterAccountActivity.this, getErrorMsg(errorCode), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(REGISTER_PRG_DLG);
		}

		/**
		 * For example, 102 maps to the email format message, and -100 and -99 map to the network
		 * error message; unlisted codes get the generic failure text.
		 */
		private String getErrorMsg(int errorCode) {
			String msg;
			switch (errorCode) {
			case 202:
				msg = getString(R.string.c_tianshu_error_email_reg);
				break;
			case 102:
				msg = getString(R.string.email_format_wrong);
				break;
			case -100:
			case -99:
				msg = getString(R.string.c_global_toast_network_error);
				break;
			default:
				msg = getString(R.string.register_fail);
				break;
			}
			return msg;
		}		
	}
	/**
	 * Only successful results are handled; a capture result opens the saved image path for
	 * viewing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode!=RESULT_OK){
			return;
		}
		switch (requestCode) {
		case REQ_CAPTURE_BY_SYS:
			GetCardImageUtil.go2ViewImage(this, mImageFilePath, true);
			break;
		}
	}	

	/**
	 * Clears the cached pending account and stops the countdown. At step 2 back returns to number
	 * entry instead of leaving the activity.
	 */
	@Override
	public void onBackPressed() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		sp.edit().remove("key_register_catche_account").commit();
		if (mResendTimer != null) {
			mResendTimer.cancel();
		}
		if (PHONE_STEP == PHONE_STEP_2) {
			PHONE_STEP = PHONE_STEP_1;
			onStepNext();
		} else {
			finish();
			super.onBackPressed();
		}
	}
	
	/**
	 * Stops the countdown so its timer thread no longer posts to the handler after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		if (mResendTimer != null) {
			mResendTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The home action also clears the cached pending account before the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			sp.edit().remove("key_register_catche_account").commit();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Redraws the tab and the phone step each time the activity starts, so the state chosen in
	 * onCreate or left by earlier steps is shown.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		onTabChange();
		CardUtils.debug(TAG, "step="+PHONE_STEP);
		onStepNext();
		// With a continue extra, each start sends the same success message a sent code would,
		// which jumps to step 2 and restarts the countdown.
		if(getIntent() !=null && getIntent().hasExtra(INTENT_REG_CONTIUNE)){
			mHandler.sendMessage(mHandler.obtainMessage(DISMISS_PROGRESS, 1, 0,
					mPhoneNumberText.getText().toString()));
		}
	}

	/**
	 * Checks the number's account state and, when allowed, requests an SMS code; it returns 0 or a
	 * code that onPostExecute turns into an error.
	 */
	class SendValidationNumberTask extends AsyncTask<Object, Integer, Integer> {
		/**
		 * Local result codes that are not server errors, used only inside this task.
		 */
		private static final int MOBILE_NOT_REG = -100;
		private static final int MOBILE_IS_USED = -101;
		String mPhoneString;

		@Override
		protected void onPreExecute() {
			mHandler.sendMessage(mHandler.obtainMessage(SHOW_PROGRESS));
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			mPhoneString = (String) params[0];
			int error = 0;
			TianShuAPI.AccountInfo queryResult = null;
			try {
				queryResult = TianShuAPI.queryUserInfo("mobile", mPhoneString);
			} catch (TianShuException e) {
				e.printStackTrace();
				error = e.getErrorCode();
			}
			// When a lookup throws 201, find-password mode reports MOBILE_NOT_REG. A mobile state
			// of 1 gives MOBILE_NOT_REG in find-password mode and MOBILE_IS_USED otherwise. A 201
			// in sign-up mode, or any remaining find-password case, sends the SMS; every other
			// outcome returns 202.
			if (mIsFromFindPassword && error == 201) {
				// mobile not reg
				error = MOBILE_NOT_REG;
			} else if (mIsFromFindPassword && (queryResult != null && queryResult.getMobileState() == 1)) {
				error = MOBILE_NOT_REG;
			} else if (queryResult != null && queryResult.getMobileState() == 1) {
				error = MOBILE_IS_USED;
			} else if (error == 201 || mIsFromFindPassword) {
				error = 0;
				try {
					String lang = CardUtils.getLang();
					TianShuAPI.sendSmsVCode(mPhoneIso, mPhoneString, mReason, lang);
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					// Caches "code::number" so that a later continue intent can restore this step.
					sp.edit().putString("key_register_catche_account", mPhoneIso+ "::" + mPhoneString).commit();
				} catch (TianShuException e) {
					e.printStackTrace();
					error = e.getErrorCode();
				}
			} else {
				error = 202;// already register
			}
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Success moves the flow to step 2 through the handler; on failure the dialog closes,
			// and only codes 211, 102, 202 and the two local codes show a message.
			if (result == 0) {
				mHandler.sendMessage(mHandler.obtainMessage(DISMISS_PROGRESS, 1, 0,
						mPhoneString));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(DISMISS_PROGRESS, 2, 0,
						mPhoneString));
				if (result == 211) {
					Toast.makeText(RegisterAccountActivity.this, R.string.c_msg_send_sms_error_211, Toast.LENGTH_LONG).show();
				} else if (result == 102) {// wrong number
					mPhoneNumberText.setError(getString(R.string.c_msg_error_phone));
				} else if (result == 202) {
					mPhoneNumberText.setError(getString(R.string.c_sign_msg_mobile_registered));
				} else if (result == MOBILE_NOT_REG) {
					Toast.makeText(RegisterAccountActivity.this, R.string.c_globat_email_not_reg, Toast.LENGTH_LONG).show();
				} else if (result == MOBILE_IS_USED) {
					Toast.makeText(RegisterAccountActivity.this, R.string.c_account_mobile_already_bond, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Verifies the typed SMS code, stores the returned token and, on success, either returns to
	 * the caller or starts the phone registration.
	 */
	class CheckVCodeTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String vcode = params[0];
			int result = 0;
			try {
				// Uses the stored calling code, number and reason from the send step, so they must
				// not have changed between the two steps.
				mSMSToken = TianShuAPI.verifySmsVCode(mPhoneIso, mPhoneNumber, mReason, vcode);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				sp.edit().remove("key_register_catche_account").commit();
				CardUtils.debug(TAG, "sms token received");
			} catch (TianShuException e) {
				e.printStackTrace();
				result = e.getErrorCode();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				// The AR check caller only needs the number verified, so it gets RESULT_OK before
				// any registration or password change.
				if (mIsFromArCheck) {
					setResult(RESULT_OK);
					finish();
					return;
				}
				GAUtil.trackEvent(RegisterAccountActivity.this, TAG, "sms_register_commit", "", 0);// For GA
				com.pelrofen.log.Logger.print(5135);// For Action Log

				String pass = mPhonePwdText.getText().toString();
				new RegisterPhoneTask().execute(mPhoneNumber , pass);
			} else if (result == 102) {// wrong number
				Toast.makeText(RegisterAccountActivity.this, R.string.c_msg_error_phone, Toast.LENGTH_LONG).show();
			} else if (result == 107) {// wrong vcode
				Toast.makeText(RegisterAccountActivity.this, R.string.c_msg_error_validate_number, Toast.LENGTH_LONG).show();
			} else if (result == 211) {
				Toast.makeText(RegisterAccountActivity.this, R.string.c_msg_send_sms_error_211, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Uses the SMS token to set a new password in find-password mode or to register the mobile
	 * account otherwise; it returns 0, the server error code, or -1 without a token.
	 */
	class RegisterPhoneTask extends AsyncTask<String, Integer, Integer> {
		String mPass;
		String mPhone;
		int errorCode = 0;

		@Override
		protected Integer doInBackground(String... params) {
			String phone = params[0];
			String pass = params[1];
			mPhone = phone;
			mPass = pass;
			CardUtils.debug(TAG, "phone="+phone);
			int result = 0;
			try {
				// An empty token yields -1 and no server call is made.
				if (!TextUtils.isEmpty(mSMSToken)) {
					String lang = CardUtils.getLang();
					if (mIsFromFindPassword) {
						TianShuAPI.setPassword(mSMSToken, pass);
					} else {
						final String appId = ((BcrApplication)getApplication()).getAppId();
						TianShuAPI.registerByMobile(mSMSToken, pass , null, null, lang, null, null, appId);
					}
				} else {
					result = -1;
				}
			} catch (TianShuException e) {
				e.printStackTrace();
				result = e.getErrorCode();
			}
			CardUtils.debug(TAG, "result="+result);
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only failures are reported, with a message chosen by mode; on success no further
			// action is taken here.
			if (result != 0) {
				String msg;
				if (mIsFromFindPassword) {
					msg = getString(R.string.c_msg_reset_pass_failed);
				} else {
					msg = getString(R.string.c_mycard_register_toast_register_fail);
				}
				Toast.makeText(RegisterAccountActivity.this, msg, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Callback through which the country picker reports the chosen entry to the activity.
	 */
	public interface OnCountryCodeSelect {
		public void onItemSelected(CountryCode countryCode);
	}

	/**
	 * Searchable country code picker. The current code travels in the arguments, while the
	 * selection listener is held only in a field, so a fragment recreated by the system has none
	 * and a click then just dismisses.
	 */
	public static class ChoosePhoneCountryCodeDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener,
			TextWatcher {
		CountryCodeAdapter adapter;
		List<CountryCode> countryCodes = null;
		String countryCode = null;
		private OnCountryCodeSelect mOnCountryCodeSelect = null;
		private static final String ARGS_COUNTRYCODE = "args_countryCode";

		/**
		 * Stores the current code in the arguments so that it survives fragment recreation; a null
		 * code means nothing is highlighted or preselected.
		 */
		public static ChoosePhoneCountryCodeDialogFragment getInstance(String countryCode) {
			ChoosePhoneCountryCodeDialogFragment fragment = new ChoosePhoneCountryCodeDialogFragment();
			Bundle args = new Bundle();
			args.putString(ARGS_COUNTRYCODE, countryCode);
			fragment.setArguments(args);
			return fragment;
		}
		
		/**
		 * Variant without arguments, which leaves countryCode null.
		 */
		public static ChoosePhoneCountryCodeDialogFragment getInstance() {
			ChoosePhoneCountryCodeDialogFragment fragment = new ChoosePhoneCountryCodeDialogFragment();
			return fragment;
		}

		public void setOnCountryCodeSelect(OnCountryCodeSelect ccs) {
			mOnCountryCodeSelect = ccs;
		}

		/**
		 * Passes the search text to the adapter's filter; the list then shows the filtered
		 * entries.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			adapter.getFilter().filter(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		/**
		 * Loads the country list and the preselected code before the dialog is built.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			countryCodes = CardUtils.getCountryCodes(getActivity());
			if (getArguments() != null) {
				countryCode = getArguments().getString(ARGS_COUNTRYCODE);
			}
			super.onCreate(savedInstanceState);
		}

		/**
		 * Inflates the search box and list, links the box to the filter and scrolls to the current
		 * code; the dialog's single button is labeled cancel and has no handler.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View root = View.inflate(getActivity(), R.layout.choose_country_code, null);

			EditText inputBox = (EditText) root.findViewById(R.id.search_input_box);
			inputBox.addTextChangedListener(this);
			ListView listview = (ListView) root.findViewById(android.R.id.list);
			adapter = new CountryCodeAdapter(getActivity(), 0, 0, countryCodes, countryCode);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);
			// Selects the first entry whose code equals the current one; with no match the list
			// stays at the top.
			if(countryCode!=null){
				for (int i=0;i < countryCodes.size(); i++) {
					CountryCode cc= countryCodes.get(i);
					if (cc.getCode().equals(countryCode)) {
						listview.setSelection(i);
						break;
					}
				}
			}
			DialogHelper dialog = new DialogHelper.Builder(getActivity()).setTitle(R.string.c_select_country)
					.setView(root).setPositiveButton(R.string.cancle_button, null)
					.create();
			return dialog;
		}

		/**
		 * getItemAtPosition goes through the adapter's getItem, so positions map correctly even
		 * while the list is filtered.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			CountryCode cc = (CountryCode) adapterView.getItemAtPosition(position);
			if (mOnCountryCodeSelect != null) {
				mOnCountryCodeSelect.onItemSelected(cc);
			}
			dismiss();
		}
	}

	/**
	 * Draws each country as "+code" and name, marking the initially selected code in blue.
	 */
	public static class CountryCodeAdapter extends ArrayAdapter<CountryCode> {
		List<CountryCode> countryCodeList;
		String mSelectedCountryCode;
		
		public CountryCodeAdapter(Context context, int resource, int textViewResourceId, List<CountryCode> objects, String selectedCountryCode) {
			super(context, resource, textViewResourceId, objects);
			countryCodeList = objects;
			mSelectedCountryCode = selectedCountryCode;
		}

		/**
		 * Inflates its own row layout, so the resource ids given to the constructor are not used
		 * for rows; recycled rows are reused.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = View.inflate(getContext(), R.layout.choose_countrycode, null);
			}
			CountryCode cc = getItem(position);
			final String code = cc.getCode();
			final String country = cc.getCountry();
			TextView ccText = (TextView) view.findViewById(R.id.country_code);
			TextView cnText = (TextView) view.findViewById(R.id.regis_country_name);
			// Colors are reset to black on every bind because a recycled row may still be blue
			// from a previously highlighted entry.
			ccText.setTextColor(getContext().getResources().getColor(R.color.color_black));
			cnText.setTextColor(getContext().getResources().getColor(R.color.color_black));
			if (code.equals(mSelectedCountryCode)) {
				ccText.setTextColor(getContext().getResources().getColor(R.color.color_blue));
				cnText.setTextColor(getContext().getResources().getColor(R.color.color_blue));
			}
			ccText.setText("+" + code);
			cnText.setText(country);
			return view;
		}
	}

}
