/*
 * Turns start intents into sync requests for a worker thread obtained from SyncThread.get. Each
 * request becomes a Message whose what is SYNC_MANUAL for immediate requests and SYNC_AUTO
 * otherwise, with arg1 a folder index and arg2 a revision. The message is handed to that thread's
 * doWork. Stop actions end the service, and bound clients reach it through LocalBinder to register
 * SyncListener callbacks and read the sync status, all forwarded to the thread. The network state
 * read in onCreate and the request counter are kept across start commands.
 */
package com.pelrofen.tsapp.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

public class SyncService extends Service {
    private static final String TAG = "Sync";
    Logger logger = Log4A.getLogger(TAG);
    SyncThread mSyncThread;
    int mHasRequest = 0;
    public static final String ACTION_NET_STATE_CHANGE = "com.pelrofen.camcard_NET_STATE_CHANGE";
    public static final String ACTION_SYNC_AUTO = "com.pelrofen.camcard_SYNC_AUTO";
    public static final String ACTION_SYNC_AUTO_MUST = "com.pelrofen.camcard_SYNC_AUTO_MUST";
    public static final String ACTION_SYNC_MANUAL = "com.pelrofen.camcard_SYNC_MANUNAL";
    public static final String ACTION_SYNC_MESSAGE = "com.pelrofen.camcard_SYNC_MESSAGE";
    public static final String ACTION_STOP = "com.pelrofen.camcard_STOP";
    public static final String ACTION_STOP_AFTER_SYNC = "com.pelrofen.camcard_STOP_AFTER_SYNC";
    public static final String ACTION_TEST = "com.pelrofen.camcard_TEST";
    public static final String EXTRA_REVISION = "extra_revision_from_message";
    public static final String EXTRA_FOLDER = "extra_folder_from_message";
    Handler clientHanlder;
    final long DELAY = 3000;
    
    private static final int SYNC_FOLDER_CC = 0;
    private static final int SYNC_FOLDER_CCG = 1;
    private static final int SYNC_FOLDER_CCI = 2;
    
    /**
     * These type numbers match ConnectivityManager's network type constants, with NO_CONNECT for
     * no connected network.
     */
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_MOBILE_MMS = 2;
    public static final int TYPE_MOBILE_SUPL = 3;
    public static final int TYPE_MOBILE_DUN = 4;
    public static final int TYPE_MOBILE_HIPRI = 5;
    public static final int TYPE_WIMAX = 6;
    public static final int NO_CONNECT = -1;
    public static final int TYPE_WIFI = 1;
    
    int mNetState = NO_CONNECT;
    
    private static final int SYNC_AUTO = 100;
    private static final int SYNC_MANUAL = 102;
    private static final int TEST = 101;
    private static final int MAX_REPEAT = 3;
    private static final int STOP_AFTER_SYNC = 103;
    int mSyncRequest = 0;
    
    public static interface SyncListener{
        void onBegin(int type);
        void onProgress(SyncStatus progress);
        void onEnd(SyncStatus info);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("onCreate");
        // Takes the network type only when the active network is connected; with no active
        // network, mNetState stays NO_CONNECT.
        mSyncThread = SyncThread.get(getApplicationContext());
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            mNetState = info.isConnected() ? info.getType() : NO_CONNECT;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug(intent + ":" + flags + ":" + startId);
        // A sticky service restarted by the system can receive a null intent, which is ignored
        // here.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        logger.debug("Action: " + action);
        if (ACTION_NET_STATE_CHANGE.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info.isConnected()) {
                boolean sync_only_wifi = false;
              //如果同步只限WIFI，检查是否有wifi连接 
                if (!sync_only_wifi || mNetState == ConnectivityManager.TYPE_WIFI) {
                    // A regained connection triggers a sync only if some request was already made
                    // during this service's life, so connectivity alone never starts the first
                    // sync.
                    if (mHasRequest > 0) {
                        requestSync(true);
                    }
                }
            }
        } else if (ACTION_SYNC_MANUAL.equals(action)) {
            requestSync(true);
        } else if (ACTION_SYNC_AUTO.equals(action)) {
            requestSync(false);
        } else if (ACTION_SYNC_AUTO_MUST.equals(action)) {
            requestSync(false, null, 0, true);
        } else if (ACTION_SYNC_MESSAGE.equals(action)) {
            // A message without the revision extra sends -1 as arg2.
            int revision = intent.getIntExtra(EXTRA_REVISION, -1);
            String folder = intent.getStringExtra(EXTRA_FOLDER);
            requestSync(false, folder, revision, true);
        } else if (ACTION_STOP.equals(action)) {
            // Stops the thread's work before ending the service, whereas ACTION_STOP_AFTER_SYNC
            // below only ends the service; stopSelf does not end it while clients remain bound.
            mSyncThread.stopSync();
            stopSelf();
        } else if (ACTION_STOP_AFTER_SYNC.equals(action)) {
            CardUtils.info(TAG, "ACTION_STOP_AFTER_SYNC");
            stopSelf();
        } else {
            logger.debug("Unknown Action: " + action);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    void requestSync(boolean immediate, String fold, int revision, boolean afterMessage) {
        // Counts every request; the count only grows here and is read by the network-change
        // branch.
        mHasRequest ++;
        int folder;
        // E.g. "CamCard_Group" with revision 7 and immediate false gives what SYNC_AUTO, arg1 1
        // and arg2 7; null or any other name maps to folder 0.
        if ("CamCard_Group".equals(fold)) {
            folder = SYNC_FOLDER_CCG;
        } else if ("CamCard_Image".equals(fold)) {
            folder = SYNC_FOLDER_CCI;
        } else {
            folder = SYNC_FOLDER_CC;
        }
        logger.debug("folder " + folder + ", revision : " + revision + ", immediately " + immediate);
        // The Message has no target Handler; doWork receives it directly.
        Message message  = Message.obtain(null, immediate ? SYNC_MANUAL : SYNC_AUTO,  folder, revision);
        mSyncThread.doWork(message);
    }

    void requestSync(boolean immediate, String fold, int revision) {
        requestSync(immediate, fold, revision, false);
    }
    
    void requestSync(boolean immediate) {
        requestSync(immediate, null, 0);
    }
    
    long getLastSyncTime() {
        return 0; 
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the service object itself, so only clients in the same process can use it, as
     * SyncServiceBinder does by casting.
     */
    public class LocalBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }
    LocalBinder mBinder = new LocalBinder();
    /**
     * Listener calls go to the thread, so they need onCreate to have set mSyncThread.
     */
    public void setSyncListener(SyncListener l) {
        mSyncThread.setSyncListener(l);
    }
    
    public void removeSyncListener(SyncListener l) {
        mSyncThread.removeSyncListener(l);
    }
    
    public int getSyncStatus() {
        return mSyncThread.getSyncStatus();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
}
