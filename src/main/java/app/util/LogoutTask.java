/*
 * Logs the current account out off the UI thread, then opens the login screen. A progress dialog
 * the user cannot cancel shows while doInBackground does the work: it marks the account row logged
 * out and tells TianShuAPI, makes sure the no-account card folder exists, resets the sync
 * preferences, stops the message and sync services and cancels notifications. onPostExecute then
 * closes the dialog, starts LoginAccountActivity and finishes the calling activity.
 */
package app.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionService;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.widget.ProgressDialogCompat;

import java.io.File;
import java.io.IOException;

public class LogoutTask extends AsyncTask<String, Void, Integer> {
	private final Activity activity;

	private ProgressDialogCompat progressDialog = null;

	public LogoutTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... args) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		long accountId = ((MainApplication)activity.getApplicationContext()).getCurrentAccountId();
		BcrApplication.AccountState info = ((MainApplication)activity.getApplicationContext()).getCurrentAccount();
		// Only a real logged-in account is marked: a null account, the -1 id or the no-account uid
		// skips the database and TianShuAPI steps, but the folder, preference and service steps
		// below still run.
		if(info != null && accountId != -1 && !TextUtils.equals(info.getUid(), "noaccount@default")) {
			ContentValues values = new ContentValues();
			// account_state 0 is written to this account's row before updateCurrentAccount is
			// called.
			values.put("account_state", 0);
			Uri uri = ContentUris.withAppendedId(CamCardContract.Accounts.CONTENT_URI, accountId);
			activity.getContentResolver().update(uri, values, null, null);
			((MainApplication)activity.getApplicationContext()).updateCurrentAccount();
			TianShuAPI.clearUserInfo();
			TianShuAPI.getAccountAPI().setAccountLogout();
		}
		// A newly made no-account folder gets an empty .nomedia file, so media scanners skip the
		// images stored there.
		File noAccountDir = new File(Const.CARD_FOLDER + "noaccount@default");
		if (!noAccountDir.exists()) {
			noAccountDir.mkdirs();
			File nomediaFile = new File(noAccountDir, ".nomedia");
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The profile subfolder is checked apart from its parent, so it is created even when the
		// no-account folder already existed.
		File tempFilePath = new File(noAccountDir, ".CamCard_Profile");
		if (!tempFilePath.exists())
			tempFilePath.mkdirs();

		// commit writes synchronously, so the sync result, last sync time and full code are reset
		// before the services stop and the login screen opens.
		preferences.edit()
		.putInt("KEY_SYNC_RESULT", 0)
		.remove("last_sync_time")
		.remove("setting_camcard_full_code")
		.commit();
		
		Intent stopIntent = new Intent(activity, MessageService.class);
        activity.stopService(stopIntent);
        Intent corpStopIntent = new Intent(activity, CorpSyncService.class);
        activity.stopService(corpStopIntent);
        Intent vcfStopIntent = new Intent(activity, VcfSyncOptionService.class);
        activity.stopService(vcfStopIntent);
        
        ((MainApplication) activity.getApplication()).onLogout();
        NotificationManager nc = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		nc.cancelAll();
		// The result is ignored: onPostExecute goes to the login screen whatever happened above.
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground; it cannot be cancelled, so the user cannot
		// leave mid-logout.
		progressDialog = new ProgressDialogCompat(activity);
        progressDialog.setMessage(activity.getString(R.string.c_setting_log_out_ing));
        progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		// Finishing the calling activity after starting login keeps back from returning to the
		// logged-in screen.
		Intent intent = new Intent(activity, LoginAccountActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
	
}
