/*
 * Drives the sync settings screen: it moves the old Wi-Fi-only flag into a network choice, wires
 * listeners on the recovery, network and logout preferences, and shows live sync progress from a
 * bound sync service. Logout goes through dialogs that start LogoutAccountDataTask with a
 * keep-data or clean-data flag. The task stops services, updates the account row and clears login
 * state on a worker thread, then closes or redirects the screen on the UI thread. mSyncPreference
 * is set in onCreate and read by updateSummary and the sync listener. Two nested classes host the
 * delegate in a preference activity or in a fragment.
 */
package com.pelrofen.camcard.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.sync.SyncPreference;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.tsapp.sync.SyncServiceBinder;
import com.pelrofen.tsapp.sync.SyncStatus;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GA_Consts;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncSettingDelegate extends TemplateDelegate {
    Logger logger = Log4A.getLogger(TAG); 
    private static final String TAG = "SyncSettingActivity";
    SyncPreference mSyncPreference;
    /**
     * Set from the launching intent's "key_need_to_logout" extra; when true, logout starts at once
     * and onPostExecute sends the user to the login screen instead of staying in settings.
     */
    boolean isNeedLogout = false;
	public SyncSettingDelegate(Activity activty, Object fragment) {
		super(activty,fragment);
	}

	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivityContext());
		// Runs only when no network choice is stored yet: the boolean "KEY_SYNC_ON_WIFI", which
		// defaults to true, becomes "wifi", and false becomes "all". After this, KEY_SYNC_NETWORK
		// is the value the screen reads.
		if (sp.getString("KEY_SYNC_NETWORK", null) == null) {
        	String value = "wifi";
        	if (!sp.getBoolean("KEY_SYNC_ON_WIFI", true)) {
        		value = "all";
        	}
        	sp.edit().putString("KEY_SYNC_NETWORK", value).commit();
        }
		BcrApplication.AccountState accountState = ((BcrApplication) getApplication()).getCurrentAccount();
		String account = accountState.getEmail();
		if (!TextUtils.isEmpty(account)) {
			setTitle(account);
		}
        addPreferencesFromResource(R.xml.sync_setting);
        if (true) {
        	com.pelrofen.log.Logger.print(1105);
        }
        
        Preference recoveryPref = findPreference("setting_card_recovery");
        recoveryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (true) {
					com.pelrofen.log.Logger.print(1126);
				}
				showDialog(DIALOG_RECOVERY);	
				return true;
			}
		});
        
        // Must be assigned before updateSummary and the sync listener use it. The -1 passed next
        // is outside 0 to 100, so the summary starts as the last sync time.
        mSyncPreference = (SyncPreference)findPreference("setting_sync_click");
        updateSummary(-1);
        
        ListPreference lp = (ListPreference)findPreference("KEY_SYNC_NETWORK");
        // The preference was filled in above, so the "wifi" default only applies if it was cleared
        // in between.
        String value = getPreferenceManager().getSharedPreferences().getString("KEY_SYNC_NETWORK", "wifi");
        updateSyncNetworkSummary(lp, value);
        lp.setOnPreferenceChangeListener(
        		new ListPreference.OnPreferenceChangeListener() {
        			@Override
        			public boolean onPreferenceChange(Preference preference, Object newValue) {
        				// Any value other than "wifi" is treated as "all" and also starts
        				// MessageService. Returning true lets the ListPreference store the new
        				// value.
        				if(newValue.equals("wifi")) {
        					preference.setSummary(R.string.a_sync_setting_network_wifi); 
        					Toast.makeText(getActivityContext(), R.string.a_sync_setting_sumary_network_wifi, Toast.LENGTH_LONG).show();
        				} else{
        					Intent message= new Intent(getApplicationContext() ,MessageService. class);
        					startService(message);
        					preference.setSummary(R.string.a_sync_setting_network_all);
        					Toast.makeText(getActivityContext(), R.string.a_sync_setting_sumary_network_all, Toast.LENGTH_LONG).show();
        				}
        				if (true) {
        					com.pelrofen.log.Logger.print(1127);
        				}
        				return true;
        			}
        		}
        );
        
        Preference logout = findPreference("setting_account_logout");
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				logout();
				if (true) {
					com.pelrofen.log.Logger.print(1129);
				}
				return true;
			}
		});
		// A null extras bundle leaves isNeedLogout false and skips the automatic logout.
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
			isNeedLogout = bundle.getBoolean("key_need_to_logout", false);
			if (isNeedLogout) {
				new LogoutAccountDataTask().execute(true);
			}
		}
	}
    void updateSyncNetworkSummary(Preference preference, Object value) {
    	if (value.equals("wifi")) {
    		preference.setSummary( R.string.a_sync_setting_network_wifi);
        } else {
    		preference.setSummary(R.string.a_sync_setting_network_all);
        }
    }
    public void onPause() {
        // Pairs with the bind in onResume, so sync callbacks only reach this screen while it is in
        // the foreground.
        SyncServiceBinder.unbindFromService(getActivityContext());
    };

    public void onResume() {
        SyncServiceBinder.bindToService(getActivityContext(), mSyncListener);
        
        // Any nonzero application version disables the "setting_sync_lite_status" entry. The null
        // check covers layouts that do not include it.
        if (((BcrApplication)getApplication()).getVersion() != 0) {
        	Preference p = findPreference("setting_sync_lite_status");
        	if (p != null) {
        		p.setShouldDisableView(true);
        		p.setEnabled(false);
        	}
        }
    };

    void logout() {
        showDialog(DIALOG_LOGOUT);
    }

    void comfirmCleanData() {
       
    } 
    final int DIALOG_LOGOUT = 100;
	final int DIALOG_LOGOUT_CLEAN_DATA = 101;
	final int DIALOG_RECOVERY = 102;
	
    /**
     * Logout is two-step: DIALOG_LOGOUT offers keep data (neutral button, task with true), clean
     * data (positive button, opens DIALOG_LOGOUT_CLEAN_DATA) or cancel. Only the OK button of the
     * second dialog runs the task with false. An unknown id returns null.
     */
    public Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
    	case DIALOG_LOGOUT:
    		dialog = new DialogHelper.Builder(getActivityContext())
    		.setTitle(R.string.c_label_account_logout)
    		.setMessage(R.string.msg_delete_account)
    		.setPositiveButton(R.string.c_msg_logout_clean_data, new DialogInterface.OnClickListener() {

    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		showDialog(DIALOG_LOGOUT_CLEAN_DATA);
    		if (true) {
    			com.pelrofen.log.Logger.print(1131);
    		}
    	}
    		})
    		.setNegativeButton(android.R.string.cancel,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface arg0,
    							int arg1) {
    						if (true) {
    							com.pelrofen.log.Logger.print(1132);
    						}
    					}
    				})
    				.setNeutralButton(R.string.c_msg_logout_keep_data, new DialogInterface.OnClickListener() {

    	@Override
    	public void onClick(DialogInterface arg0, int arg1) {
    		CardUtils.debug(TAG, "sync press logout keep data");
    		new LogoutAccountDataTask().execute(true);
    		if (true) {
    			com.pelrofen.log.Logger.print(1130);
    		}
    	}
    })
    				.create();
    		break;
    	case DIALOG_LOGOUT_CLEAN_DATA:
    		dialog = new DialogHelper.Builder(getActivityContext())
    		.setTitle(R.string.c_label_account_logout)
    		.setMessage(getString(R.string.c_msg_logout_clean_data_confirm))
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		CardUtils.debug(TAG, "sync press logout clean data");
    		new LogoutAccountDataTask().execute(false);
    	}
    })
    				.setNegativeButton(android.R.string.cancel, null)
    				.create();
    		break;
    	case DIALOG_RECOVERY:
    		dialog = new DialogHelper.Builder(getActivityContext())
    		.setTitle(R.string.dlg_title)
    		.setMessage(R.string.summary_card_recovery_guide)
    		.setNeutralButton(R.string.button_ok, null)
    		.create();
    		break;
    	}
    		return dialog;
    	}    	
    /**
     * Does the logout work off the UI thread and then finishes on it, in the order onPreExecute,
     * doInBackground, onPostExecute. The keep-data flag passes from execute to the worker through
     * mIsKeepData.
     */
    class LogoutAccountDataTask implements Runnable {

    	private static final String TAG = "Logout";

    	private boolean mIsKeepData = false;

    	/**
    	 * Stores the flag before starting the thread, so run sees the value from this call.
    	 */
    	public void execute(boolean isKeepData) {
    		mIsKeepData = isKeepData;
    		onPreExecute();
    		new Thread(this, "LogoutAccountData").start();
    	}

    	@Override
    	public void run() {
    		doInBackground(mIsKeepData);

    		// onPostExecute finishes or redirects the activity, so it is posted to the UI thread
    		// rather than run on the worker.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				onPostExecute();
    			}
    		});
    	}

    	protected Void doInBackground(boolean keepData) {
    		CardUtils.debug(TAG, "LogoutAccountDataTask doInBackground");
    		//stop message service
    		Intent message= new Intent(getActivityContext(),MessageService. class);
    		stopService(message);
    		// STOP SYNC BEFORE LOGOUT
    		Intent intent = new Intent(getActivityContext(), SyncService.class);
    		// Sends the stop action to SyncService so that no sync runs against an account that is
    		// being logged out.
    		intent.setAction("com.pelrofen.camcard_STOP");
    		startService(intent);

    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	long aid = ((BcrApplication)getApplication()).getCurrentAccountId();
        	// -1 means no current account, so the account row update and the server logout are
        	// skipped. The preference cleanup below still runs.
        	if (aid != -1) {
        		ContentValues values = new ContentValues();
        		// Keeping data writes account_state 2 and cleaning writes 0. updateCurrentAccount
        		// then refreshes the application's cached account from the updated row.
        		int status = keepData ? 2 : 0;
        		values.put("account_state", status);
        		Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, aid);
        		int row = getContentResolver().update(u, values, null, null);
        		((BcrApplication)getApplication()).updateCurrentAccount();
        		logger.debug("sleep account " + u + "\t" + row );
        		
        		// The server logout runs on its own thread and its exceptions are only printed, so
        		// a network failure does not stop the local logout.
        		Thread t = new Thread(new Runnable() {
        			@Override
        			public void run() {
        				try {
        				TianShuAPI.logout();
        			} catch (TianShuException e) {
        				e.printStackTrace();
        			}
        			}
        		});
        		t.start();
        		// give the server logout a head start before the local user info is cleared
        		try {
        				Thread.sleep(100);
        			} catch (InterruptedException e1) {
        				e1.printStackTrace();
        			}
        		TianShuAPI.clearUserInfo();
        	}
        	((BcrApplication)getApplication()).updateAccountLimitNum(false);
        	      		
    		// The clean-data path clears the bound my-card info and makes sure the
    		// "noaccount@default" card folder exists. A new folder gets a ".nomedia" file, and the
    		// ".CamCard_Profile" directory is created if missing.
    		if (!keepData) {
        		BindUtil.clearMyCardBindInfo(getActivityContext(), true);
					File file = new File(Const.CARD_FOLDER + "noaccount@default");
    			if (!file.exists()) {
					file.mkdirs();
					File nomedia = new File(file, ".nomedia");
    				try {
						nomedia.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
    			File profile = new File(file , ".CamCard_Profile");
    			if (!profile.exists()) {
					profile.mkdirs();
				}
			}
			
			// Both paths reset the sync result to 0 and drop the last sync time, so updateSummary
			// shows an empty summary afterwards.
			sp.edit()
			.putInt("KEY_SYNC_RESULT", 0)
			.remove("last_sync_time")
			.remove("setting_camcard_full_code")
			.commit();
			return null;
    	}

    	protected void onPostExecute() {
    		CardUtils.debug(TAG, "LogoutAccountDataTask onPostExecute");
    		// The analytics dimension records the state after logout: "No" when the account now
    		// counts as logged out, "Yes" otherwise.
    		boolean isLogout = CardUtils.isAccountLogOut(getActivity());
    		GAUtil.setCustomDimension(getActivity(), GA_Consts.GA_DIMENSION_INDEX.LOGGINED_IN, isLogout ? "No" : "Yes");
    		if (isNeedLogout) {
    			finish();
    			Intent i = new Intent(getActivity(), LoginAccountActivity.class);
    			startActivity(i);
    		}else {
    			// On tablets the headers are refreshed. The screen closes if it was opened
    			// straight to this fragment or as SyncSettingActivity, and BcrSettingActivity
    			// switches to its default header. On phones the screen always closes.
    			if (CardUtils.isTabletDevice(getActivity())) {
    				((PreferenceActivity) getActivity()).invalidateHeaders();
    				if (getActivity().getIntent().hasExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT)) {
    					finish();
    				} else if (getActivity() instanceof BcrSettingActivity) {    					
    					((BcrSettingActivity)getActivity()).switchToDefaultHeader();
    				} else if (getActivity() instanceof SyncSettingActivity) {
    					finish();
    				}
    			}

    			if (!CardUtils.isTabletDevice(getActivityContext())) {
    				finish();
    			}
    		}
    }

    	protected void onPreExecute() {
    		CardUtils.debug(TAG, "LogoutAccountDataTask onPreExecute");
    	}

    }

    
    
    /**
     * Values 0 to 100 show progress, for example 42 becomes "42%" in the sync progress text. Any
     * other value shows the stored last sync time as "yyyy-MM-dd HH:mm", or an empty summary when
     * it is 0, meaning no sync is recorded.
     */
    void updateSummary(int progress) {
    	String summary = null;
    	if (progress >= 0 && progress <= 100) {
    		summary = getString(R.string.c_label_sync_progress, progress + "%");
    	} else {
    		long last = getPreferenceManager().getSharedPreferences().getLong("last_sync_time", 0);
    		Date d = new Date(last);
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    		summary = last == 0 ? "" : getString(R.string.sumary_last_sync_time, sdf.format(d));
    	}
    	mSyncPreference.setSummary( summary );
    }
    
    /**
     * Sync callbacks may arrive off the UI thread, so each one posts its UI work through
     * runOnUiThread. onBegin and onEnd pass -1 and 101, both outside 0 to 100, so the summary goes
     * back to the last sync time.
     */
    SyncService.SyncListener mSyncListener = new SyncService.SyncListener() {

			@Override
			public void onBegin(int what) {
				notify(false, -1);
			}

			@Override
			public void onProgress(SyncStatus status) {
				notify(true, (int)status.getProgress());
			}

			@Override
			public void onEnd(SyncStatus status) {
				notify(false, 101);
				// -400 and -300 end without a message. -302, -301 and 206 open the login screen
				// for a sync login. -101, -102, -103 and -105 show the network error, -104 shows
				// the database-full message and 200 shows sync complete. Any other code shows sync
				// failed.
				switch (status.getErrorCode()) {
				case -400:
				case -300:
					break;
				case -302:
				case -301:
				case 206:
					Intent intent = new Intent(getActivityContext(), LoginAccountActivity.class);
					intent.putExtra("forward", LoginAccountActivity.class);
					intent.setAction("com.pelrofen.camcard.LOGIN_SYNC");
					startActivityForResult(intent, 0);
					break;
				case -101:
				case -102:
				case -103:
				case -105:
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivityContext(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
						}
					});
					break;
				case -104:
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivityContext(), R.string.db_full, Toast.LENGTH_SHORT).show();
						}
					});
					break;
				case 200:
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivityContext(), R.string.c_ts_sync_complete, Toast.LENGTH_LONG).show();
						}
					});
					break;
				default:
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivityContext(), R.string.c_common_sync_failed, Toast.LENGTH_SHORT).show();
						}
					});					
					break;
				}
			}
			
	    	void notify(final boolean active, final int progress) {
	    		// Skips the update if onCreate has not yet assigned the sync preference.
	    		if (mSyncPreference != null) {
	    			runOnUiThread(new Runnable() {
	        			public void run() {
	        				mSyncPreference.setActive(active);
	        				updateSummary(progress);
	        			}
	        		});
	        	}
	    	}
    };
    
    public static class SyncSettingActivity extends TemplateDelegatePreferenceActivity{
		@Override
		public TemplateDelegate onCreateDelegate() {
			// The activity host passes no fragment, while the fragment host below passes itself.
			return new SyncSettingDelegate(this,null);
		}
    }
    public static class SyncSettingFragmentHD extends TemplateDelegatePreferenceFragment{

		@Override
		public TemplateDelegate onCreateDelegate() {
			return new SyncSettingDelegate(getActivity(), this);
		}
    	
    }

	
}
