/*
 * Runs a hold-to-search screen that finds people near the device and swaps cards with them. A
 * press on the find button starts sounds, scan animations and a 60-second timeout. Once a location
 * fix exists, it also starts a server query repeated every 5 seconds. A release, the timeout or a
 * failure calls stopSearch, which undoes all of it and tells the server the search ended. People
 * come from those queries and from push messages routed in by the nested Activity. Their cards
 * download on worker threads, and they join mNearUserList on the main thread, where MyHandler
 * makes every view change by message code.
 */
package com.pelrofen.camcard.cytatia.fragments;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper.AlertDialogBuilder;
import com.pelrofen.camcard.AccountInfo;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cytatia.ExchangeUtil;
import app.address.ContactInfo;
import app.cytatia.CytaTiaUtil;
import app.util.CardEntryLoader;
import app.cytatia.LocationClient;
import app.cytatia.LocationInfo;
import app.cytatia.LocationReceiver;
import app.message.MessageHandler;
import com.pelrofen.camcard.cytatia.view.ScrollStateListener;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.CardBitmapUtil;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.entity.NearUser;
import eventlog.EventLogger;
import com.pelrofen.tianshu.message.data.BaseMessage;
import com.pelrofen.tianshu.message.data.NearByUserMessage;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;
import com.pelrofen.camcard.qrexchange.QRExchangeActivity;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.vcard.VCardEntry.OrganizationData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimerTask;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as touch listener of the find button, click listener of the guide's close image, receiver
 * of location fixes and callback for my own card entry, so all four feed the state held in the
 * fields below.
 */
public final class NearbyExchangeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, LocationReceiver, VCardEntryCallback
{

  private static final String TAG = "NearbyExchangeFragment";

  /**
   * Message codes for mHandler; the handler also uses the bare codes 5 (search stopped), 9 (list
   * changed), 12 and 13 (row progress on and off).
   */
  private static final int MSG_FIND_ONE_DELAY = 1;
  private static final int MSG_FIND_FAILED = 3;
  private static final int MSG_FIND_ING = 4;

  private AudioManager mAudioManager;

  private FrameLayout guideLayout;

  /**
   * Two worker threads, created in onCreate, run the repeating nearby queries, the end-of-search
   * call and the token requests from row buttons; they stay null when onCreate finishes the
   * activity early, hence the null check in onDestroy.
   */
  ExecutorService mExecutor;

  /** 搜索时间监听 */
  private Timer mTimer;

  String mUserId = null;
  String mAccountName = null;
  /**
   * The latest fix; each query reads it when MSG_FIND_ING is handled, and a press made before any
   * fix starts no query until onReceivedLocation delivers one.
   */
  LocationInfo mLocation = null;
  private LocationClient mLocationManager = null;
  /**
   * True from an accepted press until stopSearch; it gates the query loop, the timeout's work and
   * whether nearby-user pushes are handled.
   */
  boolean isSearching = false;
  boolean isFindNearUser = false;

  /**
   * Also the adapter's backing list. Entries are added at the front only inside runnables posted
   * to the main thread, while worker threads look people up through findNearUser under the
   * fragment's lock.
   */
  LinkedList<NearUser> mNearUserList = new LinkedList<NearUser>();

  /** 声音播放 */
  SoundPool mSoundPool = null;
  /** 搜索中音乐 */
  int mSoundFinding = -1;
  /**
   * The found sound's sample id; SoundLoadListener turns sound on only when this sample reports a
   * successful load.
   */
  int mSoundFindOne = -2;
  /**
   * Stream id returned by play for the looping search sound; stopSearch stops it only when
   * positive, since play returns 0 when it fails.
   */
  private int mSoundStreamId = -1;
  /**
   * Gates both the search loop and the found sound, so presses before loading completes are
   * silent.
   */
  boolean mSoundEnabled = false;
  boolean isLocationLoaded = false;
  boolean isNearbyLoadCompleted = false;
  /**
   * Time of the last fix, or of the resume that started updates; only used to log the gap between
   * fixes.
   */
  private long mNowTime = 0;
  /**
   * Fixes counted since the fragment was created; once it reaches mLocalCountMax (2),
   * onReceivedLocation stops updates, and a press restarts them only when the fix is over three
   * minutes old.
   */
  private int mLocalCount = 0;
  private int mLocalCountMax = 2;
  long mSearchingTime = -1;
  int mStatus = 0;
  private boolean isTouching = false;
  /**
   * The music volume found in onResume, written back in onPause.
   */
  private int mCurrentVolumeIndex = 0;

  /** 主线程handler */
  Handler mHandler = new MyHandler(this);
  /** 自己名片 */
  ImageView myCardImageView;
  /** 摇一摇附近列表 */
  ListView nearUserListView;
  NearUserAdapter nearUserAdapter;
  /** 搜索失败view */
  LinearLayout nearPoorLayout;
  /** 搜索失败提示信息 */
  TextView nearPoorTextView;
  /** nearbytips */
  TextView nearbyTipsTextView;
  /** nearbytipsCount **/
  TextView nearbyTipsTextCountView;
  /**特效运行view */
  View starsFlyView;
  /** 扫描框动画 */
  ImageView anim1View;
  ImageView anim2View;
  ImageView anim3View;
  ImageView anim4View;
  String vcardName = null;
  String vcardTitle = null;
  String vcardCompany = null;

  /**
   * Set when my card entry has at least one photo.
   */
  boolean isBackCard = false;
  /**
   * Length in milliseconds of the last completed press.
   */
  long searchFail = 0;
  private long downNowTime = 0;
  /**
   * List size at the previous release, so each release logs how many people that press added.
   */
  private int mUserCountLastStatsCount = 0;
  /**
   * True while the network failure is shown; releases are ignored then, and the next press with a
   * working network runs stopSearch once to reset the screen before searching.
   */
  private boolean isShowNetworkError = false;

  /**
   * Accepts a person's card: message 12 turns the row's progress on, the save runs on its own
   * thread, and ExchangeResultCallback later sends 13 and 9 to end progress and redraw. Called on
   * the main thread from a row button or from ExchangeResponseRunnable.
   */
  void exchangeCard(NearUserHolder holder) {
    NearUser nearUser = holder.nearUser;
    mHandler.sendMessage(mHandler.obtainMessage(12, holder));
    exchangeNearUser(nearUser, new ExchangeResultCallback(this, nearUser, holder));
  }

