/*
 * Keeps the persistent queue of pending task creations and updates as a singleton JsonCache.
 * Entries are keyed by their key field and stored in a file under the sync directory.
 * TaskSyncObject.parse turns the saved text back into a list.
 */
package app.sync;

import com.pelrofen.camcard.enterprise.util.Const;

import com.pelrofen.camcard.enterprise.sync.TaskSyncObject;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;

/**
 * 操作TaskSyncObject队列缓存
 */
public class TaskSyncStore extends JsonCache {

    /**
     * These action codes are what TaskUploader.syncItem compares against: ACTION_ADD leads to a
     * task creation and ACTION_MODIFY to an update of the task with that key.
     */
    public static final int ACTION_ADD = 0;
    public static final int ACTION_MODIFY = 1;

    private static TaskSyncStore INSTANCE = new TaskSyncStore();

    private TaskSyncStore() {
    }

    public static TaskSyncStore getInstance() {

        return INSTANCE;
    }

    @Override
    protected String getKey(BaseJsonObj obj) {
        TaskSyncObject object = (TaskSyncObject) obj;
        return getTaskKey(object);
    }

    protected String getTaskKey(TaskSyncObject object) {
        return object.key;
    }

    @Override
    protected String getFilePath() {
        return Const.DIR_SYNC + "task_sync.dat";
    }

    @Override
    protected ArrayList parseList(String str) {
        return TaskSyncObject.parse(str);
    }
}
