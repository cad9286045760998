/*
 * Shows the signed-in account's own card: initUI reads the account's default card id and AR status
 * from the provider, fills in the name, company, title, avatar and card image, and switches
 * between a guide fragment (no card) and an extra-info fragment (card exists). A cursor loader and
 * a cursor content observer both call initUI again whenever card content changes. onResume runs
 * initUI, then registerContentObserver, then updateUI. updateUI may start a countdown whose ticks
 * run CheckTaskStateRunnable on new threads; that runnable polls bind progress through TianShuAPI,
 * records results in default SharedPreferences and posts messages to MyHandler, which runs initUI
 * or updateUI on the UI thread. The avatar flow goes camera or gallery, then crop, then
 * saveHeadIconToDB.
 */
package com.pelrofen.camcard.mycard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.fragment.CardDetailFragment;
import com.pelrofen.camcard.fragment.GetImageTask;
import com.pelrofen.camcard.mycard.view.GuideCreateMyCardFragment;
import com.pelrofen.camcard.mycard.view.MyCardExtraInfoFragment;
import com.pelrofen.camcard.mycard.view.MyCardWaitingDpsFragment;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GetCardImageUtil;
import com.pelrofen.util.ImageLoadUtil;
import com.pelrofen.util.TipsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements BindUtil.OnBindListener so that onbinded can hand over a task token and start an
 * immediate status check.
 */
public class MyCardActivity extends ActionBarActivity implements View.OnClickListener, BindUtil.OnBindListener {
    static final String TAG = "MyCardActivity";
    public static int QUERY_BIND_RESULT_COMPLETE_WITH_NO_LOGIN = 4;
    public static int QUERY_BIND_RESULT_COMPLETE = 5;
    /**
     * Folder for camera captures made by doTakePhoto; mkdirs is called before each capture, so it
     * need not exist beforehand.
     */
    public static final File PHOTO_DIR = new File(Const.BCR_IMG_STORAGE_DIR);
    LinearLayout mContentLinearLayout;
    ImageView mFrontImage;
    /**
     * Reset to false at the start of every initUI and set only when an avatar row (mimetype 15)
     * has non-empty data; updateFragment reads it to decide whether to show the head-icon guide.
     */
    boolean mHasAvatar = false;
    ImageView mHeadIcon;
    TextView mLabelName, mLabelCompany, mLabelTitle;
    ImageView mVerifiedImg;
    /**
     * Observer cursor owned by registerContentObserver: opened on each onResume and closed in
     * onStop together with unregistering mContentObserver.
     */
    Cursor mCursor;
    ContentObserver mContentObserver;
    FrameLayout mHyperGuideFrameLayout;
    FrameLayout mWaitingFrameLayout;
    /**
     * Only read when MSG_SHOW_DPS_ERROR arrives, and then only if it is non-null.
     */
    MyCardWaitingDpsFragment mMyCardWaitingDpsFragment;
    RelativeLayout mAllInfoLayout;
    PopupWindow mPrompt;

    private static final int LOADER_CARD_DETAIL = 0;
    private LoaderManager.LoaderCallbacks<Cursor> mCardDetailLoaderCallbacks;

    /**
     * The loader's rows are never read; each load finish, both the first one and reloads after
     * content changes, simply re-runs initUI.
     */
    private void initCardDetailLoader() {
        mCardDetailLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The selection text is built from mycardId when onCreateLoader runs; initLoader
                // reuses an existing loader with the same id, so later changes to mycardId do not
                // rebuild this query.
                CursorLoader cursorloder = new CursorLoader(MyCardActivity.this, CardContacts.CardContent.CONTENT_URI,
                        null, "contact_id=" + mycardId, null, null);
                return cursorloder;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                CardUtils.debug(TAG, "detailedment initCardDetailLoader onLoadFinished");
                // cursor này chỉ để theo dõi và gọi lại initUI.
                // dữ liệu ko dùng tới
                initUI();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };
        // Called last in onCreate because onLoadFinished calls initUI, which needs the views
        // looked up above.
        getSupportLoaderManager().initLoader(LOADER_CARD_DETAIL, null, mCardDetailLoaderCallbacks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardUtils.setOrientation(this);
        setContentView(R.layout.my_card);
        Logger.print(3000);

        mLabelName = (TextView) findViewById(R.id.mc_label_name);
        mLabelCompany = (TextView) findViewById(R.id.mc_label_company);
        mLabelTitle = (TextView) findViewById(R.id.mc_label_title);
        mHeadIcon = (ImageView) findViewById(R.id.mc_icon_head);
        mVerifiedImg = (ImageView) findViewById(R.id.mc_img_verified);
        mFrontImage = (ImageView) findViewById(R.id.mycard_image);
        // The listeners are set only for views that were found, so the same code works with a
        // layout that lacks some of these views.
        if (mFrontImage != null) {
            mFrontImage.setOnClickListener(this);
        }
        ImageView headIcon = (ImageView) findViewById(R.id.head_icon_img);
        if (headIcon != null) {
            headIcon.setOnClickListener(this);
        }
        if (mHeadIcon != null) {
            mHeadIcon.setOnClickListener(this);
        }

        mContentLinearLayout = (LinearLayout) findViewById(R.id.content);
        mHyperGuideFrameLayout = (FrameLayout) findViewById(R.id.hypercard_guide);
        mAllInfoLayout = (RelativeLayout) findViewById(R.id.mycard_all_info_container); // 如果已經綁定這個布局就會顯示
        mWaitingFrameLayout = (FrameLayout) findViewById(R.id.hypercard_waiting_container);

        // Khởi tạo đồng hồ đếm thời gian
        mCountDownTimer = new CountDownTimer(600000, 20000) {
            @Override
            public void onTick(long l) {
                new Thread(new CheckTaskStateRunnable()).start();
            }

            @Override
            public void onFinish() {

            }
        };
        initCardDetailLoader();
    }

