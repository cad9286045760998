/*
 * About screen. It shows the app version and styled email and web links. Each button is routed
 * through onClick to a social page, the website, the store review page, a share intent or the
 * log-report screen. The static getRecommendUrl builds the share link that is also used by
 * LikeSettingDelegate, choosing a prefix from the recommend type and the login state.
 */
package com.pelrofen.camcard.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.ReportLogActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.TianShuAPI;

public class AboutDialogActivity extends Activity implements View.OnClickListener{

	/**
	 * Recommend types for getRecommendUrl. Any other int is handled like TYPE_NORMAL.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_RECOMMEND = 1;
	public static final int TYPE_CLOUD_RECOMMEND = 2;
    private static final String CAMCARD_RECOMMEND_USER_URL = "http://cardapp.example/rf/?";
    private static final String CAMCARD_CLOUD_RECOMMEND_USER_URL = "http://cardapp.example/rd/?";
	private static final String CAMCARD_USER_URL = "http://cardapp.example/r/?";
	private static final String NOT_CAMCARD_USER_URL = "http://cardapp.example/r1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		((TextView)findViewById(R.id.app_version)).setText(getString(R.string.a_about_app_version, getString(R.string.app_version)));
		
		findViewById(R.id.facebook_btn).setOnClickListener(this);
		findViewById(R.id.twitter_btn).setOnClickListener(this);
		findViewById(R.id.bcrWeb).setOnClickListener(this);
		findViewById(R.id.btn_review).setOnClickListener(this);
		findViewById(R.id.btn_recommend).setOnClickListener(this);
		findViewById(R.id.bcrEmail).setOnClickListener(this);
		
		// The email and website texts are wrapped in underlined, colored HTML so they look like
		// links. The clicks themselves are handled in onClick.
		TextView tv = (TextView)findViewById(R.id.bcrEmail);
		String email = getString(R.string.bcr_email);
		tv.setText(Html.fromHtml("<a><u><font color='#0072bc'>" + email
				+ "</font></u></a>"));
		
		tv = (TextView)findViewById(R.id.bcrWeb);
		tv.setText(Html.fromHtml("<a><u><font color='#0072bc'>" + getString(R.string.bcr_url)
				+ "</font></u></a>"));
		
		Logger.print(1116);
	}

	@Override
	public void onClick(View v) {
		// Each branch matches one of the ids given this listener in onCreate. Clicks from any
		// other view do nothing.
		int btnId = v.getId();
		if(btnId == R.id.facebook_btn){				
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/ExampleCardApp/100000000000000"));
			startActivity(Intent.createChooser(intent,
					getString(R.string.whichApplication)));
			Logger.print(1117);
		}else if(btnId == R.id.twitter_btn){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/ExampleCardApp"));
			startActivity(Intent.createChooser(intent,
					getString(R.string.whichApplication)));
			Logger.print(1118);
		}else if(btnId == R.id.bcrWeb){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.bcr_url)));
			startActivity(Intent.createChooser(intent,
					getString(R.string.whichApplication)));
		}else if (btnId == R.id.btn_review) {
			String uri = getString(R.string.android_market_url);
			// If no activity can open the store URL, the branch falls back to opening the website.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(Intent.createChooser(intent,
						getString(R.string.whichApplication)));
			} catch (ActivityNotFoundException e) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.bcr_url)));
				startActivity(Intent.createChooser(intent,
						getString(R.string.whichApplication)));
			}
			
			// The activity finishes after a review or recommend action but stays open for the
			// social, website and email buttons.
			Logger.print(2005);
    		finish();
		}else if (btnId == R.id.btn_recommend) {
			// Passing false selects TYPE_NORMAL, so the link uses the plain user prefix.
			String uri = getRecommendUrl(this, false);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(
					Intent.EXTRA_TEXT,
					getString(R.string.button_recommend_str) + "\n" + uri);
			
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.c_share_email_title));
	        
	        try {
				// The share chooser is started with request code 3. If that fails, the website
				// opens directly in a browser with no chooser.
				startActivityForResult(
						Intent.createChooser(intent, getString(R.string.button_recommend)),
						3);
			}
			catch (ActivityNotFoundException e) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.bcr_url)));
				startActivity(browserIntent);
			}
			
			Logger.print(2004);
    		finish();
		}else if (btnId == R.id.bcrEmail) {
			// The email link does not compose an email. It opens ReportLogActivity with
			// EXTRA_ASUPPORT set to true.
			Intent intent = new Intent(this, ReportLogActivity.class);
			intent.putExtra("EXTRA_ASUPPORT", true);
			startActivity(intent);
		}
		
	}
	
	/**
	 * Maps the flag to a type: true gives TYPE_RECOMMEND and false gives TYPE_NORMAL.
	 */
	public static String getRecommendUrl(Context context, boolean fromSetting) {
		return getRecommendUrl(context, fromSetting? TYPE_RECOMMEND:TYPE_NORMAL);
	}
	
	/**
	 * For a logged-in user the URL is a prefix chosen by type, followed by the uid. For example,
	 * TYPE_CLOUD_RECOMMEND with uid "123" gives the cloud-recommend prefix plus "123". A
	 * logged-out user always gets the fixed non-user URL with no uid.
	 */
	public static String getRecommendUrl(Context context, int type) {
		String url = null;
		if (!CardUtils.isAccountLogOut(context)) {
			String uid = TianShuAPI.getUserInfo().getUserID();
	        // When the API's user info has no id, the uid is taken from the application's current
	        // account instead.
	        if (uid == null) {
	        	BcrApplication.AccountState state = ((BcrApplication)context.getApplicationContext()).getCurrentAccount();
	        	uid = state.getUid();
	        }
	        if (type == TYPE_RECOMMEND) {
	        	url = CAMCARD_RECOMMEND_USER_URL + uid;
	        } else if (type == TYPE_CLOUD_RECOMMEND) {
	        	url = CAMCARD_CLOUD_RECOMMEND_USER_URL + uid;
	        } else {
	        	url = CAMCARD_USER_URL + uid;
	        }
		}else {
			url = NOT_CAMCARD_USER_URL;
		}
		return url;
	}
}
