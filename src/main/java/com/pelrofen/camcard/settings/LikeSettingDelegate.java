/*
 * Settings page for liking and recommending the app. The delegate inflates its preferences and
 * makes the recommend entry build a share link with AboutDialogActivity.getRecommendUrl and offer
 * it through a share chooser. The delegate is hosted by a tablet fragment or a phone activity, as
 * with the other settings delegates.
 */
package com.pelrofen.camcard.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.pelrofen.camcard.R;

public class LikeSettingDelegate extends TemplateDelegate {

	public LikeSettingDelegate(Activity activty, Object fragment) {
		super(activty, fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		addPreferencesFromResource(R.xml.like);
		// The XML must define this key. Returning true from the click listener marks the click as
		// handled.
		findPreference("setting_recommend_to_friends").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
			@Override
			public boolean onPreferenceClick(Preference preference) {
				go2Recommend();
				return true;
			}
		});
	}

	/**
	 * Follows the same share flow as the recommend button on the about screen, with request code
	 * 3, but it leaves the host open afterwards.
	 */
	private void go2Recommend() {
		String uri = AboutDialogActivity.getRecommendUrl(getActivityContext(), false);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(
				Intent.EXTRA_TEXT,
				getString(R.string.button_recommend_str) + "\n" + uri);
		
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.c_share_email_title));
        
        try {
			startActivityForResult(
					Intent.createChooser(intent, getString(R.string.button_recommend)),
					3);
      }
       catch (ActivityNotFoundException e) {
			// If starting the share chooser fails, the website is offered through a chooser
			// instead.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.bcr_url)));
			startActivity(Intent.createChooser(browserIntent, getString(R.string.whichApplication)));
       }
	}
		
	 /* Callback call method，for fragments */
	 public static class LikeSettingFragmentHD extends TemplateDelegatePreferenceFragment {
		 @Override
		 public TemplateDelegate onCreateDelegate() {			
			 return new LikeSettingDelegate(getActivity(), this);
		 }	
	 }
	 /* Callback call method，for activities */
	 public static class LikeSettingActivity extends TemplateDelegatePreferenceActivity {
		@Override
		public TemplateDelegate onCreateDelegate() {			
			return new LikeSettingDelegate(this, null);
		}
	    }
}
