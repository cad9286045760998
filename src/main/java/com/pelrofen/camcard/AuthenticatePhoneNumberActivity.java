/*
 * Lets the user pick one mobile number from their default card, sends it an SMS code through
 * TianShuAPI, and checks the entered code to complete a digital card bind. InitDataTask runs
 * first: it obtains or renews a task token, queries bind progress and loads the card's numbers
 * into a list that SingleChoiceAdapter shares. The isSeleteScreen flag switches between the number
 * list and the code-entry screen, where a Timer drives a resend countdown through mHandler.
 * SendVCodeTask moves to the code screen, and CheckVCodeTask verifies the code, rereads progress
 * and writes the result to default SharedPreferences before finishing. mTaskToken must be set by
 * InitDataTask before CheckVCodeTask can use it.
 */
package com.pelrofen.camcard;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper.Builder;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.entity.CountryCode;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.entity.SelectEmailOrMobileEntity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.tsapp.RegisterAccountActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AuthenticatePhoneNumberActivity extends ActionBarActivity implements View.OnClickListener {
	
	private static final String TAG = "AuthenticatePhoneNumberActivity";
	/**
	 * Passed as the reason argument to both sendSmsVCode and verifySmsVCode, so sending and
	 * checking use the same reason string.
	 */
	private static final String BIND_REASON = "bind_card_image";
	/**
	 * Filled on the InitDataTask background thread and handed by reference to SingleChoiceAdapter,
	 * so getSeletedId indexes straight into it and country code edits made in the adapter change
	 * the entries that onClick sends.
	 */
	private ArrayList<SelectEmailOrMobileEntity> mPhoneNumberList = new ArrayList<SelectEmailOrMobileEntity>();

	/**
	 * True while the number list is shown and false on the code-entry screen; onClick, the home
	 * button and the countdown handler all branch on it.
	 */
	private boolean isSeleteScreen = true;
	/**
	 * Set by InitDataTask.getToken and possibly replaced by CheckVCodeTask after error 253; passed
	 * to CheckVCodeTask as its fifth argument.
	 */
	private String mTaskToken = null;
	private SingleChoiceAdapter mSingleChoiceAdapter = null;

	private ListView mListViewPhoneItem = null;
	private Button mBtnSendMSGAgain = null;

	/**
	 * 0x101 is 257, so IS_USER_ACCOUNT is 511, NOT_LOGIN 512, CHECK_FAILED 513 and NOT_NETWORK
	 * 514, while BIND_SUCCESS is 0.
	 */
	private static final int RESULT_CODE_NUMBER_HAS_VERIFIED = 0x101;
	private static final int RESULT_CODE_IS_USER_ACCOUNT = RESULT_CODE_NUMBER_HAS_VERIFIED + 254;
	private static final int RESULT_CODE_BIND_SUCCESS = 0;
	private static final int RESULT_CHECK_FAILED = RESULT_CODE_IS_USER_ACCOUNT + 2;
    private static final int RESULT_CODE_NOT_LOGIN = RESULT_CHECK_FAILED - 1;
	private static final int RESULT_CODE_NOT_NETWORK = RESULT_CHECK_FAILED + 1;
	
	private static final int MSG_UPDATE_BTN = 1000;
	private static final int RESEND_TIME = 60;
	/**
	 * Seconds left before a resend is allowed; it is decremented on the Timer thread and read by
	 * mHandler on the main thread.
	 */
	private int count = RESEND_TIME;
	private Timer mTimer = null;
	
	/**
	 * Receives the Timer's ticks on the main thread so the button can be changed; ticks that
	 * arrive after the user went back to the list are ignored, so they do not overwrite the
	 * edit-again label.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_BTN:
				if (!isSeleteScreen) {
					// At 0 the button is enabled again with its plain label; otherwise, e.g. at
					// count 42, the label is followed by " (42)".
					if (count == 0) {
						cancelTimer();
						mBtnSendMSGAgain.setEnabled(true);
						mBtnSendMSGAgain.setText(R.string.c_auth_btn_send_message_again);
					} else if (count > 0) {
						mBtnSendMSGAgain.setText(getString(R.string.c_auth_btn_send_message_again) + " (" + count + ")");
					}
				}
				
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CardUtils.setOrientation(this);
		
		setContentView(R.layout.layout_auth_phone_number);
		
		// setOnClickListener makes a view clickable, so the following setClickable(false) must
		// come after it. The button stays inert until InitDataTask reports
		// RESULT_CODE_BIND_SUCCESS with at least one number.
		findViewById(R.id.btn_auth_next).setOnClickListener(this);
		((Button)findViewById(R.id.btn_auth_next)).setClickable(false);
		mBtnSendMSGAgain = (Button)findViewById(R.id.btn_auth_send_edit);
		mBtnSendMSGAgain.setOnClickListener(this);
		findViewById(R.id.btn_auth_take_mycard_photo).setOnClickListener(this);
		
		mListViewPhoneItem = (ListView)findViewById(R.id.listview_auth_phone_item);
		
		CardUtils.debug(TAG, "Util Default MyCard Id : " + CardUtils.getDefaultMyCardId(this));
		// A negative default card id means there is no card to bind, so the activity closes
		// without starting InitDataTask.
		if (CardUtils.getDefaultMyCardId(this) < 0) {
			finish();
		} else {
			new InitDataTask().execute();
		}
	};
	
	/** 此重载是为了适应平板动态设置layout的缘故，当然如果使用fragment的话就不需要这么做了。*/
	@Override
	public void setContentView(int layoutResID) {
		// On tablets the layout is put into the content_container of pad_theme_layout with a
		// shadow background, and the whole frame is added through addContentView; phones use the
		// plain layout.
		if (CardUtils.isTabletDevice(this)) {
			View pview =  View.inflate(this, R.layout.pad_theme_layout, null);
			LinearLayout linearLayout = (LinearLayout) pview.findViewById(R.id.content_container);
			View view = View.inflate(this, layoutResID, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			view.setBackgroundResource(R.drawable.shadow);
			linearLayout.addView(view, params);
			params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			super.addContentView(pview, params);
		} else {
			super.setContentView(layoutResID);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean res = false;
        switch (itemId) {
	        case android.R.id.home: {
		        // On the code screen, home goes back to the number list instead of leaving; on the
		        // list screen it falls through to the superclass.
		        if (!isSeleteScreen) {
		        	go2SelectMobileNumberScreen();
		        	res = true;
		        }
	        }
        }
        if (!res) res = super.onOptionsItemSelected(item);
        return res;
    }
	
	/**
	 * Restores the list screen: it shows the list and the photo button, hides the code views,
	 * turns the second button back into edit-again and stops any countdown.
	 */
	private void go2SelectMobileNumberScreen() {
		isSeleteScreen = true;
		
		mListViewPhoneItem.setVisibility(View.VISIBLE);
		findViewById(R.id.container_verify).setVisibility(View.GONE);
		findViewById(R.id.tv_auth_no_receive_msg).setVisibility(View.INVISIBLE);
		findViewById(R.id.btn_auth_take_mycard_photo).setVisibility(View.VISIBLE);
		mBtnSendMSGAgain.setText(R.string.c_auth_btn_edit_phone_number_again);
		mBtnSendMSGAgain.setEnabled(true);
		
		cancelTimer();
	}
	
	/**
	 * Switches to the code-entry screen for the formatted number and starts the 60 second
	 * countdown, which disables the resend button.
	 */
	private void go2SendMessageScreen(String mobile) {
		isSeleteScreen = false;
		
		mListViewPhoneItem.setVisibility(View.GONE);
		((TextView)findViewById(R.id.tv_auth_your_number)).setText(getResources().getString(R.string.c_register_you_phone_tile, mobile));
		findViewById(R.id.container_verify).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_auth_no_receive_msg).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_auth_take_mycard_photo).setVisibility(View.GONE);
		mBtnSendMSGAgain.setText(R.string.c_auth_btn_send_message_again);
		
		updateResendMSGBtn();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked again on every resume: a missing card, or a stored bind type that is absent or
		// other than "digital", closes the activity.
		if (CardUtils.getDefaultMyCardId(this) < 0) {
			finish();
		}
		
		String cardtype = PreferenceManager.getDefaultSharedPreferences(this).getString("extra_binded_card_type", null);
        CardUtils.debug(TAG, "CardType : " + cardtype + " MyCardId : " + CardUtils.getDefaultMyCardId(this));
		if (!TextUtils.equals(cardtype, "digital")) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_auth_next) {
			if (isSeleteScreen) {
				if (CardUtils.isConnectOk(this)) {
					// The adapter's selection starts at row 0; the next button only becomes
					// clickable after InitDataTask succeeds with a non-empty list, so this index
					// points at a real entry.
					SelectEmailOrMobileEntity data = mPhoneNumberList.get(mSingleChoiceAdapter.getSeletedId());
					// Entries whose mState is 0 or 2 get a code sent; any other state shows the
					// already-verified dialog for that number.
					if (data.mState == 0 || data.mState == 2) {
						new SendVCodeTask().execute(data.mCountryCode.getCode(), data.mData, BIND_REASON);
					} else {
						showNumberVerifyedDialog(data.mData);
					}
				} else {
					Toast.makeText(this, R.string.msg_no_network, Toast.LENGTH_LONG).show();
				}
			} else {
				// Stopping the countdown first enables resend again, so the user can ask for a new
				// code if this one is rejected.
				cancelTimer();
				mBtnSendMSGAgain.setEnabled(true);
				mBtnSendMSGAgain.setText(R.string.c_auth_btn_send_message_again);
				
				String vCode = ((EditText)findViewById(R.id.edt_auth_verify)).getText().toString().trim();
				if (!TextUtils.isEmpty(vCode)) {
					SelectEmailOrMobileEntity data = mPhoneNumberList.get(mSingleChoiceAdapter.getSeletedId());
					// The arguments must stay in the order CheckVCodeTask.doInBackground reads
					// them: code, country code, number, reason, task token.
					new CheckVCodeTask().execute(vCode, data.mCountryCode.getCode(), data.mData, BIND_REASON, mTaskToken);
				} else {
					Toast.makeText(this, R.string.c_msg_error_validate_number, Toast.LENGTH_LONG).show();
				}
				
			}
		} else if (id == R.id.btn_auth_send_edit) {
			// The same button edits the card on the list screen and resends the code on the code
			// screen.
			if (isSeleteScreen) {
				todoEditAgain();
			} else {
				SelectEmailOrMobileEntity data = mPhoneNumberList.get(mSingleChoiceAdapter.getSeletedId());
				new SendVCodeTask().execute(data.mCountryCode.getCode(), data.mData, BIND_REASON);
			}
		} else if (id == R.id.btn_auth_take_mycard_photo) {
			// Capturing a card photo needs free storage; with zero available space the no-SD-card
			// toast is shown.
			if (CardUtils.getAvailableSpace() > 0) {
				BindUtil.go2CaptureMycard(this, false);
			} else {
				Toast.makeText(this, R.string.no_sdcard_label, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void showTipsInformation(int titleid, int messageid) {
		new Builder(this).setTitle(titleid).setMessage(messageid)
				.setPositiveButton(R.string.button_ok, null).show();
	}
	
	/**
	 * The first tick comes after 1 s and then one each second; with RESEND_TIME 60 the handler
	 * sees counts 59 down to 0, so the button is enabled again after about 60 s.
	 */
	private void updateResendMSGBtn() {
		count = RESEND_TIME;
		mBtnSendMSGAgain.setEnabled(false);
		
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				count--;
				mHandler.sendEmptyMessage(MSG_UPDATE_BTN);
				// Stops the ticks once count reaches 0, so no negative counts are posted.
				if (count <= 0) {
					cancelTimer();
				}
			}
		}, 1000, 1000);
	}
	
	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the ticks and drops queued messages so the handler does not touch the views of a
		// destroyed activity.
		cancelTimer();
		mHandler.removeMessages(MSG_UPDATE_BTN);
		super.onDestroy();
	}
	
	/**
	 * Requests an SMS code for a country code, number and reason, showing a progress dialog that
	 * cannot be cancelled while the request runs.
	 */
	public class SendVCodeTask  extends AsyncTask<String, Integer, Integer> {

		private ProgressDialogCompat mDialog = null;
		private String mMobile = "";

		@Override
		protected void onPreExecute() {
			if (mDialog == null) {
				mDialog = new ProgressDialogCompat(AuthenticatePhoneNumberActivity.this);
				mDialog.setCancelable(false);
			}
			mDialog.show();
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			String countryCode = arg0[0];
			String phone = arg0[1];
			String reason = arg0[2];
            // Built for display: country code "1" and number "5550100" give "+1 5550100" for the
            // your-number text.
            mMobile = "+" + countryCode + " " + phone;
			// Stays 0 when the request succeeds; on failure the service error code is returned
			// instead.
			int error = 0;
			try {
				String localLang = CardUtils.getLang();
				TianShuAPI.sendSmsVCode(countryCode, phone, reason, localLang);
			} catch (TianShuException e) {
				e.printStackTrace();
				error = e.getErrorCode();
			}
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// Only 211 and 102 keep the user on the list with a toast; any other result, 0
			// included, switches to the code-entry screen.
			if (result == 211) {
				Toast.makeText(AuthenticatePhoneNumberActivity.this, R.string.c_msg_send_sms_error_211, Toast.LENGTH_LONG).show();
			} else if (result == 102) {
				Toast.makeText(AuthenticatePhoneNumberActivity.this, R.string.c_msg_error_phone, Toast.LENGTH_LONG).show();
			} else {
                go2SendMessageScreen(mMobile);
			}
		}
		
	}
	
	/**
	 * Verifies the entered code, confirms the digital bind with the returned SMS token, then reads
	 * bind progress again to decide whether the bind succeeded.
	 */
	public class CheckVCodeTask extends AsyncTask<String, Integer, Integer> {
		
		private ProgressDialogCompat mDialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mDialog == null) {
				mDialog = new ProgressDialogCompat(AuthenticatePhoneNumberActivity.this);
				mDialog.setCancelable(false);
			}
			mDialog.show();
		}

		@Override
		protected Integer doInBackground(String... args) {
			String vcode = args[0];
			String countryCode = args[1];
			String phone = args[2];
			String reason = args[3];
			String taskToken = args[4];
			int result = 0;

            String smstoken = "";
			try {
				// The SMS token returned here is passed to verifyBindCardDigital, and it is stored
				// under KEY_SMS_TOKEN only when it is non-empty.
				smstoken = TianShuAPI.verifySmsVCode(countryCode, phone, reason, vcode);
				CardUtils.debug(TAG, "CheckVCodeTask ==> smstoken received : " + !TextUtils.isEmpty(smstoken));
				TianShuAPI.verifyBindCardDigital(taskToken, smstoken);
				if (!TextUtils.isEmpty(smstoken)) {
					PreferenceManager.getDefaultSharedPreferences(AuthenticatePhoneNumberActivity.this)
					.edit().putString("KEY_SMS_TOKEN", smstoken).commit();
				}
			} catch (TianShuException e) {
				e.printStackTrace();
				result = e.getErrorCode();
				
				// On 253 the stored bind info and token are cleared and a new bind is started, so
				// a later attempt uses the new task token; this run still returns 253, which shows
				// the generic toast.
				if (result == 253) {
					BindUtil.clearMyCardBindInfo(AuthenticatePhoneNumberActivity.this);
					BindUtil.updateToken(AuthenticatePhoneNumberActivity.this, CardUtils.getDefaultMyCardId(AuthenticatePhoneNumberActivity.this), null);
					BindUtil.BindCardResult mResult = BindUtil.goBindCard(AuthenticatePhoneNumberActivity.this, CardUtils.getDefaultMyCardId(AuthenticatePhoneNumberActivity.this), null, true);
					if (mResult != null) {
						mTaskToken = mResult.getTasktoken();
					}
				}
				return result;
			}
			JSONObject jObject;
			try {
				// Progress is read for the taskToken argument, the same token the bind was just
				// verified with.
				jObject = TianShuAPI.queryBindProgress3(taskToken);
				int step = jObject.optInt("task_state", 0);
				int on_5d = jObject.optInt("on_5d");
				int state = getState(step, on_5d);
				
				// States 3 and 5 count as bound: the verified number is saved with the country
				// code the user picked, and the state is stored under key_pre_bind_progress.
				if (state == 3) {
					String phoneNumber = jObject.optString("verified");
					saveVerityedPhoneNumber(countryCode, phoneNumber);
				} else if (state == 5) {
					String phoneNumber = jObject.optString("verified");
					saveVerityedPhoneNumber(countryCode, phoneNumber);
				} else {
					// 未绑定成功
					if (state == 4 || 
							state == 1 || 
							state == 2) {
						// Returns 513, which onPostExecute maps to the generic toast; nothing is
						// saved in this case.
						return RESULT_CHECK_FAILED;
					}
				}
				
				PreferenceManager.getDefaultSharedPreferences(AuthenticatePhoneNumberActivity.this)
				.edit().putInt("key_pre_bind_progress", state).commit();
	        	
        	} catch (TianShuException e1) {
				e1.printStackTrace();
				return e1.getErrorCode();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			
			CardUtils.debug(TAG, "CheckVCodeTask ==> result : " + result);
			
			// isFirstCreateMyCard is read before the flag is cleared, so the branch below still
			// sees the value it had before this success.
			if (result == 0) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
						AuthenticatePhoneNumberActivity.this);
				boolean isFirstCreateMyCard = sp.getBoolean(
						"FIRST_CREATE_MYCARD_INPUT", false);
				 
				sp.edit().putBoolean("extra_bind_card_returned", 
						true).commit();
				if (isFirstCreateMyCard) {
					sp.edit().putBoolean(
							"FIRST_CREATE_MYCARD_INPUT",
							false).commit();
				}
				// Only a manual update that is not a first card creation ends through go2finish;
				// every other success goes through go2MyCardActivity.
				if (getIntent().getBooleanExtra("UPDATE_MYCARD_HAND", false) && !isFirstCreateMyCard) {
					go2finish(true);
				} else {
					go2MyCardActivity();
				}
			} else  if (result == 102) {
				Toast.makeText(AuthenticatePhoneNumberActivity.this, R.string.c_msg_error_phone, Toast.LENGTH_LONG).show();
			}  else if (result == 107) {
				Toast.makeText(AuthenticatePhoneNumberActivity.this, R.string.c_msg_error_validate_number, Toast.LENGTH_LONG).show();
			} else if (result == 211) {
				Toast.makeText(AuthenticatePhoneNumberActivity.this, R.string.c_msg_send_sms_error_211, Toast.LENGTH_LONG).show();
			} else {
				// Every other code, including RESULT_CHECK_FAILED and 253, ends here.
				Toast.makeText(AuthenticatePhoneNumberActivity.this, R.string.c_dialog_title_email_bounded, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Runs once from onCreate: it checks login and network, makes sure a task token exists, reads
	 * bind progress and loads the card's mobile numbers.
	 */
	private class InitDataTask extends AsyncTask<String, Integer, Integer> {
		private ProgressDialogCompat dialog = null;
		/**
		 * Set only when getToken starts a new bind; its bound mobiles feed the already-verified
		 * dialog.
		 */
		private BindUtil.BindCardResult mResult = null;
		
		@Override
		protected void onPreExecute() {
			if (dialog == null) {
				dialog = new ProgressDialogCompat(AuthenticatePhoneNumberActivity.this);
				dialog.setCancelable(false);
			}
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
			CardUtils.debug(TAG, "InitDataTask ==> ResultCode : " + result);
			
			// The bound mobiles are joined with spaces, so two entries "a" and "b" become "a b"
			// after trim.
			if (result == RESULT_CODE_NUMBER_HAS_VERIFIED) {
				ArrayList<String> mBindedMobile = (ArrayList<String>)mResult.getBindedMobile();
				String mobile = "";
				for (String temp : mBindedMobile) {
					mobile += temp + " ";
				}
				showNumberVerifyedDialog(mobile.trim());
			} else if (result == RESULT_CODE_IS_USER_ACCOUNT) {
				go2MyCardActivity();
			}  else if (result == RESULT_CODE_BIND_SUCCESS) {
		        ((Button)findViewById(R.id.btn_auth_next)).setClickable(!mPhoneNumberList.isEmpty());
		        mListViewPhoneItem.setVisibility(View.VISIBLE);
			} else if (result == RESULT_CODE_NOT_LOGIN) {
				gotoLogin();
			} else if (result == RESULT_CODE_NOT_NETWORK) {
				showBuildTokenTaskFailed(R.string.msg_no_network);
			} else {
				showBuildTokenTaskFailed(R.string.c_msg_validation_error_unkown);
			}
			
			// The adapter is built after every result, so it already exists by the time the
			// success branch makes the next button clickable.
			mSingleChoiceAdapter = new SingleChoiceAdapter(AuthenticatePhoneNumberActivity.this, mPhoneNumberList);
			mListViewPhoneItem.setAdapter(mSingleChoiceAdapter);
		}

		@Override
		protected Integer doInBackground(String... args) {
			
			int result = RESULT_CODE_BIND_SUCCESS;
			
			// Login is checked before network, so a logged-out user who is also offline is sent to
			// login rather than shown the network dialog.
			if (CardUtils.isAccountLogOut(AuthenticatePhoneNumberActivity.this)) {
				result = RESULT_CODE_NOT_LOGIN;
			} else if (!CardUtils.isConnectOk(AuthenticatePhoneNumberActivity.this)) {
				result = RESULT_CODE_NOT_NETWORK;
			} else {
				result = getToken();
				
				if (result != 0) {
					return result;
				}
				
				// 511 means the card is already bound, so the numbers are not loaded.
				result = queryBindProgress();
				if (result == RESULT_CODE_IS_USER_ACCOUNT) {
					return RESULT_CODE_IS_USER_ACCOUNT;
				}
				
				// 任务令牌失效时重新绑定
				if (result == 253) {
					// After the bind info is cleared, getToken runs again and a second progress
					// query follows; a nonzero code from either one ends the task.
					BindUtil.clearMyCardBindInfo(AuthenticatePhoneNumberActivity.this);
					BindUtil.updateToken(AuthenticatePhoneNumberActivity.this, CardUtils.getDefaultMyCardId(AuthenticatePhoneNumberActivity.this), null);
					result = getToken();
					
					if (result != 0) {
						return result;
					}
					
					result = queryBindProgress();
					if (result != 0) {
						return result;
					}
				}
				
				// Only rows with content_mimetype 2 and data2 of 2 or 17 from the default card are
				// offered. Column index 1 is data1, the raw number passed to
				// CardUtils.getMobileDetails.
				Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, CardUtils.getDefaultMyCardId(AuthenticatePhoneNumberActivity.this));
				Cursor cursor = getContentResolver().query(uri, new String[]{"content_mimetype", "data1", "data2"}, 
						"content_mimetype=2 AND data2 IN(2,17)", null, null);
				if (cursor != null) {
			        while (cursor.moveToNext()) {
			        	String data = cursor.getString(1);
			        	SelectEmailOrMobileEntity  phonedata = CardUtils.getMobileDetails(AuthenticatePhoneNumberActivity.this, data);
			        	mPhoneNumberList.add(phonedata);
			        }
			        
			        cursor.close();
				}
				
				if (mPhoneNumberList != null && mPhoneNumberList.size() > 0) {
					BindUtil.getBindState(mPhoneNumberList);
				}
			}
			
			// A nonzero code from the first progress query other than 511 and 253 still loads the
			// numbers, but it is returned and leads to the unknown-error dialog.
			return result;
		}
		
		/**
		 * Reuses the saved task token when there is one and returns 0; otherwise it starts a bind
		 * and returns its error code, or -103 when no result came back.
		 */
		private int getToken() {
			int result = 0;
			
			mTaskToken = CardUtils.getTaskToken(AuthenticatePhoneNumberActivity.this);
			// 没有保存的taskToken时重新发起绑定
			if (TextUtils.isEmpty(mTaskToken)) {
				mResult = BindUtil.goBindCard(AuthenticatePhoneNumberActivity.this, 
						CardUtils.getDefaultMyCardId(AuthenticatePhoneNumberActivity.this), null, true);
				if (mResult == null) {
					result = -103;
				} else {
					mTaskToken = mResult.getTasktoken();
					result = mResult.getErrorCode();
				}
			}
			return result;
		}
		
	}
	
	/**
	 * The dialog cannot be dismissed except through its one button, which opens the card editor
	 * and finishes this activity.
	 */
	private void showNumberVerifyedDialog(String number) {
		String message = getResources().getString(R.string.c_tips_card_verified, number);
		
		new Builder(this)
			.setTitle(R.string.c_auth_dialog_title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.c_auth_btn_edit_phone_number_again, 
					new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AuthenticatePhoneNumberActivity.this.todoEditAgain();
					}
				}
			).show();
	}

	private void gotoLogin() {
		Intent intent = new Intent(this, LoginAccountActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Used for setup errors; pressing the dialog's button closes the activity.
	 */
	private void showBuildTokenTaskFailed(int stringid) {
		new Builder(this).setTitle(R.string.dlg_title).setMessage(stringid)
				.setCancelable(false)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	/**
	 * Called on InitDataTask's background thread. It returns 511 for progress states 3 or 5, after
	 * saving the verified number with the server's v_mobile_area and storing the state; other
	 * states give 0, and a service failure gives its error code.
	 */
	private int queryBindProgress() {
		int ret = 0;
		try {
			JSONObject jObject = TianShuAPI.queryBindProgress3(mTaskToken);
			int step =  jObject.optInt("task_state", 0);
			int on_5d = jObject.optInt("on_5d");
			int state = getState(step, on_5d);
			
			if (state == 3) {
				ret = RESULT_CODE_IS_USER_ACCOUNT;
			} else if (state == 5) {
				ret = RESULT_CODE_IS_USER_ACCOUNT;
			}
			
			if (state == 3 || 
					state == 5) {
				saveVerityedPhoneNumber(jObject.optString("v_mobile_area"), 
						jObject.optString("verified"));
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
						AuthenticatePhoneNumberActivity.this);
				sp.edit().putInt("key_pre_bind_progress", state).commit();
			}
		} catch (TianShuException e) {
			e.printStackTrace();
			ret = e.getErrorCode();
		}
		return ret;
	}
	
	/**
	 * Maps task_state to a progress state: 4 gives 3, 5 gives 5, any negative gives 4, and
	 * anything else, such as 2 or a missing value read as 0, gives 1.
	 */
	private int getState(int step, int on_5d) {
		int state = 1;
		if (step == 4) {
			state = 3;
		} else if (step == 5) {
			state = 5;
		} else if (step < 0 ) {
			state = 4;
		}
		return state;
	}
	
	private void saveVerityedPhoneNumber(String countryCode, String number) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AuthenticatePhoneNumberActivity.this);
		// Country code "1" and number "5550100" store "+15550100" in KEY_TASK_EMAIL and "5550100"
		// in KEY_TASK_EMAIL_SIMPLE; an empty code stores the number alone.
		String prefix = (TextUtils.isEmpty(countryCode)) ? "" : "+" + countryCode;
		sp.edit().putString("KEY_TASK_EMAIL", prefix + number).
		putString("KEY_TASK_EMAIL_SIMPLE", number).commit();
	}
	
	private void todoEditAgain() {
		Intent intent = new Intent(this, EditContactActivity2.class);
		// The extras open the default card in EditContactActivity2; edit_contact_from is 5 when
		// the id is -1 and 1 otherwise.
		if (CardUtils.getDefaultMyCardId(this) == -1) {
			intent.putExtra("edit_contact_from", 5);
		} else {
			intent.putExtra("edit_contact_from", 1);
		}
		intent.putExtra("add_my_card_input", true);
		intent.putExtra("add_my_card", true);
		intent.putExtra("contact_id", CardUtils.getDefaultMyCardId(this));
		startActivity(intent);
		finish();
	}
	
	/**
	 * Starts no activity: it only sets extra_bind_card_returned and finishes.
	 */
	private void go2MyCardActivity() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				AuthenticatePhoneNumberActivity.this);
		sp.edit().putBoolean("extra_bind_card_returned", true).commit();
		
		finish();
	}
	
	/**
	 * Single-choice list over the shared number list; currentid holds the selected row and starts
	 * at 0, so the first number is selected by default.
	 */
	private class SingleChoiceAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private ArrayList<SelectEmailOrMobileEntity> mList = new ArrayList<SelectEmailOrMobileEntity>();
		private int currentid = 0;

		public SingleChoiceAdapter(Context context, ArrayList<SelectEmailOrMobileEntity> list) {
			mInflater = LayoutInflater.from(context);
			this.mList = list;
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entity; callers index mPhoneNumberList
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public int getSeletedId() {
			return currentid;
		}

		/**
		 * One holder field is reused across calls and only refers to the row being bound in the
		 * current getView.
		 */
		Holder mHolder = null;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				mHolder = new Holder();
				convertView = mInflater
						.inflate(
								R.layout.layout_auth_selete_phone_item,
								null);
				mHolder.lable = (TextView) convertView
						.findViewById(R.id.tv_auth_selete_item_lable);
				
				mHolder.lable.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The row is read from the tag at click time, because recycled views are
						// bound to other positions.
						final int pos = (Integer) v.getTag();
						RegisterAccountActivity.ChoosePhoneCountryCodeDialogFragment cpFragment = new RegisterAccountActivity.ChoosePhoneCountryCodeDialogFragment();
						cpFragment.setOnCountryCodeSelect(new RegisterAccountActivity.OnCountryCodeSelect() {
							
							@Override
							public void onItemSelected(CountryCode countryCode) {
								// The entity is shared with mPhoneNumberList, so the chosen code
								// is the one SendVCodeTask and CheckVCodeTask later send.
								mList.get(pos).mCountryCode = countryCode;
								notifyDataSetChanged();
							}
						});
						cpFragment.show(AuthenticatePhoneNumberActivity.this.getSupportFragmentManager(), 
								"AuthenticatePhoneNumberActivity_countryCode");
						
						
					}
				});
				
				mHolder.data = (TextView) convertView
						.findViewById(R.id.tv_auth_selete_item_data);
				mHolder.checkbox = (CheckBox) convertView
						.findViewById(R.id.ck_auth_selete_item);
				mHolder.checkbox.setChecked(true);

				mHolder.checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// Checking a box moves the selection; unchecking the selected
								// row's box checks it again, so one row always stays selected.
								if (isChecked) {
									currentid = (Integer) buttonView.getTag();
									notifyDataSetChanged();
								} else {
									if (currentid == (Integer) buttonView.getTag()) {
										buttonView.setChecked(true);
										notifyDataSetChanged();
									}
								}
							}
						});
				convertView.setTag(mHolder);
			} else {
				mHolder = (Holder) convertView.getTag();
			} 
			
			// The tags must be set before setChecked below, because that call can fire the
			// listener, which reads the tag.
			mHolder.lable.setTag(position);
			mHolder.checkbox.setTag(position);
			// Recycled views may carry a box state from another row, so every row's box is set
			// to match the selection here.
			mHolder.checkbox.setChecked(position == currentid);
			
			SelectEmailOrMobileEntity data = mList.get(position);
			
			// A blank country name falls back to the generic country string; the number line
			// reads, e.g., "+1 5550100".
			String country = data.mCountryCode.getCountry(); 
			if (TextUtils.isEmpty(country)) {
				country = AuthenticatePhoneNumberActivity.this.getString(R.string.country);
			}
			mHolder.lable.setText(country);
			mHolder.data.setText("+" + data.mCountryCode.getCode() + " " + data.mData);
			return convertView;
		}

		private class Holder {
			TextView lable = null;
			TextView data = null;
			CheckBox checkbox = null;
		}

	}
	
	/** 返回键不做处理 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * With true it only finishes; with false a tablet reports RESULT_CANCELED and sets
	 * EXTRA_CODE_CANCEL, while a phone returns to the app's main activity and clears the
	 * activities above it.
	 */
	private void go2finish(boolean isverified) {
		if (!isverified) {
			if (CardUtils.isTabletDevice(this)) {
				setResult(RESULT_CANCELED);
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("EXTRA_CODE_CANCEL", true).commit();
			} else {
				Intent intent = new Intent(this, ((BcrApplication)getApplication()).getMainClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		finish();
	}
}
