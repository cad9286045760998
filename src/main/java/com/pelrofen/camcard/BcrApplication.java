/*
 * Base application that prepares process-wide state and runs the app's start-up. onCreate builds
 * folders, logging and the API environment (sAPI_TYPE, Vendor_Id), checks the signing certificate
 * and installs a crash handler. checkPolicy then either opens the privacy screen or, through
 * mHandler, reaches initAfterAcceptPolicy, which creates the device and client ids that login
 * later sends. initWrok runs the slow start-up steps on a background thread: recognition engines,
 * folders, an HTTPS probe, login, reports and the industry list. Static fields hold the cached
 * current account, those ids and the feature-upload callbacks keyed by id, while the count of
 * active activities decides when the message services start and stop.
 */
package com.pelrofen.camcard;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDexApplication;

import com.pelrofen.actionbar.ActivityActionListener;
import com.pelrofen.camcard.FeatureUploadThread.FeatureTaskCallback;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionService;
import com.pelrofen.camcard.privacy.UserPrivacyActivity;
import com.pelrofen.camcard.provider.CamCardContract.Accounts;
import com.pelrofen.camcard.provider.CamCardDatabaseHelper;
import com.pelrofen.camcard.provider.CamCardProvider;
import com.pelrofen.camcard.settings.UpdateDialogFragment;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.issocket.ISSocketAndroid;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.connection.IndustryList;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.Notification;
import com.pelrofen.tianshu.message.data.BaseMessage;
import com.pelrofen.tianshu.message.data.CorpCardShareMessage;
import com.pelrofen.tianshu.privacy.PrivacyInfo;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.service.ChannelService;
import android.text.TextUtils;
import com.pelrofen.webview.WebViewFragment;

import app.agreement.AgreementUtils;
import app.context.AppContextHolder;
import app.trace.TraceMessagePolicy;
import app.files.AndroidVersion;
import app.files.MessageUtil;
import connection.api.ConnectionApi;
import com.pelrofen.crypto.CryptoUtil;
import eventlog.EventLogger;
import app.net.ShortUuid;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.tsapp.SEConnection;
import network.TianShuAdapter;
import app.address.ArticleClip;
import app.address.Notice;
import enterprise.search.EnterpriseSearchApi;
import app.wechat.WeChatApi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the ids, screen classes and login callbacks declared abstract below; other
 * code reaches the shared instance through getApplication() and casts it, as getMyContentFolder
 * does.
 */
