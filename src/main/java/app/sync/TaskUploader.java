/*
 * Pushes queued task changes to the server as a SyncWorker. syncItem reads each TaskSyncObject's
 * action and sends it either to createTask, built from its JSON data, or to updateTask, with its
 * key and time. The entries come from the shared TaskSyncStore. Each path returns true when the
 * item should count as synced.
 */
package app.sync;

import android.content.Context;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.sync.TaskSyncObject;
import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.TaskInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务同步
 */
public class TaskUploader extends SyncWorker {

    private static volatile TaskUploader instance;

    private TaskUploader(Context context) {
        super(context);
    }

    /**
     * Data that is not valid JSON ends in the final return false. A BaseException with code 112
     * counts as success; any other code returns false.
     */
    private boolean createRemoteTask(TaskSyncObject taskObj) {
        try {
            String data = taskObj.data;
            TaskInfo taskInfo = new TaskInfo(new JSONObject(data));
            api.createTask(taskInfo, 0);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (BaseException e) {
            e.printStackTrace();
            if (e.code == 112) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The stored data is sent as a raw JSONObject rather than a TaskInfo. Error codes 109, 113 and
     * 112 all count as success, while bad JSON and other codes return false.
     */
    private boolean updateRemoteTask(TaskSyncObject taskObj) {
        try {
            String data = taskObj.data;
            JSONObject json = new JSONObject(data);
            api.updateTask(json, taskObj.key, taskObj.time, 0);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (BaseException e) {
            e.printStackTrace();
            if (e.code == 109
                    || e.code == 113
                    || e.code == 112) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


    public static TaskUploader getInstance(Context context) {
        synchronized (TaskUploader.class) {
            if (instance == null) {
                instance = new TaskUploader(context);
            }
        }

        return instance;
    }

    @Override
    protected boolean syncItem(BaseJsonObj obj) {
        TaskSyncObject object = (TaskSyncObject) obj;
        CardUtils.debug("TaskUpload", "requestSync ===> key : "
                + object.key + ", action : " + object.action + ", data : " + object.data + ", time : " + object.time);
        // An action other than 0 or 1 makes no API call and reports failure.
        if (object.action == TaskSyncStore.ACTION_ADD) {
            return createRemoteTask(object);
        } else if (object.action == TaskSyncStore.ACTION_MODIFY) {
            return updateRemoteTask(object);
        }
        return false;
    }

    @Override
    protected TaskSyncStore createCache() {
        return TaskSyncStore.getInstance();
    }
}