  /**
   * Sends my exchange request to one person; the token request blocks on the network, so the
   * adapter runs this on mExecutor, with messages 12 and 13 bracketing the call.
   */
  void fetchExchangeToken(NearUserHolder holder) {
    NearUser nearUser = holder.nearUser;
    mHandler.sendMessage(mHandler.obtainMessage(12, holder));
    String exchangeToken = CytaTiaUtil.requestExchangeCard(nearUser.getUserId(), null, 2);
    CardUtils.debug(TAG, "exchangeToken=" + exchangeToken);
    // With a token the row moves to status 2 and the list redraws; a null token leaves the row as
    // it was, and 13 below still ends the progress.
    if (exchangeToken != null) {
      CardUtils.debug(TAG, "exchangeToken=" + exchangeToken);
      nearUser.setExchangeToken(exchangeToken);
      nearUser.setStatus(2);
      mHandler.sendEmptyMessage(9);
    }
    mHandler.sendMessage(mHandler.obtainMessage(13, holder));
  }

  /**
   * Logs one event for no network, for Wi-Fi (type 1, TYPE_WIFI) or for mobile (type 0,
   * TYPE_MOBILE) split by subtype; other types, and mobile subtypes in neither list, log nothing.
   */
  void recordNetworkType() {
    NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
        .getActiveNetworkInfo();
    if (activeNetworkInfo == null) {
      EventLogger.print(5175);
    } else {
      int type = activeNetworkInfo.getType();
      int subtype = activeNetworkInfo.getSubtype();
      CardUtils.debug(TAG, "type =" + type + " subType=" + subtype);
      if (type == 1) {
        EventLogger.print(5174);
      } else if (type == 0) {
        if (subtype == 1 || subtype == 2 || subtype == 4) {
          // 2G
          EventLogger.print(5172);
        } else if (subtype == 5 || subtype == 6 || subtype == 12 || subtype == 8 || subtype == 3) {
          // 3G
          EventLogger.print(5173);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BcrApplication app = (BcrApplication) getActivity().getApplication();
    AccountInfo info = app.getAccountInfo();
    // With no account, or the placeholder id shown, the host activity finishes and setup stops
    // here, so mUserId and mExecutor stay null.
    if (info == null || "noaccount@default".equals(info.getUserId())) {
      getActivity().finish();
      return;
    }
    mUserId = info.getUserId();
    mAccountName = info.getUserName();
    // Checks on a plain thread whether my card is on the server while the view is built.
    Thread thread = new Thread(new PreloadRunnable(this));
    thread.start();
    mExecutor = Executors.newFixedThreadPool(2);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflated without a parent; the fragment manager attaches the returned view.
    View rootView = inflater.inflate(R.layout.nearby_exchange, null, false);

    rootView.findViewById(R.id.find_nearby_btn).setOnTouchListener(this);

    // 用户扫描镜像名片及摇一摇结果列表
    myCardImageView = (ImageView) rootView.findViewById(R.id.mycard_imageview);
    nearUserListView = (ListView) rootView.findViewById(R.id.near_user_list);
    nearPoorLayout = (LinearLayout) rootView.findViewById(R.id.nearby_failed_layout);
    nearPoorTextView = (TextView) rootView.findViewById(R.id.exchange_failed_textview);

    // 摇一摇提示
    nearbyTipsTextView = (TextView) rootView.findViewById(R.id.nearby_tips_textview);
    nearbyTipsTextCountView = (TextView) rootView.findViewById(R.id.nearby_tips_textview_count);
    starsFlyView = rootView.findViewById(R.id.exchange_starsflyview);

    // 摇一摇上方扫描动画
    anim1View = (ImageView) rootView.findViewById(R.id.nearby_btn_anim1);
    anim2View = (ImageView) rootView.findViewById(R.id.nearby_btn_anim2);
    anim3View = (ImageView) rootView.findViewById(R.id.nearby_btn_anim3);
    anim4View = (ImageView) rootView.findViewById(R.id.nearby_btn_anim4);
    guideLayout = (FrameLayout) rootView.findViewById(R.id.incude_guide);
    myCardImageView.setVisibility(View.VISIBLE);
    nearUserListView.setVisibility(View.GONE);
    nearPoorLayout.setVisibility(View.GONE);
    // Offline at start: the network failure shows at once and the first release is ignored.
    if (!CardUtils.isConnectOk(getActivity())) {
      mHandler.sendMessage(mHandler.obtainMessage(MSG_FIND_FAILED, Integer.valueOf(1)));
      isShowNetworkError = true;
    }
    // 自动滑屏滚定监听
    ScrollStateListener scrollListener = new ScrollStateListener();
    nearUserListView.setOnScrollListener(scrollListener);

    // 摇一摇显示列表
    nearUserAdapter = new NearUserAdapter(this, getActivity(), R.layout.nearby_user_item, mNearUserList, scrollListener);

    //给底部增加一个按钮显示高
    LinearLayout footLayout = new LinearLayout(getActivity());
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.height = getResources().getDimensionPixelSize(R.dimen.nearby_bottom_height);
    footLayout.setLayoutParams(params);
    // Passing false keeps the spacer from being selectable; it adds nearby_bottom_height of empty
    // space after the last row.
    nearUserListView.addFooterView(footLayout, null, false);
    nearUserListView.setFooterDividersEnabled(false);
    nearUserListView.setAdapter(nearUserAdapter);

    // guide
    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The guide shows only on the first visit; the flag is written as soon as it is shown, so it
    // will not return even if never closed.
    boolean flag = sharedpreferences.getBoolean("key_nearby_guide", false);
    if (!flag) {
      guideLayout.setVisibility(View.VISIBLE);
      View v1 = inflater.inflate(R.layout.guide_nearby_layout, null);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      guideLayout.addView(v1, layoutParams);
      v1.findViewById(R.id.close_imageview).setOnClickListener(this);
      //示例gif
      WebView guideGifView = (WebView) v1.findViewById(R.id.guide_gif_view);
      guideGifView.getSettings().setJavaScriptEnabled(true);
      guideGifView.getSettings().setCacheMode(-1);// WebSettings.LOAD_DEFAULT
      guideGifView.setWebChromeClient(new WebChromeClient());              
      String data = "<html><head></head><body style=\"margin:0;padding:0;\"><img width='100%' src=\"guide_nearby.gif\" align='middle' ></img></body></html>";
      // The asset base URL lets the relative image name resolve to the GIF in the app's assets.
      guideGifView.loadDataWithBaseURL("file:///android_asset/", data,"text/html", "utf-8", "");
      sharedpreferences.edit().putBoolean("key_nearby_guide", true).commit();
    } else {
      guideLayout.setVisibility(View.GONE);
    }

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // 摇一摇显示我的名片
    new MyCardLoadTask(getActivity(), this).execute();
  }

  @Override
  public void onResume() {
    // A new LocationClient is created on every resume, and onPause releases it.
    mLocationManager = new LocationClient(getActivity().getApplicationContext());
    mLocationManager.setLocationListener(this);
    // Start time for the logged gap before the first fix.
    mNowTime = System.currentTimeMillis();
    mLocationManager.start();
    mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

    int iMaxVolumeIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    mCurrentVolumeIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    CardUtils.debug(TAG, "mCurrentVolumeIndex==" + mCurrentVolumeIndex);
    // A muted stream stays muted; otherwise the volume becomes a quarter of the maximum whatever
    // the user had set, e.g. a maximum of 15 gives 15 / 4 = 3.
    int newCurrentIndex = mCurrentVolumeIndex == 0 ? 0 : iMaxVolumeIndex / 4;
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newCurrentIndex, 0);

    // 设置声音
    mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    mSoundFinding = mSoundPool.load(getActivity(), R.raw.finding, 1);
    mSoundFindOne = mSoundPool.load(getActivity(), R.raw.find_one, 1);
    CardUtils.debug(TAG, "mSoundFinding=" + mSoundFinding + " mSoundFindOne=" + mSoundFindOne);
    mSoundPool.setOnLoadCompleteListener(new SoundLoadListener(this));

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The location-settings tip is offered at most once ever; the flag is stored when the dialog
    // is shown.
    boolean isTips = sp.getBoolean("key_location_tips_allow", false);
    if (mLocationManager != null && !isTips) {
      boolean isGpsMode = mLocationManager.isGPSLocationDisable();
      boolean isNetWorkMode = mLocationManager.isNetWorkLocationDisable();
      // Logs which of the four combinations of the two location flags applies, before deciding on
      // the dialog.
      if (!isGpsMode && !isNetWorkMode) {
        EventLogger.print(5179);
      } else if (isGpsMode && !isNetWorkMode) {
        EventLogger.print(5177);
      } else if (!isGpsMode && isNetWorkMode) {
        EventLogger.print(5176);
      } else if (isGpsMode && isNetWorkMode) {
        EventLogger.print(5178);
      }
      // && binds before ||, so the dialog shows when a GPS provider exists with its flag false, or
      // a network provider exists with its flag false.
      if (mLocationManager.hasGPSLocation() && !isGpsMode || mLocationManager.hasNetworkLocation() && !isNetWorkMode) {
        new AlertDialogBuilder(getActivity()).setTitle(R.string.c_text_tips).setMessage(R.string.c_tips_open_location_setting)
            .setPositiveButton(R.string.button_ok, new LocationSettingListener(this)).create().show();
        sp.edit().putBoolean("key_location_tips_allow", true).commit();
      }
    }
    super.onResume();
  }

  @Override
  public void onVCardEntry(VCardEntry vCardEntry) {
    Bitmap bitmap = null;
    if (vCardEntry != null) {
      vcardName = vCardEntry.getDisplayName();
      // 填写头衔和公司，优先取设置了primary的，其次取头衔和公司都不为空的
      List<OrganizationData> datas = vCardEntry.getOrganizationList();
      if (datas != null) {
        String company = null;
        String title = null;
        // A primary organization, or one with both fields, ends the scan at once; otherwise the
        // checks below let later entries overwrite earlier ones. Example with neither primary:
        // [{company "A", title ""}, {company "", title "T"}] first takes company "A", then the
        // second, having a title while none is set, replaces both, giving title "T" and company
        // "".
        for (OrganizationData organizationData : datas) {
          if (organizationData.isPrimary) {
            title = organizationData.titleName;
            company = organizationData.companyName;
            break;
          } else if (!TextUtils.isEmpty(organizationData.companyName) && !TextUtils.isEmpty(organizationData.titleName)) {
            title = organizationData.titleName;
            company = organizationData.companyName;
            break;
          }

          if (TextUtils.isEmpty(company) && !TextUtils.isEmpty(organizationData.companyName) && TextUtils.isEmpty(title)) {
            title = organizationData.titleName;
            company = organizationData.companyName;
          }

          if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(organizationData.titleName)) {
            title = organizationData.titleName;
            company = organizationData.companyName;
          }

          if (!TextUtils.isEmpty(organizationData.companyName) && !TextUtils.isEmpty(organizationData.titleName)) {
            title = organizationData.titleName;
            company = organizationData.companyName;
          }

        }
        vcardCompany = company;
        vcardTitle = title;
      }
      // Records whether the entry carries any photo.
      if (vCardEntry.getPhotoList() != null && vCardEntry.getPhotoList().size() > 0) {
        isBackCard = true;
      }
      
      // 创建一个BitmapFactory.Options对象
      int angle = 0;
      // With no template, the stored front image is loaded and rotated by the entry's angle; with
      // a template, the card is drawn from the entry's fields.
      if (TextUtils.isEmpty(vCardEntry.getCardTemplate())) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        String fileName1 = Const.DIR_PRIVATE + "mycard_front" + ".jpg";
        angle = vCardEntry.getAngle();
        bitmap = CardUtils.loadBitmap(fileName1, options, angle);
      } else {
        bitmap = CardBitmapUtil.createCardBitmap(getActivity(), vCardEntry);
      }

      if (bitmap != null) {
        // 设置背景
        myCardImageView.setImageBitmap(bitmap);
      } else {
        // A failed load shows the no-card image instead of leaving the previous one.
        myCardImageView.setImageResource(R.drawable.qr_nocard);
      }
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (v.getId() == R.id.find_nearby_btn) {
      boolean isTouch = false;
      switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // A press that hit the network failure started nothing, so its release has nothing to stop
        // or log.
        if(isShowNetworkError)
          break;
        
        // Press length, e.g. down at 1000 and up at 4500 gives 3500.
        searchFail = System.currentTimeMillis() - downNowTime;
        stopSearch();
        EventLogger.print(5157);
        // The three values are people added since the previous release, the total listed and the
        // press length.
        EventLogger.printValue(5187,(mNearUserList.size() - mUserCountLastStatsCount));
        EventLogger.printValue(5188,mNearUserList.size());
        EventLogger.printValue(5189,(int)(System.currentTimeMillis() - downNowTime));
        mUserCountLastStatsCount = mNearUserList.size();
        break;
      case MotionEvent.ACTION_DOWN:
        downNowTime = System.currentTimeMillis();
        isTouch = true;
        isTouching = true;
        EventLogger.print(5156);
        CardUtils.debug(TAG, "MotionEvent.ACTION_DOWN");
        
        // Offline: the failure shows and the press ends here, before isSearching, the sound, the
        // animations and the timer start.
        if (!CardUtils.isConnectOk(getActivity())) {
          mHandler.sendMessage(mHandler.obtainMessage(MSG_FIND_FAILED, Integer.valueOf(1)));
          isShowNetworkError = true;
          break;
        }
        if (isShowNetworkError) {
          stopSearch();
          isShowNetworkError = false;
        }
        // With both location flags false the press only shows a centred toast; nothing starts, so
        // the release just runs stopSearch over an idle screen.
        if (mLocationManager != null && !mLocationManager.isGPSLocationDisable() && !mLocationManager.isNetWorkLocationDisable()) {
          Toast toast = Toast.makeText(getActivity(), R.string.c_tips_no_location_setting, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          break;
        }
        // isTouch is always true here; this must be set before MSG_FIND_ING is handled, since the
        // handler checks it.
        isSearching = isTouch;
        if (mSoundEnabled) {
          CardUtils.debug(TAG, "mSoundFinding=" + mSoundFinding);
          // Loop -1 repeats the search sound until stopSearch stops this stream.
          mSoundStreamId = mSoundPool.play(mSoundFinding, 1, 1, 1, -1, 1.0f);
        }
        // Three rings start staggered, now, after 1 second and after 2 seconds, each 3 seconds
        // long, so they pulse out of phase.
        mHandler.post(startFindRunnable);
        mHandler.postDelayed(anim1AniRunnable, 1000);
        mHandler.postDelayed(anim2AniRunnable, 2000);
        // Replaces any failure message with the searching tip and the current count.
        mHandler.sendEmptyMessage(MSG_FIND_ONE_DELAY);

        // A fresh Timer each press, since stopSearch cancels the previous one and a cancelled
        // Timer cannot schedule again; the task ends the search after 60 seconds of holding.
        mTimer = new Timer();
        mTimer.schedule(new SearchTimeoutTask(this), 60000L);

        // With no fix yet, the query loop waits for onReceivedLocation to start it.
        if (mLocation != null) {
          long currentTime = System.currentTimeMillis();
          // A fix older than 180000 ms, three minutes, restarts location updates; the query below
          // still uses the old fix until a new one arrives.
          if (currentTime - mLocation.getTime() > 180000L) {
            // 更新定位
            mLocationManager.start();
          }
          // Starts the 5-second query loop only if a turn is not already pending, so quick
          // re-presses do not run two loops.
          if (!mHandler.hasMessages(MSG_FIND_ING)) {
            CardUtils.debug(TAG, "MSG_FIND_ING");
            mHandler.sendEmptyMessage(MSG_FIND_ING);
          }
        }
      }
    }
    return false;
  }

  /**
   * Kept as fields so stopSearch can remove these very instances from the handler queue; a release
   * within 2 seconds cancels rings not yet started.
   */
  private Runnable startFindRunnable = new StartFindRunnable(this);

  private Runnable anim1AniRunnable = new Anim1Runnable(this);

  private Runnable anim2AniRunnable = new Anim2Runnable(this);

  /**
   * Undoes everything a press started and may run with no search active: clearing idle animations
   * and cancelling a cancelled Timer have no effect.
   */
  private void stopSearch() {
    mHandler.removeCallbacks(startFindRunnable);
    mHandler.removeCallbacks(anim1AniRunnable);
    mHandler.removeCallbacks(anim2AniRunnable);
    anim1View.clearAnimation();
    anim2View.clearAnimation();
    anim3View.clearAnimation();
    anim4View.setVisibility(View.GONE);
    anim4View.clearAnimation();
    myCardImageView.clearAnimation();
    isSearching = false;
    if (mSoundEnabled && mSoundStreamId > 0) {
      CardUtils.debug(TAG, "mSoundPool.stop");
      mSoundPool.stop(mSoundStreamId);
    }
    if (mTimer != null) {
      mTimer.cancel();
    }
    // Message 5 resets the tip, drops any pending query turn and tells the server the search
    // ended, on every stop.
    mHandler.sendEmptyMessage(5);
  }

  @Override
  public void onPause() {
    // Releases what onResume created; onResume builds new ones on return, and the volume goes back
    // to its value before onResume.
    mLocationManager.release();
    if (mTimer != null) {
      mTimer.cancel();
    }
    if (mSoundPool != null) {
      mSoundPool.release();
    }
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolumeIndex, 0);
    // Logs one event if any row has status 2, at most once per pause.
    for (NearUser nearUser : mNearUserList) {
      if (nearUser.getStatus() == 2) {
        EventLogger.print(5180);
        break;
      }
    }
    super.onPause();

  }

