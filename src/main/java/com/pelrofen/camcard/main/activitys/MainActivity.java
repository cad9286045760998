/*
 * Main screen that hosts the card holder list and the notification center as two fragments in one
 * container, with a left sliding menu drawer to switch between them. switchFragmentMode hides the
 * current fragment and shows or creates the other, and the drawer listener and back handling route
 * through fragmentMode. Each resume runs one-time startup work, shows queued server notifications
 * as dialogs and may show a reminder dialog. It also restarts recognition for pending cards and
 * rate-limits a cloud status check. A content observer registered between onStart and onStop
 * refreshes the unread-message icon and the menu badge.
 */
package com.pelrofen.camcard.main.activitys;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.camcard.AuthenticatePhoneNumberActivity;
import com.pelrofen.camcard.BCRService;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CcActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardupdate.CardUpdateUtil;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.main.data.MessageTable;
import com.pelrofen.camcard.main.fragments.CardHolderFragment;
import com.pelrofen.camcard.main.fragments.MainMenuFragment;
import com.pelrofen.camcard.main.fragments.NotificationFragment;
import com.pelrofen.camcard.mycard.MyCardActivity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.cloudcard.CloudService;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.message.Notification;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.tsapp.RegisterAccountActivity;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.InitWork;
import com.pelrofen.util.MessageUtil;

public class MainActivity extends CcActivity implements CardUpdateUtil.OnDownloadNewCardOver {

	private static final String TAG = "MainActivity";

	/**
	 * Public intent extra key; this class never reads it.
	 */
	public static final String EXTRA_CODE_CANCEL = "EXTRA_CODE_CANCEL";

	/**
	 * Message code for mHandler. onResume hands a message with this code to the application, so
	 * the application can trigger showNotification while this screen is in front.
	 */
	public static final int MSG_SHOW_NOTIFICATION = 809;

	/**
	 * Values compared against a notification's jump URL to choose the button's action; any other
	 * value is opened as a web link.
	 */
	private static final String NOTIFICATION_LOGIN = "1";
	private static final String NOTIFICATION_CYTATIA = "2";
	private static final String NOTIFICATION_MYCARD = "3";
	private static final String NOTIFICATION_CARDHOLDER = "4";

	/**
	 * Suffixes appended to the simple class name to form fragment tags, so existing fragments can
	 * be found again by tag after the activity is recreated.
	 */
	private static final String FRAG_TAG_CARDHOLDER = "cardholder";
	private static final String FRAG_TAG_NOTIFICATION = "notification";

	public static final int REQUEST_CODE_LOGIN = 40;

