/*
 * Keeps the user's own card and its profile files (the vCard, the front and back images, an .mp4
 * and a .dat file) in step with the server folder CamCard_Profile. One process-wide instance owns
 * a background HandlerThread. requestSync posts messages that WorkHandler turns into calls to the
 * synchronized sync. sync logs in, makes sure the folder exists and drives SyncApi.sync with a
 * MyCardSyncOperation adapter. The adapter keeps per-file rows in the file sync state table, keyed
 * by file_uid and account id, plus the account's folder revision, so the next run can compare
 * against the server. After a vCard download, bind progress may be queried and cached in default
 * shared preferences.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.crypto.CryptoUtil;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.snslogin.Util;
import com.pelrofen.tianshu.SyncAction;
import com.pelrofen.tianshu.TSFile;
import app.net.Folder;
import com.pelrofen.tianshu.TianShuAPI;
import app.net.ShortUuid;
import com.pelrofen.tianshu.UploadAction;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.EurekaException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.sync.AbstractSyncAdapter;
import com.pelrofen.tianshu.sync.FileUploadAction;
import com.pelrofen.tianshu.sync.SyncApi;
import com.pelrofen.tianshu.sync.SyncState;
import com.pelrofen.util.TipsManager;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Single-instance coordinator. The constructor starts the worker thread, so it is running as soon
 * as the class loads. Callers must pass a Context through newIntance before they request a sync,
 * because every method reads the static context.
 */
public class MyCardSyncThread {
    /**
     * Created eagerly at class load. Each caller gets this same object and so shares one worker
     * thread and one message queue.
     */
    static MyCardSyncThread INSTANCE = new MyCardSyncThread();
    /**
     * Message code for an ordinary sync. msg.obj carries a Boolean that says whether the user
     * started it.
     */
    final int   SYNC        = 100;
    /**
     * Message code for a sync that first marks the vCard row as pending upload.
     */
    final int   SYNC_AWALYS = 101;
    /**
     * Shared by the singleton and its inner classes. Each call to newIntance replaces it, so the
     * most recent caller's Context is the one in use.
     */
    private static Context context;
    HandlerThread mWorkThread;
    WorkHandler   mHandler;

    private static final String TAG                   = "MyCardSyncThread";

    /**
     * Stores the given Context as the shared one and hands back the existing instance; no new
     * instance is ever built. syncReturnResult passes the application context here.
     */
    public static MyCardSyncThread newIntance(Context c) {
        context = c;
        return INSTANCE;
    }

    /**
     * Private so the eager INSTANCE is the only one. The looper only exists once the thread has
     * started, so WorkHandler is built after start().
     */
    private MyCardSyncThread() {
        mWorkThread = new HandlerThread("MyCardSync");
        // Java thread priorities run from 1 to 10 with 5 as normal, so this runs the sync thread
        // one step below normal.
        mWorkThread.setPriority(4);
        mWorkThread.start();
        mHandler = new WorkHandler(mWorkThread.getLooper());
    }

    /**
     * Posts one of the two message kinds and also asks the video uploader to run. isAwalys wins
     * over isManuel. For the other two cases, pending SYNC messages are removed first, so a burst
     * of requests collapses into the last one queued. SYNC_AWALYS messages are not removed, so
     * each of them runs.
     */
    public void requestSync(boolean isManuel, boolean isAwalys) {
        Util.debug("MyCardSyncThread", "requestSync  isManuel=" + isAwalys);
        UploadVideoThread.newIntance(context).requestUpload();
        if (isAwalys) {
            mHandler.sendMessage(mHandler.obtainMessage(SYNC_AWALYS));
        } else if (isManuel) {
            mHandler.removeMessages(SYNC);
            mHandler.sendMessage(mHandler.obtainMessage(SYNC, true));
        } else {
            mHandler.removeMessages(SYNC);
            mHandler.sendMessage(mHandler.obtainMessage(SYNC, false));
        }
    }

    /**
     * Ordinary-sync shortcut. Besides the call made inside requestSync(boolean, boolean), it
     * triggers the video uploader a second time.
     */
    public void requestSync(boolean isManuel) {
        Util.debug("MyCardSyncThread", "requestSync  isManuel=" + isManuel);
        requestSync(isManuel, false);
        UploadVideoThread.newIntance(context).requestUpload();
    }

    /**
     * Passes true to TianShuAPI.terminateSync. It does not touch the message queue, so SYNC
     * messages already posted will still run afterwards.
     */
    public void stopSync() {
        TianShuAPI.terminateSync(true);
    }

    /**
     * Non-manual sync used by the worker thread. Because it is synchronized on the singleton, it
     * cannot overlap a sync(boolean) call made from another thread.
     */
    private synchronized void sync() throws Exception {
        sync(false);
    }
    
    /**
     * Runs one full sync on the calling thread, and only after login succeeds. It resolves the
     * current account and its default card id. It ensures the server folder exists, then calls
     * SyncApi.sync repeatedly as the retry rule allows. Last, it may fetch bind progress.
     * Exceptions from SyncApi propagate to the caller. If the folder must be created and creation
     * fails, the method returns quietly without syncing.
     */
    public synchronized void sync(boolean isManuel) throws Exception {
        if (login(context, isManuel)) {
            BcrApplication.AccountState accountState = ((BcrApplication) context.getApplicationContext())
                    .getCurrentAccount();
            // The id may be zero or negative when no card exists yet. The operation then lists
            // nothing to upload but can still receive a card from the server.
            long id = com.pelrofen.camcard.CardUtils.getDefaultMyCardId(context, true);
            MyCardSyncOperation op = new MyCardSyncOperation(context, accountState.getId(), id);
            try {
                // A null result means the folder is missing, so it is created. Any
                // TianShuException other than code 302 is only printed, and the sync goes ahead
                // anyway.
                Folder folder = TianShuAPI.queryFolder("CamCard_Profile");
                if (folder == null) {
                    TianShuAPI.createFolder("CamCard_Profile");
                }
            } catch (TianShuException e1) {
                e1.printStackTrace();
                // the profile folder does not exist on the server yet
                if (e1.getErrorCode() == 302) {
                    try {
                        TianShuAPI.createFolder("CamCard_Profile");
                    } catch (TianShuException e) {
                        e.printStackTrace();
                        // Without the profile folder there is nothing to sync against, so the run
                        // ends here. The retry loop and the bind-progress query are skipped.
                        return;
                    }
                }
            }
            Util.debug("MyCardSyncThread", "begin sync my card!");

            // Retry counter for the loop below. The loop repeats only while needSyncAgain()
            // returns 0, and then only while isUnLimit() is true or i++ < 3 holds. Trace without
            // the unlimited flag: the first call returns 0 and i goes 0→1, the second 1→2, the
            // third 2→3, and on the fourth call 3 < 3 fails. So there are at most four calls. Any
            // other value from needSyncAgain ends the loop at once.
            int i = 0;
            SyncState state;
            do {
                state = SyncApi.sync(op, new SyncApi.SyncProgress() {

                    @Override
                    public void onUploadError(UploadAction file, int errorCode) {
                        // The -16 case clears the state of every .mp4 row for this account to 0,
                        // not only the file in the callback. The update uses a LIKE pattern
                        // together with the account id.
                        Util.debug("MyCardSyncThread", "fileName=" + file.getName() + " errorCode =" + errorCode);
                        file.getName();
                        if (errorCode == -16) {// reset the sync state of the uploaded videos
                            Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                            ContentValues values = new ContentValues();
                            values.put("sync_state", 0);
                            context.getContentResolver()
                                    .update(
                                            uri,
                                            values,
                                            "file_uid like '%.mp4' AND sync_account_id=" + accountState.getId(), null);
                        }
                    }

                    // Progress is ignored; only the final SyncState returned by SyncApi.sync is
                    // used.
                    @Override
                    public void onProgress(SyncState state) {
                    }

                });
                // add retry
                if (state.needSyncAgain() == 0
                        && (state.isUnLimit() || i++ < 3)) {
                    continue;
                } else {
                    break;
                }
            } while (true);
            // The existence of the task-type key, whatever its value, is enough to skip the
            // progress query. queryCardProgressAfterDownload writes that key only for the "whole"
            // or "email" task types.
            boolean isSetting = PreferenceManager.getDefaultSharedPreferences(context)
                    .contains("extra_binded_task_type");
            // isDownloadMycardVcf is true only when this run's adapter saved a downloaded vCard as
            // a card with a positive id.
            if (!isSetting && op.isDownloadMycardVcf()) {
                queryCardProgressAfterDownload(context);
            }
            Util.debug("MyCardSyncThread", "sync my card over!");
        }
    }