  @Override
  public void onDestroy() {
    if (mExecutor != null) {
      mExecutor.shutdown();
    }
    super.onDestroy();
  }

  /**
   * Entry point for push messages, called by the host activity; list and row work is posted to
   * mHandler so it runs on the main thread.
   */
  public void handleMessage(BaseMessage message, String q) {
    CardUtils.debug(TAG, "hanlderMessage");
    // Nearby-user pushes count only during a search, and my own id is skipped.
    if (message instanceof NearByUserMessage && isSearching) {
      NearByUserMessage nearByUserMessage = (NearByUserMessage) message;
      CardUtils.debug(TAG, "mUserId=" + mUserId + " nearByUserMessage.getNearbyUserid()=" + nearByUserMessage.getNearbyUserid());
      if (!mUserId.equals(nearByUserMessage.getNearbyUserid())) {
        mHandler.post(new NearUserRunnable(this, nearByUserMessage, q));
      }
    } else if (message instanceof RequestExchangeMessage && isTouching) {
      RequestExchangeMessage requestEchangeMessage = (RequestExchangeMessage) message;
      // isTouching becomes true on the first press, so exchange messages before any press are
      // ignored. The sender's profile key is stored first, and the message goes further only if a
      // profile is found for it; type 1 is a request to me, type 2 an answer to mine.
      ExchangeUtil.saveFromProfile(requestEchangeMessage.getFromUserid(), requestEchangeMessage.From_profile_key);
      if (!TextUtils.isEmpty(ExchangeUtil.getProfileKey(getActivity(), requestEchangeMessage.From_profile_key))) {
        if (requestEchangeMessage.getMsgType() == 1) {
          // request exchange
          mHandler.post(new ExchangeRequestRunnable(this, requestEchangeMessage, q));

        } else if (requestEchangeMessage.getMsgType() == 2) {
          // response exchange
          mHandler.post(new ExchangeResponseRunnable(this, requestEchangeMessage, q));
        }
      }
    }
  }

