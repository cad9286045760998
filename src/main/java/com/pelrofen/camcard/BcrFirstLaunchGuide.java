/*
 * Runs the app's launch screen: a timed splash that either fades out to reveal a swipeable guide
 * or hands off straight to the main screen. onCreate reads default shared preferences and the
 * intent action to set showGuide and showOther, and stores guide version 4. It also starts
 * background work: a recognition-state repair, a one-time fetch of a cloud-check percentage, and
 * analytics dimensions. onResume posts a 2-second task that frees the splash bitmap and then
 * either animates the splash away or calls go2MainAndFinish. Each exit from the guide runs through
 * go2Start or go2Login into go2MainAndFinish, which shows a password dialog instead of the main
 * screen when a card-holder password is stored.
 */
package com.pelrofen.camcard;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.fragment.LoginAccountFragment;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.snslogin.HttpsUtil;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GA_Consts;
import com.pelrofen.view.AccountSelectedDialog;
import com.pelrofen.view.Indicator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class BcrFirstLaunchGuide extends FragmentActivity{
	
	private static final String TAG = "BcrFirstLaunchGuide";
	
	public static final String LAUNCH_NEW_USER = "BcrLaunchGuide.launch_new_user";
	
	public static final String ACTION_EXCHANGE_TIPS = "com.pelrofen.camcard.ACTION_EXCHANGE_TIPS";
	
	public static final String ACTION_SPLASH = "com.pelrofen.camcard.ACTION_SPLASH";
	
	/**
	 * Filled by isCardHolderProtected and compared against the typed text in the unlock dialog, so
	 * isCardHolderProtected must run before that dialog appears.
	 */
	private String pwdStr;
	
	/**
	 * Set to true in onCreate before the adapter is built, so the adapter always picks the NEW
	 * arrays.
	 */
	private boolean mIsNewUser = true;
	
	/**
	 * True only for an ACTION_MAIN start; on the last guide page it decides between go2Start and a
	 * plain finish.
	 */
	boolean mFirstLaunch = true;
	
	View textLayout;
	
	ImageView mSplishView; 
	
	/**
	 * Kept so the decoded splash can be recycled, either by the delayed task in onResume or by
	 * onDestroy, whichever runs first.
	 */
	Bitmap bigBmp;
	boolean showOther;
	/**
	 * True when the stored guide version is not 4 or the launch is not ACTION_MAIN; when false,
	 * the splash leads straight to the main screen.
	 */
	boolean showGuide;
	
	View mSplaishPanel;
	View mBottomPanel;
	/**
	 * Makes sure the splash timer is posted only on the first onResume, not each time the activity
	 * comes back to the front.
	 */
	private boolean isFirst = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CardUtils.setOrientation(this);
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int old = sp.getInt("setting_first_lauching_guide_VER", 0);
		
		boolean b = sp.contains("setting_camcard40_to_camcard41");
		CardUtils.debug(TAG, "b="+b);
		CardUtils.debug(TAG, "old="+old+getIntent().getAction());
		
		//fix_5_0_bug
    	
    	if(!sp.getBoolean("fix_5_0_bug", false)) {
    		// The runnable sets fix_5_0_bug only after its update, so this repair is started again
    		// on each creation until that commit has happened.
    		new Thread(new Fix_5_0_RecoganizationRunable(this.getApplicationContext())).start();
    	}
		
				
    	// Any other action, such as ACTION_SPLASH, always shows the guide, even when version 4 is
    	// already stored.
    	if(Intent.ACTION_MAIN.equals(getIntent().getAction())) {
    		mFirstLaunch = true;
    	}
    	else {
    		mFirstLaunch = false;
    		showGuide = true;
    	}
    	int isOther = ((BcrApplication)getApplication()).isShowOtherMarket();
    	if (mFirstLaunch) {
	    	if(isOther>0) showOther = true;
	    	if(old!=4){
	    		showGuide = true;
	    	}
	    	
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// -1 means no percentage has been stored yet; onPostExecute stores one, so later
			// launches skip the request.
			if (settings.getInt("cloud_check_tip_show_percentage", -1)<0) {
				new GetCloudCheckPercentTask().execute();
			}
    	}
		
		GAUtil.trackEvent(this, "BcrFirstLaunchGuide", "show_bcr_first_launch_guide", "", 0);
		Logger.print(5109);
		setContentView(R.layout.launch_guide);
		
		mSplaishPanel = findViewById(R.id.splash_panel);
		
		if (showOther) {
			final ImageView iv = (ImageView) findViewById(R.id.splash_image);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// 默认是Bitmap.Config.ARGB_8888
			// 表示16位位图,用565代表对应的三原色占的位数
			opts.inPreferredConfig = Bitmap.Config.RGB_565;

			// RGB_565 takes 2 bytes per pixel instead of 4, e.g. a 1080x1920 splash needs about
			// 4.1 MB instead of 8.3 MB.
			bigBmp = BitmapFactory.decodeResource(getResources(), isOther, opts);
	        			
			iv.setImageBitmap(bigBmp);
			iv.setVisibility(View.VISIBLE);
			mSplishView = iv;

		} else {
			final View iv = findViewById(R.id.market_icon);
		    iv.setVisibility(View.GONE);
		}
		
		mIsNewUser = true;
		
		// Written right away, so the guide is marked as seen even if the user leaves before
		// finishing it.
		sp.edit().putInt("setting_first_lauching_guide_VER", 4).commit();
		
		ViewPager guidePages = (ViewPager) findViewById(R.id.guide_pages);
		textLayout = findViewById(R.id.guide_desc_container_1);
		GuideLaunchPageAdapter adapter = new GuideLaunchPageAdapter();
		guidePages.setAdapter(adapter);
		
		final Indicator indicator = (Indicator) findViewById(R.id.indicator);
        // The adapter's count depends only on values fixed in its constructor, so reading it once
        // here stays correct.
        indicator.setCount(adapter.getCount());
        
		mBottomPanel = findViewById(R.id.bottom_orange_panel_always);
        
        guidePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
				indicator.setPosition(position);
				
				if (mBottomPanel != null) {
    				// Position 3 exists only when the login page is appended after the three guide
    				// pages, and the bottom panel is hidden on that page.
    				if (position == 3) {
    					mBottomPanel.setVisibility(View.GONE);
    				} else {
    					mBottomPanel.setVisibility(View.VISIBLE);
    				}
    			}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
		});
        
        GAStuff();
	}
	
	/**
	 * Sets analytics custom dimensions on a minimum-priority thread, so the database and account
	 * queries stay off the UI thread: card and group count buckets, bind progress, edition, login
	 * state, system account count and vendor id.
	 */
	private void GAStuff() {
  		Thread ta = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Application app =  BcrFirstLaunchGuide.this.getApplication();
				// Stops quietly if there is no application object, since every query below needs
				// it.
				if(app==null) return;

  			int cardNum = GAUtil.getCardNumber(app);
  			int groupNum = GAUtil.getGroupNumber(app);
  			String cardResult = GAUtil.getCardsDimension(cardNum);
  			String groupResult = GAUtil.getGroupDimension(groupNum);

  			GAUtil.setCustomDimension(app, GA_Consts.GA_DIMENSION_INDEX.CARDS, cardResult);
  		    GAUtil.setCustomDimension(app, GA_Consts.GA_DIMENSION_INDEX.GROUPS, groupResult);
  		   
  			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
  			int value = sp.getInt("key_pre_bind_progress", 0);
  			String result = GAUtil.get5dStatus(value);
  			GAUtil.setCustomDimension(app, GA_Consts.GA_DIMENSION_INDEX.HYPER_CARD_STATUS, result);
  			
  			BcrApplication bApp = (BcrApplication) app;
			int version = bApp.getVersion();
			// Version 4 or 0 is reported as "Free"; any other value as "Full".
			String ga_version = (version != 4 && version != 0) ? "Full" : "Free";
  			GAUtil.setCustomDimension(app, GA_Consts.GA_DIMENSION_INDEX.ACCOUNT_TYPE, ga_version);
  			
  			boolean isLogout = CardUtils.isAccountLogOut(app);
  			GAUtil.setCustomDimension(app, GA_Consts.GA_DIMENSION_INDEX.LOGGINED_IN, isLogout?"No":"Yes");
  			
  			ArrayList<AccountData> tmpAccoutList = AccountSelectedDialog.getAccountsInfo(app, true, false);
  			int count = tmpAccoutList.size();
  			GAUtil.setCustomDimension(app, GA_Consts.GA_DIMENSION_INDEX.SYSTEM_ACCOUNT_CONTACTS_COUNT, Integer.toString(count));
  			
  	        GAUtil.setCustomDimension(app, GA_Consts.GA_DIMENSION_INDEX.VEND_ID, BcrApplication.Vendor_Id);
  			
  			CardUtils.debug(TAG, "ddebug GA first launch cardResult " + cardResult+ " groupResult " +groupResult +
  			" 5dresult " + result + " ga_version " + ga_version + " isLogout " + isLogout + " account count is " + count);
  		}
  		
  		});
  		ta.setPriority(Thread.MIN_PRIORITY);
  		ta.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mSplaishPanel!=null && isFirst){
			isFirst = false;
			// The splash stays up for 2000 ms before the guide or the main screen takes over.
			mSplaishPanel.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The ImageView is cleared before recycling so it never draws a recycled
					// bitmap. bigBmp is nulled so onDestroy does not recycle it again. mSplishView
					// is set in the same branch as bigBmp, so it is non-null here.
					if(bigBmp!=null) {
						mSplishView.setImageBitmap(null);
						bigBmp.recycle();
						bigBmp = null;
					}
					
		    		if (showGuide) {
		    			
		    			// An alpha animation does not change visibility by itself, so the panel is
		    			// set to GONE at the end; otherwise it would come back fully opaque.
		    			AlphaAnimation aa = new AlphaAnimation(1, 0);
						aa.setDuration(800);
						aa.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								textLayout.setVisibility(View.GONE);
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mSplaishPanel.setVisibility(View.GONE);
							}
						});
		    			mSplaishPanel.startAnimation(aa);
			    		
		    		} else { 
		    			// No guide to show, so the splash hands off directly without the login
		    			// flag.
		    			go2MainAndFinish(false);
		    			}		
					
				}
			}, 2000);
		}
	}
		
	/**
	 * From a splash-action start, this closes the activity and opens the login screen. From any
	 * other start, it goes to the main screen with the login-immediately flag set.
	 */
	protected void go2Login() {
		String action = this.getIntent().getAction();
		if (ACTION_SPLASH.equals(action)) { 
			finish();
			Intent i = new Intent(BcrFirstLaunchGuide.this, LoginAccountActivity.class);
			startActivity(i);
		} else {
			go2MainAndFinish(true);
			}
	}
	
	/**
	 * From a splash-action start, this just closes the activity and returns to the caller.
	 * Otherwise it goes on to the main screen.
	 */
	public void go2Start() {
		String action = this.getIntent().getAction();
		if (ACTION_SPLASH.equals(action)) { 
			finish();
		} else {
			go2MainAndFinish(false);
			}
	}

	private void go2MainAndFinish(boolean login) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// Clears the flag only when it is set, which avoids a needless write.
    	if(sp.getBoolean("setting_first_lauching_guide", false)){   		
    		sp.edit().putBoolean("setting_first_lauching_guide", false).commit();
		}

		// On a password-protected launch, starting the main screen is left to the dialog's OK
		// handler.
		if (isCardHolderProtected()) showPwdDialog(login);
		
		else {
			// Unlike the dialog path, this always uses getMainClass, even on tablets.
			Intent intent = new Intent(BcrFirstLaunchGuide.this, ((BcrApplication)this.getApplication()).getMainClass() );
			intent.putExtra("EXTRA_GO_LOGIN_IMMEDIATELLY", login);
			startActivity(intent);
			this.finish();
		}

	}
		
	/**
	 * Returns true whenever a cardHolder_Password value exists. If the value is already marked
	 * with flag 1, pwdStr becomes the result of processing it with false. Otherwise the processed
	 * (true) form replaces the stored value and the flag is set, while pwdStr keeps the raw text
	 * for this session's comparison.
	 */
	private boolean isCardHolderProtected() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		pwdStr = settings.getString("cardHolder_Password", null);
		if (pwdStr != null && pwdStr.trim().length() > 0) {
			int isChanged = settings.getInt("encript_cardHolder_Password", 0);
			if (isChanged == 1) {
				pwdStr = CardUtils.getCardHolderProcessPwd(pwdStr, false);
			} else {
				// store the processed password and mark it as converted
				String processedPwd = CardUtils.getCardHolderProcessPwd(pwdStr, true);
				settings.edit().putString("cardHolder_Password", processedPwd)
						.putInt("encript_cardHolder_Password", 1)
						.commit();
			}
		} 
		
		return !(pwdStr == null);
	}
	
	private void showPwdDialog(final boolean login) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.group_editor_unlock, null);

		final EditText unlock_box = (EditText) view
				.findViewById(R.id.unlock_pwd_box);
		// Starts masked; the checkbox below switches between masked and visible input.
		unlock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.unlockCheckBox);
		
		// setCancelable(false) means only the two buttons can close the dialog. The positive
		// handler calls dismiss itself, and only when the password matches.
		Dialog unLockDig = new DialogHelper.Builder(this).setTitle(R.string.input_pwd_hint).setView(view)
				.setButtonDismiss(DialogInterface.BUTTON_POSITIVE, false)
				.setNegativeButton(R.string.cancle_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								unlock_box.setText("");
								checkBox.setChecked(false);
								// Cancelling closes the launch screen without opening the main
								// screen.
								finish();

							}
						})
				.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String pwd = unlock_box.getText().toString();
								// Compared with pwdStr, the form prepared by
								// isCardHolderProtected.
								if (pwd!= null && pwd.equals(pwdStr)) {
									dialog.dismiss();
									Intent intent;
									// Tablets open getTableMainClass; phones open getMainClass.
									if (CardUtils.isTabletDevice(getApplicationContext()))
										 intent = new Intent(BcrFirstLaunchGuide.this, ((BcrApplication)getApplication()).getTableMainClass());
									else
										 intent = new Intent(BcrFirstLaunchGuide.this, ((BcrApplication)getApplication()).getMainClass());
									intent.putExtra("EXTRA_GO_LOGIN_IMMEDIATELLY", login);
									startActivity(intent);
									finish();

								} else {
									Toast.makeText(BcrFirstLaunchGuide.this,
											R.string.unlock_failed,
											Toast.LENGTH_LONG).show();
								}

							    // The field and checkbox are reset after each attempt, whether it
							    // succeeded or failed.
							    unlock_box.setText("");
								checkBox.setChecked(false);

							}
						}).setCancelable(false).create();

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(isChecked) unlock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else unlock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);;
			}
		});

		OpenInterfaceActivity.showSoftKeyboard(this, unlock_box);
		unLockDig.show();

	}
	
	/**
	 * A splash-action start just closes. A start showing the guide goes to the main screen.
	 * Otherwise back does nothing, so during a splash that leads straight to main it has to wait
	 * for the timer.
	 */
	@Override
	public void onBackPressed() {
		String action = this.getIntent().getAction();
		if (ACTION_SPLASH.equals(action)) { 
			finish();
		}else if(showGuide){
			go2MainAndFinish(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Covers the case where the activity is destroyed before the delayed splash task has run.
		if(bigBmp!=null) {
			bigBmp.recycle();
			bigBmp = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 200 from any started activity is treated like finishing the guide.
		if(resultCode == 200) {
			go2Start();
		}
	}
	
	/**
	 * Sets recognize_state to 4 for every card row whose state is 0, then records fix_5_0_bug so
	 * onCreate stops starting this. It holds the application context passed in onCreate, not the
	 * activity.
	 */
	class Fix_5_0_RecoganizationRunable implements Runnable {
		Context mContext;
		
		public Fix_5_0_RecoganizationRunable (Context context) {
        	mContext = context;
        }
		@Override
		public void run() {
			ContentValues values = new ContentValues();
	    	values.put("recognize_state", 4);
	    	mContext.getContentResolver().update(CardContacts.CardTable.CONTENT_URI,
	    			values, "recognize_state=0", null);
	    	PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("fix_5_0_bug", true).commit();
	    	
		}

	}
	
	/**
	 * Fetches a percentage as plain text, with 3-second connect and read limits. It returns 100 on
	 * a non-200 status, a missing stream, or any exception, including a body that does not parse
	 * as an integer.
	 */
	class GetCloudCheckPercentTask extends AsyncTask<Void, Void, Integer> {

    	@Override
    	protected Integer doInBackground(Void... arg0) {
    	
    		String cloudCheckPercentageUrl = "https://data.example/r/appdata/camcard/cloud_check_tip_show_percentage.txt";
    		
    		HttpClient httpClient = HttpsUtil.getNewHttpClient(3000, 3000);
    		HttpGet httpGet = new HttpGet(cloudCheckPercentageUrl);
    		InputStream stream = null;
    		try {

    			long start = System.currentTimeMillis();
    			HttpResponse response = httpClient.execute(httpGet);
    			long end = System.currentTimeMillis();
    			
    			// Tracks how long the request took, in milliseconds.
    			GAUtil.trackEvent(BcrFirstLaunchGuide.this, "BcrFirstLaunchGuide", "action_show_cloud_check_tips", "get_cloud_check_percent_time", end-start);
    			Logger.print(5110);
    			
    			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
    				return 100;
    			}
    			
    			// A single read of at most 1024 bytes, so the body is expected to be a short
    			// number such as "30", which parses to 30.
    			int length = 1024;
    			byte[] buffer = new byte[length];
    			
    			HttpEntity entity = response
    					.getEntity();
    			stream = entity.getContent();
    			if (stream != null) {
    				int count = stream.read(buffer);
    				String cloudCheckPercent = new String(buffer, 0, count);
    				CardUtils.debug(TAG, "cloudCheckPercent:" + cloudCheckPercent);
    				return Integer.parseInt(cloudCheckPercent);
    			}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		} finally {
    			try {
    				if (stream != null) {
    					stream.close();
    				}
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		return 100;
    	}
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		if(result != null) {
        		int cloudCheckPercent = result.intValue();
        		PreferenceManager.getDefaultSharedPreferences(BcrFirstLaunchGuide.this).edit().putInt(
        				"cloud_check_tip_show_percentage", cloudCheckPercent).commit();
    		}
    		
    	}

    }
	
	/**
	 * Each NEW and OLD array holds three entries, one per guide page, indexed by page position.
	 */
	int[] GUIDE_IMAGES_NEW = {R.drawable.guide1, R.drawable.guide2, R.drawable.guide3};

	int[] GUIDE_IMAGES_OLD = {R.drawable.guide1, R.drawable.guide1, R.drawable.guide1};
	
	boolean[] SHOW_AR_NEW = {false, true, true, false};
	
	boolean[] SHOW_AR_OLD = {true, true, true, false};
	
	int[] GUIDE_TITLE_STRING_NEW =
		new int[]{
			R.string.c_guide_1_title,
			R.string.c_guide_2_title,
			R.string.c_guide_3_title
		};	
	
	int[] GUIDE_TITLE_STRING_OLD =
		new int[]{
			R.string.c_guide_2_title,
			R.string.c_guide_3_title,
			R.string.c_guide_5_title
		};
	
	int[] GUIDE_DESC_STRING_NEW =
		new int[]{
			R.string.c_guide_1_description_1,
			R.string.c_guide_2_description_1,
			R.string.c_guide_3_discription_1
		};
	
	int[] GUIDE_DESC_STRING_OLD =
		new int[]{
			R.string.c_guide_2_description_1,
			R.string.c_guide_3_discription_1,
			R.string.c_guide_5_decription_1
		};	
	
	/**
	 * Supplies the guide pages plus, for a main launch while logged out, a trailing page with the
	 * login fragment.
	 */
	class GuideLaunchPageAdapter extends PagerAdapter {

		int[] imgs;
		int[] titles;
		int[] descriptions;
		boolean[] sign;
		private boolean isFirstLaunch = true;
		private boolean isLogin = true;
		
		public GuideLaunchPageAdapter() {
			if (mIsNewUser) {
				imgs = GUIDE_IMAGES_NEW;
				titles = GUIDE_TITLE_STRING_NEW;
				descriptions = GUIDE_DESC_STRING_NEW;
				sign = SHOW_AR_NEW;
			} else {
				imgs = GUIDE_IMAGES_OLD;
				titles = GUIDE_TITLE_STRING_OLD;
				descriptions = GUIDE_DESC_STRING_OLD;
				sign = SHOW_AR_OLD;
			}
		
			// A splash-action start is treated as not a first launch, so it never gets the login
			// page.
			String action = BcrFirstLaunchGuide.this.getIntent().getAction();
			if (ACTION_SPLASH.equals(action)) { 
				isFirstLaunch = false;
			}
			if (CardUtils.isAccountLogOut(BcrFirstLaunchGuide.this)) {
				isLogin = false;
			}
		}
		

		public int getCount() {
			// Example: 3 images plus 1 gives 4 when it is a first launch and logged out; in every
			// other case the extra page is dropped, giving 3.
			int count = (mIsNewUser ? GUIDE_IMAGES_NEW.length:GUIDE_IMAGES_OLD.length) + 1;
			if (isFirstLaunch && !isLogin) {
				// keep the extra login page
			} else {
				count = count-1;
			}
			
			return count;
		}

		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		/**
		 * Pages are plain views, so destroying one just removes it from the pager.
		 */
		public void destroyItem(View viewPager, int position, Object obj) {
			View view = (View) obj;
			((ViewGroup)viewPager).removeView(view);
		}

		public Object instantiateItem(final ViewGroup container, final int position) {
			View view;
			// Only the last position becomes the login page, and only under the same conditions
			// getCount used to add it.
			if (position == getCount() - 1 && isFirstLaunch && !isLogin) {
				view = View.inflate(BcrFirstLaunchGuide.this, R.layout.launch_guide_login_account, null);
				//setContentView视图上的fragment 操作之前，需要设置回调。
				LoginAccountFragment firstFragment = new LoginAccountFragment();
				firstFragment.setLoginListener(new LoginAccountFragment.LoginListener() {
					
					@Override
					public void onLogin() {
						go2Start();
					}
				});
				getSupportFragmentManager().beginTransaction()
		                .replace(R.id.login_fragment_layout, firstFragment).commit();
				
				View skipBtn = view.findViewById(R.id.login_skip_textview);
				skipBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						go2Start();
					}
				});
				
			} else {
				view = View.inflate(BcrFirstLaunchGuide.this, R.layout.launch_guide_page, null);
				ImageView imgeView = (ImageView) view.findViewById(R.id.guide_imgeview);
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.guide_desc_container);
				TextView guideTitle = (TextView) view.findViewById(R.id.guide_title);
				TextView descText = (TextView) view.findViewById(R.id.guide_decription);
				// Non-login positions run from 0 to 2, within the three-entry arrays.
				imgeView.setImageResource(imgs[position]);
				guideTitle.setText(titles[position]);
				descText.setText(descriptions[position]);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int p = position;
						int count = getCount();
						// With 3 pages, tapping position 2 gives 3 >= 3 and leaves the guide,
						// while position 0 moves to 1. With the login page, position 2 moves on to
						// the login page.
						if (p + 1 >= count) {
							// A launcher start moves on to the main screen; any other start just
							// closes the guide.
							if (mFirstLaunch) {
								go2Start();
							} else {
								finish(); 
								}
						} else {
							ViewPager viewPager = (ViewPager) container;
							viewPager.setCurrentItem(p + 1);
						}
					}
				});
			}
			container.addView(view);
			return view;
		}
	}
}
