/*
 * Settings screen with two layouts. On phones it inflates one flat preference list and refreshes
 * the account entry on each resume. On tablets it builds headers from XML: it fills the account
 * header according to login state, remembers the card-setting header as the default and rewrites
 * "pkg-auto" intent targets to the app's own package. onResume and onPause record this activity as
 * the application's current one, and isValidFragment limits which fragments the headers may load.
 */
package com.pelrofen.camcard.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.tsapp.LoginAccountActivity;

import java.util.List;

public class BcrSettingActivity extends PreferenceActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only phones inflate the preference XML here. Tablets get their content from
        // onBuildHeaders and the header fragments.
        if(!CardUtils.isTabletDevice(this)) {
            addPreferencesFromResource(R.xml.setting);
            CardUtils.setSendTranslate(this);
            CardUtils.updateKeoraSetting(this);
        } else {
            CardUtils.setOrientation(this);
        }
        
        CardUtils.showHomeUp(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

     @Override
     public void onBuildHeaders(List<Header> target) {
    	 // On phones no headers are built, so mDefaultHeader stays null there.
    	 if(CardUtils.isTabletDevice(this)) {
	    	 super.onBuildHeaders(target);
	    	 loadHeadersFromResource(R.xml.setting_headers, target);
	         String pkg = getApplication().getPackageName();
	         for (Header header : target) {
	             if (header.id == R.id.c_account_header) {
	            	 
	            	 BcrApplication.AccountState state = ((BcrApplication)getApplication()).getCurrentAccount();
	            	 int account_state = state.getState();
	            	 // Any state other than 0 or 2 counts as logged in, but the logged-in form
	            	 // also requires a non-null email.
	            	 boolean login = (account_state!=0 && account_state!=2);
	            	 String account = state.getEmail();
	            	 
	            	 if (login && account!=null) {
	            		 //已登录
	            		 header.summaryRes = R.string.label_account_summary_on;
	                     header.title = getString(R.string.label_account_title) + "(" + account +")";
	                     // A non-zero titleRes takes precedence over the title string, so clearing
	                     // it lets the title with the email show.
	                     header.titleRes = 0;
	                     header.fragment = "com.pelrofen.camcard.settings.SyncSettingDelegate$SyncSettingFragmentHD";
	            	 } else {
	            		 //未登录
	            		 Intent i = new Intent(BcrSettingActivity.this, LoginAccountActivity.class);
	                     header.intent = i;
	                     header.titleRes = R.string.setting_login;
	                     header.summaryRes = R.string.label_account_summary;
	            	 }
	             } else if (header.id == R.id.c_camcard_setting) {
	            	 mDefaultHeader = header;
	             }
	             
	             if (header.intent != null) {
	            	 ComponentName cn = header.intent.getComponent();
	            	 // An intent component whose package is the marker "pkg-auto" keeps its class
	            	 // but gets the running app's package name, so the XML does not need the real
	            	 // package.
	            	 if (cn!=null && "pkg-auto".equals(cn.getPackageName())) {
	            		 header.intent.setComponent(new ComponentName(pkg, cn.getClassName()));
	            	 }
	             }

	         }
    	 }
     }
     
     @Override
     public void onResume() {
    	 super.onResume();
    	 ((BcrApplication)getApplication()).mCurrentActivity = this;
    	 
    	 if(CardUtils.isTabletDevice(this)) {
	        	 // Rebuilding the headers reruns onBuildHeaders, so the account header reflects
	        	 // any login or logout that happened while the screen was away.
	        	 invalidateHeaders();
    	 } else {
    		 invalidatePhoneHeader();
    	 }
     }
     
     
     @Override
     protected void onPause() {
     	((BcrApplication)getApplication()).mCurrentActivity = null;
     	super.onPause();
     }
     
     private void invalidatePhoneHeader() {
    	int account_state;
    	boolean login;
    	String account;
		BcrApplication.AccountState state = ((BcrApplication)getApplication()).getCurrentAccount();
		account_state = state.getState();
		login = (account_state!=0 && account_state!=2);
		account = state.getEmail();
    	 
    	// The phone layout's XML must contain this key. The same login rule as on tablets picks
    	// either the sync settings screen or the login screen as the entry's target.
    	Preference p = findPreference("setting_account_login_delete");
    	if (login && account!=null) {
    		 //已登录
    		Intent i = new Intent(BcrSettingActivity.this, SyncSettingDelegate.SyncSettingActivity.class);
    		 p.setSummary(R.string.label_account_summary_on);
    		 p.setIntent(i);
    		 p.setTitle(account);
    	} else {
    		 //未登录
    		Intent i = new Intent(BcrSettingActivity.this, LoginAccountActivity.class);
    		p.setIntent(i);
    		p.setTitle(R.string.setting_login);
    		p.setSummary(R.string.label_account_summary);
    	}
     }
     
     Header mDefaultHeader;
     /**
      * Switches to the header saved in onBuildHeaders. Call it only on tablets after the headers
      * are built, because mDefaultHeader is null before that.
      */
     public void switchToDefaultHeader() {
    	 switchToHeader(mDefaultHeader);
     }
     @Override
     protected boolean isValidFragment(String fragmentName) {
    	 // A null fragment name is rejected. Otherwise the name must start with this class's
    	 // package plus a dot:
    	 // "com.pelrofen.camcard.settings.SyncSettingDelegate$SyncSettingFragmentHD" passes, while
    	 // a class from another package fails.
    	 if (fragmentName == null) {
    		 return false;
    	 }
    	 String ownName = BcrSettingActivity.class.getName();
    	 String settingsPackage = ownName.substring(0, ownName.lastIndexOf('.') + 1);
    	 return fragmentName.startsWith(settingsPackage);
     }
     
     /**
      * Tablet fragment for card-recognition settings. After inflating its XML it applies the same
      * two CardUtils updates that the phone path applies.
      */
     public static class CardRecognizeSettingFragmentHD extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.setting_cardrecognize);
			
			CardUtils.updateKeoraSetting(this);
            CardUtils.setSendTranslate(this);
		}
     }
}