  /**
   * Synchronized on the fragment, like findNearUser, so the scan sees a consistent list; the fetch
   * runs on a new thread, and NearUserFetchRunnable checks again before adding, since another
   * fetch may add the same person meanwhile.
   */
  private synchronized void fetchNearUser(NearByUserMessage nearByUserMessage, String q) {
    boolean isExist = false;
    for (int i = 0; i < mNearUserList.size(); i++) {
      CardUtils.debug(TAG, "mNearUserList.get(i).getUserId()=" + mNearUserList.get(i).getUserId() + " nearByUserMessage.getNearbyUserid()="
          + nearByUserMessage.getNearbyUserid());
      if (mNearUserList.get(i).getUserId().equals(nearByUserMessage.getNearbyUserid())) {
        isExist = true;
        break;
      }
    }

    if (!isExist) {
      final String neaByUserId = nearByUserMessage.getNearbyUserid();
      // A push gives no profile key; the message id is passed so the push is confirmed after the
      // fetch, and the found sound plays.
      NearUserFetchRunnable runnable = new NearUserFetchRunnable(this, getActivity(), neaByUserId, null, q, true, null);
      Thread thread = new Thread(runnable);
      thread.start();
    }
  }

  /**
   * Returns true when the guide was showing and is now removed, so the activity's back press only
   * closes the guide.
   */
  public boolean dismissGuide() {
    boolean flag = false;
    if (guideLayout.getVisibility() == View.VISIBLE) {
      guideLayout.removeAllViews();
      guideLayout.setVisibility(View.GONE);
      flag = true;
    }
    return flag;
  }

