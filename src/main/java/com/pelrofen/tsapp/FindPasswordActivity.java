/*
 * Lets the user request a password reset by email. The input field is seeded with the phone's
 * addresses and with an optional account from the launching Intent. The send button checks the
 * text's format, then SendTask calls TianShuAPI.resetPassword off the UI thread, with a spinner
 * dialog open for the whole request. On success the activity opens CheckStateActivity with the
 * address and the returned portal, reports RESULT_OK and finishes. While the user types,
 * afterTextChanged switches the suggestions between the phone addresses and domain completions,
 * and bDefaultAdapter records which list is active.
 */
package com.pelrofen.tsapp;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import app.address.EmailFormatter;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;

import java.util.ArrayList;

public class FindPasswordActivity extends ActionBarActivity implements
		View.OnClickListener, TextWatcher {
	private static final String TAG = "FindPasswordActivity";
	/**
	 * Intent extra key read in initAutoCompleteAdapter; a non-null string stored under it prefills
	 * the email field.
	 */
	public static final String EXTRAL_ACCOUNT = "FindPasswordActivity.account";
	Logger logger = Log4A.getLogger(TAG);
	private static final int SENDING_PRG_DLG = 200;
	private AutoCompleteTextView emailEditText;
	/**
	 * Set when the send button is pressed; go2CheckState reads this field rather than the task
	 * parameter, so it must be set before SendTask runs.
	 */
	private String email;
	private String[] emailArray;
	/**
	 * True while the adapter holds emailArray and false once domain completions replace it, so
	 * afterTextChanged only rebuilds the phone list when it is actually switching back.
	 */
	private boolean bDefaultAdapter = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CardUtils.isTabletDevice(this)) {
			Window window = getWindow();
			wrapDialog(window);
		}
		setContentView(R.layout.find_password);
		findViewById(R.id.send_email_btn).setOnClickListener(this);
		initAutoCompleteAdapter();
		com.pelrofen.log.Logger.print(1143);
	}

	private void initAutoCompleteAdapter() {
		emailEditText = (AutoCompleteTextView) findViewById(R.id.find_pwd_email);
		emailEditText.addTextChangedListener(this);
		// The adapter is set only when the phone yields at least one address; otherwise the field
		// has no suggestions until an '@' is typed.
		ArrayList<String> emails = CardUtils.getPhoneEmail(this);
		if (emails != null && emails.size() > 0) {
			final int size = emails.size();
			emailArray = new String[size];
			for (int i = 0; i < size; i++) {
				emailArray[i] = emails.get(i);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, emailArray);
			emailEditText.setAdapter(adapter);
		}
		/*
		 * Prefill the email input with the account passed in by the caller.
		 */
		Intent i = getIntent();
		if (i != null) {
			String name = i.getStringExtra(EXTRAL_ACCOUNT);
			if (name != null) {
				// The TextWatcher is already registered, so this setText also runs
				// afterTextChanged; a prefilled name ending in '@' switches the adapter straight
				// away.
				emailEditText.setText(name);
			}
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.send_email_btn) {
			sendEmailInfo();
		}
	}

	private void sendEmailInfo() {
		email = emailEditText.getText().toString();
		// A badly formatted address only shows a toast: no request is sent and the field keeps its
		// text.
		if (!CardUtils.isEmailFormated(email)) {
			Toast.makeText(this, R.string.email_format_wrong, Toast.LENGTH_LONG)
					.show();
		} else {
			SendTask sTask = new SendTask();
			sTask.execute(new String[] { email });
		}
	}

	class SendTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Filled by doInBackground and read in onPostExecute; it stays null when the call throws.
		 */
		String emailPortal = null;

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String lang = CardUtils.getLang();
				emailPortal = TianShuAPI.resetPassword(params[0], lang);
			} catch (TianShuException e) {
				e.printStackTrace();
				logger.error("resetPassword", e);
				// The exception's error code becomes the task result so onPostExecute can pick a
				// message; 0 means the call returned without throwing.
				return e.getErrorCode();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog opened in onPreExecute is closed first, whatever the result.
			dismissDialog(SENDING_PRG_DLG);
			// A result of 0 opens the check screen and closes this one. 201 shows
			// c_globat_email_not_reg, and -101, -102 and -103 share c_global_toast_network_error.
			// Any other code shows sending_email_fail, and the screen stays open in all these
			// failure cases.
			if (result == 0) {
				go2CheckState(emailPortal);
				setResult(RESULT_OK);
				finish();
			} else if (result == 201) {
				Toast.makeText(FindPasswordActivity.this,
						R.string.c_globat_email_not_reg, Toast.LENGTH_LONG)
						.show();
			} else if (result == -101 || result == -103 || result == -102) {
				Toast.makeText(FindPasswordActivity.this,
						R.string.c_global_toast_network_error,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(FindPasswordActivity.this,
						R.string.sending_email_fail, Toast.LENGTH_LONG).show();
			}

		}

		@Override
		protected void onPreExecute() {
			showDialog(SENDING_PRG_DLG);
		}
	}

	/**
	 * The portal comes from the parameter, but the address comes from the email field set in
	 * sendEmailInfo; the is_register flag is false for this flow.
	 */
	private void go2CheckState(String emailPostal) {
		Intent intent = new Intent(this, CheckStateActivity.class);
		intent.putExtra("CheckStateActivity.intent_is_register", false);
		intent.putExtra("CheckStateActivity.intent_email", email);
		intent.putExtra("CheckStateActivity.intent_email_postal", emailPostal);
		startActivity(intent);
		com.pelrofen.log.Logger.print(1145);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SENDING_PRG_DLG:
			ProgressDialogCompat pd = new ProgressDialogCompat(this);
			dialog = pd;
			pd.setMessage(getString(R.string.sending_email));
			// Not cancelable, so the user cannot dismiss it while the request runs; only
			// onPostExecute closes it.
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String account = emailEditText.getText().toString();
		if (account != null) {
			int length = account.length();
			if (length > 0) {
				if (account.contains("@")) {
					// account is a String, so subSequence yields a String and the equals check
					// against "@" can match.
					CharSequence sequence = account.subSequence(length - 1,
							length);
					if ("@".equals(sequence)) {
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								this, android.R.layout.simple_list_item_1,
								EmailFormatter.getFormatedEmails(account));
						emailEditText.setAdapter(adapter);
						bDefaultAdapter = false;
					}
				} else if (!bDefaultAdapter && emailArray != null) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_list_item_1,
							emailArray);
					emailEditText.setAdapter(adapter);
					bDefaultAdapter = true;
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
}
