/*
 * Help settings page. One delegate inflates the help preferences and can open the log-report
 * screen. It is hosted by a tablet fragment, which passes its activity and itself, or by a phone
 * activity, which passes itself and a null fragment.
 */
package com.pelrofen.camcard.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.ReportLogActivity;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

public class HelpSettingDelegate extends TemplateDelegate {
	public static final String TAG = "HelpPreference";
	 static Logger logger = Log4A.getLogger(TAG);
	 
	public HelpSettingDelegate(Activity activty, Object fragment) {
		super(activty, fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		addPreferencesFromResource(R.xml.help);
	}

	/**
	 * Opens ReportLogActivity through the delegate's activity context, so it works under either
	 * host.
	 */
	void report() {
		Intent i = new Intent(getActivityContext(), ReportLogActivity.class);
		startActivity(i);
	}
		
	 /* Callback call method，for fragments */
	 public static class HelpSettingFragmentHD extends TemplateDelegatePreferenceFragment {
		@Override
		public TemplateDelegate onCreateDelegate() {			
			return new HelpSettingDelegate(getActivity(), this);
		}	
	 }
	 /* Callback call method，for activities */
	 public static class HelpSettingActivity extends TemplateDelegatePreferenceActivity {
		@Override
		public TemplateDelegate onCreateDelegate() {			
			return new HelpSettingDelegate(this, null);
		}
	    }
}
