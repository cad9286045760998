/*
 * Uploads locally queued task changes held in SyncFileUtil to the server. requestSync starts one
 * background thread at a time, and only when the network is connected. That thread first checks
 * login by fetching a token, then walks every queued entry, sending action 0 to createTask and
 * action 1 to updateTask. Each entry that succeeds is removed and committed at once, while failed
 * entries stay queued for a later requestSync. getInstance hands out a single shared instance.
 */
package com.pelrofen.camcard.enterprise.sync;

import android.content.Context;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.util.SyncFileUtil;
import com.pelrofen.camcard.enterprise.util.SyncObject;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.TaskInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.tianshu.TianShuAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskUpload {

    private static final String TAG = "TaskUpload";
    private static TaskUpload mInstance = null;
    private SyncFileUtil mSyncFileUtil = null;
    private CCSAPI mApi = null;
    private Context mContext = null;
    /**
     * True while a sync thread runs; volatile because the worker thread clears it while callers
     * read it.
     */
    private volatile boolean isAvailable = false;

    private TaskUpload(Context context) {
        mContext = context;
        mApi = MainApplication.getCCSApi();
        mSyncFileUtil = SyncFileUtil.getInstance();
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored for the life of the
     * instance.
     */
    public static TaskUpload getInstance(Context context) {
        synchronized (TaskUpload.class) {
            if (mInstance == null) {
                mInstance = new TaskUpload(context);
            }
        }
        return mInstance;
    }

    /**
     * Synchronizing the check-and-set of isAvailable means concurrent calls start at most one
     * thread; a call during a run or without a connection does nothing.
     */
    public synchronized void requestSync() {
        if (!isAvailable && CardUtils.isConnectOk(mContext)) {
            isAvailable = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // If the login check fails, nothing is uploaded and the flag is simply reset.
                    if (islogin(mContext)) {
                        ArrayList<SyncObject> list = mSyncFileUtil.getAllValue();
                        for (SyncObject obj : list) {
                            CardUtils.debug(TAG, "requestSync ===> key : " + obj.key
                                    + ", action : "
                                    + obj.action + ", data : " + obj.data + ", time : " + obj.time);
                            boolean isSuccess = false;
                            // action 0 creates a task, action 1 updates one
                            if (obj.action == 0) {
                                isSuccess = createTask(obj);
                            } else if (obj.action == 1) {
                                isSuccess = updateTask(obj);
                            }

                            // Removing and committing per entry keeps earlier progress if a later
                            // entry fails; entries that fail or carry an unknown action remain
                            // queued.
                            if (isSuccess) {
                                mSyncFileUtil.remove(obj.key);
                                mSyncFileUtil.commit();
                            }

                        }
                    }
                    // Cleared after the loop so the next requestSync can start a new run.
                    isAvailable = false;
                }
            }).start();
        }
    }

    /**
     * Parses the stored JSON into a TaskInfo and creates it. Malformed JSON returns false, so the
     * entry stays queued and is tried again on every sync. Server code 112 counts as success and
     * any other code as failure.
     */
    private boolean createTask(SyncObject obj) {
        try {
            String data = obj.data;
            TaskInfo task = new TaskInfo(new JSONObject(data));
            mApi.createTask(task, 0);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (BaseException e) {
            e.printStackTrace();
            int error = e.code;
            // this error code means the task needs no further upload
            if (error == 112) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the stored JSON along with the entry's key and time; server codes 109, 112 and 113
     * count as success, so the entry is removed, and any other code leaves it queued.
     */
    private boolean updateTask(SyncObject obj) {
        try {
            String data = obj.data;
            JSONObject newtask = new JSONObject(data);
            mApi.updateTask(newtask, obj.key, obj.time, 0);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (BaseException e) {
            e.printStackTrace();
            int error = e.code;
            // these error codes mean the update needs no further upload
            switch (error) {
                case 109:
                    return true;
                case 113:
                    return true;
                case 112:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * True only when the account is not logged out and the forced getToken call throws no
     * exception; requestSync calls it on its worker thread.
     */
    public boolean islogin(Context ctx) {
        boolean b = false;
        if (!CardUtils.isAccountLogOut(ctx)) {
            try {
                TianShuAPI.getAccountAPI().getToken(true);
                b = true;
            } catch (com.pelrofen.tianshu.base.BaseException e) {
                e.printStackTrace();
            }
        }
        return b;
    }
}