public abstract class BcrApplication extends MultiDexApplication implements AppHost,
    ActivityActionListener, TianShuAPI.LoginListener {
    private static final String TAG = "BcrApplication";
    /**
     * Set in onCreate, so getApplication() returns null until the process's application has been
     * created.
     */
    private static Application application;
    /**
     * Filled from the raw config by initSandbox; onCreate falls back to the vender string resource
     * when the config gave none. login() sends it with each login.
     */
    public static String Vendor_Id;
    /**
     * The device id built or reloaded by createPhoneID (the stored "ID" preference); null until
     * initAfterAcceptPolicy has run.
     */
    public static String IMEI;
    /**
     * A random id generated once and kept in the "TS_CLIENT_ID" preference; login() sends it as
     * the device field and the web view receives it.
     */
    public static String TS_CLIENT_ID;
    /**
     * The value of getAppId(), set by createPhoneID and sent by login() as the app id.
     */
    public static String CLIENT_APP;

    /**
     * Server environment chosen by initSandbox: 0 selects the release endpoints, 1 the sandbox, 2
     * pre-release. initSocket, signatureCheck, isSecretary and the TianShu adapter all read it, so
     * it must be set before them.
     */
    public static int sAPI_TYPE;
    /**
     * File names under the app's bcrlib folder that removeOldBinaries deletes.
     */
    private static final String STRING_BCR_TEMPLATE_FILE = "/Template_ChsEng.dat";
    private static final String STRING_BCRENGINE_FILE = "/libscr-bcr.so";

    public String mCurrentFeatureVcfId = null;
    /**
     * Comma-separated display names of the recognition languages switched on by
     * setDefaultRecognizedLanguage; null until that method runs.
     */
    protected static String mDefLang;
    private boolean mSdMounted = true;
    /**
     * Becomes true once the policy step ends, either in initAfterAcceptPolicy or when mHandler
     * opens the privacy screen.
     */
    protected boolean hasCheckedPolicy = false;

    /**
     * Server versions written by the checkPolicy thread before it posts FLAG_SHOW_PRIVACY, and
     * read by mHandler to fill the privacy screen's extras.
     */
    private String ccAgreementVersion;
    private String ccPrivacyVersion;

    /**
     * Uploads raw feature data with a new callback; the returned callback's id is its key in
     * mTasks.
     */
    public static FeatureTaskCallback postFeature(byte[] data) {
    	return postFeature(data, null);
    }

    /**
     * Reuses the given callback or makes a new one, starts the upload thread with the data flagged
     * as not read from a file, and registers the callback under its id so getTaskLock can hand it
     * back. Returns null when any step throws.
     */
    public static FeatureTaskCallback postFeature(byte[] data, FeatureTaskCallback callback) {
        try {
            if (callback == null) callback = new FeatureTaskCallback();
            new FeatureUploadThread(data, false, callback).start();
            mTasks.put(callback.id, callback);
            return callback;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static FeatureTaskCallback postFeature(byte[] data, String email, String phone) {
    	return postFeature(data, email, phone, null);
    }
	    
    /**
     * Same as the two-argument form, with an email and phone passed on to the upload thread; a
     * null callback is replaced by a new one.
     */
    public static FeatureTaskCallback postFeature(byte[] data, String email, String phone, FeatureTaskCallback callback) {
	    try {
			FeatureTaskCallback f = callback != null ? callback : new FeatureTaskCallback();
			new FeatureUploadThread(data, false, f, email, phone).start();
			mTasks.put(f.id, f);
			return f;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
    	return null;
    }
    
    /**
     * Reads a whole file into memory and uploads it with the file flag set. FileCryptUtil supplies
     * both the size and the input stream, and the array is sized from that size cast to int. Any
     * failure, including a file shorter than reported, is caught and gives null.
     */
    static FeatureTaskCallback postFeature(String filepath) {
    	try {

            FeatureTaskCallback f = new FeatureTaskCallback();
	    File file = new File(filepath);
	    int length = (int) FileCryptUtil.getSizeOfFile(filepath);
	    int readBytes = 0;
	    byte[] data = new byte[length];
        InputStream is = FileCryptUtil.getCorrectInputStream(file);
        try {
		CardUtils.debug(TAG, "read begin()");
    	// read may return fewer bytes than asked, so it loops until the array is full: for a
    	// 5000-byte file a first read of 4096 leaves 904 for the next call.
    	while (readBytes < length) {
    	    int read = is.read(data, readBytes, length-readBytes);
    	    // A stream that ends before the expected size raises IOException, which the outer
    	    // catch turns into a null result, so no truncated data is uploaded.
    	    if (read == -1) {
    	        throw new IOException("stream ended before " + length + " bytes");
    	    }
    	    readBytes += read;
            CardUtils.debug(TAG, "read bytes " + read);
    	}
        } finally {
    	// Closing in finally releases the stream even when a read fails.
    	is.close();
        }
		CardUtils.debug(TAG, "read finish()");
    	new FeatureUploadThread(data, true, f).start();
    	mTasks.put(f.id, f);
    	return f;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    
    /**
     * Pending upload callbacks keyed by callback id; each postFeature call adds one and
     * getTaskLock takes it out.
     */
    static HashMap<Long, FeatureTaskCallback> mTasks = new HashMap<Long, FeatureTaskCallback>();
    
    /**
     * Removes and returns the callback for id, so a second call with the same id, or an unknown
     * id, gives null.
     */
    static FeatureTaskCallback getTaskLock(long id) {
    	return mTasks.remove(id);
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Reset to true on every onCreate; the static setter lets other screens turn it off for the
     * rest of the process.
     */
    private static boolean mIsAppUpdateShow = true;

    public static boolean getAppUpdateShow() {
        return mIsAppUpdateShow;
    }

    public static void setAppUpdateShow(boolean mIsAppUpdateShow) {
        BcrApplication.mIsAppUpdateShow = mIsAppUpdateShow;
    }

    public static String getDefLang() {
        return mDefLang;
    }

    /**
     * Returns the current user's profile folder, CARD_FOLDER + uid + "/.CamCard_Profile", creating
     * it when missing. app must be a BcrApplication and an account row must exist, because the uid
     * is read from the account state.
     */
    public static String getMyContentFolder(Application app) {
        BcrApplication bcr = (BcrApplication) app;
        AccountState state = bcr.getCurrentAccount();
        String uid = state.getUid();
        File f = new File(Const.CARD_FOLDER + uid + "/.CamCard_Profile");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    /**
     * Takes a logger before logging is configured; initEnvironment replaces it after Log4A.init so
     * later messages use those settings.
     */
    public BcrApplication() {
        logger = Log4A.getLogger(TAG);
    }

    static Logger logger;

    public static int getAPIType() {
        return sAPI_TYPE;
    }

    /** Accounts related members **/
    public static AccountState mAccountState;
    /**
     * Snapshot of one row of the accounts table, cached in the static mAccountState by
     * updateCurrentAccount. pwd holds the stored form that login() decrypts with the email;
     * setState changes only this copy, while updateCurrentAccountState writes the provider.
     */
    public static class AccountState {
        long id;
        String uid;
        int state;
        String email;
        String pwd;

        public AccountState(long id, String uid, String email, String pwd, int state) {
            this.id = id;
            this.uid = uid;
            this.state = state;
            this.email = email;
            this.pwd = pwd;
        }

        public long getId() {
            return id;
        }

        public String getUid() {
            return uid;
        }

        public String getEmail() {
            return email;
        }

        public String getPwd() {
            return pwd;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Loads the account if none is cached and returns its row id, or -1 when the table has no
     * current account.
     */
    public long getCurrentAccountId() {
        getCurrentAccount();
        if (mAccountState != null) {
            return mAccountState.id;
        }
        return -1;
    }
    
    /**
     * Queries the provider only while nothing is cached; code that changes the accounts table must
     * call updateCurrentAccount for the change to show here.
     */
    public AccountState getCurrentAccount() {
    	 if (mAccountState == null) {
    		 updateCurrentAccount();
    	 }
    	 return mAccountState;
    }

    /**
     * Rebuilds the cache from the accounts table. It first takes a row with account_state above 0;
     * only when none exists does it fall back to a row with account_state -1; otherwise the cache
     * stays null. For example, rows with states 0 and -1 give the -1 row, and rows with states 2
     * and -1 give the state 2 row. With several matching rows the first one returned wins, as no
     * sort order is given.
     */
    public AccountState updateCurrentAccount() {
        // Cleared first, so a failed or empty query leaves no stale account behind.
        mAccountState = null;
        ContentResolver cr = getContentResolver();
        Uri uri = Accounts.CONTENT_URI;
        String[] projection = new String[]{
                "_id", "account_state",
                "account_uid", "account_name", "account_pwd"
        };
        String selection = "account_state>0";
        Cursor c = cr.query(uri, projection, selection, null, null);
        if (c != null) {
            CardUtils.debug(TAG, "updateCurrentAccount() 1 if (c != null) {");
            if (c.moveToNext()) {
                long id = c.getLong(0);
                final int state = c.getInt(1);
                final String uid = c.getString(2);
                final String email = c.getString(3);
                final String pwd = c.getString(4);
                CardUtils.debug(TAG, "updateCurrentAccount() id " + id);
                mAccountState = new AccountState(id, uid, email, pwd, state);
            }
            c.close();
        }
        if (mAccountState == null) {
            selection = "account_state=-1";
            c = cr.query(uri, projection, selection, null, null);
            CardUtils.debug(TAG, "updateCurrentAccount() 2 if (c != null) {");
            if (c != null) {
                if (c.moveToNext()) {
                    long id = c.getLong(0);
                    final int state = c.getInt(1);
                    final String uid = c.getString(2);
                    final String email = c.getString(3);
                    final String pwd = c.getString(4);
                    CardUtils.debug(TAG, "updateCurrentAccount() mAccountState==null id " + id);
                    mAccountState = new AccountState(id, uid, email, pwd, state);
                }
                c.close();
            }
        }
        if (mAccountState == null) {
            CardUtils.debug(TAG, "updateCurrentAccount() mAccountState == null");
        } else {
            CardUtils.debug(TAG, "updateCurrentAccount() mAccountState != null " + mAccountState.getId());
        }
        return mAccountState;
    }

	/**
	 * Writes the new state to the row and then reloads the cache, which may now pick another row:
	 * setting the only positive row to 0 makes the cache fall back to a -1 row, or to null.
	 */
	public void updateCurrentAccountState(long id, int state) {
		Uri uri = ContentUris.withAppendedId(Accounts.CONTENT_URI, id);
		ContentValues values = new ContentValues();
		values.put("account_state", state);
		getContentResolver().update(uri, values, null, null);
		updateCurrentAccount();
	}

    /**
     * Drops the cached type labels so they are rebuilt for a possibly changed locale. When the
     * cloud check applies, a thread stamps "add_and_send" with the current time and sets
     * isCloudInit, which stops initWrok from stamping it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CardUtils.clearTypeLabels();
        new Thread(new Runnable() {
        	
        	public void run() {
        		if (isCloudCheckAvailable()) {
	                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BcrApplication.this);
	        		pref.edit().putLong("add_and_send", System.currentTimeMillis()).commit();
	        		isCloudInit = true;
        		}
        	}
        }).start();
    }

    /**
     * Supplied by each product subclass; getAppId feeds CLIENT_APP, the TianShu adapter and the
     * web view device info.
     */
    public abstract String getAppId();
    public abstract Class getCaptureConfrimClass();
    public abstract Class getMainClass();
    public abstract Class getClientInfoClass();
    public abstract Class getSysCameraActivityClass();
    public abstract String getPackageID(); 
    public abstract Fragment getLoginFragment();
    @Override
    public abstract String getWeiXinAPPID();
    
    /**
     * what codes handled by mHandler: open the privacy screen, or go on with
     * initAfterAcceptPolicy.
     */
    public static final int FLAG_SHOW_PRIVACY = 0x221;
    public static final int FLAG_CONTINUE_PROCESS = 0x222;

    /**
     * Decides whether the agreement and privacy versions must be checked with the server. A check
     * happens when either local version is empty or AgreementUtils.needUpdate reports one due for
     * today; otherwise, or for users AgreementUtils does not count as Chinese, initialisation goes
     * on at once on the calling thread.
     */
    protected void checkPolicy() {

        // Today as yyyyMMdd, the day key passed to needUpdate and stored by saveUpdate.
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (TextUtils.isEmpty(AgreementUtils.getLocalAgreementVersion(this)) || TextUtils.isEmpty(AgreementUtils.getLocalPrivacyVersion(this)) || AgreementUtils.needUpdate(date, this)) {
            if (AgreementUtils.isChineseUser()) {
                // The query is a network call, so it runs on its own thread and reports back only
                // through mHandler messages, which run on the thread that created the handler.
                new Thread() {
                    public void run() {
                        try {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BcrApplication.this);
                            String id = pref.getString("ID", null);
                            PrivacyInfo privacy = TianShuAPI.queryPrivacyVersion(id, "", 1, AgreementUtils.client, CLIENT_APP, TS_CLIENT_ID);
                            // A failed or empty response, or any exception, sends
                            // FLAG_CONTINUE_PROCESS, so start-up never waits on the server; only a
                            // good response records today with saveUpdate.
                            if (privacy != null && privacy.ret == 0 && privacy.data != null) {
                                AgreementUtils.saveUpdate(date, BcrApplication.this);
                                String argeement_ver = AgreementUtils.getLocalAgreementVersion(BcrApplication.this);
                                String privacy_ver = AgreementUtils.getLocalPrivacyVersion(BcrApplication.this);
                                if (!TextUtils.isEmpty(privacy.data.argeement_ver) && !TextUtils.isEmpty(privacy.data.privacy_ver)) {
                                    // Local and server versions equal means there is nothing new
                                    // to accept; the server sending either version empty also
                                    // continues. Otherwise the new versions are kept for the
                                    // privacy screen.
                                    if (argeement_ver.equals(privacy.data.argeement_ver) && privacy_ver.equals(privacy.data.privacy_ver)) {
                                        mHandler.sendEmptyMessage(FLAG_CONTINUE_PROCESS);
                                    } else {
                                        Message msg = new Message();
                                        // Written before sendMessage so the handler sees these
                                        // versions when it builds the intent.
                                        ccAgreementVersion = privacy.data.argeement_ver;
                                        ccPrivacyVersion = privacy.data.privacy_ver;
                                        msg.what = FLAG_SHOW_PRIVACY;
                                        mHandler.sendMessage(msg);
                                    }
                                } else {
                                    mHandler.sendEmptyMessage(FLAG_CONTINUE_PROCESS);
                                }
                            } else {
                                mHandler.sendEmptyMessage(FLAG_CONTINUE_PROCESS);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(FLAG_CONTINUE_PROCESS);
                        }
                    }
                }.start();
            } else {
                initAfterAcceptPolicy();
            }
        } else {
            initAfterAcceptPolicy();
        }
    }

    /**
     * Completes start-up once the policy step is over. createPhoneID must run first: the search
     * API takes the IMEI it sets and the web view the TS_CLIENT_ID. A failing WeChat setup is only
     * logged, so the web view still gets its device info.
     */
    public void initAfterAcceptPolicy() {
        hasCheckedPolicy = true;
        createPhoneID();
        EnterpriseSearchApi.getInstance().init(BcrApplication.IMEI);
        // Registers for connectivity changes; onTerminate unregisters the receiver.
        registerConnectListener();
        try {
            WeChatApi.initInstance(this, getWeiXinAPPID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebViewFragment.setDeviceInfo(sConfig.getVenderID(), getAppId(), TS_CLIENT_ID);
    }

    /**
     * Order matters: initEnvironment sets sAPI_TYPE and Vendor_Id before signatureCheck and
     * initSocket read them. The subclass calls checkPolicy at the end of its onCreate, because it
     * may start the rest of initialisation.
     */
    @Override
    public void onCreate() {
        // Class.forName initialises AsyncTask on this, the main, thread before the rest of
        // start-up; a failure to load it is ignored.
        preloadAsyncTask();
        super.onCreate();
        application = this;
        AppContextHolder.initApplication(getApplication());
        mIsAppUpdateShow = true;
        CamCardDatabaseHelper.Init(this);
        initEnvironment();
        signatureCheck();

        // 检查AES密钥
        CryptoUtil.AESCheck();
		// initSandbox reads Vendor_Id from the raw config; when that failed or gave null, the
		// vender string resource is used.
		if (Vendor_Id == null) {
			Vendor_Id = this.getString(R.string.vender);
		}
		CharSequence versionName = this.getString(R.string.versionName);
		logger.error("Start " + getApplicationInfo().packageName + "(" + android.os.Process.myPid() + ")" + "\t" + versionName);
		logger.error("Device:" + Build.DEVICE
				+ "\tModel:" + Build.MODEL
				+ "\tAndroid:" + Build.VERSION.SDK_INT
				+ "\tVender:" + Vendor_Id);

		// From here on, uncaught exceptions on threads without their own handler go to
		// CrashHandler, which is given the report address and subject resources.
		Thread.setDefaultUncaughtExceptionHandler(
				new CrashHandler(
				this.getString(R.string.bcr_error_report_email),
				this.getString(R.string.bcr_error_report_subject), this));

        LogAgent.Init(this, null);
        // A new random salt on each start of the process.
        LogAgent.setsAppSalt(ShortUuid.gen());
        initSocket();
    }

    /**
     * Gives ISSocket a cache file and the domain lookup address for sAPI_TYPE; any value other
     * than 1 or 2 uses the release address, the same as 0.
     */
    private void initSocket() {
        String socketFile = new File(getApplication().getCacheDir(), "socket-dsn.cfg").getAbsolutePath();
        String dsn = sAPI_TYPE == 0 ? "https://api.service.example/api/domain"
                : sAPI_TYPE == 1 ? "https://api-sandbox.service.example/api/domain"
                : sAPI_TYPE == 2 ? "https://api-pre.service.example/api/domain" : "https://api.service.example/api/domain";
        ISSocketAndroid.initISSocketSettings(socketFile, dsn);
    }

    private void preloadAsyncTask() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }

    /**
     * True only when the config enables the cloud check and the user looks Chinese: a SIM country
     * code containing "cn", or, with no SIM country, a default language starting with "zh". For
     * example SIM "us" with a Chinese locale gives false, and no SIM with a "zh" locale gives
     * true.
     */
    public boolean isCloudCheckAvailable() {
        if (!sConfig.isCloudAvailable()) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm.getSimCountryIso();
        if (!android.text.TextUtils.isEmpty(code) && code.contains("cn")) {
            return true;
        } else if (android.text.TextUtils.isEmpty(code)) {
            return Locale.getDefault().getLanguage().startsWith("zh");
        }
        return false;
    }

    public boolean isNeedCheckSoRecognize() {
        return sConfig.needCheckSoRecognizeFeature();
    }

    public abstract boolean isCanUseScanner();

    /**
     * Turns on recognition languages for the device's language and builds mDefLang. English is
     * always named first in mDefLang, but its preference is set only when the language is "en";
     * Chinese sets both the simplified and the traditional key. Keys are only set to true, never
     * cleared, and a language with no branch (for example "ru") writes nothing and leaves mDefLang
     * as English alone.
     */
    protected void setDefaultRecognizedLanguage() {
        Locale locale = Locale.getDefault();
        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.setting_language_english));

        if (locale != null) {
            String language = locale.getLanguage();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = preferences.edit();
            if (language != null) {
                logger.debug(language);
                Locale english_mLocale = Locale.ENGLISH;
                // A Locale constant's toString() is the bare language code ("en", "zh", "ja" and
                // so on), compared with the device's code; country is ignored, so zh_TW also takes
                // the Chinese branch.
                if (english_mLocale.toString().equals(language)) {
                    logger.debug("default language is english " + english_mLocale);
                    edit.putBoolean(Const.SETTING_REG_LANGS[0], true).commit(); // English
                                                                                        // launage
                } else {
                    Locale chinese_mLocale = Locale.CHINESE;
                    if (chinese_mLocale.toString().equals(language)) {
                        logger.debug("default language is Chinese " + chinese_mLocale);
                        edit.putBoolean(Const.SETTING_REG_LANGS[1], true).commit(); // Chinese
                                                                                            // Simple
                                                                                            // launage
                        edit.putBoolean(Const.SETTING_REG_LANGS[2], true).commit(); // Chinese
                                                                                            // Traditional
                                                                                            // launage
                        sb.append(", " + getString(R.string.setting_language_chinese_simple));
                        sb.append(", " + getString(R.string.setting_language_chinese_traditional));
                    } else if (Locale.JAPANESE.toString().equals(language)) {
                        logger.debug("default language is japanese");
                        edit.putBoolean(Const.SETTING_REG_LANGS[3], true).commit(); // japanese
                                                                                            // launage
                        sb.append(", " + getString(R.string.setting_language_japanese));
                    } else if (Locale.KOREAN.toString().equals(language)) {
                        logger.debug("default language is korean");
                        edit.putBoolean(Const.SETTING_REG_LANGS[4], true).commit(); // Korean
                                                                                            // launage
                        sb.append(", " + getString(R.string.setting_language_korean));
                    } else if (Locale.FRENCH.toString().equals(language)) {
                        edit.putBoolean(Const.SETTING_REG_LANGS[5], true).commit(); // French
                                                                                            // launage
                        sb.append(", " + getString(R.string.setting_language_french));
                    } else if (Locale.GERMAN.toString().equals(language)) {
                        // The indexes into SETTING_REG_LANGS do not follow branch order (German is
                        // 8, Spanish 6), so each branch must keep its own index.
                        edit.putBoolean(Const.SETTING_REG_LANGS[8], true).commit(); // German
                                                                                            // launage
                        sb.append(", " + getString(R.string.setting_language_german));
                    } else if (Locale.ITALIAN.toString().equals(language)) {
                        edit.putBoolean(Const.SETTING_REG_LANGS[9], true).commit(); // Italian
                                                                                            // launage
                        sb.append(", " + getString(R.string.setting_language_italian));
                    } else if ("es".equals(language)) {
                        edit.putBoolean(Const.SETTING_REG_LANGS[6], true).commit(); // Spanish
                                                                                            // launage
                        sb.append(", " + getString(R.string.setting_language_spanish));
                    } else if ("pt".equals(language)) {
                        edit.putBoolean(Const.SETTING_REG_LANGS[7], true).commit(); // Portuguese
                                                                                            // launage
                        sb.append(", " + getString(R.string.setting_language_portuguese));
                    } else if ("nl".equals(language)) {
                        edit.putBoolean(Const.SETTING_REG_LANGS[10], true).commit(); // dutch
                                                                                            // language
                        sb.append(", " + getString(R.string.setting_language_dutch));
                    } else if ("nb".equals(language)) {
                        // Only "nb" matches here; a device reporting the code "no" takes no
                        // branch.
                        edit.putBoolean(Const.SETTING_REG_LANGS[17], true).commit(); // norwegian
                                                                                            // language
                        sb.append(", " + getString(R.string.setting_language_norwegian));
                    } else if ("sv".equals(language)) {
                        edit.putBoolean(Const.SETTING_REG_LANGS[14], true).commit(); // swedish
                                                                                            // language
                        sb.append(", " + getString(R.string.setting_language_swedish));
                    } else if ("da".equals(language)) {
                        edit.putBoolean(Const.SETTING_REG_LANGS[16], true).commit(); // danish
                                                                                            // language
                        sb.append(", " + getString(R.string.setting_language_danish));
                    } else if ("fi".equals(language)) {
                        edit.putBoolean(Const.SETTING_REG_LANGS[15], true).commit(); // finnish
                                                                                            // language
                        sb.append(", " + getString(R.string.setting_language_finnish));
                    }
                }
                // Example: on a French device the result is the English name, a comma and the
                // French name, both taken from string resources.
                mDefLang = sb.toString();
            } else {
                logger.debug("language is null");
            }
        } else {
            logger.debug("mLocale is null");
        }
    }

    /**
     * Sets CLIENT_APP, IMEI and TS_CLIENT_ID. The device id is built only on the first run and
     * stored as the "ID" preference together with "install_time"; later runs reuse it, so it stays
     * the same across restarts. TS_CLIENT_ID is likewise a random id made once and persisted.
     */
    void createPhoneID() {
        CLIENT_APP = getAppId();
        logger.info(CLIENT_APP);
        
        PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        IMEI = null;
        String phone = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        phone = preferences.getString("ID", null);
        if (phone == null) {
            long t = System.currentTimeMillis();
            String sn = null;
            String snt = null;
            // sn starts null, so this branch always runs: it reads the ro.serialno system property
            // through reflection, and any failure leaves sn null.
            if (android.text.TextUtils.isEmpty(sn) || isZeros(sn)) {
                logger.error("getDeviceId is null");
                snt = "SN-";
                try {  
                    Class c = Class.forName("android.os.SystemProperties");  
                    Method get = c.getMethod("get", String.class);  
                    sn = (String) get.invoke(c, "ro.serialno");  
                } catch (Exception e) {  

                }  
            }

            // Fallback order: serial number, then ANDROID_ID, then a random ShortUuid. snt is
            // "SN-" only while the serial is used and "AID-" after that, so a serial "ABC123"
            // yields "SN-ABC123" and the random fallback also carries "AID-".
            if (android.text.TextUtils.isEmpty(sn)) {
                logger.error("serialno is null");
                snt = "AID-";
                sn = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (android.text.TextUtils.isEmpty(sn)) {
                logger.error("android_id is null");
                sn = ShortUuid.gen();
            }

            if (snt != null) {
                sn = snt + sn;
            }
            phone = sn;
            logger.info("phone:" + phone);
            // install_time is the first-run day as yyyyMMdd, written together with the id.
            String today = DateFormat.format("yyyyMMdd", t).toString();
            preferences.edit().putString("ID", phone).putString("install_time", today).commit();
        }
        // IMEI is cleared above, so this always copies the stored or new id.
        if (IMEI == null) {
            IMEI = phone;
        }
        String ts_client_id = preferences.getString("TS_CLIENT_ID", null);
        if (ts_client_id == null) {
            ts_client_id = ShortUuid.gen();
            preferences.edit().putString("TS_CLIENT_ID", ts_client_id).commit();
        }
        TS_CLIENT_ID = ts_client_id;
    }

    /**
     * True for null, or for more than ten '0' characters anywhere in the string, adjacent or not:
     * "000000000001" (eleven zeros) is true, "0000000000" (ten) is false.
     */
    boolean isZeros(String sn) {
        if (sn == null) {
            return true;
        }
        char[] cs = sn.toCharArray();
        int z = 0;
        for (char c : cs) {
            if (c == '0') {
                z++;
            }
        }
        return z > 10;
    }

    /**
     * Builds the daily usage record and returns its exported file, or null. The first call ever
     * only stores "last_report_time" and returns null; afterwards null is returned until a day has
     * passed since that stored time. The record is a run of key/value pairs, each written with
     * EventLogger.intToByte: 103 is 1 when logged in, 104 is 0, 106 is 1 when a card holder
     * password is set, and 114 is the count of device accounts outside a fixed name list.
     */
    protected File loadLog(long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long current_time = System.currentTimeMillis();
        long last_report_time = pref.getLong("last_report_time", -1);
        if (last_report_time == -1) {
            last_report_time = current_time;
            pref.edit().putLong("last_report_time", current_time).commit();
        }
        long time2 = current_time - last_report_time;
        CardUtils.debug(TAG, "current_time - time-->" + time2);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        if (time2 < 24 * 60 * 60 * 1000) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(os);
        try {
            out.write(EventLogger.intToByte(103));
            out.write(EventLogger.intToByte(CardUtils.isAccountLogOut(this) ? 0 : 1));
            out.write(EventLogger.intToByte(104));
            out.write(EventLogger.intToByte(0));
            final String sPre = pref.getString("cardHolder_Password", null);
            out.write(EventLogger.intToByte(106));
            out.write(EventLogger.intToByte(!android.text.TextUtils.isEmpty(sPre) ? 1 : 0));
            AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = am.getAccounts();
            int count = 0;
            for (int i = 0; i < accounts.length; i++) {
                final String name = accounts[i].name;
                if (!name.equals("Weather")
                        && !name.equals("Stocks")
                        && !name.equals("News")
                        && !name.contains("TouchDown")
                        && !name.equals("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT")) {
                    count++;
                }
            }
            out.write(EventLogger.intToByte(114));
            out.write(EventLogger.intToByte(count));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = os.toByteArray();
        // exportZip gives the saved path; null means nothing was exported, and report() then goes
        // ahead without a file.
        String savePath = EventLogger.exportZip(getApplicationContext(), data);
        if (savePath == null) {
            return null;
        }
        File log = new File(savePath);
        return log;
    }
    
    /**
     * Shows a dialog with title as its text only while an activity is current; the ShowMessageTask
     * runs later on mHandler's thread, where UI work is allowed.
     */
    public void showMessage(String title, Intent intent) {
    	Activity context = mCurrentActivity;
    	if (context != null) {
    		mHandler.post(new ShowMessageTask(this, title, intent));
    	}
    }

    @Override
    public abstract String getBMapKey();
    @Override
    public abstract String getGAId();

    /**
     * Called as an activity becomes active. Incrementing first means the first activity sees 1 in
     * resumeService, which cancels a pending stop and starts MessageService.
     */
    @Override
    public int increaseActivities() {
        ++mActiveActivities;
        resumeService();
        return mActiveActivities;
    }

    /**
     * When the count drops below 1, stopping the services is scheduled rather than done at once.
     */
    @Override
    public int decreaseActivities() {
        --mActiveActivities;
        CardUtils.info(TAG, "decreaseActivities mActiveActivities=" + mActiveActivities);
        if (mActiveActivities < 1) {
            stopService();
        }
        return mActiveActivities;
    }

    /**
     * The stop runnable is made once and reused so resumeService can cancel it with
     * removeCallbacks. It runs 10 seconds later and stops the message service and both sync
     * services; an activity becoming active within that time cancels it.
     */
    public void stopService() {
        CardUtils.info(TAG, "stopService");
        if (mAction == null) {
            mAction = new Runnable() {
                public void run() {
                    stopService(new Intent(getApplicationContext(), MessageService.class));
                    stopService(new Intent(getApplicationContext(), CorpSyncService.class));
                    stopService(new Intent(getApplicationContext(), VcfSyncOptionService.class));
                }
            };
        }
        final int delay = 10000;
        mHandler.postDelayed(mAction, delay);
    }

    /**
     * Acts only when exactly one activity is active, so further activities do not restart the
     * service.
     */
    public void resumeService() {
        CardUtils.debug(TAG, "resumeService mActiveActivities==" + mActiveActivities);
        if (mActiveActivities == 1) {
            mHandler.removeCallbacks(mAction);
            ServiceStarter.safeStartService(this, new Intent(this,
                    MessageService.class));
        }
    }

    /**
     * True when onActivityAction has not set a current activity, or code 3 has cleared it.
     */
    @Override
    public boolean isRunInBackground() {
        return mCurrentActivity == null ? true : false;
    }
    
    ConnectiveReceiver mReceiver;

    /**
     * Called from initAfterAcceptPolicy; the receiver then stays registered for the process.
     */
    private void registerConnectListener() {
        IntentFilter filter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new ConnectiveReceiver();
        registerReceiver(mReceiver, filter);
    }

    /**
     * registerConnectListener must have run first, since unregisterReceiver rejects a receiver
     * that was never registered.
     */
    private void unregisterConnectListener() {
        unregisterReceiver(mReceiver);
    }

    /**
     * Android calls onTerminate only in emulated processes, so this cleanup does not run when a
     * real device ends the process.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterConnectListener();
        onDestroyBcrEngine();
        EventLogger.print(107);
        CamCardProvider.closeDataBase(true);
        Log4A.close();
    }

    private void onDestroyBcrEngine() {
        BCREngine.ReleaseEnigne();
    }

    /**
     * The Message sent for each POP notification in addNoti, telling the screen that set it that
     * mNotifications has a new entry.
     */
    public void setCurrentActiveMsg(Message msg) {
        mActiveMessage = msg;
    }

    Message mActiveMessage;
    /** Notifications **/
    List<Notification> mNotifications = new ArrayList<Notification>();

    public abstract void onLogout();

    @Override
    public abstract void onLogin(LoginInfo info);

    public abstract void onError(int err);

    public abstract void onReceiveMessage(BaseMessage msg);

    /**
     * The API reports fatal errors through this listener method; they reach the subclass's onError
     * with the same code.
     */
    @Override
    public void onFatalError(int err) {
        onError(err);
    }

    /**
     * Filled from the raw config by initSandbox; its getters (vendor, cloud flag, feature flags)
     * reflect the config only after initEnvironment.
     */
    ConfigReader sConfig = new ConfigReader();

    /**
     * Loads the raw config, then lets marker files on external storage override its API type:
     * IS_CCE_API gives 0, IS_CCE_SANDBOX 1, IS_CCE_PRERELEASE 2, checked in that order so, with
     * several present, the first wins. When reading the config throws before its type is read, the
     * result is 1 and the marker files are not checked.
     */
    private int initSandbox() {
        int apiType = 1;
        try {
            sConfig.init(getResources().openRawResource(R.raw.config));

            Vendor_Id = sConfig.getVenderID();
            apiType = sConfig.getApiType();

            if (fileExist("/sdcard/IS_CCE_API")) {
                return 0;
            } else if (fileExist("/sdcard/IS_CCE_SANDBOX")) {
                return 1;
            } else if (fileExist("/sdcard/IS_CCE_PRERELEASE")) {
                return 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiType;
    }

    boolean fileExist(String file) {
        File f = new File(file);
        return f.exists();
    }

    /**
     * Order: the directory constants come before the log path, the logger is recreated after
     * Log4A.init so it uses the new settings, and sAPI_TYPE is set before the adapter that
     * receives it.
     */
    void initEnvironment() {

        Const.initCCDir(this);
        initProperties();
        logger = Log4A.getLogger(TAG);
        sAPI_TYPE = initSandbox();

        // This application is handed to TianShuAPI as its LoginListener, so login events and fatal
        // errors come back to onLogin and onFatalError; sAPI_TYPE selects the server environment
        // there too.
        TianShuAPI.setAdapter(new TianShuAdapter(getAppId()), "1.1", this, sAPI_TYPE);
    }

    /**
     * Configures Log4A at debug level with 10M files. Logs go to a folder under CARD_FOLDER when
     * the read-storage permission is granted, otherwise to files/log-private inside the app's data
     * folder.
     */
    void initProperties() {
        String CARD_LOG_DIR = null;
        CARD_LOG_DIR = Const.CARD_FOLDER + "log-" + getPackageName();
        int check = ContextCompat.checkSelfPermission(this,
                AndroidVersion.getReadStoragePermission());
        if (check != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            CARD_LOG_DIR = "/data/data/" + getPackageName() + "/files/log-private";
        }

        Properties p = new Properties();
        p.put("log4a.level", "debug");
        p.put("log4a.appender.file.maxsize", "10M");
        p.put("log4a.appender.file.dir", CARD_LOG_DIR);

        Log4A.init(p);

    }

    /**
     * Deletes both bcrlib files, but only when both exist; a lone file is left. Errors are ignored
     * and the result is always null.
     */
    private String removeOldBinaries() {
    
        try {
            final String bcrdir = getFilesDir().getParent() + "/bcrlib";
            File t = new File(bcrdir + STRING_BCR_TEMPLATE_FILE);
            File a = new File(bcrdir + STRING_BCRENGINE_FILE);
            if (t.exists() && a.exists()) {
                t.delete();
                a.delete();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Compares each signing certificate, as its hex character string, with one built-in value. No
     * match marks the build as not released: mIsReleased turns false, getAppVersion adds
     * "_TESTING" and a toast says so. A non-zero sAPI_TYPE adds a toast naming sandbox for 1 and
     * pre-release otherwise. A missing package info is ignored and leaves mIsReleased true.
     */
    void signatureCheck() {
        try {
            Log.e(TAG, "Pkg " + getPackageName());
            // From API 33 the flag must be passed through PackageInfoFlags; older versions take
            // the int overload.
            PackageInfo f = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNATURES))
                    : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = f.signatures;
            boolean renren = false;
            for (Signature s : signatures) {
                String c = s.toCharsString();
                if (c.equals("3082027f308201e8a00302010202044b453cfa300d06092a864886f70d0101050500308182310b300906035504061302434e3111300f060355040813085368616e676861693111300f060355040713085368616e6768616931173015060355040a130e7777772e696e747369672e636f6d31233021060355040b131a496e7453696720496e666f726d6174696f6e20436f2e2c4c7464310f300d06035504031306496e745369673020170d3130303130373031343633345a180f32303634313031303031343633345a308182310b300906035504061302434e3111300f060355040813085368616e676861693111300f060355040713085368616e6768616931173015060355040a130e7777772e696e747369672e636f6d31233021060355040b131a496e7453696720496e666f726d6174696f6e20436f2e2c4c7464310f300d06035504031306496e7453696730819f300d06092a864886f70d010101050003818d0030818902818100bcc82faffd9f1be5c47a2a31e974be2764af60673e3dc752af4232a9bc0887d7aec018038d4ea2b2eddd7c508cdc758656e07202ac09087f517704bc7f1442f224aeb73cdbc3becb4d81134334ad70eda250a5d3e73f6389c3a119aad271e0f792e1d93bc75cbd95fb7a4a3cb413fa01e0c18511782927677a6947e4395607b70203010001300d06092a864886f70d0101050500038181002a4889723a273527b0e4a05ec0fd43c30723c0e5afb7c9ac0890b4fb4c45697462685709a96b51a0586d8c67f4b5e18d2896e1394fa829742a203bb22e289a1c82775a3611efa233e1e53699495897b01233dd72683d1692b1eb0d92193058da7d68f52776dbea0d447c6e91e091727c48b79e87d35d04365731f4bd45c86e89")) {
                    renren = true;
                    break;
                }
            }
            if (renren) {
            } else {
                mIsReleased = false;
                Toast.makeText(
                        this,
                        "You are using application" + getPackageName() + " of test version.",
                        Toast.LENGTH_LONG).show();
            }
            if (sAPI_TYPE != 0) {
                Toast.makeText(
                        this,
                        "You are using "
                                + (sAPI_TYPE == 1 ? "sandbox"
                                        : "pre-release") + " version!!!", Toast.LENGTH_LONG).show();
            }

        } catch (PackageManager.NameNotFoundException e) {

        }

    }

    public Activity getCurrentActivity() {
    	return mCurrentActivity;
    }
    
    /**
     * Set by onActivityAction code 2 and cleared by code 3; showMessage and ShowMessageTask build
     * their dialog on it.
     */
    public Activity mCurrentActivity;
    /**
     * The stop-services runnable; null until the first stopService call.
     */
    Runnable mAction;
    /**
     * Created while the application object is constructed on the main thread, so its messages and
     * posted runnables run on the main looper. Only the two policy codes are handled; runnables
     * posted to it (the service stop, message dialogs) do not pass through handleMessage.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Marks the policy step done and opens the privacy screen with the server
                // versions; NEW_TASK is required to start an activity from the application
                // context.
                case FLAG_SHOW_PRIVACY:
                    hasCheckedPolicy = true;
                    Intent intent = new Intent(BcrApplication.this, UserPrivacyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("VERSION_AGREEMENT", ccAgreementVersion);
                    intent.putExtra("VERSION_POLICY", ccPrivacyVersion);
                    startActivity(intent);
                    break;
                case FLAG_CONTINUE_PROCESS:
                    initAfterAcceptPolicy();
                    break;
            }
        }
    };

    /**
     * Number of active activities, changed only by increaseActivities and decreaseActivities.
     */
    int mActiveActivities = 0;

    /**
     * Code 2 makes the activity current and code 3 clears it; other codes are ignored.
     */
    @Override
    public void onActivityAction(Activity activity, int msg) {

        switch (msg) {
        case 2:
            mCurrentActivity = activity;
            break;
        case 3:
            mCurrentActivity = null;
            break;

        default:
            break;
        }
    }

    public boolean getSdCardStatus() {
        return mSdMounted;
    }

    public void setSdCardStatus(boolean mStat) {
        mSdMounted = mStat;
    }

    /**
     * Set by onConfigurationChanged after it stamps "add_and_send"; initWrok stamps the time
     * itself only while this is false.
     */
    boolean isCloudInit = false;

    /**
     * Runs the slow start-up steps in order on a new thread named "initWork": recognition and
     * scanner engines, folders, the HTTPS probe, login, reports and the industry list. showPrivacy
     * also triggers removal of the old engine files and, with privacyTime, is passed to report.
     */
    protected void initWrok(final boolean showPrivacy, final long privacyTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                {
                    BCREngine.initEngine(
                            getResources(),
                            R.raw.temp_apple,
                            R.raw.temp_boy,
                            R.raw.temp_cat,
                            R.raw.temp_adr,
                            R.raw.temp_py,
                            R.raw.temp_dog,
                            R.raw.temp_easy,
                            R.raw.temp_funny
                    );
                    ScannerEngine.initEngine(getApplicationContext(), null);
                    if (showPrivacy) {
                    	removeOldBinaries();
                    }
                    final File tmp = new File(Const.CARD_TMP_FOLDER);
                    if (!tmp.exists()) {
                        tmp.mkdirs();
                    }
                    final File note_folder = new File(Const.DIR_NOTE_RES);
                    if (!note_folder.exists()) {
                        note_folder.mkdirs();
                    }
                    // An empty .nomedia file in the note folder keeps media scanners from listing
                    // its files; a failure to create it is only logged.
                    final File note_nomedia = new File(Const.DIR_NOTE_RES + ".nomedia");
                    if (!note_nomedia.exists()) {
                        try {
                            note_nomedia.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    final File tmp_folder = new File(Const.DIR_TEMPLATE_TMP);
                    if (!tmp_folder.exists()) {
                        tmp_folder.mkdirs();
                    }

                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(BcrApplication.this);


                    if (!isCloudInit) {
                    	pref.edit().putLong("add_and_send", System.currentTimeMillis()).commit();
                    }

                    // HTTPS_HELL caches the result of a one-time HTTPS probe, -1 meaning not yet
                    // known. Any response, whatever its status, stores 0;
                    // SSLPeerUnverifiedException stores 1; any other failure stores nothing, so
                    // the probe runs again on the next start and SEConnection keeps its previous
                    // value.
                    int need_https = pref.getInt("HTTPS_HELL", -1);
                    if (need_https == -1) {
	                    HttpClient client = new DefaultHttpClient();
	                    try {
    	                    HttpGet get = new HttpGet("https://api.service.example");
    	                    HttpParams params = get.getParams();
    	                    final int NET_TIMEOUT = 2 * 1000;
    	                    // SO_TIMEOUT limits each wait for data to 2,000 ms.
    	                    params.setParameter(CoreConnectionPNames.SO_TIMEOUT, NET_TIMEOUT);

    	                    HttpResponse response = client.execute(get);
    	                    int code = response.getStatusLine().getStatusCode();
    	                    SEConnection.HTTPS_HELL = 0;
                            pref.edit().putInt("HTTPS_HELL", 0).commit();
    	                } catch (SSLPeerUnverifiedException e) {
    	                    e.printStackTrace();
                            pref.edit().putInt("HTTPS_HELL", 1).commit();
    	                    SEConnection.HTTPS_HELL = 1;
    	                } catch (Exception e) {
    	                } finally {
    	                    // Shutting down the connection manager frees the client's connections
    	                    // on every path.
    	                    client.getConnectionManager().shutdown();
    	                }
                    } else {
                        SEConnection.HTTPS_HELL = need_https;
                    }

                    CardUtils.checkRootDirectory(BcrApplication.this);

                    // login() returns quietly when there is no usable account, and MessageService
                    // then still starts; if login throws, the service is not started here.
                    try {
                        login();
                        ServiceStarter.safeStartService(BcrApplication.this, new Intent(
                                BcrApplication.this, MessageService.class));
                    } catch (TianShuException e) {
                        e.printStackTrace();
                        int code = e.getErrorCode();
                        // Error codes are folded into the three codes onError receives: the group
                        // of login failures listed first becomes 103, 911 stays 911, 290 becomes
                        // 105, and anything else is ignored.
                        switch (code) {
                        case 206:
                        case 275:
                        case 276:
                        case 262:
                        case 278:
                        case 103:
                            onError(103);
                            break;
                        case 911:
                            onError(911);
                            break;
                        case 290:
                            onError(105);
                            break;

                        default:
                            break;
                        }
                    }

                    // report
                    report(showPrivacy, privacyTime);
                    // Also retries a pending crash-log upload, as onNetWorkConnected does.
                    ReportLogActivity.checkUploadLog(BcrApplication.this);

                    // For release builds whose config marks new features, stores the first time
                    // this version ran under a key ending in the version name; a stored non-zero
                    // time is never overwritten.
                    if (mIsReleased && sConfig.hasNewFeatureInThisFeature()) {
                        long d = pref.getLong(
                                "KEY_USE_CURRENT_VERSION" + getString(R.string.versionName), 0);
                        if (d == 0) {
                            pref.edit()
                                    .putLong(
                                            "KEY_USE_CURRENT_VERSION"
                                                    + getString(R.string.versionName),
                                            System.currentTimeMillis()).commit();
                        }
                    }
                    // The remaining steps start only after a 6-second wait.
                    try {
                        Thread.sleep(1000 * 6);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Done once per install: the flag is set, then the CPU architecture is read.
                    if (!pref.getBoolean("KEY_TRACKER_DEVICE", false)) {
                        pref.edit().putBoolean("KEY_TRACKER_DEVICE", true).commit();
						CardUtils.getCpuArch();
                    }

                    // The industry list is downloaded when more than a day has passed since the
                    // last good download. The time is saved only for a response with code 0, so a
                    // failed or empty result is tried again on the next start; a first run, with
                    // time 0, always downloads.
                    long lastTime = pref.getLong("load_inudstry_list_time", 0);
                    long curTime = System.currentTimeMillis();
                    long offset = curTime - lastTime;
                    if (offset > DateUtils.DAY_IN_MILLIS) {
                        try {
                            IndustryList list = ConnectionApi.getInstance().downloadIndustryList();
                            if (list != null && list.code == 0) {
                                JSONObject object = list.toJSONObject();
                                CCEUtils.saveIndustryJson(getApplicationContext(), object.toString());
                                pref.edit().putLong("load_inudstry_list_time", System.currentTimeMillis()).commit();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                }
        }}, "initWork").start();
    }

    public abstract void cancelSystemNotificationWork(BaseMessage msg);

    public abstract void doSystemNotificationWork(BaseMessage msg);

    public abstract void jumpToScannerActivity(String isFrom);

    public abstract void jumpToGetScannnerWebView();
    
    public abstract void downLoadCompanyVcf(CorpCardShareMessage msg, MsgChannelMsg channel);
    
    /**
     * Sends the daily record from loadLog when a network is connected; f is null when no record
     * was due, and the report is still sent.
     */
    void report(boolean showPrivacy, long time) {
        File f = null;
        f = loadLog(time);
        CardUtils.debug(TAG, "log is null-->" + (f == null));
        if (CardUtils.isConnectOk(getApplicationContext())) {
            UpdateDialogFragment.report(getApplicationContext(), null, f, true);
        }
    }

    /** LOGIN */
    public void login() throws TianShuException {
        // Nothing happens without an account that has both an email and a uid, or when the stored
        // password cannot be decrypted or is empty.
        AccountState account = getCurrentAccount();
        if (account == null || !(account.getEmail() != null && account.getUid() != null)) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final String ts_username = account.getEmail();
        final String ts_user = ts_username;
        String ts_pwd = account.getPwd();
        String uid = account.getUid();
        try {
            // The stored password is decrypted with the email as key; any failure gives null,
            // which skips the login below without an error.
            ts_pwd = CryptoUtil.decrypt(ts_username, ts_pwd);
        } catch (Exception e) {
            ts_pwd = null;
        }
        final String info_phone = "Android-" + Build.MODEL;
        String ts_domain = ts_username.contains("@") ? "email" : "mobile";
        String info_device = TS_CLIENT_ID;
        String app_id = CLIENT_APP;
        if (!android.text.TextUtils.isEmpty(ts_user) && !android.text.TextUtils.isEmpty(ts_pwd)) {
            if (uid == null) {
                try {
                    uid = TianShuAPI.getAccountAPI().queryUser(ts_domain, ts_username);
                } catch (BaseException e) {
                    e.printStackTrace();
                    throw new TianShuException(e.getCode(), e.toString());
                }
            }
            // login2 throws TianShuException on failure, which reaches initWrok's error mapping;
            // the device id and Vendor_Id go with the request.
            TianShuAPI.login2(ts_user, ts_pwd, info_phone, info_device,
                    app_id, ts_domain, uid, -1L, pref.getString("ID", null), Vendor_Id);
            Log.e(TAG, "isLoginSuccess : " + true);
            String feature = null;
            // The account's CamCard feature code is saved, or null when the account has none,
            // replacing any earlier value.
            UserInfo userInfo = TianShuAPI.getUserInfo();
            UserInfo.Feature authInfo = userInfo.getFeature("CamCard");
            if (authInfo != null) {
                feature = authInfo.getFeature();
            }
            pref.edit().putString("setting_camcard_full_code", feature).commit();
        }

    }

    /**
     * For the "TraceMsg" channel only: connects it when not connected and then blocks the caller
     * for 3 seconds, so it must not run on the main thread. An interrupt ends the wait early and
     * is only logged.
     */
    public void makeSureSocketConnected(String channel) {
        if ("TraceMsg".equals(channel) && !TraceMessagePolicy.isConnected()) {
            try {
                ChannelService.connecteChannel(getApplication(), new String[]{"TraceMsg"});
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * versionName, with "_TESTING" appended when signatureCheck found no matching certificate.
     */
    public String getAppVersion() {
        return getString(R.string.versionName) + (mIsReleased ? "" : "_TESTING");
    }
    
    /**
     * Takes notifications in arrival order; returns null when the queue is empty.
     */
    public Notification pop() {
        if (mNotifications.size() > 0) {
            return mNotifications.remove(0);
        }
        return null;
    }

    /**
     * Exact match of user_id against a fixed id list; sAPI_TYPE 1 uses the test list and any other
     * type, including 2, the official one. null gives false.
     */
    public static boolean isSecretary(String user_id) {
        if (user_id == null) {
            return false;
        }
        String[] secretaryTest = {"21843511", "28932655", "20498594", "29746685", "26699673", "29922164", "23533136"}; // test
        String[] secretaryOfficial = {"91094344", "99004538", "90781368", "96646171", "93794229", "90072283", "90296734", "94243651", "95003359", "96762967"};
        String[] secretary = secretaryTest;
        if (BcrApplication.sAPI_TYPE != 1) {
            secretary = secretaryOfficial;
        }
        for (String id : secretary) {
            if (id.equals(user_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 运行模式, 调试信息模式 - false, 普通用户模式 - true
     */
    public boolean mIsReleased = true;

    /**
     * Empty string when no account exists; a row whose uid is null still returns null.
     */
    public String getCurrentUserId() {
        if (mAccountState == null) {
            updateCurrentAccount();
        }
        if (mAccountState == null)
            return "";
        return mAccountState.getUid();
    }

    /**
     * Routes a notification by type: NOTI becomes a stored system message whose text is the body,
     * a newline and the jump URL; POP joins the queue read by pop() and fires the waiting Message;
     * AR is ignored; REGISTER becomes a stored login message. Any other type is dropped.
     */
    public void addNoti(Notification o) {
        if (o.getNotificationType() == Notification.TYPE_NOTI) {
            String text = o.getBody() + "\n" + o.getJumpUrl();
            ArticleClip add = new ArticleClip(text, o.getJumpUrl(), o.getTitle(),
                    System.currentTimeMillis());
            MessageUtil.insertSystemMessage(this, add);
        } else if (o.getNotificationType() == Notification.TYPE_POP) {
            mNotifications.add(o);
            // Without a screen waiting on mActiveMessage, the POP entry just stays queued.
            if (mActiveMessage != null) {
                mActiveMessage.sendToTarget();
            }
        } else if (o.getNotificationType() == Notification.TYPE_AR) {

        } else if (o.getNotificationType() == Notification.TYPE_REGISTER) {
            Notice add = new Notice(o.getTitle(), o.getBody());
            MessageUtil.insertLoginMessage(this, add);
        }
    }

    /** The current account's user id and name; null when no account row exists. */
    public AccountInfo getAccountInfo() {
        AccountState account = getCurrentAccount();
        if (account == null) {
            return null;
        }
        return new AccountInfo(account.getUid(), account.getEmail());
    }

    /**
     * The product kind the consumer versions told apart: 0 and 4 were the free kinds, any other
     * value the full product. This build is always the full product.
     */
    public int getVersion() {
        return 1;
    }

    /**
     * Refreshes the card limit of the free product for the account just logged in (true) or out
     * (false). The limit binds only the free kinds (getVersion() 0 or 4); this build is the full
     * product, so there is nothing to refresh.
     */
    public void updateAccountLimitNum(boolean login) {
    }

    /**
     * After a login made elsewhere than login(): keeps the account's CamCard feature code in
     * "setting_camcard_full_code", as login() does (null when the account has none).
     */
    public void liteToFullCheck() {
        String feature = null;
        UserInfo userInfo = TianShuAPI.getUserInfo();
        UserInfo.Feature authInfo = userInfo.getFeature("CamCard");
        if (authInfo != null) {
            feature = authInfo.getFeature();
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("setting_camcard_full_code", feature).commit();
    }

    /** Called by ConnectiveReceiver when a network comes up: sends a crash log that waited for one. */
    public void onNetWorkConnected() {
        ReportLogActivity.checkUploadLog(this);
    }

    /**
     * The main screen opened on tablets, for example from a note alarm or an outside intent. The
     * app has one main screen for phones and tablets, so this is getMainClass().
     */
    public Class getTableMainClass() {
        return getMainClass();
    }

    private boolean mNeedSelectAll = false;

    /**
     * Whether the card picker (SelectGroupMembersActivity) starts with every card selected; it
     * resets this when it opens.
     */
    public void setNeedSelectAll(boolean needSelectAll) {
        mNeedSelectAll = needSelectAll;
    }

    /**
     * The settings screen the card holder's menu opens. This app has one settings screen,
     * enterprise SettingActivity.
     */
    public Class getSettingClass() {
        return com.pelrofen.camcard.enterprise.SettingActivity.class;
    }

    /**
     * Called when a card holder screen comes to the front, to show an advertisement when one is
     * due. This app carries no advertisements (it has no ad code or ad settings), so none is ever
     * due and there is nothing to show.
     */
    public void adsCheck(Activity activity) {
    }

    /**
     * The card exchange screen (QR code, shake, NFC) that the card holder's exchange button and
     * the exchange notification open.
     */
    public Class getCytaTiaClass() {
        return com.pelrofen.camcard.cytatia.activitys.CytaTiaActivity.class;
    }

    /**
     * Whether the shared images may not be imported: the company's card recognition quota is
     * checked (need_check_dps 1 and no fast or 100 recognitions left, as the capture confirm screen
     * checks it). When it is used up the activity gets the quota message and true is returned.
     */
    public boolean isImportLimit(ArrayList<android.os.Parcelable> list, Activity activity) {
        com.pelrofen.camcard.sales.api.PurchaseInfo purchaseInfo = com.pelrofen.camcard.sales.api.PurchaseInfo.parse(
                com.pelrofen.camcard.enterprise.util.FileUtil.readFileString(
                        com.pelrofen.camcard.enterprise.util.Const.DIR_PRIVATE + "purchase.dat"));
        // A null or empty list, a purchase.dat that parses to null, or a need_check_dps other than
        // 1 never limits the import.
        if (list != null && !list.isEmpty() && purchaseInfo != null && purchaseInfo.need_check_dps == 1
                && !purchaseInfo.hasTotalFastAnd100Num()) {
            Toast.makeText(activity, R.string.ccb125_message_normal_dps_num_limit, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * The drawable id of the store badge the first-launch splash shows for the market the app was
     * installed from, or 0 for none. This build is not shipped with a store badge.
     */
    public int isShowOtherMarket() {
        return 0;
    }

    /**
     * Has the media scanner add the image at path to the gallery; when the scan ends, what is sent
     * to handler with arg1. title is the entry's title, empty for the file name.
     */
    public void registerImageToGallery(String path, String title, Context context, final Handler handler,
            final int what, final int arg1) {
        // scanFile with one path calls back once, with a null uri when the scan failed, and the
        // message is sent either way; the handler delivers it on its own thread.
        android.media.MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"},
                (scannedPath, uri) -> handler.obtainMessage(what, arg1, 0).sendToTarget());
    }
}
