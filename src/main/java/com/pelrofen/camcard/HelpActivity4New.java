/*
 * Shows help, FAQ, policy, terms, rating and card web pages in one WebView, choosing the title and
 * URL from the launching intent's MIME type and data. onCreate sets up the view, picks the page
 * and loads it. onResume, onKeyDown and the web client read the same intent type again, so that
 * type steers the screen for its whole life. The FAQ comes from bundled assets matched against the
 * device locale. The rating page gets a query built from app and device values. Most link taps are
 * handed to other apps instead of being loaded in place.
 */
package com.pelrofen.camcard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.ReportLogActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class HelpActivity4New extends ActionBarActivity {

	private static final String TAG = "Help";
	private WebView helpContent = null;
	ProgressBar mProgressBar;
	public static final String TYPE_HYPERCARD = "hypercard";
	public static final String TYPE_TEMPLATE = "template";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_new);

		helpContent = (WebView) findViewById(R.id.help_content);
		helpContent.setWebViewClient(new GuideWebViewClient());
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.setMax(100);
		// Progress runs from 0 to 100 against the bar maximum set above. At 100 the bar is hidden,
		// and nothing here shows it again, so later page loads show no bar.
		helpContent.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				if(newProgress>=100){
					mProgressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});
		helpContent.getSettings().setJavaScriptEnabled(true);
		// A cached copy is used even when stale; the network is used only when no cache exists.
		helpContent.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		helpContent.setVisibility(View.VISIBLE);
		Intent intent = getIntent();
		String data = intent.getDataString();
		String type = intent.getType();

		helpContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		CardUtils.info(TAG, "" + data + "/" + type);
		helpContent.clearView();

		// For help, pp and ts, the intent's data URL is loaded unchanged. An unknown type also
		// loads the data as given, with no title change.
		if ("help".equals(type)) {
			setTitle(R.string.c_help_btn_help_online);
		} else if ("faq".equals(type)) {
			data = getFaqFromLocal();
			setTitle(R.string.c_help_btn_faq);
		} else if ("pp".equals(type)) {
			setTitle(R.string.label_privacy_policy);
		} else if ("ts".equals(type)) {
			setTitle(R.string.label_term_of_service);
		} else if ("appstar".equals(type)) {
			String lang = CardUtils.getLang();
			setTitle(R.string.c_main_label_star);
			helpContent.setVerticalScrollBarEnabled(false);

			String market = "&market=";
			// the market flag is always sent as 0, whatever the detection finds
			this.hasGooglePlay();
			market += "0";
			String product = "&product=" + getString(R.string.key_app_id);
			String version = "&version=" + getString(R.string.app_version);
			String deviceid = "&deviceid=" + BcrApplication.IMEI;

			data = "https://www.vendor.example/appstar/index.php?platform=android&lang="
					+ lang + market + product + version + deviceid;
		}else if(TYPE_HYPERCARD.equals(type)){
		    setTitle(R.string.label_hc_edit_web_tips_title);
		    // With no data, the default page for the current language is used; otherwise
		    // addLang2Url adjusts the given URL.
		    if(data == null){
                data = "http://www.products.example/mobile/arv3?l=" + CardUtils.getLang();
            } else {
                data = CardUtils.addLang2Url(data);
            }
		}else if(TYPE_TEMPLATE.equals(type)){
		    setTitle(R.string.c_choose_template_comesoon);
		    data = "http://www.products.example/user/arcomingsoon?l=" + CardUtils.getLang();
		}
		
		CardUtils.debug(TAG,"data="+data);
		helpContent.loadUrl(data);
	}

	/**
	 * Cache for hasGooglePlay(): detectGooglePaly records that the package query ran, so the query
	 * runs at most once per activity instance.
	 */
	boolean hasGooglePlay = false;
	boolean detectGooglePaly = false;

	private boolean hasGooglePlay() {
		if (!detectGooglePaly) {
			PackageManager pm = this.getPackageManager();
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.pelrofen.BizCardReader"));
			i.setPackage("com.android.vending");
			final List<ResolveInfo> list = pm.queryIntentActivities(i,
					PackageManager.MATCH_DEFAULT_ONLY);
			// The store counts as present only when exactly one activity in com.android.vending
			// resolves the details link; zero or several matches give false.
			hasGooglePlay = (list != null && list.size() == 1);
			detectGooglePaly = true;
		}
		return hasGooglePlay;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		String type = intent.getType();

		// On the rating page the action bar is hidden again on every resume.
		if ("appstar".equals(type)) {
			this.getActionBarHelper().hide();
		}
	}

	int debugKeyCount = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held key counts. Any other key except Back resets the streak,
		// so the presses must come in a row.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() < 1) {
			// ten menu presses open the log report screen when the marker file exists
			debugKeyCount++;
			if (debugKeyCount >= 10) {
				// The counter restarts after ten presses whether or not the marker file exists.
				debugKeyCount = 0;
				File gubeb = new File("/sdcard/gubeb");
				if (gubeb.exists()) {
					startActivity(new Intent(this, ReportLogActivity.class));
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = getIntent();
			String type = intent.getType();

			if ("appstar".equals(type)) {
				// On the rating page, Back first steps through the WebView history and is
				// consumed. With no history left it falls through to the superclass.
				if (helpContent.canGoBack()) {
					helpContent.goBack();
					return true;
				}
			}

		} else {
			debugKeyCount = 0;
		}
		return super.onKeyDown(keyCode, event);
	}

	class GuideWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Returning true stops the WebView from loading the URL itself. Only the hypercard and
		    // template branch returns false, so only those pages navigate in place.
		    boolean ret = true;
			String type = HelpActivity4New.this.getIntent().getType();
			// The appstar check comes first, so on that page every link, mailto and market
			// included, opens through a chooser.
			if (type.equals("appstar")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				startActivity(Intent.createChooser(intent,
						getString(R.string.whichApplication)));
			} else if (url.startsWith("mailto")) {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri
						.parse(url)));
			} else if (url.startsWith("market")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(url)));
			}else if (type.equalsIgnoreCase(TYPE_HYPERCARD) || type.equalsIgnoreCase(TYPE_TEMPLATE)) {
			    ret = false;
			}else {
				if (!url.startsWith("http")) {
					url = "http://" + url;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				startActivity(Intent.createChooser(intent,
						getString(R.string.whichApplication)));
			}
			return ret;
		}
	}
	/**
	 * Strips the extension from each asset name under faq and tests whether the locale string
	 * contains the rest: with locale zh_CN, the file zh_CN.html gives key zh_CN and is returned.
	 * The first match in list order wins. A name without a dot makes substring throw, which the
	 * catch turns into the en.html fallback, the same page used when nothing matches.
	 */
	private String getFaqFromLocal(){
		Locale locale = Locale.getDefault();
		String language = locale.toString();
	    AssetManager am = getAssets();
	    try{
	        String[] files = am.list("faq");
	        for(String file : files){
	        	int l = file.lastIndexOf('.');
	        	String key = file.substring(0, l);
	        	if(language.contains(key)){
	        		return "file:///android_asset/faq/"+file;
	        	}
	        }
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
	    return "file:///android_asset/faq/en.html";
	}
}
