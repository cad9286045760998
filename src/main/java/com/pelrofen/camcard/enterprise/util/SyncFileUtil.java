/*
 * Holds pending task sync records in one process-wide map keyed by each record's key, loaded from
 * the task sync file when the class is first used. put, remove, get and getAllValue work on the
 * map under the instance lock, and commit writes every value as a JSON array over the file;
 * changes since the last commit live only in memory.
 */
package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SyncFileUtil {
    /**
     * Values for the action argument of put, stored in SyncObject as a plain int.
     */
    public static final int ACTION_ADD = 0;
    public static final int ACTION_MODIFY = 1;

    private static SyncFileUtil mInstance = new SyncFileUtil();
    private static final String TAG = "SyncFileUtil";
    /** key ：同步对象 */
    private HashMap<String, SyncObject> mHashMap = new HashMap<String, SyncObject>();

    private SyncFileUtil() {
        String text = FileUtil.readFileString(Const.DIR_SYNC
                + Const.FILE_TASK_SYNC);
        if (!TextUtils.isEmpty(text)) {
            ArrayList<SyncObject> syncObjects = SyncObject.parse(text);
            if (syncObjects != null) {
                // A later record with the same key replaces an earlier one, leaving one per key.
                for (SyncObject o : syncObjects) {
                    mHashMap.put(o.key, o);
                }
            }
        }
    }

    public static SyncFileUtil getInstance() {
        return mInstance;
    }

    public ArrayList<SyncObject> getAllValue() {
        synchronized (this) {
            Iterator<Map.Entry<String, SyncObject>> iter = mHashMap.entrySet()
                    .iterator();
            // A new list is returned, so it can be iterated while the map changes; its order
            // follows the hash map.
            ArrayList<SyncObject> list = new ArrayList<SyncObject>();
            while (iter.hasNext()) {
                Map.Entry<String, SyncObject> entry = iter
                        .next();
                list.add(entry.getValue());
            }
            return list;
        }
    }

    /**
     * 保存一个同步对象
     * 
     * @param key
     *            ：唯一值
     * @param action
     * @param time
     * @param data
     */
    public void put(String key, int action, long time, String data) {
        synchronized (this) {
            SyncObject syncObject = new SyncObject(key, action, time, data);
            // Putting an existing key replaces its record instead of adding another.
            mHashMap.put(key, syncObject);
        }
    }

    public void remove(String key) {
        synchronized (this) {
            mHashMap.remove(key);
        }
    }

    public SyncObject get(String key) {
        synchronized (this) {
            return mHashMap.get(key);
        }
    }

    public void commit() {
        synchronized (this) {
            Iterator<Map.Entry<String, SyncObject>> iter = mHashMap.entrySet()
                    .iterator();
            JSONArray array = new JSONArray();
            while (iter.hasNext()) {
                Map.Entry<String, SyncObject> entry = iter
                        .next();
                try {
                    array.put(entry.getValue().toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            FileUtil.saveFile(array.toString(), Const.DIR_SYNC
                    + Const.FILE_TASK_SYNC, false);
        }
    }
}