  /**
   * Each exchange gets its own thread; the runnable receives the Application rather than the
   * activity.
   */
  private void exchangeNearUser(NearUser nearUser, CardInfoCallback callback) {
    Thread impThread = new Thread(new NearUserExchangeRunnable(getActivity().getApplication(), nearUser, callback));
    impThread.start();
  }

  @Override
  public void onReceivedLocation(LocationInfo location) {
    CardUtils.debug(TAG, "location=" + location);
    if (location != null) {
      long currentTime = System.currentTimeMillis();
      CardUtils.info(TAG, "onReceivedLocation time = " + (currentTime-this.mNowTime));
      this.mNowTime = currentTime;
      // 如果位置更新及通知用户
      if (!location.equals(mLocation) && isSearching) {
        mLocation = location;
        mHandler.sendEmptyMessage(MSG_FIND_ING);
      }

      mLocation = location;
      CardUtils.debug(TAG, "location=" + location.getLatitude() + ", " + location.getLongitude() + ", location.getLocType()="
          + location.getLocType());

      // Example: a first fix whose type is not 2 leaves updates running and the second stops them;
      // a fix of type 2 stops them at once.
      mLocalCount = mLocalCount + 1;
      if (mLocalCount >= mLocalCountMax || location.getLocType() == 2) {
        mLocationManager.stop();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // The guide's close image; the back key does the same through dismissGuide.
    if(v.getId() == R.id.close_imageview){
      guideLayout.removeAllViews();
      guideLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Hosts the fragment and receives push messages as a MessageHandler, handing each one to the
   * fragment.
   */
  public static class Activity extends ActionBarActivity implements MessageHandler {

    private NearbyExchangeFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardUtils.setupActivity(this);
        CardUtils.initLog();
        setContentView(R.layout.new5d_layout);
        fragment = new NearbyExchangeFragment();

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            // The intent's extras become the fragment's arguments as they are.
            fragment.setArguments(intent.getExtras());
        }
        getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, NearbyExchangeFragment.class.getSimpleName() + "fagment").commit();
    }

    @Override
    public boolean handleMessage(BaseMessage msg, String q) {
        // Returns true whenever the fragment exists, meaning the message was taken, whatever the
        // fragment does with it.
        if (fragment != null) {
            fragment.handleMessage(msg, q);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        boolean isHandleBackKey = false;
        if (fragment != null) {
            // Back first closes the guide when it is shown; only otherwise does the activity go
            // back.
            isHandleBackKey = fragment.dismissGuide();
        }
        if (!isHandleBackKey) {
            super.onBackPressed();
        } 
    }

  }

  /** The search sound is usable once both sounds have loaded. */
  private static class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    private final NearbyExchangeFragment fragment;

    SoundLoadListener(NearbyExchangeFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
      // Other samples, including the search loop, do not change the flag, so sound turns on when
      // the found sound loads with status 0.
      if (status == 0 && sampleId == fragment.mSoundFindOne) {
        fragment.mSoundEnabled = true;
      }
    }
  }

  /** The handler of the screen: search state, list changes and row progress. */
  private static class MyHandler extends Handler {
    /**
     * Weak, so delayed messages such as the 5-second query turn do not keep a destroyed fragment
     * alive.
     */
    private final WeakReference<NearbyExchangeFragment> fragmentRef;

    MyHandler(NearbyExchangeFragment fragment) {
      super(Looper.getMainLooper());
      fragmentRef = new WeakReference<NearbyExchangeFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      final NearbyExchangeFragment f = fragmentRef.get();
      // Messages are dropped once the fragment is detached or before its view exists.
      if (f == null || f.getActivity() == null || f.nearUserListView == null) {
        return;
      }
      switch (msg.what) {
      case MSG_FIND_ONE_DELAY:
        // A press shows the searching tip in place of an earlier failure.
        f.nearPoorLayout.setVisibility(View.GONE);
        f.nearbyTipsTextView.setText(R.string.nearby_tips_searching);
        f.nearbyTipsTextCountView.setText(f.getString(R.string.nearby_tips_found_count, f.mNearUserList.size()));
        break;
      case MSG_FIND_FAILED: {
        // obj 1 means network failure; any other value, such as 0 from the timeout, means nobody
        // was found. The card image comes back only when the list is empty.
        boolean networkError = msg.obj instanceof Integer && ((Integer) msg.obj).intValue() == 1;
        f.nearPoorLayout.setVisibility(View.VISIBLE);
        f.nearPoorTextView.setText(networkError ? R.string.nearby_failed_network : R.string.nearby_failed_nobody);
        if (f.mNearUserList.isEmpty()) {
          f.nearUserListView.setVisibility(View.GONE);
          f.myCardImageView.setVisibility(View.VISIBLE);
        }
        break;
      }
      case MSG_FIND_ING:
        // One nearby query for the current fix; it repeats while the button is held.
        if (f.isSearching && f.mLocation != null) {
          // The query runs on mExecutor with the fix current now, and the next turn is queued 5
          // seconds later while the search lasts; message 5 removes the pending turn.
          f.mExecutor.execute(new NearbyQueryRunnable(f, f.mLocation));
          sendEmptyMessageDelayed(MSG_FIND_ING, 5000L);
        }
        break;
      case 5:
        // The search stopped: the searching tip goes, and the server is told the search is over.
        f.starsFlyView.setVisibility(View.GONE);
        f.nearbyTipsTextView.setText(R.string.nearby_tips_hold);
        removeMessages(MSG_FIND_ING);
        // The end call goes to mExecutor because it blocks on the network.
        f.mExecutor.execute(new Runnable() {
          @Override
          public void run() {
            CytaTiaUtil.nearbyEnd();
          }
        });
        break;
      case 9:
        // Sent after each list or row change; the first person found hides my card and the failure
        // and shows the list.
        f.nearUserAdapter.notifyDataSetChanged();
        if (!f.mNearUserList.isEmpty()) {
          f.myCardImageView.setVisibility(View.GONE);
          f.nearPoorLayout.setVisibility(View.GONE);
          f.nearUserListView.setVisibility(View.VISIBLE);
        }
        f.nearbyTipsTextCountView.setText(f.getString(R.string.nearby_tips_found_count, f.mNearUserList.size()));
        break;
      case 12:
        ((NearUserHolder) msg.obj).nearUser.setLoading(true);
        f.nearUserAdapter.notifyDataSetChanged();
        break;
      case 13:
        ((NearUserHolder) msg.obj).nearUser.setLoading(false);
        f.nearUserAdapter.notifyDataSetChanged();
        break;
      default:
        break;
      }
    }
  }

  /** Asks the server who is searching near the fix, and fetches each person not listed yet. */
  private static class NearbyQueryRunnable implements Runnable {
    /**
     * Holds the fix taken when the query was queued, so later fixes do not change this query.
     */
    private final NearbyExchangeFragment fragment;
    private final LocationInfo location;

    NearbyQueryRunnable(NearbyExchangeFragment fragment, LocationInfo location) {
      this.fragment = fragment;
      this.location = location;
    }

    @Override
    public void run() {
      // A detached fragment skips the query.
      Context context = fragment.getActivity();
      if (context == null) {
        return;
      }
      try {
        // A blocking call; a TianShuException ends this turn without results, and the loop tries
        // again 5 seconds later.
        List<ContactInfo> users = CytaTiaUtil.nearbyStart(fragment.mUserId, TianShuAPI.getToken(),
            String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()),
            Locale.getDefault().getCountry(), false, null, CytaTiaUtil.NEARBY_REQUEST_TYPE_RECEIVE);
        for (ContactInfo info : users) {
          // Skips entries without an id, myself and people already listed.
          if (info.getUserId() == null || info.getUserId().equals(fragment.mUserId) || fragment.findNearUser(info.getUserId()) != null) {
            continue;
          }
          // run() is called directly, so the downloads of one query happen one after another on
          // this executor thread.
          new NearUserFetchRunnable(fragment, context, info.getUserId(), info.profileKey, null, true, null).run();
        }
      } catch (TianShuException e) {
        e.printStackTrace();
      }
    }
  }

