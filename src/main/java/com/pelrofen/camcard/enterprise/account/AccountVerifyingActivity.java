/*
 * Shows a waiting screen while an account is being verified and keeps re-trying a login in the
 * background until it succeeds. Each time the screen resumes it starts a loop in
 * queryVerifyStatus: a worker thread logs in with the stored account, and on success it saves the
 * account and a feature string, then opens the main activity. The worker posts to a main-thread
 * Handler, which re-polls, dismisses the progress dialog or logs out. The repeat flag separates
 * that loop, which reschedules itself every 10 seconds while the screen is resumed, from the
 * one-shot check behind the button, which only closes its dialog. preferences is assigned in
 * onResume, so a query needs onResume to have run first.
 */
package com.pelrofen.camcard.enterprise.account;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionService;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.crypto.CryptoUtil;
import app.util.LogoutTask;

import java.io.File;
import java.io.IOException;

public class AccountVerifyingActivity extends ActionBarActivity implements View.OnClickListener {
	private SharedPreferences preferences = null;
	private ProgressDialogCompat progressDialog = null;
	/**
	 * Set and cleared on the main thread but read by the worker thread; it decides whether a
	 * login, a reschedule or a navigation happens.
	 */
	private boolean resumed = false;
	private static final int MSG_QUERY_VERIFY_STATUS = 1001;
	private static final int MSG_DISMISS_PROGRESS_DIALOG = 1002;
	private static final int MSG_LOGOUT = 1003;
	/**
	 * Built with the no-argument constructor on the main thread, so messages run on the UI thread;
	 * the worker uses it to touch the dialog and to start LogoutTask instead of doing so itself.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == MSG_QUERY_VERIFY_STATUS) {
				queryVerifyStatus(true);
			} else if(msg.what == MSG_DISMISS_PROGRESS_DIALOG) {
				if(progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if(msg.what == MSG_LOGOUT) {
				new LogoutTask(AccountVerifyingActivity.this).execute();
			}
		};
	};
	
	
	/**
	 * synchronized only covers starting the thread; the network work itself runs unsynchronized on
	 * the new thread.
	 */
	private synchronized void queryVerifyStatus(final boolean repeat) {
		if(CardUtils.isConnectOk(this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String tokenKey = preferences.getString("ID", null);
					String dev = "Android-" + Build.MODEL;
					String clientId = BcrApplication.TS_CLIENT_ID;
					String clientApp = BcrApplication.CLIENT_APP;
					
					BcrApplication.AccountState info = ((BcrApplication)getApplicationContext()).getCurrentAccount();
					// Returns without rescheduling, so with no usable account the polling loop
					// stops even when repeat is true.
					if(info == null || info.getEmail() == null || info.getUid() == null) {
						if(!repeat) {
							handler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
						}
						return;
					}
					String account = info.getEmail();
					String password = info.getPwd();
					String decodedPwd = null;
					try {
						decodedPwd = CryptoUtil.decrypt(account, password);
					} catch (Exception e) {
					}
					String loginType = account.contains("@") ? "email" : "mobile";
					String userKey = preferences.getString(loginType + "_" + account, null);
					try {
						// The literal string "null" counts as a missing key, which forces a server
						// lookup.
						if(userKey == null || userKey.equals("null")) {
							userKey = TianShuAPI.getAccountAPI().queryUser(loginType, account);
						}
						// With an empty key, or once the screen has paused, no login is tried and
						// control falls through to the rescheduling below.
						if(!TextUtils.isEmpty(userKey) && resumed) {
							String vendor_id = BcrApplication.Vendor_Id;
							TianShuAPI.login2(account, decodedPwd, dev, clientId, clientApp, loginType, userKey, -1, tokenKey, vendor_id);
							//登录成功
							preferences.edit().putString(loginType + "_" + account, userKey).commit();
							if(!resumed) { //程序在后台，不执行跳转
								return;
							}
							UserInfo.AppSetting appSetting = TianShuAPI.getUserInfo().getAppSetting("CamCardSync");
							// If the save fails, the thread returns without rescheduling, so
							// polling ends here.
							boolean ok = LoginAccountFragment.saveAccount(AccountVerifyingActivity.this, userKey,account, decodedPwd, loginType, null, null, appSetting, 1);
							if(!ok) {
								if(!repeat) {
									handler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
								}
								return;
							}
							UserInfo.Feature camcardFeature = TianShuAPI.getUserInfo().getFeature("CamCard");
							String featureCollection = null;
							if (camcardFeature != null) {
								featureCollection = camcardFeature.getFeature();
							}
							preferences.edit().putString("setting_camcard_full_code", featureCollection).commit();
							if(resumed) {
								startMainActivity();
							}
							return;
						}
					} catch (BaseException e) {
						e.printStackTrace();
						int errorCode = e.code;
						// Any code other than these listed ones posts a single MSG_LOGOUT;
						// removing pending ones first collapses repeated failures into one logout.
						// The TianShuException branch also exempts 287.
						if(errorCode != -112
								&& errorCode != -200
								&& errorCode != 105) {
							handler.removeMessages(MSG_LOGOUT);
							handler.sendEmptyMessage(MSG_LOGOUT);
						}
					} catch (TianShuException e) {
						e.printStackTrace();
						int errorCode = e.getErrorCode();
						if(errorCode != 287
								&& errorCode != -112
								&& errorCode != -200
								&& errorCode != 105) {
							handler.removeMessages(MSG_LOGOUT);
							handler.sendEmptyMessage(MSG_LOGOUT);
						}
					}
					// After a failed or skipped attempt, a polling run is queued again 10000 ms
					// later, but only while resumed; a manual check just closes its dialog.
					if(repeat) {
						handler.removeMessages(MSG_QUERY_VERIFY_STATUS);
						if(resumed) {
							handler.sendEmptyMessageDelayed(MSG_QUERY_VERIFY_STATUS, 10000);
						}
					} else {
						handler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
					}
				}
			}).start();
		} else {
			// Offline, the loop keeps retrying every 10 seconds instead of stopping.
			if(resumed && repeat) {
				handler.removeMessages(MSG_QUERY_VERIFY_STATUS);
				handler.sendEmptyMessageDelayed(MSG_QUERY_VERIFY_STATUS, 10000);
			}
			if(!repeat) {
				handler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
			}
		}
	}
	
	private void startMainActivity() {
		Intent intent = new Intent(AccountVerifyingActivity.this, ((BcrApplication)getApplicationContext()).getMainClass());
		intent.putExtra("EXTRA_AFTER_LOGIN", true);
		startActivity(intent);
		// finish removes this screen so Back does not return to the waiting state.
		finish();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_query_verify_status) {
			if(CardUtils.isConnectOk(this)) {
				// The dialog is created once and reused for later button presses.
				if(progressDialog == null) {
					progressDialog = new ProgressDialogCompat(this);
					progressDialog.setMessage(getString(R.string.ccb1_7_51));
				}
				progressDialog.show();
				queryVerifyStatus(false);
			} else {
				Toast.makeText(this, R.string.c_web_page_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ac_account_verifying);
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setHomeButtonEnabled(false);
		}
		
		findViewById(R.id.btn_query_verify_status).setOnClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_account_verify, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_logout) {
			new LogoutTask(AccountVerifyingActivity.this).execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		// Clearing the flag and the pending polls stops the loop; a thread already running then
		// skips navigation.
		resumed = false;
		super.onPause();
		handler.removeMessages(MSG_QUERY_VERIFY_STATUS);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Loaded before the first query, because the worker reads the token and the cached user
		// keys from it.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		queryVerifyStatus(true);
	}

}