	public static String EXTRA_STAT_WITH_LOGIN = "EXTRA_STAT_WITH_LOGIN";
	/**
	 * The two modes reuse panel view ids as their values; fragmentMode starts at -1, meaning no
	 * fragment has been shown yet.
	 */
	public static final int MODE_CARDHOLDER = R.id.card_holder_panel;
	public static final int MODE_NOTIFICATION = R.id.notification_center_panel;
	public DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private CardHolderFragment mCardHolderFragment;
	private NotificationFragment mNotificationFragment;
	private int fragmentMode = -1;
	/**
	 * Set to false when onCreate jumps straight to login, so the next onResume skips
	 * initialization and notifications once and then resets it to true.
	 */
	private boolean mNeedInitial = true;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SHOW_NOTIFICATION:
				showNotification();
				break;
			}
		}
	};

	/**
	 * In card holder mode, Back first goes to the fragment; if it does not consume it, a second
	 * press within 2000 ms leaves the screen. Example: preTime 0, press at 10000 shows the toast
	 * and stores 10000; a press at 11500 differs by 1500 and exits. In notification mode Back
	 * opens the menu drawer instead.
	 */
	@Override
	public void onBackPressed() {
		if (fragmentMode == MODE_CARDHOLDER){
			if (mCardHolderFragment != null) {
				if (!mCardHolderFragment.onBackPressed()) {
					long curTime = System.currentTimeMillis();
					if (curTime - preTime > 2000) {
						Toast.makeText(this, R.string.c_text_click_twice_to_exit , Toast.LENGTH_SHORT)
								.show();
						preTime = curTime;
					} else {
						//返回桌面
						super.onBackPressed();
					}
				}
			}
		}else if (fragmentMode == MODE_NOTIFICATION){
			mDrawerLayout.openDrawer(3);
		}

	}

	private long preTime = 0;
	ActionBar actionBar;

	MainMenuFragment menuFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CardUtils.setOrientation(this);
		setContentView(R.layout.activity_main);
		actionBar = getSupportActionBar();
		int option = actionBar.getDisplayOptions();
		option |= ActionBar.DISPLAY_SHOW_CUSTOM;
		actionBar.setDisplayOptions(option);
		actionBar.setDisplayShowCustomEnabled(true);

		mDrawerLayout = setSlidingMenu(R.layout.left_slide_menu,R.id.content_view);
		mDrawerLayout.setDrawerListener(new DemoDrawerListener());
		// Back pressed while the menu drawer is open in notification mode returns to the card
		// holder, which pairs with onBackPressed opening the drawer from the notification screen.
		mDrawerLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& fragmentMode == MODE_NOTIFICATION
						&& mDrawerLayout.isDrawerOpen(findViewById(R.id.left_side_menu_fragment))) {
					switchFragmentMode(MODE_CARDHOLDER);
					return true;
				}
				return false;
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.app_name,
				R.string.app_name);
		mDrawerToggle.syncState();

		// Must run after mDrawerLayout and actionBar are set, because switchFragmentMode closes
		// drawers and changes the action bar title.
		switchFragmentMode(MODE_CARDHOLDER);

		boolean flag = false;
		if (getIntent().getBooleanExtra("EXTRA_GO_LOGIN_IMMEDIATELLY", false)) {
			Intent intent = new Intent(this, LoginAccountActivity.class);
			startActivity(intent);
			mNeedInitial = false;
			flag = true;
		}

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String account = sp.getString("key_register_catche_account", null);

		// Offers a one-time resume of an interrupted sign-up when logged out and an account was
		// cached. A value containing "@" goes to login prefilled as an email, anything else
		// continues registration as a mobile number. The cached key is removed afterwards, so this
		// happens only once; it is skipped when the intent already started login.
		if (CardUtils.isAccountLogOut(this) && !TextUtils.isEmpty(account)&& !flag){
			if(account.contains("@")){
				Intent intent = new Intent(this, LoginAccountActivity.class);
				intent.putExtra("extra_login_email", account);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, RegisterAccountActivity.class);
				intent.putExtra("RegisterAccountActivity.continue", true);
				intent.putExtra("RegisterAccountActivity.MOBILE", account);
				startActivity(intent);
			}
			sp.edit().remove("key_register_catche_account").commit();
		}
	}

	/**
	 * Closes the drawers even when the requested mode is already showing, then returns early.
	 * Otherwise it tells the menu to update its highlight, hides the visible fragment and shows or
	 * lazily adds the target one in a single transaction, and updates the action bar title.
	 */
	public void switchFragmentMode(int mode) {
		mDrawerLayout.closeDrawers();
		if (mode == fragmentMode) {
			return;
		}
		if (menuFragment != null) {
			menuFragment.switchBackground(fragmentMode, mode);
		}
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// First call: pick up fragments the FragmentManager restored under their tags. The
		// notification fragment is hidden so only the requested one ends up visible.
		if (fragmentMode == -1) {
			mCardHolderFragment = (CardHolderFragment) manager.findFragmentByTag(MainActivity.class.getSimpleName() + FRAG_TAG_CARDHOLDER);
			mNotificationFragment = (NotificationFragment) manager
					.findFragmentByTag(MainActivity.class.getSimpleName()
							+ FRAG_TAG_NOTIFICATION);

			if(mNotificationFragment != null){
				transaction.hide(mNotificationFragment);
			}
		} else if (fragmentMode == MODE_CARDHOLDER && mCardHolderFragment != null && mCardHolderFragment.isVisible()) {
			transaction.hide(mCardHolderFragment);
			mCardHolderFragment.setIfshowMenu(false);
		} else if (fragmentMode == MODE_NOTIFICATION && mNotificationFragment != null
				&& mNotificationFragment.isVisible()) {
			transaction.hide(mNotificationFragment);
		}
		// Updated before the show branch so the rest of the code sees the new mode.
		fragmentMode = mode;
		if (mode == MODE_CARDHOLDER) {
			if (mCardHolderFragment == null) {
				mCardHolderFragment = new CardHolderFragment();
				transaction.add(R.id.fragment_cardholder, mCardHolderFragment, MainActivity.class.getSimpleName() + FRAG_TAG_CARDHOLDER);
			} else {
				transaction.show(mCardHolderFragment);
				mCardHolderFragment.setIfshowMenu(true);
			}
			actionBar.setDisplayShowTitleEnabled(false);
		} else if (mode == MODE_NOTIFICATION) {
			if (mNotificationFragment == null) {
				mNotificationFragment = new NotificationFragment();
				transaction.add(R.id.fragment_notification, mNotificationFragment,
						MainActivity.class.getSimpleName() + FRAG_TAG_NOTIFICATION);
			} else {
				transaction.show(mNotificationFragment);
			}
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.c_msg_notification_center);
		}
		transaction.commit();
		// Lets the fragments rebuild their options menus for the mode now shown.
		ActivityCompat.invalidateOptionsMenu(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// if necessary, do an initialization
		if (mNeedInitial) {
			// InitWork runs only on the first resume of this instance; mOnCreate is never set back
			// to true.
			if (mOnCreate) {
				InitWork init = new InitWork(this);
				init.init();
				mOnCreate = false;
			}

			// check if we need to show a notification
			BcrApplication app = (BcrApplication) getApplication();
			// Registering the message lets the application post it for notifications that arrive
			// later. The direct call then drains any that are already queued. onPause clears the
			// registration.
			Message msg = mHandler.obtainMessage(MSG_SHOW_NOTIFICATION);
			app.setCurrentActiveMsg(msg);
			showNotification();

		} else {
			mNeedInitial = true;
		}
		showFirstSaveContactDialog();

		resumeBatchRegService();

		checkCloudService();
	}

	boolean mOnCreate = true;

	/**
	 * Shows the reminder only while the first_save_contact_show flag is set. It needs at least 14
	 * days since the last showing (14*24*3600*1000 = 1,209,600,000 ms) and fewer than 3 earlier
	 * showings. The flag is cleared either way. The time and count written to the editor are
	 * stored only by the final commit of the same editor.
	 */
	private void showFirstSaveContactDialog() {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		if (sp.getBoolean("first_save_contact_show", false)) {
			long currentTime = System.currentTimeMillis();
			long lastShowTime = sp.getLong("key_last_card_num_notice_time", 0);
			int showTime = sp.getInt("key_last_card_num_notice_count", 0);
			long NUM_NOTICE_INTERVAL_LONG = 14 * 24 * 3600 * 1000;
			long NUM_NOTICE_MAX= 3;
			if (currentTime - lastShowTime >= NUM_NOTICE_INTERVAL_LONG
					&& showTime < NUM_NOTICE_MAX) {
				showWarmTipDialog(R.string.c_first_save_contact_message);
				edit.putLong("key_last_card_num_notice_time", currentTime).putInt("key_last_card_num_notice_count", ++showTime);
			}
			edit.putBoolean("first_save_contact_show", false).commit();
		}
	}

	/**
	 * Non-cancelable tip dialog whose positive button opens the login screen; cancel only
	 * dismisses it.
	 */
	public void showWarmTipDialog(int message) {
		DialogHelper.Builder builder = new DialogHelper.Builder(this);

		DialogHelper dialog = builder.setTitle(R.string.c_text_tips).setMessage(message)
				.setCancelable(false).setNegativeButton(R.string.button_cancel, null)
				.setPositiveButton(R.string.c_register_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this, LoginAccountActivity.class);
						startActivity(intent);
					}
				}).create();
		dialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BcrApplication app = (BcrApplication) getApplication();
		// Clearing the message stops the application from triggering dialogs while this screen is
		// not in the foreground.
		app.setCurrentActiveMsg(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login started from a my-card notification opens the my-card screen;
		// every other result is forwarded to the card holder fragment.
		if (Activity.RESULT_OK == resultCode && requestCode == REQUEST_CODE_LOGIN) {
			Intent intent = new Intent(this, MyCardActivity.class);
			startActivity(intent);
		} else
			mCardHolderFragment.onActivityResult(requestCode, resultCode, data);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Notification
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private void showNotification() {
		// Pops queued notifications until the queue is empty and shows one dialog per
		// notification, so several can stack. Notifications with neither title nor body are
		// dropped. A login notification is dropped when an account is already logged in.
		while (true) {
			BcrApplication app = (BcrApplication) getApplication();
			final Notification notification = app.pop();
			if (notification == null) {
				return;
			}

			CardUtils.debug(TAG, "jump url=" + notification.getJumpUrl() + " body="
					+ notification.getBody() + " url bak="
					+ notification.getJumpBakUrl());
			if (TextUtils.isEmpty(notification.getTitle())
					&& TextUtils.isEmpty(notification.getBody())) {
				continue;
			}
			GAUtil.trackEvent(MainActivity.this, "MainActivity", "show_notification", "language_info",
					GAUtil.getLanguageLong());
			Logger.print(5049);
			DialogHelper dlg = null;

			final String url = notification.getJumpUrl();
			if (NOTIFICATION_LOGIN.equals(url) && !CardUtils.isAccountLogOut(this))
				continue;

			final String bakUrl = notification.getJumpBakUrl();
			dlg = new DialogHelper.Builder(this).setTitle(notification.getTitle())
					.setMessage(notification.getBody())
					.setNeutralButton(notification.getButtonLabel(),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									GAUtil.trackEvent(MainActivity.this, "MainActivity", "notification_click", "language_info",
											GAUtil.getLanguageLong());
									Logger.print(5050);
									// The button action depends on the jump URL: login, an
									// application-provided class, my card, the card holder, or
									// otherwise a web link.
									if (NOTIFICATION_LOGIN.equals(url)) {
										Intent i = new Intent(MainActivity.this, LoginAccountActivity.class);
										startActivity(i);
									} else if (NOTIFICATION_CYTATIA.equals(url)) {
										Intent i = new Intent(MainActivity.this,
												((BcrApplication) getApplication()).getCytaTiaClass());
										startActivity(i);
									} else if (NOTIFICATION_MYCARD.equals(url)) {
										// When logged out, login is started for a result, so
										// onActivityResult can continue to my card after success.
										// For a logged-in digital card with a default card id
										// above 0 and a bind progress other than 3 or 5, phone
										// authentication opens instead of my card.
										if (CardUtils.isAccountLogOut(MainActivity.this)) {
											Intent i = new Intent(MainActivity.this, LoginAccountActivity.class);
											i.putExtra("extra_from_go2_mycard", true);
											startActivityForResult(i, REQUEST_CODE_LOGIN);
										} else {
											SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
											int state = sp.getInt("key_pre_bind_progress", 1);
											String cardtype = sp.getString("extra_binded_card_type", null);
											if (TextUtils.equals(cardtype, "digital") && CardUtils.getDefaultMyCardId(MainActivity.this) > 0 && (state != 3 && state != 5)) {
												Intent i = new Intent(MainActivity.this, AuthenticatePhoneNumberActivity.class);
												startActivity(i);
												return;
											} else if (TextUtils.equals(cardtype, "digital"))  {
												sp.edit().putBoolean("extra_bind_card_returned", true).commit();
											}
											Intent i = new Intent(MainActivity.this, MyCardActivity.class);
											startActivity(i);
										}
									} else if (NOTIFICATION_CARDHOLDER.equals(url)) {
										switchFragmentMode(MODE_CARDHOLDER);
									} else {
										// web
										try {
											if (url != null) {
												Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
												if (url.startsWith("https://play.google.com"))
													i.setPackage("com.android.vending");
												startActivity(i);
											}
										} catch (Exception e) {
											e.printStackTrace();
											if (bakUrl != null) {
												Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(bakUrl));
												startActivity(i);
											}
										}
									}
								}
							}).create();
			dlg.show();
		}
	}

	private MessageObserver messageObserver;

	@Override
	protected void onStart() {
		super.onStart();
		// The icon is refreshed on start because the observer is not registered while stopped, so
		// changes made meanwhile would otherwise be missed.
		changeIcon();
		messageObserver = new MessageObserver(new Handler());
		// Registers for the message table URI and its descendants; the Handler is created on the
		// thread running onStart, which delivers onChange there too. onStop unregisters this same
		// instance.
		getContentResolver().registerContentObserver(MessageTable.CONTENT_URI, true, messageObserver);

	}

	/**
	 * Any unread message switches the action bar icon to the notify variant.
	 */
	private void changeIcon() {
		int ureadNum = MessageUtil.getUnreadMessageNum(this);
		if (ureadNum > 0) {
			actionBar.setIcon(R.drawable.ic_action_notify);
		} else {
			actionBar.setIcon(R.drawable.action_icon);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		getContentResolver().unregisterContentObserver(messageObserver);
	}

	/**
	 * 检查名片是否有更新，上次检查时间在10分钟以前方可检查更新
	 */
	private void checkCloudService() {
		// Do cloud service check
		BcrApplication app = (BcrApplication) getApplication();
		// Runs only when the application allows it and more than 10 minutes (600,000 ms) have
		// passed since the stored time. Example: last check at 1,000,000 and now 1,500,000 differ
		// by 500,000, so nothing happens. The time is stored only when a check actually starts.
		if (app.isCloudCheckAvailable()) {
			final SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			long currentTime = System.currentTimeMillis();
			if ((currentTime - settings.getLong("KEY_DPS_TIME", 0)) > 60 * 10 * 1000) {

				CloudService.getInstance().checkCardsCloudStatus();
				settings.edit().putLong("KEY_DPS_TIME", currentTime).commit();
			}
		}
	}

	/**
	 * When BCRService is not running, restarts recognition for every card row whose
	 * recognize_state is 1. Each card gets a separate startService call carrying its id and front
	 * image path. Cards without a front image path are skipped.
	 */
	private void resumeBatchRegService() {
		if (!BCRService.isRunning) {
			// Resume recognition of cards still pending
			String[] select = new String[]{"_id"};
			String where = "recognize_state = 1";
			Cursor cursor = getContentResolver().query(CardContacts.CardTable.CONTENT_URI, select, where, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long cardId = cursor.getLong(0);
					String filename = getCardFrontImagePath(cardId);
					if (!TextUtils.isEmpty(filename)) {
						Intent intent = new Intent(this, BCRService.class);
						intent.putExtra("BCRService.cardId", cardId);
						intent.putExtra("BCRService.fileName", filename);
						startService(intent);
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Returns the data1 value of the first matching content row of the card, or null when the
	 * query fails or finds no row.
	 */
	public String getCardFrontImagePath(long cardId) {
		String filename = null;
		final String[] projection = {"data1"};
		// front image row of the card
		String where = "content_mimetype = 12";

		Uri personUri = ContentUris.withAppendedId(
				CardContacts.CardContent.CONTENT_URI_PERSON, cardId);

		Cursor ncur = getContentResolver().query(personUri, projection, where,
				null,
				null);

		if (ncur != null) {
			if (ncur.moveToFirst()) {
				filename = ncur.getString(0);
			}
			ncur.close();
		}
		return filename;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the drawer toggle handle the home button first.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Re-reads the menu fragment on open and close so switchFragmentMode and the observer have a
	 * current reference. It forwards drawer events to the card holder fragment only while that
	 * mode is shown, and always to the toggle so its indicator tracks the drawer.
	 */
	private class DemoDrawerListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(View drawerView) {
			CardUtils.info(TAG, "onDrawerOpened");
			menuFragment = (MainMenuFragment) getSupportFragmentManager()
					.findFragmentById(R.id.left_side_menu_fragment);
			if (fragmentMode == MODE_CARDHOLDER) {
				mCardHolderFragment.onDrawerOpened();
			}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			CardUtils.info(TAG, "onDrawerClosed");
			menuFragment = (MainMenuFragment) getSupportFragmentManager()
					.findFragmentById(R.id.left_side_menu_fragment);
			if (fragmentMode == MODE_CARDHOLDER) {
				mCardHolderFragment.onDrawerClosed();
			}
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			// Only dragging or settling states are reported to the card holder fragment; idle is
			// passed to the toggle alone.
			if (fragmentMode == MODE_CARDHOLDER
					&& (newState == DrawerLayout.STATE_DRAGGING
					|| newState == DrawerLayout.STATE_SETTLING)) {
				mCardHolderFragment.onDrawerStateChanged();
			}

			mDrawerToggle.onDrawerStateChanged(newState);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}
	}

	class MessageObserver extends ContentObserver {

		public MessageObserver(Handler handler) {
			super(handler);
		}

		/**
		 * Any change under the message URI updates the action bar icon and, when the menu fragment
		 * exists, its unread count.
		 */
		@Override
		public void onChange(boolean selfChange) {
			changeIcon();
			menuFragment = (MainMenuFragment) getSupportFragmentManager()
					.findFragmentById(R.id.left_side_menu_fragment);
			if(menuFragment != null)
				menuFragment.setUnreadMessageNum();
		}

	}

	@Override
	public void onDownloadNewCardOver(long contactId, CardUpdateEntity cardUpdateEntity) {
		mCardHolderFragment.onDownloadNewCardOver(contactId, cardUpdateEntity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopService();
	}

	/**
	 * Stops MessageService directly, but sends SyncService an intent with a stop action through
	 * startService instead of stopping it, leaving the service to act on that action itself.
	 */
	private void stopService() {
		stopService(new Intent(getApplicationContext(), MessageService.class));
		Intent intent = new Intent(getApplicationContext(), SyncService.class);
		intent.setAction("com.pelrofen.camcard_STOP_AFTER_SYNC");
		startService(intent);
	}


}
