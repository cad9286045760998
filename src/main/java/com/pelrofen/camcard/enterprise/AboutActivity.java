/*
 * Runs the About screen: the version line, links to the terms and privacy pages, a device id
 * dialog and an update check. A saved update address is read once in onCreate, and if it is
 * present the update dialog opens at once and again on each update tap. Tapping the version line
 * may start card recognition over the files in the app's "Origin" folder, sorted first.
 */
package com.pelrofen.camcard.enterprise;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.scan.CardRecognizeTask;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.fragments.DeviceIdInfoFragment;
import com.pelrofen.camcard.settings.UpdateDialogFragment;
import com.pelrofen.webview.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.UrlUtils;

public class AboutActivity extends ActionBarActivity implements
		View.OnClickListener {
	
	private SharedPreferences preferences = null;
	/**
	 * Set only in onCreate from the saved preference, so later changes to that preference are not
	 * seen until the screen is created again.
	 */
	private boolean hasUpdateUrl = false;
	
	@Override
	protected boolean useNewToolBar() {
		return true;
	}

	@Override
	protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
		return EdgeToEdgeManager.BarStyle.WHITE;
	}

	@Override
	protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
		return EdgeToEdgeManager.BarStyle.GRAY_F2F2F2;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView( R.layout.activity_about );
		findViewById(R.id.tv_device_id).setOnClickListener(this);
		findViewById( R.id.btn_about_info_terms ).setOnClickListener( this );
		findViewById( R.id.btn_about_info_privacy ).setOnClickListener( this );
		findViewById( R.id.tv_query_update ).setOnClickListener( this );
		TextView tv_version = (TextView) findViewById( R.id.tv_about_version );
		tv_version.setText( getString( R.string.c_setting_about_version, getString( R.string.versionName ) ) );
		findViewById( R.id.tv_about_version ).setOnClickListener( this );
		// An empty string as the default makes a missing key count as no update address.
		hasUpdateUrl = !TextUtils.isEmpty(preferences.getString("key_app_update_url", ""));
		if (hasUpdateUrl) {
			if (getSupportFragmentManager() != null){
				UpdateDialogFragment.show(getSupportFragmentManager(), true);
			}
		}
	}

	@Override
	public void onClick( View v ) {
		int id = v.getId();
		if( id == R.id.btn_about_info_privacy ) {
			WebViewActivity.startActivity( this, UrlUtils.getUrl( 107 ) );

		} else if( id == R.id.btn_about_info_terms ) {
			WebViewActivity.startActivity( this, UrlUtils.getUrl( 109 ) );

		} else if( id == R.id.tv_device_id ) {
			DeviceIdInfoFragment df = new DeviceIdInfoFragment();
			df.show( getSupportFragmentManager(), "Device_Id_Show" );

		} else if (id == R.id.tv_query_update){
			// With a saved address the static show is used and the plain dialog below is skipped.
			if (hasUpdateUrl) {
				if (getSupportFragmentManager() != null){
					UpdateDialogFragment.show(getSupportFragmentManager(), true);
				}
				return;
			}
			// Without a saved address a new dialog is shown, tagged with this class name.
			UpdateDialogFragment updateDialogFragment = new UpdateDialogFragment();
			if (getSupportFragmentManager() != null){
				updateDialogFragment.show(getSupportFragmentManager(), AboutActivity.class.getSimpleName());
			}
		}else if(id == R.id.tv_about_version){
			recognizeSoFiles();
		}
	}

	/**
	 * Does nothing unless the application reports that the check is needed; otherwise it hands
	 * every entry of the folder to CardRecognizeTask as absolute paths in sorted order.
	 */
	private void recognizeSoFiles() {
		if (!((BcrApplication) getApplication()).isNeedCheckSoRecognize()) {
			return;
		}
		String folderPath = ((BcrApplication) getApplication()).getExternalFilesDir(null).getAbsolutePath() + "/Origin/";
		File folder = new File(folderPath);
		// listFiles gives null when the folder is missing or unreadable, and that case becomes an
		// empty list, so the task still runs with no paths.
		File[] soFiles = folder.listFiles();

		List soFileList = soFiles == null ? new ArrayList<File>() : Arrays.asList(soFiles);
		if (null!=soFiles){
			// directories first, then files ordered by the number in their name
			Collections.sort(soFileList, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					if (o1.isDirectory() && o2.isFile())
						return -1;
					if (o1.isFile() && o2.isDirectory())
						return 1;
					// Entries of the same kind compare by their number, so "lib2.so", "lib10.so"
					// and "readme" order as 2, 10, then MAX_VALUE.
					return Integer.compare(parseFileNumber(o1.getName()),parseFileNumber(o2.getName()));
				}
			});
		}
		List<String> soFilePaths = new ArrayList<>();
		for (int i = 0; i < soFileList.size(); i++) {
			// The list is raw, so each entry is cast back to File.
			soFilePaths.add(((File)soFileList.get(i)).getAbsolutePath());
		}
		CardRecognizeTask task = new CardRecognizeTask(this, soFilePaths);
		task.execute();
	}

	/**
	 * Keeps the digits before the first dot, e.g. "lib12_a3.so" becomes 123. A null name, or one
	 * without a dot or without a digit before the first dot, gives MAX_VALUE and sorts last.
	 */
	private Integer parseFileNumber(String fileName){
		if (null==fileName){
			return Integer.MAX_VALUE;
		}
		int dotIndex = fileName.indexOf(".");
		if (dotIndex < 0){
			return Integer.MAX_VALUE;
		}
		String numString = fileName.substring(0, dotIndex);
		char[] chars = numString.toCharArray();
		StringBuilder numbers = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			if (Character.isDigit(chars[i])){
				numbers.append(chars[i]);
			}
		}
		if (numbers.length() == 0){
			return Integer.MAX_VALUE;
		}
		return Integer.parseInt(numbers.toString());
	}

}
