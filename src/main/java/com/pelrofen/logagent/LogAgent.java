/*
 * Records page-view, action and trace events as JSON and sends them over a socket channel, falling
 * back to a SQLite cache when sending fails. The static methods build an event, and record adds an
 * app salt and a running index, then offers the event to a queue of at most 100. A background
 * thread started by the constructor takes each event, wraps it with user and device fields, and
 * sends it; on a non-zero result the event is saved through DBCache. When the channel reports a
 * connection at least two minutes after the previous one, a separate thread resends cached rows in
 * batches of 50. Init must run before any event is recorded; later Init calls return 0 and change
 * nothing.
 */
package com.pelrofen.logagent;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelrofen.issocket.ISSocketErrorCallback;
import com.pelrofen.issocket.ISSocketSDKLoger;
import com.pelrofen.logagent.channel.ChannelSDK;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogAgent implements ChannelSDK.ChannelStatusCallback, Runnable {

    /**
     * Receives an error number and message; registered through setISSocketSDKLogerListener.
     */
    public interface ISSocketSDKLogerListener {
        void issocketsdklog(int errorNumber, String message);
    }
    final int DEFAULT_TIMEOUT = 3;
    
    final static String KEY_DT = "dt";
    final static String KEY_IS = "is";
    final static String KEY_GPS_LG = "lg";
    final static String KEY_GPS_LT = "lt";
    final static String KEY_LOG_TIME = "t";
    final static String KEY_LOG_DATA = "data";
    
    /**
     * Function code passed with every sendMsg, whether for live or cached logs.
     */
    final int LOG_FUNC = 2701;

    public static final int RELEASE_API = 0;
    public static final int SANDBOX_API = 1;
    public static final int PRE_RELEASE_API = 2;

    static final String KEY_EVENT_TYPE = "type";

    static final String KEY_PAGEID = "pi";

    static final String KEY_ACTIONID = "ai";

    static final String KEY_TRACEID = "ti";

    static final String KEY_EXTRA_DATA = "d";

    static final String TYPE_PAGEVIEW = "pageview";

    static final String TYPE_ACTION = "action";

    static final String TYPE_TRACE = "trace";

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_INFO = 1;
    /**
     * When set, receives the text of each page-view event before it is queued; actions and traces
     * do not reach it.
     */
    public static StatisticInterface statisticInterface;
    
    static final String KEY_USERID = "ui";

    static final String KEY_VENDOR = "vd";

    static final String KEY_MODULE = "md";

    static final String KEY_SCREEN = "sr";

    static final String KEY_OS_VER = "ov";
    
    static final String KEY_LAST_PAGE_ID = "last_page_id";

    /**
     * Updated only through setPageId; lastPageId stays empty until the page id first changes.
     */
    static private String currentPageId="";
    static private String lastPageId = "";

    static String sUserId;

    static String sVendorId;

    static String sModel;

    static String sOSVersion;

    static String sScreen;
    
    static String sAppSalt;
    
    /**
     * Sent as "is" in each event; record increments it once per call, so the first event gets 0.
     */
    public static int appLogIndex = 0;

    private Application mApp;
    private static Context context;
    private static LogAgent sLogAgent;
    private ArrayBlockingQueue<JSONObject> mQueue;
    private Thread mThread;
    private SocketInterface mChannel;

    static int sLogLevel;

    final int ERROR_CHANNEL_NOT_INIT = -10001;

    /**
     * Maps the api constant to a host; any other value leaves host null, which is still passed on.
     */
    public static int Init(Application app, int api, String channelID, String channelAuthKey,
            String channelProjectId) {
        String host = null;
        if (sLogAgent != null) {
            return 0;
        }
        if (api == RELEASE_API) {
            host = "tmsg.pelrofen.net:443";
        } else if (api == PRE_RELEASE_API) {
            host = "tmsg-pre.pelrofen.net:10010";
        } else if (api == SANDBOX_API) {
            host = "tmsg-sandbox.pelrofen.net:10010";
        }
        return Init(app, host, channelID, channelAuthKey, channelProjectId);
    }

    static public void pageView(String pageId) {
        pageView(pageId, null);
    }

    /**
     * log page view event
     * @param pageId page id
     * @param extraData data of action
     */
    static public void pageView(String pageId, JSONObject extraData) {
        // setPageId runs before lastPageId is read, so pageView("a") then pageView("b") gives the
        // second event last_page_id "a". A caller-supplied extraData object is modified in place.
        try {
            JSONObject base = new JSONObject();
            base.put(KEY_EVENT_TYPE, TYPE_PAGEVIEW);
            base.put(KEY_PAGEID, pageId);
            setPageId(pageId);
            if (!TextUtils.isEmpty(lastPageId)) {
                if (extraData == null) {
                    extraData = json().add(KEY_LAST_PAGE_ID, lastPageId).get();
                } else {
                    extraData.put(KEY_LAST_PAGE_ID, lastPageId);
                }
            }
            // If extraData is still null, the put removes the key, and record then creates an
            // empty extra object.
            base.put(KEY_EXTRA_DATA, extraData);
            if (statisticInterface != null) {
                statisticInterface.onStatistic(base.toString());
            }
            record(base);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the default ChannelSDK for the host and hands it to the channel-based Init.
     */
    static public int Init(Application app, final String host, final String channelID, final String channelAuthKey,
            final String channelProjectId) {
        if (sLogAgent != null) {
            return 0;
        }
        return Init(app, new ChannelSDK(app, host, channelID, channelAuthKey, channelProjectId));
    }
    
    
    /**
     * Device fields are filled after the agent exists. The screen is height by width in pixels,
     * for example "1920x1080".
     */
    static public int Init(Application app, SocketInterface channelSDK){

        if (sLogAgent != null) {
            return 0;
        }
        sLogAgent = new LogAgent(app, channelSDK);
        sModel = Build.MODEL;
        sOSVersion = Build.VERSION.RELEASE;
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        sScreen = dm.heightPixels + "x" + dm.widthPixels;
        return 0;
    }

    /**
     * Sets statisticInterface only when this call actually initialises; if the agent already
     * exists it returns 0 and the interface is not stored.
     */
    public static int Init(Application app, SocketInterface channelSDK, StatisticInterface statisticInterface){
        if (sLogAgent != null) {
            return 0;
        }
        LogAgent.statisticInterface = statisticInterface;
        sLogAgent = new LogAgent(app, channelSDK);
        sModel = Build.MODEL;
        sOSVersion = Build.VERSION.RELEASE;
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        sScreen = dm.heightPixels + "x" + dm.widthPixels;
        return 0;
    }

    /**
     * Does nothing before Init, and a null channel is ignored by setChannel.
     */
    static public int UpdateSocketChannel(SocketInterface channel) {
        if (sLogAgent != null) {
            sLogAgent.setChannel(channel);
        }
        return 0;
    }
    
    /**
     * Starts at -1 so the first onConnected always exceeds TIME_DELAY and drains the cache.
     */
    long mLastConnectionTime = -1;
    
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes between connection events before a cache drain.
     */
    final long TIME_DELAY = 2*60*1000;
    
    private DBCache mDBCache;
    
    /**
     * Compares only user id, OS version and vendor; optString returns "" for a missing key, so
     * missing and empty match.
     */
    public boolean isSame(JSONObject base1, JSONObject base2){
        return TextUtils.equals(base1.optString(KEY_USERID), base2.optString(KEY_USERID))&&
                TextUtils.equals(base1.optString(KEY_OS_VER), base2.optString(KEY_OS_VER))&&
                TextUtils.equals(base1.optString(KEY_VENDOR), base2.optString(KEY_VENDOR));
    }

    /**
     * The disk cache opens before the thread starts, because the thread may call saveToDiskCache
     * on its first failed send. The queue holds at most 100 pending events.
     */
    private LogAgent(Application app, SocketInterface channel) {
        mApp = app;
        initDiskCache();
        if (channel != null) {
            channel.setCallback(this);
        }
        mChannel = channel;
        mQueue = new ArrayBlockingQueue<JSONObject>(100);
        // One long-lived sender thread; run never returns, so it lasts as long as the process.
        mThread = new Thread(this, getClass().getName());
        mThread.setPriority(Thread.NORM_PRIORITY - 1);
        mThread.start();
        log("LogAgent init");
    }
    
    
    /**
     * Prints only when the log level equals LEVEL_INFO; any other level is silent.
     */
    private void log(String log){
        if (LEVEL_INFO == sLogLevel) {
            System.out.println("LogAgent " + log);
        }
    }

    /**
     * Updates page tracking through setPageId but, unlike pageView, adds no last_page_id.
     */
    static public void action(String pageId, String actionId, JSONObject extra) {
        try {
            JSONObject base = new JSONObject();
            base.put(KEY_EVENT_TYPE, TYPE_ACTION);
            base.put(KEY_PAGEID, pageId);
            base.put(KEY_ACTIONID, actionId);
            base.put(KEY_EXTRA_DATA, extra);
            setPageId(pageId);
            record(base);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the current and last page ids untouched.
     */
    static public void trace(String pageId, String traceName, JSONObject extra) {
        try {
            JSONObject base = new JSONObject();
            base.put(KEY_EVENT_TYPE, TYPE_TRACE);
            base.put(KEY_PAGEID, pageId);
            base.put(KEY_TRACEID, traceName);
            base.put(KEY_EXTRA_DATA, extra);
            record(base);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Throws RuntimeException when Init has not been called yet.
     */
    static private void record(JSONObject base){
        if (sLogAgent == null) {
            throw new RuntimeException("记录log之前，需要调用Init()函数");
        }
        
        try {
            JSONObject extraData = base.optJSONObject(KEY_EXTRA_DATA);
            if (extraData == null) {
                extraData = json().get();
            }
            // A null sAppSalt makes this put remove "dt", so the key only appears once setsAppSalt
            // has supplied a value.
            extraData.put(KEY_DT, sAppSalt);
            extraData.put(KEY_IS, appLogIndex++);
            base.put(KEY_EXTRA_DATA, extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hands off to the queue; sending happens later on the background thread.
        sLogAgent.sendToQueue(base);
    }

    /**
     * Read when the background thread wraps each event, so queued events take the values current
     * at send time, not at record time.
     */
    public static void updateBaseInfo(String userId, String vendor) {
        sUserId = userId;
        sVendorId = vendor;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }
    
    /**
     * Wraps one event in a "data" array with user and device fields. Null static values remove
     * their keys, so events sent before updateBaseInfo carry no "ui" or "vd".
     */
    private JSONObject wrapData(JSONObject data){
        JSONObject baseData = new JSONObject();
        try {
            baseData.put(KEY_USERID, sUserId);
            baseData.put(KEY_OS_VER, sOSVersion);
            baseData.put(KEY_VENDOR, sVendorId);
            baseData.put(KEY_MODULE, sModel);
            baseData.put(KEY_SCREEN, sScreen);
            JSONArray jArray = new JSONArray();
            jArray.put(data);
            baseData.put(KEY_LOG_DATA, jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseData;
    }

    @Override
    public void onConnected() {
        log("onConnected");
        if (mChannel == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // The timestamp is updated on every connect, so the gap is measured from the previous
        // connect, not the previous drain. For example, connects at 0 s, 60 s and 150 s drain only
        // at 0 s: 60 − 0 and 150 − 60 are both under 120 s.
        if ((currentTime - mLastConnectionTime) > TIME_DELAY) {
            // Each qualifying connect starts its own thread, so the drain does not block the
            // channel's callback.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    sendCachedLogs();
                }
            }).start();
        }
        mLastConnectionTime = currentTime;
    }

    @Override
    public void onDisconnected(int arg0) {

    }

    @Override
    public void run() {
        while (true) {
            try {
                JSONObject log = mQueue.take();
                // Time in seconds; it is stored with the row and written into the event as "t" if
                // the send fails.
                long time = System.currentTimeMillis()/1000;
                JSONObject base = wrapData(log);
                // With no channel, the result is ERROR_CHANNEL_NOT_INIT, so the event goes
                // straight to the disk cache.
                int ret = mChannel == null ? ERROR_CHANNEL_NOT_INIT : mChannel.sendMsg(base, LOG_FUNC, DEFAULT_TIMEOUT);
                log("run send result "+ret);
                if (ret != 0) {
                    saveToDiskCache(base, time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * offer does not block: with 100 events pending, the new event is dropped and the false result
     * is only logged.
     */
    public void sendToQueue(JSONObject log){
        boolean ret = mQueue.offer(log);
        log("sendToQueue ("+ret+")");
    }
    
    private void sendCachedLogs(){
        while (true) {
            // Loads at most 50 rows per round; the loop continues only while a whole batch was
            // sent.
            ArrayList<LogData> logs = loadFromDiskCache(50);
            if (logs != null && logs.size() > 0) {
                int sendLogCount = sendCacheLog(logs);
                log("sendCacheLog "+sendLogCount);
                int logsLength = logs.size();
                if (sendLogCount > 0) {
                    // Deletes only the first sendLogCount rows, which works because sendCacheLog
                    // counts a leading run of the batch.
                    deleteFromCache(logs, sendLogCount);
                }
                if (sendLogCount < logsLength) {
                    break;
                }
            }else{
                break;
            }
        }
    }
    
    /**
     * Collects the ids of the first count entries; count must not exceed logs.size().
     */
    private void deleteFromCache(ArrayList<LogData> logs, int count) {
        log("deleteFromCache");
        long[] ids = new long[count];
        int pos = 0;
        for (int i=0;i<count;i++) {
            LogData log = logs.get(i);
            ids[pos] = log.id; 
            pos++;
        }
        mDBCache.deleteFromCache(ids);
    }
    
    /**
     * 
     * @param logs
     * @return sent count
     */
    private int sendCacheLog(ArrayList<LogData> logs){
        // Groups consecutive rows whose base data match by isSame into one message, starting from
        // the first row's base object. For example, bases A, A, B send A with two events when B is
        // reached (count 2), then B at the end (count 3). If the B send fails, 2 is returned and
        // only the first two rows are deleted. An exception returns the count reached so far.
        log("sendCacheLog");
        int count = 0;
        try {
            int length = logs.size();
            LogData firstLog = logs.get(0);
            JSONObject baseData = firstLog.baseData;
            
            JSONArray jsonArray = new JSONArray();
            // The first row's base data carries no "data" array once saveToDiskCache has removed
            // it, so a fresh array is attached here and filled below.
            baseData.put(KEY_LOG_DATA, jsonArray);
            for (int i=0; i<length;i++) {
                LogData log = logs.get(i);
                // The first row always matches itself, so it always joins the first group.
                if (isSame(log.baseData, baseData)) {
                    jsonArray.put(log.logData);
                }else{
                    int ret = mChannel.sendMsg(baseData, LOG_FUNC, DEFAULT_TIMEOUT);
                    // Stops at the first failed group; later rows stay cached for the next drain.
                    if (ret != 0) {
                        return count;
                    }
                    count+=jsonArray.length();
                    baseData = log.baseData;
                    jsonArray = new JSONArray();
                    jsonArray.put(log.logData);
                    baseData.put(KEY_LOG_DATA, jsonArray);
                }
            }
            if (jsonArray.length() > 0) {
                int ret = mChannel.sendMsg(baseData, LOG_FUNC, DEFAULT_TIMEOUT);
                if (ret == 0) {
                    count+=jsonArray.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    
    private void saveToDiskCache(JSONObject base, long time){
        log("saveToDiskCache"+base.toString());
        try {
            // Removes the "data" array so the stored base row holds only user and device fields.
            // wrapData put exactly one event, which is read from index 0.
            JSONArray jArray = (JSONArray) base.remove(KEY_LOG_DATA);
            JSONObject log = jArray.getJSONObject(0);
            // Writes the send time into the event itself, so it survives when cached events are
            // regrouped into one array.
            log.put(KEY_LOG_TIME, time);
            mDBCache.saveToCache(base, log, time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private ArrayList<LogData> loadFromDiskCache(int max){
        log("loadFromDiskCache("+max+")");
        return mDBCache.loadFromCache(max);
    }
    
    private void initDiskCache(){
        mDBCache = new DBCache(mApp);
    }
    
    public static interface StatisticInterface {
        void onStatistic(String json);
    }

    /**
     * Returns a new builder on each call.
     */
    static public JsonBuilder json() {
        return new JsonBuilder();
    }

    /**
     * A null channel is ignored and the current one kept; a new channel gets this agent as its
     * status callback.
     */
    private void setChannel(SocketInterface channel) {
        if (channel != null) {
            channel.setCallback(this);
            mChannel = channel;
        }
    }

    /**
     * @param isSocketErrorCallback
     * @Description: set ISSocket SDK error callback
     */
    public static void setISSocketErrorCallback(ISSocketErrorCallback isSocketErrorCallback) {
        ISSocketSDKLoger.setIsSocketErrorCallback(isSocketErrorCallback);
    }

    /**
     * @param isocketSDKLogerListener
     * @Description: set ISSocketSDKLoger callback
     */
    public static void setISSocketSDKLogerListener(
        ISSocketSDKLogerListener isocketSDKLogerListener) {
        ISSocketSDKLoger.setISSocketSDKLogerListener(isocketSDKLogerListener);
    }

    public static String getPageId() {
        return currentPageId;
    }
    /**
     * The first page id sets current without touching last, and repeating the same id changes
     * nothing. A different id moves current into last: a, a, b leaves current b and last a.
     */
    public static void setPageId(String pageId) {
        if (TextUtils.isEmpty(currentPageId)) {
            currentPageId = pageId;
        }else{
            if (!currentPageId.equals(pageId)) {
                lastPageId = currentPageId;
                currentPageId = pageId;
            }
        }
    }
    
    /**
     * Sent as "dt" in the extra data of every event recorded afterwards.
     */
    public static void setsAppSalt(String sAppSalt) {
        LogAgent.sAppSalt = sAppSalt;
    }
}