  /** The listed person with that user id, or null. */
  synchronized NearUser findNearUser(String userId) {
    // Synchronized, so worker threads scan only while the main thread is not adding; returns the
    // first match.
    for (NearUser nearUser : mNearUserList) {
      if (nearUser.getUserId().equals(userId)) {
        return nearUser;
      }
    }
    return null;
  }

  /**
   * Downloads one person's card into the exchange temp folder and adds them to the list on the
   * main thread (playing the found sound when asked). With a request, the person comes in as
   * having asked me to exchange.
   */
  private static class NearUserFetchRunnable implements Runnable {
    private final NearbyExchangeFragment fragment;
    private final Context context;
    private final String userId;
    private final String profileKey;
    private final String msgId;
    private final boolean playSound;
    private final RequestExchangeMessage request;

    NearUserFetchRunnable(NearbyExchangeFragment fragment, Context context, String userId, String profileKey,
        String msgId, boolean playSound, RequestExchangeMessage request) {
      this.fragment = fragment;
      // Only the application context is kept, so a long download holds no activity.
      this.context = context.getApplicationContext();
      this.userId = userId;
      this.profileKey = profileKey;
      this.msgId = msgId;
      this.playSound = playSound;
      this.request = request;
    }

    @Override
    public void run() {
      String name;
      try {
        // Returns the person's name; a TianShuException or a null name ends the run with no row
        // and no message confirmation.
        name = CytaTiaUtil.dowloadCardByUserId(context, userId, CytaTiaUtil.CYTATIA_TEMPF_FOLDER);
      } catch (TianShuException e) {
        e.printStackTrace();
        name = null;
      }
      if (name == null) {
        return;
      }
      final NearUser nearUser = new NearUser(userId);
      nearUser.setProfileKey(profileKey);
      nearUser.setName(name);
      // The card is read from the user id's folder under the temp folder; only the first
      // organization gives title and company.
      String folder = CytaTiaUtil.CYTATIA_TEMPF_FOLDER + userId + "/";
      VCardEntry entry = CardEntryLoader.loadCardEntry(folder + userId + ".vcf");
      if (entry != null && entry.getOrganizationList() != null && entry.getOrganizationList().size() > 0) {
        OrganizationData org = entry.getOrganizationList().get(0);
        nearUser.setTitle(org.titleName);
        nearUser.setCompany(org.companyName);
      }
      // The avatar image is preferred over the thumbnail; with neither, the row shows the default
      // avatar.
      if (new File(folder + CytaTiaUtil.AVATAR).exists()) {
        nearUser.setAvatarPath(folder + CytaTiaUtil.AVATAR);
      } else if (new File(folder + CytaTiaUtil.THUMB).exists()) {
        nearUser.setAvatarPath(folder + CytaTiaUtil.THUMB);
      }
      // From a request message the row starts in the received state holding their token, so its
      // button accepts.
      if (request != null) {
        nearUser.setExchangeToken(request.getExchangeToken());
        nearUser.setStatus(NearUser.STATUS_RECEIVED);
      }
      fragment.mHandler.post(new Runnable() {
        @Override
        public void run() {
          // The second lookup under the lock drops a person a concurrent fetch already added;
          // addFirst puts the newest at the top.
          synchronized (fragment) {
            if (fragment.findNearUser(userId) != null) {
              return;
            }
            fragment.mNearUserList.addFirst(nearUser);
          }
          fragment.isFindNearUser = true;
          // The found sound plays once (loop 0), only when asked, enabled and the pool exists.
          if (playSound && fragment.mSoundEnabled && fragment.mSoundPool != null) {
            fragment.mSoundPool.play(fragment.mSoundFindOne, 1, 1, 1, 0, 1.0f);
          }
          fragment.mHandler.sendEmptyMessage(9);
        }
      });
      // The push is confirmed from this worker thread after the add is queued, even if the add
      // later finds a duplicate.
      if (msgId != null && fragment.getActivity() != null) {
        new QRExchangeActivity.MessageConfirmTask(msgId, fragment.getActivity().getApplication()).run();
      }
    }
  }

  /** A nearby-user push: the person is fetched unless already listed. */
  private static class NearUserRunnable implements Runnable {
    private final NearbyExchangeFragment fragment;
    private final NearByUserMessage message;
    private final String msgId;

    NearUserRunnable(NearbyExchangeFragment fragment, NearByUserMessage message, String msgId) {
      this.fragment = fragment;
      this.message = message;
      this.msgId = msgId;
    }

    @Override
    public void run() {
      // Runs on the main thread; fetchNearUser only scans and starts a thread, so it does not
      // block.
      fragment.fetchNearUser(message, msgId);
    }
  }