    /**
     * Avatar request codes form a chain: CAMERA_WITH_DATA and PICK_IMAGE_DATA both lead to a crop
     * that returns under PHOTO_PICKED_WITH_DATA, and that result is saved as the avatar.
     */
    private static final int CAMERA_WITH_DATA = 3023;
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    private static final int PICK_IMAGE_DATA = 3022;
    private static final int REQUEST_CODE_LOGIN = 40;
    private File mCurrentPhotoFile;
    /**
     * Target path for the cropped avatar; it is generated once and reused, so later picks in the
     * same activity move their crop to the same file name.
     */
    String mHeadImg;
    /**
     * _id of the avatar content row found by initUI; -1 makes saveHeadIconToDB insert a new row
     * instead of updating one.
     */
    long mAvatarId = -1;

    /* Hiển thị thẻ đang xác thực*/
    private static final int MSG_SHOW_AUTHEN_ING = 23;
    private static final int MSG_SHOW_DPS_ERROR = 22;
    private static final int MSG_SHOW_CONGRA = 21;
    private static final int MSG_UPDATE_FRESH_UI = 26;
    private static final int MSG_UPDATE_UI = 25;
    private static final int MSG_CLOSE_TIMER = 24;
    private static final int MSG_SAVE_DPS = 27;

    private CountDownTimer mCountDownTimer;

    private static final int MSG_GO2EDITACTIVITY = 28;