    /**
     * Works out the state of the card-binding task and caches it in default shared preferences. It
     * first gets a task token, either the stored one or a new one from BindUtil.goBindCard. It
     * then queries the server's bind progress and maps the reply to the flags the tips code reads.
     * All edits go through one editor. The early returns skip the final commit, so anything staged
     * before them is dropped.
     */
    public static void queryCardProgressAfterDownload(Context context) {
        com.pelrofen.camcard.CardUtils.info(TAG, "queryCardProgressAfterDownload");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String taskToken = com.pelrofen.camcard.CardUtils.getTaskToken(context);
        // With no stored token, a bind is started here. That needs a default card with a positive
        // id; without one the method ends before anything is saved.
        if (TextUtils.isEmpty(taskToken)) {
            long mcId = com.pelrofen.camcard.CardUtils.getDefaultMyCardId(context);
            if (mcId <= 0) {
                return;
            }
            boolean isDigital = false;
            // The card counts as digital when it has at least one content row with mimetype 14.
            Cursor cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mcId),
                    new String[] { "_id" }, "content_mimetype=14", null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    isDigital = true;
                }
                cursor.close();
            }
            com.pelrofen.camcard.CardUtils.info(TAG, "isDigital=" + isDigital);
            if (isDigital) {
                editor.putString("extra_binded_card_type", "digital");
            } else {
                editor.putString("extra_binded_card_type", "image");
            }
            // A null result or a null token ends the method. The card type staged just above is
            // then not committed.
            BindUtil.BindCardResult result = BindUtil.goBindCard(context, mcId, null, isDigital);
            if (result != null) {
                taskToken = result.getTasktoken();
            }
            if (taskToken == null) {
                return;
            }
        }
        if (taskToken != null) {
            try {
                JSONObject jsonObject = null;
                try {
                    // queryBindProgress3 can also return null, which ends the method further down.
                    jsonObject = TianShuAPI.queryBindProgress3(taskToken);
                } catch (TianShuException e) {
                    e.printStackTrace();
                    int errorCode = e.getErrorCode();
                    // the bound card is gone on the server, bind it again
                    if (errorCode == 253) {
                        // On 253 the card is bound again with isDigital fixed at false, and
                        // progress is queried with the new token. A TianShuException from that
                        // second query goes to the outer catch. Any other error code leaves
                        // jsonObject null.
                        taskToken = null;
                        long mcId = com.pelrofen.camcard.CardUtils.getDefaultMyCardId(context);
                        BindUtil.BindCardResult result = BindUtil.goBindCard(context, mcId, null, false);
                        if (result != null) {
                            taskToken = result.getTasktoken();
                        }
                        if (taskToken == null) {
                            return;
                        }
                        jsonObject = TianShuAPI.queryBindProgress3(taskToken);
                    }
                }

                if (jsonObject == null) {
                    return;
                }

                // Defaults to 200. A real value is read only when task_state is -20, from the
                // "error" field of the "dps" object.
                int dps_error = 200;
                int taskstate = jsonObject.optInt("task_state");
                if (taskstate == -20) {
                    dps_error = jsonObject.optJSONObject("dps").optInt("error");
                }

                String taskType = jsonObject.optString("task_type");
                String cardtype = jsonObject.optString("card_type");
                // The reply counts as returned either when a "dps" object exists and task_state is
                // positive, or when task_state is 4 and there is no "dps" object. For example,
                // state 4 without dps gives true, while state -20 with dps gives false.
                boolean dpsreturn = (jsonObject.has("dps") && taskstate > 0)
                        || (taskstate == 4 && !jsonObject.has("dps"));
                // Only these two task types are stored. Once stored, sync stops calling this
                // method after later downloads.
                if ("whole".equals(taskType) || "email".equals(taskType)) {
                    editor.putString("extra_binded_task_type", taskType);
                }
                editor.putString("extra_binded_card_type", cardtype);

                Util.debug(TAG, "taskType=" + taskType + "  dpsreturn=" + dpsreturn);
                if (dpsreturn) {
                    editor.putBoolean("extra_bind_card_returned", dpsreturn);
                }
                // pref.contains reads the committed preferences, and the putBoolean above is only
                // staged in the editor. So tips are turned off only on the first call that sees a
                // returned reply, not on later ones.
                if (dpsreturn && !pref.contains("extra_bind_card_returned")) {
                    TipsManager.setAllowedDpsTips(context, false);
                }

                // 5d information, verification information
                Util.debug(TAG, "jsonObject=" + jsonObject.toString());

                // 5d
                int on5d = 0;
                // on_5d is read only for state 4; it picks between flags 2 and 3 below.
                if (taskstate == 4) {
                    on5d = jsonObject.optInt("on_5d");
                } else if (taskstate == -20) {
                    dps_error = jsonObject.optJSONObject("dps").optInt("error");
                } else if (taskstate == -11) {
                    jsonObject.optString("verified");
                }

                // 验证情况
                jsonObject.optString("verification_sent");
                String afterVerfication = jsonObject.optString("verified");
                String verifyPrefix = jsonObject.optString("v_mobile_area");

                // Mapping into key_pre_bind_progress: state 4 with on_5d 0 gives 2, state 4 with
                // on_5d 1 gives 3, state 5 gives 5, and any negative state gives 4. Anything else,
                // including 0 or state 4 with another on_5d value, stays 1.
                int synccardflag = 1;

                if (taskstate == 4 && on5d == 0) {
                    synccardflag = 2;
                } else if (taskstate == 4 && on5d == 1) {
                    synccardflag = 3;
                } else if (taskstate == 5) {
                    synccardflag = 5;
                } else if (taskstate < 0) {
                    synccardflag = 4;
                }
                editor.putInt("key_pre_bind_progress", synccardflag);
                // optString returns an empty string rather than null for a missing key, so an
                // empty value is stored when "verified" is absent. With v_mobile_area "1" and
                // verified "5550100", KEY_TASK_EMAIL_SIMPLE becomes "5550100" and KEY_TASK_EMAIL
                // becomes "+15550100".
                if (afterVerfication != null) {
                    editor.putString("KEY_TASK_EMAIL_SIMPLE", afterVerfication);
                    if (!TextUtils.isEmpty(verifyPrefix)) {
                        afterVerfication = "+" + verifyPrefix + afterVerfication;
                    }
                    editor.putString("KEY_TASK_EMAIL", afterVerfication);
                }

                // Same pattern as above: contains sees only committed values, so the failure flag
                // written below has no effect here until a later call.
                if (taskstate <= 0 && !pref.contains("KEY_SHOW_AR_VALIDATION_FAIL")) {
                    TipsManager.setAllowedDpsTips(context, false);
                }
                // Zero or negative states are failures. For -20 the stored failure code is the
                // server's dps error instead of the task state; for example, a dps error of 7 is
                // stored as last_failed_code 7. This block commits right away, and the final
                // commit then saves whatever was staged after it.
                if (taskstate <= 0) {
                    if (taskstate == -20) { // dps error
                        taskstate = dps_error;
                    }
                    TipsManager.setAllowedDpsTips(context, false);
                    Util.debug(TAG,
                            "dps_error =" + dps_error + " state=" + taskstate);
                    editor.putBoolean("KEY_SHOW_AR_VALIDATION_FAIL", true).putInt("last_failed_code", taskstate).commit();
                }
            } catch (TianShuException e) {
                e.printStackTrace();
                Util.debug(TAG, "TianShuException " + e.getMessage());
            }
        }
        // Saves the edits staged after the failure block, or all edits when there was no failure.
        // This line is not reached on any early return.
        editor.commit();
    }

    /**
     * Runs a sync on the caller's thread and reports whether the local copy of mycard_5d.dat is at
     * the server's revision. It returns false if the sync throws, if the server file cannot be
     * read, or if no local row exists. It returns true only when both revision numbers are equal.
     */
    public static boolean syncReturnResult(Context context, boolean isManuel) {
        // The application context is used so that the shared static context does not keep a
        // short-lived component alive.
        MyCardSyncThread myCardSnyc = newIntance(context.getApplicationContext());
        try {
            // This call blocks until the sync is done. It waits on the same lock as the worker
            // thread, so it queues behind any sync already running.
            myCardSnyc.sync(isManuel);
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
        Folder tsFile = null;
        try {
            tsFile = TianShuAPI.queryFile("CamCard_Profile", "mycard_5d.dat");
        } catch (TianShuException e) {
            e.printStackTrace();
            // Codes 302 and 304 end the check with false at once. Any other error gets exactly one
            // retry of the same query.
            if (e.getErrorCode() == 302
                    || e.getErrorCode() == 304) {
                return false;
            }
            try {
                tsFile = TianShuAPI.queryFile("CamCard_Profile", "mycard_5d.dat");
            } catch (TianShuException e1) {
                e1.printStackTrace();
                return false;
            }
        }
        boolean result = false;
        // The server revision of the .dat file is compared with sync_revision, which addFile and
        // updateFileState write after each transfer.
        int reversion = tsFile.getReversion();
        long accountId = ((BcrApplication) context.getApplicationContext()).getCurrentAccountId();
        Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(
                uri,
                new String[] {
                    "sync_revision"
                },
                "file_uid='mycard_5d.dat' AND sync_account_id=" + accountId,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int localVer = cursor.getInt(0);
                if (localVer == reversion) {
                    result = true;
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Decides whether a sync may run now. The account must be logged in, and its stored
     * credentials must pass CryptoUtil.decrypt without throwing. A connected network must exist,
     * and a server token must be obtained. Most failures return false. A BaseException whose code
     * is not 103 is printed and the method still returns true.
     */
    public static boolean login(Context context, boolean isManuel) {
        // A logged-out account never syncs, whatever the other checks would say.
        if (com.pelrofen.camcard.CardUtils.isAccountLogOut(context)) {
            return false;
        }
        PreferenceManager.getDefaultSharedPreferences(context);

        BcrApplication.AccountState accountState = ((BcrApplication) context.getApplicationContext()).getCurrentAccount();

        // login through a bound third-party account is not enabled, the OAuth branch below is never taken
        boolean binded = false;
        String openType = null;
        boolean hasToken = false;
        String token = null;
        String email = accountState.getEmail();
        String uid = accountState.getUid();

        // check bcr account
        boolean syncFlag = false;
        Util.debug(TAG, "SYNC.............." + accountState.getState());
        // States 1 and 4 are the ones that require both email and password to be present. For
        // other states the empty check is skipped, but the decrypt call below still runs.
        syncFlag = (accountState.getState() == 1
                || accountState.getState() == 4);
        String password = accountState.getPwd();

        if (!binded) {
            if (syncFlag && (TextUtils.isEmpty(email) || TextUtils.isEmpty(password))) {
                return false;
            }
            try {
                // Only whether this throws matters; the decrypted value is discarded.
                CryptoUtil.decrypt(email, password);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // getActiveNetworkInfo returns null when no network is active, so a device with no network
        // gives false here.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean networkReady = false;
        if (ni != null && ni.isConnected()) {
            boolean syncWifiOnly = false;
            // syncWifiOnly is a local constant false, so any connected network type is accepted
            // whether or not the sync is manual.
            if (isManuel || !syncWifiOnly || ni.getType() == ConnectivityManager.TYPE_WIFI) {
                networkReady = true;
            }
        }
        if (!networkReady) {
            return false;
        }

        String DEVICE_ID = "Android-" + android.os.Build.MODEL;
        String userRoot = Const.CARD_FOLDER + uid + "/";

        String clientId = BcrApplication.TS_CLIENT_ID;
        String clientCode = BcrApplication.CLIENT_APP;

        try {
            if (binded && hasToken) {
                try {
                    TianShuAPI.loginOAuth(openType, token, DEVICE_ID, clientId, clientCode);
                } catch (EurekaException e) {
                    TianShuAPI.loginOAuth(openType, token, DEVICE_ID, clientId, clientCode);
                }
            } else {
                try {
                    // The bound third-party branch above is never taken, so this is the path used.
                    // A TianShuException goes to the outer catch and returns false.
                    TianShuAPI.getAccountAPI().getToken(true);
                } catch (BaseException e) {
                    e.printStackTrace();
                    int retCode = e.getCode();
                    // Only code 103 fails the login. Any other BaseException is printed and the
                    // method goes on to report success.
                    if (retCode == 103) {
                        return false;
                    }
                }
            }
        } catch (TianShuException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void loginBeforeSync() {
    }

    /**
     * Runs on the MyCardSync thread, so all syncs it starts stay off the posting thread.
     * Exceptions from sync are printed and swallowed, so one failed run does not stop the looper.
     */
    class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SYNC) {
                boolean manual = false;
                try {
                    // msg.obj is the Boolean put in by requestSync. A null or false value leads to
                    // the non-manual sync below, and exactly one sync runs per message.
                    if (msg.obj != null && (Boolean) msg.obj) {
                        manual = true;
                        sync(true);
                    }

                    if (!manual) {
                        sync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(msg.what == SYNC_AWALYS) {
                // Sets the vCard row to state 3 before syncing. uploadCount and listFiles then
                // treat it as pending, so the card is uploaded even when it has not changed.
                BcrApplication.AccountState as = ((BcrApplication) context.getApplicationContext()).getCurrentAccount();
                // mark the my card vcf to be uploaded again
                ContentValues values = new ContentValues();
                values.put("sync_state", 3);
                Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                String where = "file_uid='mycard' AND sync_account_id=" + as.getId() ;
                context.getContentResolver().update(uri, values, where, null);
                Util.debug(TAG, "WorkHandler.handleMessage");
                try {
                    sync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The adapter SyncApi calls while it syncs the CamCard_Profile folder. It keeps the account id
     * and card id for this run. Downloads go through addFile, modifyFile and deleteFile; uploads
     * go through listFiles, uploadCount and updateFileState; revisions go through getFolder,
     * getFileRevision and updateFolderState. mMyCardId can change during the run when a downloaded
     * vCard is saved or an uploaded delete removes the card.
     */
    class MyCardSyncOperation extends AbstractSyncAdapter {
        private long mAccoutId      = -1;
        /**
         * Starts as the default card id passed in. addFile replaces it with the id saveContact
         * returns, and a successful card delete in updateFileState resets it to -1.
         */
        private long mMyCardId      = -1;
        private int  mVCFFlag       = 0;
        private int  m5DFlag        = 0;
        /**
         * Set only after a downloaded vCard is saved with a positive id. sync reads it to decide
         * whether to query bind progress.
         */
        private boolean downloadMycardVcf = false;
        private Context context;
        public MyCardSyncOperation(Context context, long aid, long id) {
            this.context = context;
            mAccoutId = aid;
            mMyCardId = id;
        }
        
        public boolean isDownloadMycardVcf() {
            return downloadMycardVcf;
        }

        /**
         * Overload for content given as a string. It only logs; nothing is saved and no sync row
         * is written.
         */
        @Override
        public void addFile(String folder, String fileName, int revision, String content, long time) {
            Util.debug(TAG, "addFile1");
        }

        /**
         * Saves one file downloaded from the server. It reads exactly size bytes, then handles the
         * file by name: the vCard, the front and back images, the .dat file, or .mp4. Each branch
         * except .mp4 then inserts or updates the file's row in the sync state table with state 0.
         * A vCard that fails to parse, a server copy older than the local one, or a failed image
         * write returns before that row is touched.
         */
        @Override
        public void addFile(String folder, String fileName, int revision, InputStream content, long size, long time)
                throws java.io.IOException {
            Util.debug(TAG, "addFile2 name=" + fileName);

            // The whole file is held in memory. The loop keeps reading until size bytes have
            // arrived, because a single read may return fewer.
            byte[] b = new byte[(int) size];
            int all = 0;

            do {
                int read = content.read(b, all, (int) size - all);
                // If the stream ends before size bytes, an EOFException goes to SyncApi instead of
                // saving a partial file.
                if (read == -1) {
                    throw new EOFException("Server close stream!");
                }
                all += read;
            } while (all < size);
            Util.debug(TAG, "read " + all + " bytes");
            String name = fileName;
            // Default stored file_name. The named branches below replace it with the card's cid or
            // the file name itself, so a random id stays only for other file names.
            String newName = ShortUuid.gen();
            BcrApplication.AccountState as = ((BcrApplication) context.getApplicationContext()).getCurrentAccount();
            if ("mycard.vcf".equals(name)) {
                // "mycard.vcf" becomes "mycard", the file_uid used by the sync row,
                // getFileRevision and the SYNC_AWALYS update.
                int i = fileName.lastIndexOf(".");
                if (i != -1) {
                    name = fileName.substring(0, i);
                }
                VCardEntry card = VCard.parseOneCard(b);
                Util.debug(TAG, "my card " + new String(b));
                if (card == null) {
                    Util.error(TAG, "ERROR:  vcf parse failed !!! we miss a file");
                    return;
                }

                // The card's cid becomes the file_name. listFiles later passes that value to
                // vCardStream and to the sync_cid lookup.
                newName = card.getCid();

                if (mMyCardId > 0) {
                    Uri muri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mMyCardId);
                    Uri fileuri = CardContacts.FileSyncStateTable.CONTENT_URI;
                    Cursor filecursor = context
                            .getContentResolver()
                            .query(fileuri, new String[] { "sync_timestamp" },
                                    "file_uid='" + name + "'  AND sync_account_id=" + mAccoutId, null, null);
                    if (filecursor != null) {
                        if (filecursor.moveToFirst()) {
                            // sync_timestamp is stored in milliseconds and time is in seconds, so
                            // the stored value is divided by 1000. For example, a stored 5000
                            // becomes 5, which beats a server time of 4, and the download is
                            // ignored.
                            long ltime = filecursor.getLong(0) / 1000;
                            // time 是秒
                            Util.debug(TAG, "ltime=" + ltime + "  time=" + time + "   ltime>time?=" + (ltime > time));
                            if (ltime > time) {// 如果服务器时间小于本地card时间则直接退出
                                filecursor.close();
                                return;
                            }
                        }
                        filecursor.close();
                    }
                    // If a task token is stored and differs from the hyper card id in the
                    // downloaded vCard, the local bind state is cleared, because it belongs to
                    // another card.
                    String taskToken = com.pelrofen.camcard.CardUtils.getTaskToken(context);
                    Util.debug(TAG, "taskToken=" + taskToken + "  card.getHyperCardId()=" + card.getHyperCardId());
                    if (!TextUtils.isEmpty(taskToken) && !TextUtils.equals(taskToken, card.getHyperCardId())) {
                        BindUtil.clearMyCardBindInfo(context);
                    }
                }
                // saveContact gets the current card id, so the existing card can be reused. The id
                // it returns replaces mMyCardId for the rest of the run.
                mMyCardId = SyncUtil.saveContact(card, mMyCardId, context.getContentResolver(), context,
                        com.pelrofen.camcard.CardUtils.RecognizieType.UNKNOWN, null, false, true);

                if (mMyCardId > 0) {
                    Uri uri  = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccoutId);
                    ContentValues verValues = new ContentValues();
                    // Makes the saved card the account's default card.
                    verValues.put("def_mycard", mMyCardId);
                    context.getContentResolver().update(uri, verValues, null, null);
                    
                    verValues = new ContentValues();
                    // Setting last_modified_time to 0 means that, if the row is later listed for
                    // upload, listFiles takes 0 as its time instead of the clock.
                    verValues.put("last_modified_time", 0);
                    Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mMyCardId);
                    int row = context.getContentResolver().update(u, verValues, null, null);
                    Util.debug(TAG, "mc_update sy " + row);
                    
                    downloadMycardVcf = true;
                }

            } else if ("mycard_front.jpg".equals(name) || "mycard_back.jpg".equals(name)) {
                // Images keep their own names both as file_uid and as stored file_name.
                newName = name;
                Uri fileuri = CardContacts.FileSyncStateTable.CONTENT_URI;
                Cursor filecursor = context
                        .getContentResolver()
                        .query(fileuri, new String[] { "sync_timestamp" },
                                "file_uid='" + name + "'  AND sync_account_id=" + mAccoutId, null, null);
                if (filecursor != null) {
                    if (filecursor.moveToFirst()) {
                        long ltime = filecursor.getLong(0) / 1000;
                        // time 是秒
                        Util.debug(TAG, "ltime=" + ltime + "  time=" + time + "   ltime>time?=" + (ltime > time));
                        if (ltime > time) {// 如果服务器时间小于本地card时间则直接退出
                            filecursor.close();
                            return;
                        }
                    }
                    filecursor.close();
                }

                // mkdir creates only the last directory level, so this relies on the account
                // folder already existing.
                String dirPath = Const.CARD_FOLDER + as.getUid() + File.separator + ".CamCard_Profile";
                File dirFile = new File(dirPath);
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }
                // Two copies are kept: an encrypted one written here inside .CamCard_Profile, and
                // a copy made by CardUtils.copyFile in the account folder. Both old files are
                // deleted first so the write starts from nothing.
                String outFilePath = Const.CARD_FOLDER + as.getUid() + File.separator + ".CamCard_Profile" + "/" + name;
                String outFilePath_Trim = Const.CARD_FOLDER + as.getUid() + File.separator + name;
                File outFile = new File(outFilePath);
                if (outFile.exists()) {
                    outFile.delete();
                }
                File outFile_Trim = new File(outFilePath_Trim);
                if (outFile_Trim.exists()) {
                    outFile_Trim.delete();
                }
                ISEncryptFile.FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                try {
                    fos = new ISEncryptFile.FileOutputStream(outFile);
                    bos = new BufferedOutputStream(fos);
                    bos.write(b);
                    bos.close();
                    bos = null;
                    fos = null;
                    // Copies only after the encrypted write has closed. bos and fos are set to
                    // null first, so the finally block does not close them twice.
                    com.pelrofen.camcard.CardUtils.copyFile(outFilePath, outFilePath_Trim);
                } catch (Exception e) {
                    Util.debug(TAG, "download my card front/back/video image fail!  \n e=" + e.getStackTrace());
                    e.printStackTrace();
                    // A failed write leaves the sync row unchanged, so getFileRevision still
                    // reports the old revision.
                    return;
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                     if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if ("mycard_5d.dat".equals(name)) {
                newName = name;
                Uri fileuri = CardContacts.FileSyncStateTable.CONTENT_URI;
                Cursor filecursor = context
                        .getContentResolver()
                        .query(fileuri, new String[] { "sync_timestamp" },
                                "file_uid='" + name + "'  AND sync_account_id=" + mAccoutId, null, null);
                if (filecursor != null) {
                    if (filecursor.moveToFirst()) {
                        long ltime = filecursor.getLong(0) / 1000;
                        // time 是秒
                        Util.debug(TAG, "ltime=" + ltime + "  time=" + time + "   ltime>time?=" + (ltime > time));
                        if (ltime > time) {// 如果服务器时间小于本地时间则直接退出
                            filecursor.close();
                            return;
                        }
                    }
                    filecursor.close();
                }

                String my5dDir = Const.CARD_FOLDER + as.getUid() + File.separator + ".CamCard_Profile";
                File my5dDirFile = new File(my5dDir);
                if (!my5dDirFile.exists()) {
                    my5dDirFile.mkdir();
                }

                // The .dat file is written only inside .CamCard_Profile; there is no second copy.
                String my5d = Const.CARD_FOLDER + as.getUid() + File.separator + ".CamCard_Profile" + File.separator + name;
                File my5dFile = new File(my5d);
                if (my5dFile.exists()) {
                    my5dFile.delete();
                }

                boolean validWrite= true;
                ISEncryptFile.FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                try {
                    fos = new ISEncryptFile.FileOutputStream(my5dFile);
                    bos = new BufferedOutputStream(fos);
                    bos.write(b);
                    bos.close();
                    bos = null;
                    fos = null;
                } catch (Exception e) {
                    Util.debug(TAG, "download my card front/back image fail!  \n e=" + e.getStackTrace());
                    e.printStackTrace();
                    validWrite = false;
                    return;
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                     if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (validWrite) {
                    // Reached only after a successful write, because the catch block returns.
                    m5DFlag = 2;
                }

                Uri auri = CardContacts.Accounts.CONTENT_URI;
                if (mAccoutId > 0) {
                    ContentValues values = new ContentValues();
                    // After a .dat download, the account's arid column is set to the account's own
                    // id. This runs only when the account id is positive.
                    values.put("arid", mAccoutId);
                    context.getContentResolver().update(auri, values, "_id=" + mAccoutId, null);
                }

            } else if(name.endsWith(".mp4")){
                // .mp4 downloads are dropped, and no sync row is written for them.
                return;
            }
            
            // Insert-or-update of the file's sync row. State 0 marks it as matching the server, so
            // later runs neither list it for upload nor count it.
            Uri u = CardContacts.FileSyncStateTable.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("sync_state", 0);
            // Stored in milliseconds, like the other sync_timestamp writes, while the server gives
            // seconds: a server time of 4 is stored as 4000.
            values.put("sync_timestamp", time * 1000);
            values.put("sync_revision", revision);
            values.put("file_name", newName);
            // Unlike the timestamp lookups above, this query binds the name as an argument. The
            // update uses the same where clause with the same argument.
            Cursor cursor = context.getContentResolver().query(u, new String[] { "_id" },
                    "file_uid=?" + " AND sync_account_id=" + mAccoutId, new String[] { name }, null);
            boolean hasData = false;
            String where = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hasData = true;
                    where = "file_uid=?" + " AND sync_account_id=" + mAccoutId;
                }
                cursor.close();
            }
            if (hasData) {
                context.getContentResolver().update(u, values, where, new String[] { name });
            } else {
                // A new row needs the key columns and the folder, which listFiles and uploadCount
                // filter on.
                values.put("file_uid", name);
                values.put("sync_account_id", mAccoutId);
                values.put("folder", "CamCard_Profile");
                context.getContentResolver().insert(u, values);
            }
        }

        /**
         * Applies a server-side delete to local data, then deletes the file's sync row by name and
         * account. For the vCard the local card is removed only when mMyCardId is positive, but
         * the sync row for "mycard" is deleted in every case.
         */
        @Override
        public void deleteFile(String folder, String fileName, int revision, long time) {
            Util.debug(TAG, "deleteFile");
            String name = fileName;
            BcrApplication.AccountState as = ((BcrApplication) context.getApplicationContext()).getCurrentAccount();

            // The name is cut at the first '.', so "mycard.vcf" becomes the "mycard" file_uid,
            // matching addFile.
            if ("mycard.vcf".equals(name)) {
                int i = name.indexOf(".");
                if (i > 0) {
                    name = name.substring(0, i);
                }
                if (mMyCardId > 0) {
                    Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mMyCardId);
                    context.getContentResolver().delete(uri, null, null);
                    uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mMyCardId);
                    // Image files are found through content rows of types 12 and 13, the types
                    // updateFileState gives the front and back images. The path is taken from
                    // data1.
                    Cursor cursor = context.getContentResolver().query(uri,
                            new String[] { "content_mimetype", "data1" },
                            "content_mimetype IN (12,13)", null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            cursor.getInt(0);
                            String data = cursor.getString(1);
                            File img = new File(data);
                            if (img.exists()) {
                                img.delete();
                            }
                        }
                        cursor.close();
                    }
                    // The content rows go after their files, so the paths are read before the rows
                    // are deleted.
                    context.getContentResolver().delete(uri, null, null);
                    uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccoutId);
                    ContentValues values = new ContentValues();
                    // The account loses its default card and its arid and arstatus values, and the
                    // bind info is cleared as well.
                    values.put("def_mycard", -1);
                    values.put("arid", (String)null);
                    values.put("arstatus", -1);
                    context.getContentResolver().update(uri, values, null, null);
                    BindUtil.clearMyCardBindInfo(context);
                }
            } else if ("mycard_front.jpg".equals(name) || "mycard_back.jpg".equals(name)) {
                // Only the copy inside .CamCard_Profile is deleted; the copy in the account folder
                // made by addFile stays.
                String filePath = Const.CARD_FOLDER + as.getUid() + File.separator + ".CamCard_Profile" + "/";
                if ("mycard_front.jpg".equals(name)) {
                    filePath += "mycard_front.jpg";
                } else if ("mycard_back.jpg".equals(name)) {
                    filePath += "mycard_back.jpg";
                }
                File imgFile = new File(filePath);
                if (imgFile.exists()) {
                    imgFile.delete();
                }
            } else if("mycard_5d.dat".equals(name)) {
                String filePath = Const.CARD_FOLDER + as.getUid()
                        + File.separator + ".CamCard_Profile" + "/";
                String my5d = filePath + File.separator + "mycard_5d.dat";
                File my5dFile = new File(my5d);
                if(my5dFile.exists()){
                    my5dFile.delete();
                }
                // Removing the .dat file also resets the account's default card, arid and
                // arstatus, the same reset a vCard delete does.
                Uri uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccoutId);
                ContentValues values = new ContentValues();
                values.put("def_mycard", -1);
                values.put("arid", (String)null);
                values.put("arstatus", -1);
                context.getContentResolver().update(uri, values, null, null);
            }
            Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
            context.getContentResolver().delete(uri, "file_uid=? AND sync_account_id="
                    + mAccoutId, new String[]{name});
        }

        /**
         * Returns the locally known revision of a server file, or -1 when there is no sync row. A
         * .vcf name loses its extension first, so "mycard.vcf" is looked up as "mycard"; other
         * names are used as they are.
         */
        @Override
        public int getFileRevision(TSFile file) {
            Util.debug(TAG, "getFileRevision");
            String fname = file.getName();
            if (fname.endsWith(".vcf")) {
                int i = fname.lastIndexOf(".");
                if (i != -1) {
                    fname = fname.substring(0, i);
                }
            }
            Cursor c = context.getContentResolver().query(CardContacts.FileSyncStateTable.CONTENT_URI,
                    new String[] { "sync_revision" },
                    "file_uid=? AND sync_account_id=" + mAccoutId,
                    new String[] { fname }, null);
            int rev = -1;
            if (c != null) {
                if (c.moveToNext()) {
                    rev = c.getInt(0);
                }
                c.close();
            }
            return rev;
        }

        /**
         * Reports the folder revision kept on the account row, or 0 when the row cannot be read.
         * updateFolderState writes this value, and onHell resets it to 0.
         */
        @Override
        public Folder getFolder() {
            Util.debug(TAG, "getFolder");
            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccoutId);
            Cursor c = context.getContentResolver().query(u, new String[] { "my_card_revision" }, null, null, null);
            int revision = 0;
            if (c != null) {
                if (c.moveToNext()) {
                    revision = c.getInt(0);
                }
                c.close();
            }

            Util.debug(TAG, "local revision " + revision);
            return Folder.create("CamCard_Profile", revision);
        }

        /**
         * Builds the upload list from this account's CamCard_Profile rows whose state is not 0. It
         * returns an empty list when mMyCardId is not positive. Revisions are handed out from
         * baseVer, one per added action, in cursor order. A file missing on disk is skipped unless
         * its state is 2. A FileUploadAction that cannot be built is skipped without using up a
         * revision.
         */
        @Override
        public Vector listFiles(String folder, int filter, int baseVer) {
            Util.error(TAG, "listFiles ");
            Util.error(TAG, "mMyCardId=" + mMyCardId + "  mAccoutId=" + mAccoutId);
            Vector<UploadAction> vectors = new Vector<UploadAction>();
            BcrApplication.AccountState as = ((BcrApplication) context.getApplicationContext()).getCurrentAccount();
            if (mMyCardId > 0) {
                Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                // State 0 means the file matches the server. Any other state (1 and 3 for uploads,
                // 2 for deletes, as uploadCount counts them) makes the row a candidate.
                String where = "sync_account_id=" + mAccoutId + " AND sync_state!=0 AND folder='CamCard_Profile'";
                String[] projection = new String[] { "file_name", "folder",
                        "file_uid", "sync_state",
                        "sync_revision", "sync_timestamp" };
                long time;
                String path;
                Cursor cursor = context.getContentResolver().query(uri, projection, where, null, null);
                if (cursor != null) {
                    int ver;
                    ver = baseVer;
                    while (cursor.moveToNext()) {

                        Util.debug(TAG, "cursor=" + cursor.getCount());

                        String name = cursor.getString(0);
                        String cid = cursor.getString(2);
                        String fileFolder = cursor.getString(1);
                        int syncState = cursor.getInt(3);
                        long syncTime = cursor.getLong(5);
                        Util.debug(TAG, "name=" + name + "  syncState=" + syncState + "  syncTime=" + syncTime);
                        // The vCard row is keyed by file_uid "mycard" and its file_name holds the
                        // card's cid.
                        if ("mycard".equals(cid)) {
                            long time1 = -1;
                            Cursor cardCursor = context.getContentResolver().query(CardContacts.CardTable.CONTENT_URI,
                                    new String[] { "_id", "last_modified_time" },
                                    "sync_cid='" + name + "'", null, null);
                            if (cardCursor != null) {
                                if (cardCursor.moveToFirst()) {
                                    // Converts milliseconds to seconds. If no card row matches,
                                    // time1 stays -1 and the clock is used. After a download has
                                    // set last_modified_time to 0, the time sent is 0 rather than
                                    // the clock.
                                    time1 = cardCursor.getLong(1) / 1000;
                                }
                                cardCursor.close();
                            }
                            if (mMyCardId > 0) {
                                time = time1;
                                if (time < 0) {
                                    time = System.currentTimeMillis()/1000;
                                }
                                // Writes the current card out as a vCard and passes its path to
                                // the action. The revision is used even though the action is built
                                // without a try block.
                                path = SyncUtil.vCardStream(mMyCardId, context.getContentResolver(), name, true, context);
                                ContatsAction act = new ContatsAction(path, cid, fileFolder, syncState, ver++, time, mMyCardId);
                                vectors.add(act);
                            }
                        } else if ("mycard_front.jpg".equals(cid) || "mycard_back.jpg".equals(cid)) {
                            path = Const.CARD_FOLDER + as.getUid() + File.separator + ".CamCard_Profile"
                                    + File.separator + cid;
                            // sync_timestamp is in milliseconds, or the clock in milliseconds when
                            // unset. Either way it is divided by 1000 when the action is built. A
                            // stored 5000 is sent as 5.
                            time = syncTime;
                            if (time <= 0) {
                                time = System.currentTimeMillis();
                            }
                            File imgFile = new File(path);
                            // A delete (state 2) is listed even when the file is gone, since a
                            // delete needs no content.
                            if (!imgFile.exists() && syncState != 2) {
                                continue;
                            }

                            try {
                                FileUploadAction act = new FileUploadAction(cid, ver, fileFolder, time / 1000, syncState, path);
                                vectors.add(act);
                                ver++;
                            } catch (FileNotFoundException e) {
                                Util.error(TAG, "upload file error");
                                e.printStackTrace();
                            }
                        } else if ("mycard_5d.dat".equals(cid)) {
                            String my5d = Const.CARD_FOLDER + as.getUid()
                                    + File.separator + ".CamCard_Profile" + File.separator + "mycard_5d.dat";
                            File my5dFile = new File(my5d);
                            Util.debug(TAG, "my5d=" + my5d + " my5dFile.exists=" + my5dFile.exists());
                            if (!my5dFile.exists() && syncState != 2) {
                                continue;
                            }
                            // The .dat file always gets the current clock as its time, unlike the
                            // images, which use their stored timestamp.
                            time = System.currentTimeMillis();

                            try {
                                FileUploadAction act = new FileUploadAction(cid, ver, fileFolder, time / 1000, syncState, my5d);
                                vectors.add(act);
                                ver++;
                                Util.debug(TAG, "path=" + my5d);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cursor.close();
                }
                
                Util.error(TAG, "num=" + vectors.size());
            }
            return vectors;
        }

        /**
         * A server change is handled exactly like a new file; addFile's timestamp check and row
         * upsert apply to it too.
         */
        @Override
        public void modifyFile(String folder, String fileName, int revision, InputStream content, long size, long time)
                throws java.io.IOException {
            Util.debug(TAG, "modifyFile");
            addFile(folder, fileName, revision, content, size, time);
        }

        /**
         * Recovery hook. Every profile row of this account is marked state 3 and the folder
         * revision goes back to 0. uploadCount then counts those rows as pending uploads,
         * listFiles lists them, and getFolder reports 0 on the next exchange.
         */
        @Override
        public void onHell(int reason) {
            Util.debug(TAG, "onHell");
            ContentValues values = new ContentValues();
            values.put("sync_state", 3);
            int row = context.getContentResolver().update(CardContacts.FileSyncStateTable.CONTENT_URI, values,
                    "folder='CamCard_Profile' AND sync_account_id=" + mAccoutId, null);
            Util.debug(TAG, "update " + row + " contacts ");

            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccoutId);
            values.clear();
            values.put("my_card_revision", 0);
            context.getContentResolver().update(u, values, null, null);
        }

        /**
         * Records the result of one upload or delete that the server accepted. For the vCard, a
         * delete removes the local card with its images and its sync row. A delete of an image or
         * the .dat file removes the local file and related data. Any other action sets the row
         * back to state 0 with the server's time and revision.
         */
        @Override
        public void updateFileState(UploadAction file) {
            Util.error(TAG, "updateFileState");
            Util.error(TAG, "updateFileState " + file.getAction());
            BcrApplication.AccountState as = ((BcrApplication) context.getApplicationContext()).getCurrentAccount();

            if (file instanceof ContatsAction) {
                ContatsAction action = (ContatsAction) file;
                long contactId = action.getContactId();
                Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                // Image paths here come from data2, and only non-empty ones are used. The card row
                // is deleted before its content rows.
                if (action.getAction() == SyncAction.ACTION_DELETE) {
                    Uri carduri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mMyCardId);
                    uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mMyCardId);
                    Cursor cursor = context.getContentResolver().query(uri, new String[] { "data2" },
                            "content_mimetype IN (12,13)", null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String data = cursor.getString(0);
                            if (!TextUtils.isEmpty(data)) {
                                File img = new File(data);
                                if (img.exists()) {
                                    img.delete();
                                }
                            }
                        }
                        cursor.close();
                    }
                    
                    int count = context.getContentResolver().delete(carduri, null, null);
                    context.getContentResolver().delete(uri, null, null);
                    // mMyCardId is reset only when the card row was really deleted, so later calls
                    // in this run see that no card exists.
                    if (count > 0) {
                        mMyCardId = -1;
                    }
                    uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                    context.getContentResolver().delete(uri,
                            "file_uid='" + file.getName() + "' AND sync_account_id="
                                    + mAccoutId, null);
                    
                    uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccoutId);
                    ContentValues values = new ContentValues();
                    values.put("def_mycard", -1);
                    context.getContentResolver().update(uri, values, null, null);
                    
                } else {
                    // Both the sync row and the card row go back to state 0. count adds the rows
                    // changed in both tables, for the log.
                    ContentValues values = new ContentValues();
                    values.put("sync_state", 0);
                    int count = context.getContentResolver().update(uri, values,
                            "file_uid='" + action.getName() + "' AND sync_account_id="
                                    + mAccoutId, null);
                    uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, contactId);
                    values.clear();
                    values.put("sync_state", 0);
                    count += context.getContentResolver().update(uri, values, null, null);
                    Util.debug(TAG, "update vcf State! count=" + count);
                }

            } else if (file instanceof FileUploadAction) {
                FileUploadAction action = (FileUploadAction) file;
                String sfname = action.getName();
                Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                if (action.getAction() == SyncAction.ACTION_DELETE) {
                    // Deleting the .dat file resets the account's arstatus and arid but leaves the
                    // default card alone.
                    if ("mycard_5d.dat".equals(sfname)) {
                        String my5d = Const.CARD_FOLDER + as.getUid()
                                + File.separator + ".CamCard_Profile" + File.separator + "mycard_5d.dat";
                        File my5dfile = new File(my5d);
                        if (my5dfile.exists()) {
                            my5dfile.delete();
                        }
                        Uri aUri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccoutId);
                        ContentValues values = new ContentValues();
                        values.put("arstatus", -1);
                        values.put("arid", (String)null);
                        context.getContentResolver().update(aUri, values, null, null);
                    } else {
                        String filePath = Const.CARD_FOLDER + as.getUid()
                                + File.separator + ".CamCard_Profile" + File.separator + sfname;
                        File imgFile = new File(filePath);
                        if (imgFile.exists()) {
                            imgFile.delete();
                        }

                        // The front image maps to content type 12 and the back to 13. Another name
                        // keeps -1, and no content row is deleted for it.
                        int type = -1;
                        if ("mycard_front.jpg".equals(sfname)) {
                            type = 12;
                        } else if ("mycard_back.jpg".equals(sfname)) {
                            type = 13;
                        }

                        if (mMyCardId > 0 && type > 0) {
                            context.getContentResolver().delete(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON,
                                    mMyCardId), "content_mimetype=" + type, null);
                        }
                    }

                    context.getContentResolver().delete(uri,
                            "file_uid='" + file.getName() + "' AND sync_account_id="
                                    + mAccoutId, null);

                } else {
                    if (!"mycard_5d.dat".equals(sfname)
                            && ("mycard_back.jpg".equals(sfname) || "mycard_front.jpg".equals(sfname) || sfname
                                    .endsWith(".mp4")) && action.getAction() == SyncAction.ACTION_ADD) {
                        int type = -1;
                        if ("mycard_front.jpg".equals(sfname)) {
                            type = 12;
                            mVCFFlag = 1;
                        } else if ("mycard_back.jpg".equals(sfname)) {
                            type = 13;
                        }
                        if (type > 0) {
                            Uri contentUri = CardContacts.CardContent.CONTENT_URI;
                            Cursor cursor = context.getContentResolver().query(contentUri, new String[]{"data1", "data2"},
                                    "content_mimetype=" + type + " AND contact_id="
                                            + mMyCardId, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    String trimed = cursor.getString(0);
                                    String org = cursor.getString(1);
                                    Util.debug(TAG, "imgPath=" + org + "  trimed=" + trimed);
                                    File trimedFile = new File(trimed);
                                    File orgFile = new File(org);
                                }
                                cursor.close();
                            }
                        }
                    }
                    Util.debug(TAG, "action.getName()=" + action.getName());
                    // The row gets state 0 and the revision the server returned, so
                    // getFileRevision matches the server next time. The time is seconds turned
                    // into milliseconds.
                    ContentValues values = new ContentValues();
                    values.put("sync_state", 0);
                    Util.debug(TAG, "file.getTime()=" + file.getTime());
                    values.put("sync_timestamp", file.getTime() * 1000L);
                    values.put("sync_revision", file.getRevision());
                    int count = context.getContentResolver().update(uri, values,
                            "file_uid='" + action.getName() + "' AND sync_account_id="
                                    + mAccoutId, null);
                    Util.debug(TAG, "update State! count=" + count);
                }
            }
        }

        /**
         * Stores the revision of the Folder object through the int overload.
         */
        @Override
        public void updateFolderState(Folder folder) {
            Util.debug(TAG, "updateFolderState 1");
            updateFolderState(folder.getReversion());
        }

        /**
         * Saves the server's folder revision on the account row; getFolder reads it back on the
         * next run.
         */
        @Override
        public void updateFolderState(int revision) {
            Util.debug(TAG, "updateFolderState");
            ContentValues values = new ContentValues();
            values.put("my_card_revision", revision);

            Uri u = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, mAccoutId);
            int row = context.getContentResolver().update(u, values, null, null);
            Util.debug(TAG, "update revision " + revision + " row " + row);
        }

        /**
         * Counts this account's pending profile rows: state 2 when del is true, state 1 or 3 when
         * it is false. It returns 0 when the cursor is null or empty.
         */
        @Override
        public int uploadCount(boolean del) {
            Util.debug(TAG, "uploadCount");
            int count = 0;
            // Rows set to 3 by onHell or by a SYNC_AWALYS message count as pending uploads, not as
            // deletes.
            String s = del ? "sync_state=2" : "(sync_state=1 OR sync_state=3)";

            String where = s + " AND sync_account_id=" + mAccoutId + " AND folder='"
                    + "CamCard_Profile" + "'";
            Cursor c = context.getContentResolver().query(CardContacts.FileSyncStateTable.CONTENT_URI, new String[] { "_id" }, where,
                    null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    count = c.getCount();
                }
                c.close();
            }
            Util.debug(TAG, "uploadCount count=" + count);

            return count;
        }
    }

}