  /** Someone asked me to exchange: their row offers to accept, fetching them first if needed. */
  private static class ExchangeRequestRunnable implements Runnable {
    private final NearbyExchangeFragment fragment;
    private final RequestExchangeMessage message;
    private final String msgId;

    ExchangeRequestRunnable(NearbyExchangeFragment fragment, RequestExchangeMessage message, String msgId) {
      this.fragment = fragment;
      this.message = message;
      this.msgId = msgId;
    }

    @Override
    public void run() {
      // A listed person keeps their row: the token is replaced and the row shows accept, unless
      // already exchanged.
      NearUser nearUser = fragment.findNearUser(message.getFromUserid());
      if (nearUser != null) {
        nearUser.setExchangeToken(message.getExchangeToken());
        if (nearUser.getStatus() != NearUser.STATUS_EXCHANGED) {
          nearUser.setStatus(NearUser.STATUS_RECEIVED);
        }
        fragment.mHandler.sendEmptyMessage(9);
      } else if (fragment.getActivity() != null) {
        new Thread(new NearUserFetchRunnable(fragment, fragment.getActivity(), message.getFromUserid(),
            message.getFromProfileKey(), msgId, true, message)).start();
      }
    }
  }

  /** The person I asked answered: their card is taken now. */
  private static class ExchangeResponseRunnable implements Runnable {
    private final NearbyExchangeFragment fragment;
    private final RequestExchangeMessage message;
    private final String msgId;

    ExchangeResponseRunnable(NearbyExchangeFragment fragment, RequestExchangeMessage message, String msgId) {
      this.fragment = fragment;
      this.message = message;
      this.msgId = msgId;
    }

    @Override
    public void run() {
      NearUser nearUser = fragment.findNearUser(message.getFromUserid());
      // Only a row in the requested state takes the answer; others ignore it.
      if (nearUser != null && nearUser.getStatus() == NearUser.STATUS_REQUESTED) {
        nearUser.setExchangeToken(message.getExchangeToken());
        fragment.exchangeCard(new NearUserHolder(nearUser));
      }
    }
  }

  /** The outcome of taking a person's card. */
  interface CardInfoCallback {
    /**
     * Called on the thread that ran the exchange, not the main thread.
     */
    void onResult(boolean success);
  }

  /**
   * Saves the person's downloaded card as a client card and acknowledges the exchange.
   */
  private static class NearUserExchangeRunnable implements Runnable {
    private final Application application;
    private final NearUser nearUser;
    private final CardInfoCallback callback;

    NearUserExchangeRunnable(Application application, NearUser nearUser, CardInfoCallback callback) {
      this.application = application;
      this.nearUser = nearUser;
      this.callback = callback;
    }

