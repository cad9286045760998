package com.pelrofen.camcard.cytatia.fragments;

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
import android.support.v4.app.Fragment;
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
import com.pelrofen.camcard.cytatia.LocationInfo;
import com.pelrofen.camcard.cytatia.LocationListener;
import com.pelrofen.camcard.cytatia.LocationManager;
import com.pelrofen.camcard.cytatia.view.ScrollStateListener;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.CardBitmapUtil;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.entity.NearUser;
import com.pelrofen.log.stat.StatUtil;
import com.pelrofen.tianshu.message.data.BaseMessage;
import com.pelrofen.tianshu.message.data.NearByUserMessage;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;
import com.pelrofen.tsapp.message.MessageListener;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.vcard.VCardEntry.OrganizationData;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NearbyExchangeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, LocationListener, VCardEntryCallback
{

  private static final String TAG = "NearbyExchangeFragment";

  private static final int MSG_FIND_ONE_DELAY = 1;
  private static final int MSG_FIND_FAILED = 3;
  private static final int MSG_FIND_ING = 4;

  private AudioManager mAudioManager;

  private FrameLayout guideLayout;

  ExecutorService mExecutor;

  /** 搜索时间监听 */
  private Timer mTimer;

  String mUserId = null;
  String mAccountName = null;
  LocationInfo mLocation = null;
  private LocationManager mLocationManager = null;
  boolean isSearching = false;
  boolean isFindNearUser = false;

  LinkedList<NearUser> mNearUserList = new LinkedList<NearUser>();

  /** 声音播放 */
  SoundPool mSoundPool = null;
  /** 搜索中音乐 */
  int mSoundFinding = -1;
  int mSoundFindOne = -2;
  private int mSoundStreamId = -1;
  boolean mSoundEnabled = false;
  boolean isLocationLoaded = false;
  boolean isNearbyLoadCompleted = false;
  private long mNowTime = 0;
  private int mLocalCount = 0;
  private int mLocalCountMax = 2;
  long mSearchingTime = -1;
  int mStatus = 0;
  private boolean isTouching = false;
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

  boolean isBackCard = false;
  long searchFail = 0;
  private long downNowTime = 0;
  private int mUserCountLastStatsCount = 0;
  private boolean isShowNetworkError = false;

  /**
   * Message 12 is sent first. The exchange then runs on a new thread and reports through
   * ExchangeResultCallback.
   */
  void exchangeCard(NearUserHolder holder) {
    NearUser nearUser = holder.nearUser;
    mHandler.sendMessage(mHandler.obtainMessage(12, holder));
    exchangeNearUser(nearUser, new ExchangeResultCallback(this, nearUser, holder));
  }

  /**
   * Message 12 goes out before the token request and 13 always goes out after it, even when no
   * token comes back. Status 2 and message 9 are set only when a token is returned.
   */
  void fetchExchangeToken(NearUserHolder holder) {
    NearUser nearUser = holder.nearUser;
    mHandler.sendMessage(mHandler.obtainMessage(12, holder));
    String exchangeToken = ExchangeUtil.requestExchangeToken(nearUser.getUserId(), null, 2);
    CardUtils.logDebug(TAG, "exchangeToken=" + exchangeToken);
    if (exchangeToken != null) {
      CardUtils.logDebug(TAG, "exchangeToken=" + exchangeToken);
      nearUser.setExchangeToken(exchangeToken);
      nearUser.setStatus(2);
      mHandler.sendEmptyMessage(9);
    }
    mHandler.sendMessage(mHandler.obtainMessage(13, holder));
  }

  /**
   * Type 1 is TYPE_WIFI and type 0 is TYPE_MOBILE. Subtypes 1, 2 and 4 are GPRS, EDGE and CDMA.
   * Subtypes 3, 5, 6, 8 and 12 are UMTS, EVDO_0, EVDO_A, HSDPA and EVDO_B. Any other mobile
   * subtype or network type records nothing.
   */
  void recordNetworkType() {
    NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
        .getActiveNetworkInfo();
    if (activeNetworkInfo == null) {
      StatUtil.record(5175);
    } else {
      int type = activeNetworkInfo.getType();
      int subtype = activeNetworkInfo.getSubtype();
      CardUtils.logDebug(TAG, "type =" + type + " subType=" + subtype);
      if (type == 1) {
        StatUtil.record(5174);
      } else if (type == 0) {
        if (subtype == 1 || subtype == 2 || subtype == 4) {
          // 2G
          StatUtil.record(5172);
        } else if (subtype == 5 || subtype == 6 || subtype == 12 || subtype == 8 || subtype == 3) {
          // 3G
          StatUtil.record(5173);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BcrApplication app = (BcrApplication) getActivity().getApplication();
    AccountInfo info = app.getAccountInfo();
    if (info == null || "noaccount@default".equals(info.getUserId())) {
      getActivity().finish();
    }
    mUserId = info.getUserId();
    mAccountName = info.getUserName();
    // Preloading runs on its own thread. Exchanges use a pool of at most two threads.
    Thread thread = new Thread(new PreloadRunnable(this));
    thread.start();
    mExecutor = Executors.newFixedThreadPool(2);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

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
    // Starting offline shows the failure view with argument 1. isShowNetworkError then makes
    // button releases be ignored until a press finds the network again.
    if (!CardUtils.isNetworkConnected(getActivity())) {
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
    // The footer is not selectable and only adds nearby_bottom_height of blank space at the end of
    // the list.
    nearUserListView.addFooterView(footLayout, null, false);
    nearUserListView.setFooterDividersEnabled(false);
    nearUserListView.setAdapter(nearUserAdapter);

    // guide
    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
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
      // The asset base URL lets the relative src "guide_nearby.gif" load from the app's assets.
      guideGifView.loadDataWithBaseURL("file:///android_asset/", data,"text/html", "utf-8", "");
      // The guide flag is written as soon as the guide is shown, so it appears only once, whether
      // or not it is closed.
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
    // A new LocationManager is created on every resume, and onPause releases it.
    mLocationManager = new LocationManager(getActivity().getApplicationContext());
    mLocationManager.setLocationListener(this);
    mNowTime = System.currentTimeMillis();
    mLocationManager.startLocation();
    mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

    int iMaxVolumeIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    mCurrentVolumeIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    CardUtils.logDebug(TAG, "mCurrentVolumeIndex==" + mCurrentVolumeIndex);
    // Keeps the stream muted if the user had it muted; otherwise sets it to a quarter of the
    // maximum. With a maximum of 15 that gives 15 / 4 = 3 by integer division. The original index
    // is saved so onPause can restore it.
    int newCurrentIndex = mCurrentVolumeIndex == 0 ? 0 : iMaxVolumeIndex / 4;
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newCurrentIndex, 0);

    // 设置声音
    mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    mSoundFinding = mSoundPool.load(getActivity(), R.raw.finding, 1);
    mSoundFindOne = mSoundPool.load(getActivity(), R.raw.find_one, 1);
    CardUtils.logDebug(TAG, "mSoundFinding=" + mSoundFinding + " mSoundFindOne=" + mSoundFindOne);
    // Playback elsewhere is guarded by mSoundEnabled, not by the sound ids returned here.
    mSoundPool.setOnLoadCompleteListener(new SoundLoadListener(this));

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    boolean isTips = sp.getBoolean("key_location_tips_allow", false);
    if (mLocationManager != null && !isTips) {
      boolean isGpsMode = mLocationManager.isGpsEnabled();
      boolean isNetWorkMode = mLocationManager.isNetworkEnabled();
      if (!isGpsMode && !isNetWorkMode) {
        StatUtil.record(5179);
      } else if (isGpsMode && !isNetWorkMode) {
        StatUtil.record(5177);
      } else if (!isGpsMode && isNetWorkMode) {
        StatUtil.record(5176);
      } else if (isGpsMode && isNetWorkMode) {
        StatUtil.record(5178);
      }
      // The && pairs bind tighter than ||: the dialog shows when a GPS tip is needed with GPS off,
      // or a network tip is needed with network location off.
      if (mLocationManager.needGpsTip() && !isGpsMode || mLocationManager.needNetworkTip() && !isNetWorkMode) {
        new AlertDialogBuilder(getActivity()).setTitle(R.string.c_text_tips).setMessage(R.string.c_tips_open_location_setting)
            .setPositiveButton(R.string.button_ok, new LocationSettingListener(this)).create().show();
        // The flag is saved when the dialog is shown, so both the tip and the provider stats above
        // run at most once per install.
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
      // With no organization list, vcardCompany and vcardTitle keep their previous values.
      if (datas != null) {
        String company = null;
        String title = null;
        // A primary entry wins outright, followed by the first entry with both company and title.
        // Failing that, a company-only entry is taken while no title is set, and a later
        // title-only entry replaces it. Once a title is set, nothing replaces it.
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
      // isBackCard is only ever set to true here, never reset.
      if (vCardEntry.getPhotoList() != null && vCardEntry.getPhotoList().size() > 0) {
        isBackCard = true;
      }
      
      // 创建一个BitmapFactory.Options对象
      int angle = 0;
      // Without a card template, the saved front image is decoded and rotated by the entry's
      // angle. Otherwise the bitmap is drawn from the template.
      if (TextUtils.isEmpty(vCardEntry.getCardTemplate())) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        String fileName1 = Const.DIR_PRIVATE + "mycard_front" + ".jpg";
        angle = vCardEntry.getAngle();
        bitmap = CardUtils.decodeBitmap(fileName1, options, angle);
      } else {
        bitmap = CardBitmapUtil.createCardBitmap(getActivity(), vCardEntry);
      }

      // If decoding or drawing fails, a placeholder image is shown.
      if (bitmap != null) {
        // 设置背景
        myCardImageView.setImageBitmap(bitmap);
      } else {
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
        // While the network error is showing, lifting the finger does nothing, so the error view
        // and its state stay in place.
        if(isShowNetworkError)
          break;
        
        // Time in ms that the button was held for this search.
        searchFail = System.currentTimeMillis() - downNowTime;
        stopSearch();
        StatUtil.record(5157);
        // Counts only the users found since the previous release. The baseline is moved to the
        // current size below.
        StatUtil.record(5187,(mNearUserList.size() - mUserCountLastStatsCount));
        StatUtil.record(5188,mNearUserList.size());
        StatUtil.record(5189,(int)(System.currentTimeMillis() - downNowTime));
        mUserCountLastStatsCount = mNearUserList.size();
        break;
      case MotionEvent.ACTION_DOWN:
        downNowTime = System.currentTimeMillis();
        isTouch = true;
        isTouching = true;
        StatUtil.record(5156);
        CardUtils.logDebug(TAG, "MotionEvent.ACTION_DOWN");
        
        if (!CardUtils.isNetworkConnected(getActivity())) {
          mHandler.sendMessage(mHandler.obtainMessage(MSG_FIND_FAILED, Integer.valueOf(1)));
          isShowNetworkError = true;
          break;
        }
        // The network is back after an earlier error, so clear that state before starting a new
        // search.
        if (isShowNetworkError) {
          stopSearch();
          isShowNetworkError = false;
        }
        // With neither GPS nor network location enabled, only a toast is shown and no search
        // starts.
        if (mLocationManager != null && !mLocationManager.isGpsEnabled() && !mLocationManager.isNetworkEnabled()) {
          Toast toast = Toast.makeText(getActivity(), R.string.c_tips_no_location_setting, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          break;
        }
        isSearching = isTouch;
        if (mSoundEnabled) {
          CardUtils.logDebug(TAG, "mSoundFinding=" + mSoundFinding);
          // Loop count -1 repeats the finding sound until stopSearch stops it by this stream id.
          mSoundStreamId = mSoundPool.play(mSoundFinding, 1, 1, 1, -1, 1.0f);
        }
        // The search starts at once, and the two scan animations start at 1 s and 2 s. stopSearch
        // removes any that are still pending.
        mHandler.post(startFindRunnable);
        mHandler.postDelayed(anim1AniRunnable, 1000);
        mHandler.postDelayed(anim2AniRunnable, 2000);
        mHandler.sendEmptyMessage(MSG_FIND_ONE_DELAY);

        mTimer = new Timer();
        // A new Timer is created on each press. The 60 s timeout task is cancelled by stopSearch
        // or onPause.
        mTimer.schedule(new SearchTimeoutTask(this), 60000L);

        // With no fix yet, MSG_FIND_ING is sent later from onLocationReceived, once a location
        // arrives while isSearching is true.
        if (mLocation != null) {
          long currentTime = System.currentTimeMillis();
          // 180000 ms is three minutes. An older fix triggers a fresh location request, and the
          // search still starts with the stale fix.
          if (currentTime - mLocation.getTime() > 180000L) {
            // 更新定位
            mLocationManager.startLocation();
          }
          // Skips queuing a second MSG_FIND_ING while one is still pending.
          if (!mHandler.hasMessages(MSG_FIND_ING)) {
            CardUtils.logDebug(TAG, "MSG_FIND_ING");
            mHandler.sendEmptyMessage(MSG_FIND_ING);
          }
        }
      }
    }
    // Returning false leaves the view's own touch handling in effect.
    return false;
  }

  private Runnable startFindRunnable = new StartFindRunnable(this);

  private Runnable anim1AniRunnable = new Anim1Runnable(this);

  private Runnable anim2AniRunnable = new Anim2Runnable(this);

  /**
   * Undoes everything a press started: pending runnables, animations, the looping sound and the
   * timeout timer. It then sends message 5.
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
    // SoundPool.play returns 0 when it fails, so only a positive stream id is stopped.
    if (mSoundEnabled && mSoundStreamId > 0) {
      CardUtils.logDebug(TAG, "mSoundPool.stop");
      mSoundPool.stop(mSoundStreamId);
    }
    if (mTimer != null) {
      mTimer.cancel();
    }
    mHandler.sendEmptyMessage(5);
  }

  @Override
  public void onPause() {
    mLocationManager.release();
    if (mTimer != null) {
      mTimer.cancel();
    }
    if (mSoundPool != null) {
      // Released on every pause. onResume builds a new pool and reloads the sounds.
      mSoundPool.release();
    }
    // Restores the music volume that onResume saved before lowering it.
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolumeIndex, 0);
    // Records the stat once if any listed user has reached status 2.
    for (NearUser nearUser : mNearUserList) {
      if (nearUser.getStatus() == 2) {
        StatUtil.record(5180);
        break;
      }
    }
    super.onPause();

  }

  public void handleMessage(BaseMessage message, String q) {
    CardUtils.logDebug(TAG, "hanlderMessage");
    // Nearby-user messages count only while a search is running, and the user's own id is ignored.
    // The work is posted to mHandler.
    if (message instanceof NearByUserMessage && isSearching) {
      NearByUserMessage nearByUserMessage = (NearByUserMessage) message;
      CardUtils.logDebug(TAG, "mUserId=" + mUserId + " nearByUserMessage.getNearbyUserid()=" + nearByUserMessage.getNearbyUserid());
      if (!mUserId.equals(nearByUserMessage.getNearbyUserid())) {
        mHandler.post(new NearUserRunnable(this, nearByUserMessage, q));
      }
    } else if (message instanceof RequestExchangeMessage && isTouching) {
      RequestExchangeMessage requestEchangeMessage = (RequestExchangeMessage) message;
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
   * Synchronized so that concurrent callers do not both scan the list. A user id that is already
   * listed is not fetched again. New ids are fetched on their own thread.
   */
  private synchronized void fetchNearUser(NearByUserMessage nearByUserMessage, String q) {
    boolean isExist = false;
    for (int i = 0; i < mNearUserList.size(); i++) {
      CardUtils.logDebug(TAG, "mNearUserList.get(i).getUserId()=" + mNearUserList.get(i).getUserId() + " nearByUserMessage.getNearbyUserid()="
          + nearByUserMessage.getNearbyUserid());
      if (mNearUserList.get(i).getUserId().equals(nearByUserMessage.getNearbyUserid())) {
        isExist = true;
        break;
      }
    }

    if (!isExist) {
      final String neaByUserId = nearByUserMessage.getNearbyUserid();
      NearUserFetchRunnable runnable = new NearUserFetchRunnable(this, getActivity(), neaByUserId, null, q, true, null);
      Thread thread = new Thread(runnable);
      thread.start();
    }
  }

  /**
   * Returns true only when a visible guide was closed, so the back key is consumed instead of
   * leaving the screen.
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

  private void exchangeNearUser(NearUser nearUser, CardInfoCallback callback) {
    Thread impThread = new Thread(new NearUserExchangeRunnable(getActivity().getApplication(), nearUser, callback));
    impThread.start();
  }

  @Override
  public void onLocationReceived(LocationInfo location) {
    CardUtils.logDebug(TAG, "location=" + location);
    if (location != null) {
      long currentTime = System.currentTimeMillis();
      CardUtils.logInfo(TAG, "onReceivedLocation time = " + (currentTime-this.mNowTime));
      this.mNowTime = currentTime;
      // 如果位置更新及通知用户
      if (!location.equals(mLocation) && isSearching) {
        mLocation = location;
        mHandler.sendEmptyMessage(MSG_FIND_ING);
      }

      mLocation = location;
      CardUtils.logDebug(TAG, "location=" + location.getLatitude() + ", " + location.getLongitude() + ", location.getLocType()="
          + location.getLocType());

      // Location updates stop after mLocalCountMax fixes (2) or as soon as getLocType() returns 2.
      // onTouch restarts them when the last fix is older than three minutes.
      mLocalCount = mLocalCount + 1;
      if (mLocalCount >= mLocalCountMax || location.getLocType() == 2) {
        mLocationManager.stopLocation();
      }
    }
  }

  @Override
  public void onClick(View v) {
    if(v.getId() == R.id.close_imageview){
      guideLayout.removeAllViews();
      guideLayout.setVisibility(View.GONE);
    }
  }

  public static class Activity extends ActionBarActivity implements MessageListener {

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
            fragment.setArguments(intent.getExtras());
        }
        getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, NearbyExchangeFragment.class.getSimpleName() + "fagment").commit();
    }

    @Override
    public boolean onMessageReceived(BaseMessage msg, String q) {
        // With no fragment attached, the message is reported as not handled.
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
            isHandleBackKey = fragment.dismissGuide();
        }
        if (!isHandleBackKey) {
            super.onBackPressed();
        } 
    }

  }
}