    /**
     * Step 0 (no card) shows the create-card guide and hides the detail menu; any other step shows
     * the info container, a one-time head-icon guide and the extra-info fragment. Fragments are
     * first looked up by tag, so repeated calls do not add duplicates.
     */
    void updateFragment(int step) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ActionBar actionBar = getSupportActionBar();
        if (step == 0) {
            actionBar.setTitle(R.string.c_title_improveinfo);
            mAllInfoLayout.setVisibility(View.GONE);
            mWaitingFrameLayout.setVisibility(View.GONE);
            mHyperGuideFrameLayout.setVisibility(View.VISIBLE);
            // An existing fragment found by tag is kept as is, so only a newly created one gets
            // replace.
            GuideCreateMyCardFragment guideFragment = (GuideCreateMyCardFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG + "guide");
            if (guideFragment == null) {
                guideFragment = GuideCreateMyCardFragment.newInstance(false);
                ft.replace(R.id.hypercard_guide, guideFragment, TAG + "guide");
            }

            CardDetailFragment fragment = (CardDetailFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG + "_mycard_detail");
            if (fragment != null) {
                fragment.setIfshowMenu(false);
            }
            // Makes the options menu get built again after the detail fragment's menu flag was
            // turned off.
            ActivityCompat.invalidateOptionsMenu(this);
        } else {
            actionBar.setTitle(R.string.c_text_profile);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is written even when an avatar already exists, so the guide appears at most
            // on the first profile view and never later.
            boolean hasShownGuide = sp.getBoolean("has_shown_head_icon_guide", false);
            if (!hasShownGuide) {
                if (!mHasAvatar) {
                    findViewById(R.id.head_icon_guide).setVisibility(View.VISIBLE);
                    findViewById(R.id.head_icon_guide).bringToFront();
                    findViewById(R.id.head_icon_guide).setOnClickListener(this);
                }
                sp.edit().putBoolean("has_shown_head_icon_guide", true).commit();
            }
            mAllInfoLayout.setVisibility(View.VISIBLE);
            mWaitingFrameLayout.setVisibility(View.GONE);
            mHyperGuideFrameLayout.setVisibility(View.GONE);

            int preState = sp.getInt("key_pre_bind_progress", 1);
            CardUtils.debug(TAG, "preState=" + preState);
            MyCardExtraInfoFragment fragment = (MyCardExtraInfoFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG + "_hyper");
            if (fragment == null) {
                // The arguments are the card id, email and token current at creation; a fragment
                // reused by tag keeps those it was first given.
                fragment = MyCardExtraInfoFragment.newInstance(mycardId, mTargetEmail, mTaskToken);
                ft.replace(R.id.mycard_extra_fragment, fragment, TAG + "_hyper");
            }
        }
        // commitAllowingStateLoss lets this run from the handler or observer after state was
        // saved; after onDestroy nothing is committed.
        if (!isDestroy) {
            ft.commitAllowingStateLoss();
        }
    }

    private boolean isDestroy = false;

    @Override
    protected void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }

    /**
     * Nothing is written to outState, so after re-creation the screen is rebuilt from the provider
     * and preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Order matters: initUI loads the card id and token, registerContentObserver opens the
     * observer cursor that onStop closed, and updateUI then decides on polling using the values
     * initUI just set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initUI();
        registerContentObserver();
        updateUI();
    }

    public void setVerifyStatus(boolean b) {
        if (b) {
            mVerifiedImg.setVisibility(View.VISIBLE);
        } else {
            mVerifiedImg.setVisibility(View.GONE);
        }
    }

    // ------- AR start -----------------------------------------------//
    long mycardId = -1;
    String arid = null;
    /**
     * Value of the account's arstatus column; it is volatile because the polling thread reads and
     * resets it. -1 means query the server, 2 means finish locally, and any other value resets the
     * bind data.
     */
    volatile int status = -1;

    /* tasktoken查詢狀態使用 mTaskToken */
    private volatile String mTaskToken = null;
    private volatile String mTargetEmail = null;
    private long mAccountId = -1;
    private MyHandler mHandler = new MyHandler();
    public String m5DFilePath = null;

    /**
     * Resolves the task token (stored token, else a background goBindCard call that posts
     * MSG_UPDATE_FRESH_UI to run this method again), fills in the target email from preferences,
     * then either reports a finished bind once or starts the polling countdown.
     */
    void updateUI() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int preState = sp.getInt("key_pre_bind_progress", 1);
        if (mTaskToken == null && mycardId > 0) {
            mTaskToken = CardUtils.getTaskToken(this);
        }
        if (mTaskToken == null && mycardId > 0) {
            // 防空，当UI拿不到tasktoken，自己根据mycardid请求一下
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    BindUtil.BindCardResult br = BindUtil.goBindCard(getApplicationContext(), mycardId, null, false);
                    if (br != null) {
                        mTaskToken = br.getTasktoken();
                    }
                    if (!TextUtils.isEmpty(mTaskToken)) {
                        mHandler.sendEmptyMessage(MSG_UPDATE_FRESH_UI);
                    }
                }
            });
            t.start();
        }
        // mTargetEmail可能会为空
        if (mTargetEmail == null) {
            mTargetEmail = sp.getString("KEY_TASK_EMAIL", null);
        }
        boolean hasNet = CardUtils.isConnectOk(this);
        // Example: with a token and a network connection, preState 1 starts the countdown;
        // preState 5 with KEY_SHOW_CONGRATULATION already true does nothing, so no polling starts.
        if ((mTaskToken != null && hasNet) || status > 0) {
            // 如果章已经获取就不需要下面得动画了
            if (preState == 5) {
                boolean b = sp.getBoolean("KEY_SHOW_CONGRATULATION", false);
                if (!b) {
                    // 恭喜获得名片
                    mHandler.sendEmptyMessage(MSG_SHOW_CONGRA);
                    // The flag is committed right away so the congratulation message is sent at
                    // most once, even across activity restarts.
                    sp.edit().putBoolean("KEY_SHOW_CONGRATULATION", true).commit();

                    CardUtils.debug(TAG, "syncMycardState");
                    BindUtil.syncMycardState(this, true);
                    // 绑定完成应该取消检查状态的掉用了
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                }
            } else {
                mCountDownTimer.start();
            }
        } else if (status == 2) {
            mCountDownTimer.start();
        }
        CardUtils.debug(
                TAG,
                "mycardId=" + mycardId + " mTaskToken= " + mTaskToken + " sp.getBoolean(Const.KEY_SHOW_AR_VIDEO_GUIDE, false)="
                        + sp.getBoolean("key_show_ar_video_guide", false));

        /* 已经开通，显示头像 */
        if (mycardId > 0 && mTaskToken == null) {
            boolean isShowguide = sp.getBoolean("key_show_guide_add_avater", false);
            CardUtils.debug(TAG, "isShowguide=" + isShowguide);
            if (!isShowguide) {
                sp.edit().putBoolean("key_show_guide_add_avater", true).commit();
                CardUtils.debug(TAG, "isShowguide=" + isShowguide);
            }
        }
    }

    /**
     * Shows the transfer notice only while KEY_FIRST_SHOW_MYCARD_TRANSFER is still true (it
     * defaults to true) and an original card exists; the flag is cleared right after the dialog is
     * shown.
     */
    private void checkOriginalMyCard() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showTranfer = sp.getBoolean("KEY_FIRST_SHOW_MYCARD_TRANSFER", true);
        if (showTranfer && CardUtils.hasOriginalMyCard(this)) {
            new DialogHelper.Builder(this).setTitle(R.string.mycard_first_time_title)
                    .setMessage(R.string.mycard_first_time_transfer)
                    .setPositiveButton(R.string.mycard_first_time_iknow, null).create().show();
            sp.edit().putBoolean("KEY_FIRST_SHOW_MYCARD_TRANSFER", false).commit();
        }
    }

    /**
     * Pairs with registerContentObserver in onResume; the cursor is closed here but the field is
     * not cleared, which is why registerContentObserver checks isClosed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mContentObserver);
            mCursor.close();
        }

    }

    /**
     * mycardId is refreshed from CardUtils.getDefaultMyCardId before querying. This cursor exists only
     * to observe name, company and avatar rows. It is closed in onStop and created again on every
     * onResume.
     */
    private void registerContentObserver() {
        // Guards against closing twice when onStop already closed this cursor.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.unregisterContentObserver(mContentObserver);
            mCursor.close();
        }
        mCursor = null;
        mycardId = CardUtils.getDefaultMyCardId(this);
        if (mycardId > 0) {
            Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mycardId);
            // Only _id is fetched for name, company and avatar rows; the cursor is kept just so
            // that a change to those rows fires the observer.
            mCursor = getContentResolver().query(uri, new String[] { "_id" },
                    "content_mimetype IN (1,4,15)", null, "is_primary DESC");
            // 因为有对该表的增删改操作，这里无法使用变更监听，暂时用cursor简单变更监听代替
            mContentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    CardUtils.debug(TAG, "onChange.....");
                    initUI();
                }
            };
            if (mCursor != null) {
                CardUtils.debug(TAG, "cursor=" + mCursor.getCount());
                mCursor.registerContentObserver(mContentObserver);
            }
        }
    }

    /**
     * Set by initUI from the stored error codes. Example: dpsError 0 and bindError 0 gives false,
     * dpsError 5 with bindError 0 gives true, and dpsError 222 gives false whatever bindError is.
     */
    boolean mIsBindedErrorAndNotCardAreadly = false;

    @Override
    public void onbinded(String taskToken) {
        if (TextUtils.isEmpty(mTaskToken)) {
            mTaskToken = taskToken;
        }
        if (mTaskToken != null) {
            new Thread(new CheckTaskStateRunnable()).start();
        }
    }

    /**
     * Simulates one click for the matching step and then clears that step's flag, so each guide
     * click happens at most once.
     */
    void showGuide(View v, int step) {
        if (showGuide1 && step == 1) {
            v.performClick();
            showGuide1 = false;
        }
        if (showGuide2) {
            if (step == 2) {
                v.performClick();
                showGuide2 = false;
            }
        }
    }

    boolean showGuide1 = false;
    boolean showGuide2 = false;
    int current_step = 0;

    /**
     * current_step 0 没有开通
     * current_step 3 开通 等待结果
     * current_step 4 开通 已经获得电子名片
     */
    void initUI() {
        mHasAvatar = false;
        Uri uri;
        Cursor c;
        SharedPreferences sp;

        mAccountId = ((BcrApplication) getApplication()).getCurrentAccountId();
        CardUtils.debug(TAG, "aid=" + mAccountId);
        uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccountId);
        // If the account row is missing, mycardId, arid and status keep their earlier values.
        c = getContentResolver().query(uri, new String[] { "def_mycard", "arid", "arstatus" }, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                mycardId = c.getLong(0);
                arid = c.getString(1);
                status = c.getInt(2);
            }
            c.close();
        }

        if (mycardId > 0) {
            uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mycardId);
            // A card row whose sync_state is 2 counts as missing, which resets the card id, arid
            // and token.
            c = getContentResolver().query(uri, new String[] { "sync_state", "hypercard_id" },
                    "sync_state!=2", null, null);
            if (c != null) {
                if (c.getCount() <= 0) {
                    // 原来名片被删除了
                    mycardId = -1;
                    arid = null;
                    mTaskToken = null;
                } else {
                    c.moveToFirst();
                    // The token comes from the card's hypercard_id column and replaces any token
                    // set earlier by updateUI or onbinded.
                    mTaskToken = c.getString(1);
                }
                c.close();
            }
        } else {
            arid = null;
            mTaskToken = null;
        }
        CardUtils.debug(TAG, "ddebug Arid is " + arid + " status " + status + " mycardId " + mycardId + " mTaskToken="
                + mTaskToken);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        int bindError = sp.getInt("AR_Card_Bind_Image_Error", 0);
        boolean dpsReturned = sp.getBoolean("extra_bind_card_returned", false);
        int dpsError = sp.getInt("last_failed_code", 0);
        CardUtils.info(TAG, "dpsReturned=" + dpsReturned + " dpsError=" + dpsError + " bindError=" + bindError);
        if ((dpsError == 0 && bindError == 0) || dpsError == 222 || bindError == 257) {
            mIsBindedErrorAndNotCardAreadly = false;
        } else {
            mIsBindedErrorAndNotCardAreadly = true;
        }
        CardUtils.debug(TAG, "dpsReturned=" + dpsReturned);
        // Example: card 12 with dpsReturned true and dpsError 0 gives step 4; the same card with a
        // nonzero dpsError or with dpsReturned false gives step 3; card -1 gives step 0.
        if (mycardId < 0) {// 没有授权
            current_step = 0;
        } else {
            if (dpsReturned) { // 资料上传成功，为已授权
                if (dpsError == 0) {
                    current_step = 4;
                } else {
                    current_step = 3;
                }
            } else {
                current_step = 3;
            }
        }
        
        if (!CardUtils.isTabletDevice(this)) {
            // Before the rows are read, the avatar is set to the add placeholder with tag false;
            // it only changes if a non-empty avatar row is found.
            mHeadIcon.setImageResource(R.drawable.avatar_add);
            mHeadIcon.setTag(false);
            findViewById(R.id.mc_bnt_lookinto_detail).setOnClickListener(this);
            findViewById(R.id.card_info_container).setOnClickListener(this);
            if (current_step != 0) {
                uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mycardId);
                // Sorting by is_primary DESC puts primary rows first, so the company logic below
                // sees the primary entry before the others.
                c = getContentResolver().query(uri, null, "content_mimetype IN (1,4,15,12,14)", null,
                        "is_primary DESC");
                int _id, mime, data;
                long contactId;
                String rowData, company = null;
                String title = null;
                boolean primSet = false;
                boolean isDigital = false;
                if (c != null) {
                    mime = c.getColumnIndex("content_mimetype");
                    _id = c.getColumnIndex("_id");
                    data = c.getColumnIndex("data1");
                    while (c.moveToNext()) {
                        int typeValue = c.getInt(mime);
                        rowData = c.getString(data);
                        contactId = c.getLong(_id);
                        CardUtils.debug(TAG, "data=" + rowData);
                        // 1 姓名，4 公司，15 头像，12 名片图片，14 电子名片
                        if (typeValue == 1) {
                            // Each name row overwrites the label, so the last name row in cursor
                            // order is the one shown.
                            mLabelName.setText(rowData);
                            continue;
                        } else if (typeValue == 4 && !primSet) {
                            if (c.getInt(c.getColumnIndex("is_primary")) > 0) {
                                primSet = true;
                            }

                            // data6 公司，data4 职位
                            if (TextUtils.isEmpty(company)
                                    && !TextUtils.isEmpty(c.getString(c.getColumnIndex("data6")))
                                    && TextUtils.isEmpty(title)) {
                                title = c.getString(c.getColumnIndex("data4"));
                                company = c.getString(c.getColumnIndex("data6"));
                            }

                            if (TextUtils.isEmpty(title)
                                    && !TextUtils.isEmpty(c.getString(c.getColumnIndex("data4")))) {
                                title = c.getString(c.getColumnIndex("data4"));
                                company = c.getString(c.getColumnIndex("data6"));
                            }

                            // Example: a row with data6 "Acme" and data4 "Engineer" passes this
                            // check, takes both values and sets primSet, so no later company row
                            // can replace them.
                            if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("data6")))
                                    && !TextUtils.isEmpty(c.getString(c.getColumnIndex("data4")))) {
                                title = c.getString(c.getColumnIndex("data4"));
                                company = c.getString(c.getColumnIndex("data6"));
                            }

                            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(company)) {
                                primSet = true;
                            }

                            mLabelTitle.setText(title);
                            mLabelCompany.setText(company);

                        } else if (typeValue == 15) {
                            if (!(TextUtils.isEmpty(rowData))) {
                                mHasAvatar = true;
                                Bitmap bm = CardUtils.loadBitmap(rowData);
                                mHeadIcon.setImageBitmap(bm);
                                mHeadIcon.setTag(true);
                            }
                            // The row id is kept even when the path is empty, so a later avatar
                            // save updates this row instead of inserting a second one.
                            mAvatarId = contactId;
                        } else if (typeValue == 12) {
                            // For card-image rows, data4 holds the rotation passed to loadBitmap;
                            // a null bitmap falls back to the no-card drawable.
                            int rotation = c.getInt(c.getColumnIndex("data4"));
                            Bitmap bm = CardUtils.loadBitmap(rowData, null, rotation);
                            if (bm != null) {
                                mFrontImage.setImageBitmap(bm);
                            } else {
                                mFrontImage.setImageResource(R.drawable.qr_nocard);
                            }
                        } else if (typeValue == 14) {
                            isDigital = true;
                        }
                    }
                    c.close();
                    // Any digital-card row (mimetype 14) makes the type "digital", otherwise it is
                    // "image"; the polling thread may later overwrite this key with the server's
                    // card_type.
                    if (isDigital) {
                        sp.edit().putString("extra_binded_card_type", "digital").commit();
                    } else {
                        sp.edit().putString("extra_binded_card_type", "image").commit();
                    }
                }
            }
        }

        /* 更新fragment的显示 */
        updateFragment(current_step);
    }

    /**
     * The positive button opens Wi-Fi settings; the negative button only closes the dialog.
     */
    public static class NetworkDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DialogHelper.Builder(getActivity()).setMessage(R.string.msg_no_network)
                    .setPositiveButton(R.string.dlg_btn_set_network, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }).setNegativeButton(R.string.cancle_button, null).create();
        }

    }

    /**
     * Needs arguments: the message under dialog_msg, and the card image, which is shown only when
     * dialog_is_contain_image is true and dialog_image_path is non-null.
     */
    public static class ReCaptureDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            String msg = args.getString("dialog_msg");
            String path = args.getString("dialog_image_path");
            boolean isImage = args.getBoolean("dialog_is_contain_image", false);
            View view = View.inflate(getActivity(), R.layout.mycard_dialog_cannot_activate, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.cardimage);
            if (isImage) {
                if (path != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            return new DialogHelper.Builder(getActivity()).setTitle(R.string.cc4_178).setMessage(msg).setView(view)
                    .setPositiveButton(R.string.mc_dialog_btn_recreate_mycard, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts capturing a new card and then closes the dialog.
                            BindUtil.go2CaptureMycard(getActivity());
                            dismiss();
                        }
                    }).setNegativeButton(R.string.cancle_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }

    }

    /**
     * When the head-icon guide overlay is visible, the first back press only hides it.
     */
    @Override
    public void onBackPressed() {
        View headGuide = findViewById(R.id.head_icon_guide);
        if (headGuide != null && headGuide.getVisibility() == View.VISIBLE) {
            headGuide.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // All three card views open the same detail screen for mycardId, with the menu, the head
        // and the from-mycard flag turned on.
        if (id == R.id.mc_bnt_lookinto_detail || id == R.id.card_info_container || id == R.id.mycard_image) {
            GAUtil.trackEvent(MyCardActivity.this, TAG, "click_on_card_to_detail", "", 0L);
            Logger.print(5093);
            Intent intent=new Intent(this, CardDetailFragment.Activity.class);
            intent.putExtra("cardDetailFragment.card_id", mycardId);
            intent.putExtra("cardDetailFragment.show_menu",true);
            intent.putExtra("cardDetailFragment.from_mycard",true);
            intent.putExtra("cardDetailFragment.show_head", true);
            startActivity(intent);
        } else if (id == R.id.head_icon_img || id == R.id.mc_icon_head) {

            GAUtil.trackEvent(MyCardActivity.this, TAG, "click_on_avatar_guide", "", 0L);
            Logger.print(5094);
            CharSequence[] items = getResources().getStringArray(R.array.contact_create_head);
            // 只保留拍照和相册两项
            CharSequence[] itemsReal = { items[0], items[1] };
            new DialogHelper.Builder(this).setTitle(R.string.contact_head)
                    .setItems(itemsReal, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                    case 0:

                        // Free space is checked before both choices because each one writes an
                        // image file.
                        if (CardUtils.hasEnoughSpace()) {
                            GAUtil.trackEvent(MyCardActivity.this, TAG, "click_on_avatar_guide", "capture", 0L);
                            Logger.print(5095);
                            doTakePhoto(CAMERA_WITH_DATA);
                        } else {
                            Toast.makeText(MyCardActivity.this, R.string.sdcard_not_enough, Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    case 1:

                        if (CardUtils.hasEnoughSpace()) {
                            GAUtil.trackEvent(MyCardActivity.this, TAG, "click_on_avatar_guide", "choose_avatar_from_gallery", 0L);
                            Logger.print(5096);
                            ImageLoadUtil.go2Gallery(MyCardActivity.this, PICK_IMAGE_DATA);
                        } else {
                            Toast.makeText(MyCardActivity.this, R.string.sdcard_not_enough, Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    default:
                        break;
                    }

                    // The guide overlay is hidden after any choice, including one refused for lack
                    // of space.
                    findViewById(R.id.head_icon_guide).setVisibility(View.GONE);
                }
            }).create().show();
        } else if (id == R.id.head_icon_guide) {
            findViewById(R.id.head_icon_guide).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the first line of test_ar.txt in the external storage root as an integer; a missing or
     * unreadable file gives 0, while a non-numeric or empty first line throws
     * NumberFormatException, which is not caught here.
     */
    private int readStatusFromSDCard() {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "//test_ar.txt");
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String status = br.readLine();
            CardUtils.debug(TAG, "read sdcard result is  " + status);
            return Integer.parseInt(status);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Polling stops while paused; onResume calls updateUI, which starts it again if the conditions
     * still hold.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CardUtils.debug(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        if (resultCode == RESULT_OK) {
            // For a card capture, the Uri returned in the result is preferred; without one, the
            // file path kept by BindUtil is shown instead.
            if (requestCode == BindUtil.REQ_ID_CAPTURE_IMAGE) {
                Uri u = null;
                if (data != null) {
                    u = data.getData();
                }
                if (u != null) {
                    GetCardImageUtil.go2ViewImage(this, u, true);
                } else {
                    GetCardImageUtil.go2ViewImage(this, BindUtil.mCaptureFilePath, true);
                }
            } else if (requestCode == PHOTO_PICKED_WITH_DATA) {
                String cropFilePath = null;
                // The crop's temp file takes priority; only when it does not exist is the path
                // resolved from the returned Uri.
                if (new File(ImageLoadUtil.TempCropFile).exists()) {
                    cropFilePath = ImageLoadUtil.TempCropFile;
                } else {
                    if (data.getData() != null) {
                        cropFilePath = CardUtils.getPathFromUri(this, data.getData());
                    }
                }
                if (cropFilePath != null) {
                    try {
                        if (mHeadImg == null) {
                            mHeadImg = Const.BCR_IMG_THUMBNAIL_FOLDER + CardUtils.getDateAsName() + ".jpg";
                        }
                        // Moves the crop to mHeadImg under the thumbnail folder, shows it and
                        // saves the path as the avatar row.
                        new File(cropFilePath).renameTo(new File(mHeadImg));
                        Bitmap photo = CardUtils.loadBitmap(mHeadImg);
                        mHeadIcon.setImageBitmap(photo);
                        saveHeadIconToDB(mHeadImg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == PICK_IMAGE_DATA) {
                Uri uri = data.getData();
                if (uri != null) {
                    // GetImageTask turns the gallery Uri into a local file path off the UI thread;
                    // the crop starts only if a path comes back.
                    GetImageTask getImageTask = new GetImageTask(this);
                    getImageTask.setOnGetImageListener(new GetImageTask.OnGetImageListener() {

                        @Override
                        public void onGet(String imagePath) {
                            if (imagePath != null) {
                                ImageLoadUtil.doCropPhoto(new File(imagePath), MyCardActivity.this,
                                        PHOTO_PICKED_WITH_DATA, false);
                            } else {
                                Toast.makeText(MyCardActivity.this, getString(R.string.c_msg_file_load_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    getImageTask.execute(uri);
                }
            } else if (requestCode == CAMERA_WITH_DATA) {
                // Crops the file that doTakePhoto told the camera to write to.
                ImageLoadUtil.doCropPhoto(mCurrentPhotoFile, this, PHOTO_PICKED_WITH_DATA, false);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
        // Runs for every result, so a result that is not RESULT_OK only reaches this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the avatar as a single-operation batch: it updates row mAvatarId when that is known,
     * otherwise it inserts a mimetype 15 row for mycardId. A failed batch is only printed, and the
     * sync runs either way; mAvatarId itself is refreshed only by initUI.
     */
    private void saveHeadIconToDB(String headImg) {
        if (headImg != null) {
            ArrayList<ContentProviderOperation> cpo;

            cpo = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder optionBuilder;
            if (mAvatarId < 0) {
                optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
            } else {
                optionBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                        CardContacts.CardContent.CONTENT_URI, mAvatarId));
            }
            optionBuilder.withValue("contact_id", mycardId);
            optionBuilder.withValue("content_mimetype", 15);
            optionBuilder.withValue("data1", headImg);
            cpo.add(optionBuilder.build());
            try {
                getContentResolver().applyBatch(CardContacts.AUTHORITY, cpo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BindUtil.syncMycardState(this, true);
        }

    }

    /**
     * Starts card recognition with my_card_exper set to true, for callers that have no instance of
     * this activity.
     */
    public static void experMycardCapture(Activity act) {
        Intent data = new Intent();
        data.putExtra("my_card_exper", true);
        CameraUtil.recognizeImage(act, data);
    }

    /**
     * The photo is named from the current date, and EXTRA_OUTPUT makes the camera write to it;
     * mCurrentPhotoFile keeps that path for the CAMERA_WITH_DATA result. A missing camera app
     * shows a toast instead.
     */
    protected void doTakePhoto(int requestCode) {
        try {
            PHOTO_DIR.mkdirs();
            mCurrentPhotoFile = new File(PHOTO_DIR, CardUtils.getDateAsName() + ".jpg");

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on a worker thread and branches on status: -1 queries the server, 2 marks the bind
     * finished, and anything else clears the bind data. All preference changes go into one editor
     * committed at the end, and the UI is changed only through mHandler messages.
     */
    class CheckTaskStateRunnable implements Runnable {
        @Override
        public void run() {
            int state = 0;
            int dps_error = 200;
            int on5d = 0;
            SharedPreferences sp;
            sp = PreferenceManager.getDefaultSharedPreferences(MyCardActivity.this);
            SharedPreferences.Editor editor = sp.edit();
            if (status == -1) {
                try {
                    JSONObject jsonObject = null;
                    try {
                        // A null response, or any exception, returns before the final commit, so
                        // nothing from this run is saved.
                        jsonObject = TianShuAPI.queryBindProgress3(mTaskToken);
                        if (jsonObject == null) {
                            return;
                        }
                    } catch (TianShuException e) {
                        e.printStackTrace();
                        // For this error code, the stored token is cleared and updateUI runs
                        // again, which then tries to get a new token.
                        if (e.getErrorCode() == 253) {
                            CardUtils.setTaskToken(getApplicationContext(), null);
                            mTaskToken = null;
                            mHandler.sendEmptyMessage(MSG_UPDATE_FRESH_UI);
                        }
                        return;
                    }
                    state = jsonObject.optInt("task_state");
                    String taskType = jsonObject.optString("task_type");
                    String cardType = jsonObject.optString("card_type");
                    boolean pre_dps = sp.getBoolean("extra_bind_card_returned", false);
                    boolean dpsreturn = false;
                    // Example: state 4 without dps gives true, state 2 with dps gives true, and
                    // state 0 with dps gives false.
                    if ((jsonObject.has("dps") && (state > 0)) || (state == 4 && !jsonObject.has("dps"))) {
                        dpsreturn = true;
                    }
                    // 有专门的一个存取tasktype的键值对都可以用
                    if ("whole".equals(taskType) || "email".equals(taskType)) {
                        editor.putString("extra_binded_task_type", taskType);
                    } 
                    // 更新名片类型扣费分类
                    editor.putString("extra_binded_card_type", cardType);
                    CardUtils.debug(TAG, "taskType=" + taskType + "  dpsreturn=" + dpsreturn);
                    // 检查是否第一次显示资料生效对话框了
                    if (!sp.getBoolean("value_mycard_dps_first_return_confirm", false)) {
                        if (state > 0) {
                            CardUtils.debug(TAG, "dps return ... taskType=" + taskType + "  dpsreturn=" + dpsreturn);
                        }

                        if ("whole".equals(taskType) && jsonObject.has("dps")
                                && state > 0) {
                            editor.putBoolean("value_mycard_dps_first_return_confirm", true);
                            //第一次生效不显示开启supder集团名片内tips
                            TipsManager.setAllowedDpsTips(getApplicationContext(), false);
                        } else if ("email".equals(taskType) && dpsreturn) {
                            editor.putBoolean("value_mycard_dps_first_return_confirm", true);
                            //第一次生效不显示开启supder集团名片内tips
                            TipsManager.setAllowedDpsTips(getApplicationContext(), false);
                        } 
                    }

                    // Only the change of extra_bind_card_returned from false to true posts
                    // MSG_UPDATE_UI, so initUI can work out current_step again.
                    if (!pre_dps && dpsreturn) {
                        editor.putBoolean("extra_bind_card_returned", dpsreturn);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UI));
                    }

                    // A positive state clears the stored bind-image error and the
                    // validation-failure flag together with its code.
                    if (state > 0) {
                        // 状态大于0时清除dps相关的错误标识
                        int bindError = sp.getInt("AR_Card_Bind_Image_Error", 0);
                        boolean dpsFailed = sp.getBoolean("KEY_SHOW_AR_VALIDATION_FAIL", false);
                        if (bindError != 0) {
                            editor.putInt("AR_Card_Bind_Image_Error", 0);
                        }
                        if (dpsFailed) {
                            editor.putBoolean("KEY_SHOW_AR_VALIDATION_FAIL", false)
                                    .putInt("last_failed_code", 0);
                        }
                    }

                    // Polling stops once the state is above 1 and the response carries dps.
                    if (state > 1 && jsonObject.has("dps")) {
                        mHandler.sendEmptyMessage(MSG_CLOSE_TIMER);// 绑定返回后可以停止
                    }

                    CardUtils.debug(TAG, "jsonObject=" + jsonObject.toString());

                    // on_5d matters only for state 4, and dps.error only for -20; dps_error keeps
                    // its default of 200 otherwise.
                    if (state == 4) {
                        on5d = jsonObject.optInt("on_5d");
                    } else if (state == -20) {
                        JSONObject jsonObjectDPS = jsonObject.optJSONObject("dps");
                        dps_error = jsonObjectDPS.optInt("error");
                    } else if (state == -11) {
                        // email 认证言邮件验证
                        jsonObject.optString("verified");
                    }

                    String sent = jsonObject.optString("verification_sent");
                    // The value from verification_sent is replaced at once by verified; optString
                    // gives an empty string for a missing key, so this value is never null.
                    sent = jsonObject.optString("verified"); // 还当成以前的验证是否成功来用吧
                    String countryCode = jsonObject.optString("v_mobile_area");

                    CardUtils.debug(TAG, "sent=" + sent + " mTargetEmail=" + mTargetEmail);
                    // Only fills an empty target email. Example: verified "5551234" with
                    // v_mobile_area "1" stores "+15551234" as KEY_TASK_EMAIL and "5551234" as
                    // KEY_TASK_EMAIL_SIMPLE.
                    if (sent != null && TextUtils.isEmpty(mTargetEmail)) {
                        mTargetEmail = sent;
                        if (!TextUtils.isEmpty(countryCode)) {
                            mTargetEmail = "+" + countryCode + mTargetEmail;
                        }
                        editor.putString("KEY_TASK_EMAIL", mTargetEmail);
                        editor.putString("KEY_TASK_EMAIL_SIMPLE", sent);
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            } else if (status == 2) {
                status = -1;
                state = 5;

                editor.putString("extra_binded_card_type", "image");
                editor.putBoolean("extra_bind_card_returned", true);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_UI), 100);
                mHandler.sendEmptyMessage(MSG_CLOSE_TIMER);
            } else {
                mTaskToken = null;
                status = -1;
                state = 1;

                Uri uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccountId);
                ContentValues cv = new ContentValues();
                cv.put("arstatus", -1);
                getContentResolver().update(uri, cv, null, null);

                uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mycardId);
                cv.clear();
                cv.put("hypercard_id", (String) null);
                getContentResolver().update(uri, cv, null, null);

                editor.putString("KEY_TASK_EMAIL", null);
                mTargetEmail = null;
            }
            CardUtils.debug(TAG, "state=" + state);

            boolean b = sp.getBoolean("KEY_SHOW_CONGRATULATION", false);
            boolean c = sp.getBoolean("KEY_SHOW_AR_VALIDATION_FAIL", false);
            // Maps the task state to the stored progress: 4 gives 3, 5 gives 5, any negative value
            // gives 4, and everything else gives 1. Example: state -20 stores 4.
            int s = 1;
            // 绑定进度：1 进行中，3 任务成功，4 失败，5 绑定完成
            if (state == 4) {
                s = 3;
            } else if (state == 5) {
                s = 5;
            } else if (state < 0) {
                s = 4;
            }
            editor.putInt("key_pre_bind_progress", s);
            int bindError = sp.getInt("AR_Card_Bind_Image_Error", 0);
            //除了上传中的状态，都需要清除imageError的标识
            if (state <= 1 && (bindError == 257 || bindError == 256)) {

            } else {
                editor.putInt("AR_Card_Bind_Image_Error", 0);
            }

            // Example: state 4 with on5d 0 sends MSG_SHOW_AUTHEN_ING; state 5 sends the
            // congratulation once; state 3 does nothing; state -5 with no failure recorded yet
            // stores last_failed_code -5 and sends MSG_SHOW_DPS_ERROR.
            if (state == 4 && on5d == 0) {
                mHandler.sendEmptyMessage(MSG_SHOW_AUTHEN_ING);
            } else if ((state == 5 || (state == 4 && on5d == 1)) && !b) {
                mHandler.sendEmptyMessage(MSG_SHOW_CONGRA);
                editor.putBoolean("KEY_SHOW_CONGRATULATION", true);
                CardUtils.debug(TAG, "syncMycardState");
                // 这里需要刷新一下本地的状态
                BindUtil.syncMycardState(MyCardActivity.this, true);
            } else if (state > 0 || c) {
            } else {
                // 服务端同步过来的camera_ack_failed 的error为-20，其实就是222参数验证失败
                if (state == -20) {
                    state = dps_error;
                }
                TipsManager.setAllowedDpsTips(getApplicationContext(), false);
                BindUtil.syncMycardState(MyCardActivity.this, true);
                CardUtils.debug(TAG, "dps_error =" + dps_error + " state=" + state);
                // 同步状态的时候更新开通名片的文案
                editor.putBoolean("KEY_SHOW_AR_VALIDATION_FAIL", true).putInt("last_failed_code", state);
                mHandler.sendEmptyMessage(MSG_SHOW_DPS_ERROR);

            }
            // A single commit at the end saves everything the branches above put into the editor.
            editor.commit();
        }
    }

    /**
     * Created as a field while the activity is built, so it handles messages on the UI thread;
     * every exception is caught and printed, so a failing initUI or updateUI here does not crash
     * the activity.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                SharedPreferences sp;
                sp = PreferenceManager.getDefaultSharedPreferences(MyCardActivity.this);
                switch (msg.what) {
                case MSG_SHOW_CONGRA:
                    // Handling the congratulation only records key_is_bindimage as true; nothing
                    // is shown on screen here.
                    sp.edit().putBoolean("key_is_bindimage", true).commit();
                    break;
                case MSG_SHOW_DPS_ERROR:
                    if (mMyCardWaitingDpsFragment != null) {
                        mMyCardWaitingDpsFragment.freshUI();
                    }
                    break;
                case MSG_CLOSE_TIMER:
                    mCountDownTimer.cancel();
                    break;
                case MSG_UPDATE_UI:
                    initUI();
                    break;
                case MSG_UPDATE_FRESH_UI:
                    updateUI();
                    break;
                case MSG_SAVE_DPS:
                    CardUtils.debug(TAG, "msg_dps_save........");
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