    @Override
    public void run() {
      boolean success = false;
      String userId = nearUser.getUserId();
      // The card the sender's profile key brought is preferred; otherwise the one kept under the
      // user id, downloaded now if it is missing.
      String key = userId;
      // ExchangeUtil returns the folder key stored when the message arrived; it is used only when
      // its vcf exists.
      String fromProfile = ExchangeUtil.getFromProfile(userId);
      if (fromProfile != null
          && new File(CytaTiaUtil.CYTATIA_TEMPF_FOLDER + fromProfile + "/" + fromProfile + ".vcf").exists()) {
        key = fromProfile;
      }
      String folder = CytaTiaUtil.CYTATIA_TEMPF_FOLDER + key + "/";
      try {
        // Downloaded only when the chosen card is missing, which can happen only under the user id
        // key.
        if (!new File(folder + key + ".vcf").exists()) {
          CytaTiaUtil.dowloadCardByUserId(application, userId, CytaTiaUtil.CYTATIA_TEMPF_FOLDER);
        }
        // A null uuid means the save failed; with a uuid the server is told of the exchange with
        // the person's token.
        String uuid = CytaTiaUtil.saveExchageCard(key, userId);
        success = uuid != null;
        if (success) {
          // An exception from the acknowledgement leaves success true, since it was set after the
          // save.
          CytaTiaUtil.ackExchangeCard(nearUser.getExchangeToken(), uuid, 1);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Reports on this worker thread in both outcomes.
      if (callback != null) {
        callback.onResult(success);
      }
    }
  }

  /** Marks the row exchanged (or puts it back) and ends its progress. */
  private static class ExchangeResultCallback implements CardInfoCallback {
    private final NearbyExchangeFragment fragment;
    private final NearUser nearUser;
    private final NearUserHolder holder;

    ExchangeResultCallback(NearbyExchangeFragment fragment, NearUser nearUser, NearUserHolder holder) {
      this.fragment = fragment;
      this.nearUser = nearUser;
      this.holder = holder;
    }

    @Override
    public void onResult(boolean success) {
      // A failed save leaves the status as it was, so a received row can be accepted again; 13
      // ends progress either way.
      if (success) {
        nearUser.setStatus(NearUser.STATUS_EXCHANGED);
      }
      fragment.mHandler.sendMessage(fragment.mHandler.obtainMessage(13, holder));
      fragment.mHandler.sendEmptyMessage(9);
    }
  }

  /** Checks at start that my card is on the server, since others download it from there. */
  private static class PreloadRunnable implements Runnable {
    private final NearbyExchangeFragment fragment;

    PreloadRunnable(NearbyExchangeFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void run() {
      // A blocking check on the preload thread; the toast is posted to the main thread and shown
      // only while attached.
      if (!CytaTiaUtil.isHaveMyCardOnServer()) {
        fragment.mHandler.post(new Runnable() {
          @Override
          public void run() {
            if (fragment.getActivity() != null) {
              Toast.makeText(fragment.getActivity(), R.string.c_tips_exchange_card_create_mycard, Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    }
  }

  /** Starts the searching look: the stars and the pulse on my card. */
  private static class StartFindRunnable implements Runnable {
    private final NearbyExchangeFragment fragment;

    StartFindRunnable(NearbyExchangeFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void run() {
      // Skips the effect if the view was never created.
      if (fragment.starsFlyView == null) {
        return;
      }
      fragment.starsFlyView.setVisibility(View.VISIBLE);
      // Shrinks my card to 95% around its centre and back, every 500 ms, until stopSearch clears
      // it.
      ScaleAnimation pulse = new ScaleAnimation(1f, 0.95f, 1f, 0.95f,
          Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      pulse.setDuration(500);
      pulse.setRepeatMode(Animation.REVERSE);
      pulse.setRepeatCount(Animation.INFINITE);
      fragment.myCardImageView.startAnimation(pulse);
      fragment.anim3View.startAnimation(ringAnimation());
    }
  }

  /** A scan ring growing and fading out, over and over. */
  static Animation ringAnimation() {
    // The children share the set's interpolator (true). Each ring grows from half to one and a
    // half times its size while fading out over 3 seconds; repeats are set on each child.
    AnimationSet set = new AnimationSet(true);
    ScaleAnimation scale = new ScaleAnimation(0.5f, 1.5f, 0.5f, 1.5f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scale.setRepeatCount(Animation.INFINITE);
    AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
    alpha.setRepeatCount(Animation.INFINITE);
    set.addAnimation(scale);
    set.addAnimation(alpha);
    set.setDuration(3000);
    return set;
  }

  /** The second scan ring, a second after the press. */
  private static class Anim1Runnable implements Runnable {
    private final NearbyExchangeFragment fragment;

    Anim1Runnable(NearbyExchangeFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void run() {
      fragment.anim1View.startAnimation(ringAnimation());
    }
  }

  /** The third scan ring and the sweep, two seconds after the press. */
  private static class Anim2Runnable implements Runnable {
    private final NearbyExchangeFragment fragment;

    Anim2Runnable(NearbyExchangeFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void run() {
      fragment.anim2View.startAnimation(ringAnimation());
      fragment.anim4View.setVisibility(View.VISIBLE);
      // A full turn every 2 seconds around the view's centre; stopSearch hides and clears it.
      RotateAnimation sweep = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      sweep.setDuration(2000);
      sweep.setRepeatCount(Animation.INFINITE);
      fragment.anim4View.startAnimation(sweep);
    }
  }

  /** After 60 s of holding, the search stops; with nobody found, the failure shows. */
  private static class SearchTimeoutTask extends TimerTask {
    private final NearbyExchangeFragment fragment;

    SearchTimeoutTask(NearbyExchangeFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void run() {
      // Runs on the Timer thread, so the work is posted to the main thread.
      fragment.mHandler.post(new Runnable() {
        @Override
        public void run() {
          // A release may come before the post runs; then the search is already over and nothing
          // is done.
          if (fragment.isSearching) {
            fragment.stopSearch();
            if (fragment.mNearUserList.isEmpty()) {
              fragment.mHandler.sendMessage(fragment.mHandler.obtainMessage(MSG_FIND_FAILED, Integer.valueOf(0)));
            }
          }
        }
      });
    }
  }

  /** Opens the system location settings. */
  private static class LocationSettingListener implements DialogInterface.OnClickListener {
    private final NearbyExchangeFragment fragment;

    LocationSettingListener(NearbyExchangeFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // If no activity handles that settings screen, the tap does nothing.
      try {
        fragment.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /** One row of the list and the person it shows. */
  static class NearUserHolder {
    /**
     * The person is fixed per holder; the views are the row's children looked up in getView.
     */
    final NearUser nearUser;
    ImageView avatarView;
    TextView nameView;
    TextView titleView;
    TextView companyView;
    TextView actionView;
    View progressView;

    NearUserHolder(NearUser nearUser) {
      this.nearUser = nearUser;
    }
  }

  /**
   * The people found. A row's button sends my exchange request (found), accepts theirs
   * (they asked), or shows the state (waiting, exchanged).
   */
  private static class NearUserAdapter extends BaseAdapter {
    private final NearbyExchangeFragment fragment;
    private final Context context;
    private final int layoutId;
    private final List<NearUser> users;
    private final ScrollStateListener scrollListener;

    NearUserAdapter(NearbyExchangeFragment fragment, Context context, int layoutId, List<NearUser> users,
        ScrollStateListener scrollListener) {
      this.fragment = fragment;
      this.context = context;
      this.layoutId = layoutId;
      // The fragment's own list, not a copy, so notifyDataSetChanged shows its changes.
      this.users = users;
      this.scrollListener = scrollListener;
    }

    @Override
    public int getCount() {
      return users.size();
    }

    @Override
    public Object getItem(int position) {
      return users.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Positions double as ids; ids shift as people are added at the front.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
      }
      // A new holder on each call, tagged on the view; progress and status live on the NearUser,
      // so nothing depends on the old holder.
      final NearUserHolder holder = new NearUserHolder(users.get(position));
      holder.avatarView = (ImageView) convertView.findViewById(R.id.nearby_user_avatar);
      holder.nameView = (TextView) convertView.findViewById(R.id.nearby_user_name);
      holder.titleView = (TextView) convertView.findViewById(R.id.nearby_user_title);
      holder.companyView = (TextView) convertView.findViewById(R.id.nearby_user_company);
      holder.actionView = (TextView) convertView.findViewById(R.id.nearby_user_action);
      holder.progressView = convertView.findViewById(R.id.nearby_user_progress);
      convertView.setTag(holder);

      NearUser nearUser = holder.nearUser;
      holder.nameView.setText(nearUser.getName());
      holder.titleView.setText(nearUser.getTitle());
      holder.companyView.setText(nearUser.getCompany());
      Bitmap avatar = null;
      // Avatars decode from file on the main thread and are skipped during a fling; the row shows
      // the default until redrawn.
      if (nearUser.getAvatarPath() != null && !scrollListener.isFling()) {
        avatar = BitmapFactory.decodeFile(nearUser.getAvatarPath());
      }
      if (avatar != null) {
        holder.avatarView.setImageBitmap(avatar);
      } else {
        holder.avatarView.setImageResource(R.drawable.avatar);
      }
      holder.progressView.setVisibility(nearUser.isLoading() ? View.VISIBLE : View.GONE);
      int status = nearUser.getStatus();
      if (status == NearUser.STATUS_REQUESTED) {
        holder.actionView.setText(R.string.nearby_user_waiting);
      } else if (status == NearUser.STATUS_EXCHANGED) {
        holder.actionView.setText(R.string.nearby_user_exchanged);
      } else if (status == NearUser.STATUS_RECEIVED) {
        holder.actionView.setText(R.string.nearby_user_accept);
      } else {
        holder.actionView.setText(R.string.nearby_user_exchange);
      }
      // Only a row with no progress showing, in the normal or received state, has an active
      // button.
      boolean actionable = !nearUser.isLoading()
          && (status == NearUser.STATUS_NORMAL || status == NearUser.STATUS_RECEIVED);
      holder.actionView.setEnabled(actionable);
      holder.actionView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Status is read again at click time. Received accepts their card on the main thread,
          // which starts a thread; normal requests a token on mExecutor, since that call blocks.
          if (holder.nearUser.getStatus() == NearUser.STATUS_RECEIVED) {
            fragment.exchangeCard(holder);
          } else if (holder.nearUser.getStatus() == NearUser.STATUS_NORMAL) {
            fragment.mExecutor.execute(new Runnable() {
              @Override
              public void run() {
                fragment.fetchExchangeToken(holder);
              }
            });
          }
        }
      });
      return convertView;
    }
  }

  /** Told how saving an exchanged card ended. */
  public interface AfterSaveCard {
    void onFailed();

    /**
     * Receives the saved card's vcf id and card id.
     */
    void onAfter(String vcfId, long cardId);
  }
}
