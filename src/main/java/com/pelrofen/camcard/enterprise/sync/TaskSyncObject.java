/*
 * Holds one sync task entry (key, action code, time and a data string) and builds a list of them
 * from JSON array text, one entry per array element in array order.
 */
package com.pelrofen.camcard.enterprise.sync;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSyncObject extends BaseJsonObj {
    private static final long serialVersionUID = -6426506373820545606L;
    private static final String TAG = "TaskSyncObject";
    public String key;
    public int action;
    public long time;
    public String data;

    public TaskSyncObject(JSONObject json) {
        super(json);
    }

    /**
     * Builds an entry directly from values, with a null JSON root.
     */
    public TaskSyncObject(String key, int action, long time, String data) {
        this(null);
        this.key = key;
        this.action = action;
        this.time = time;
        this.data = data;
    }

    public static ArrayList<TaskSyncObject> parse(String text) {
        // Null or empty text returns null, not an empty list.
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        CardUtils.debug(TAG, "sync task file " + text);

        try {
            JSONArray array = new JSONArray(text);
            int count = array.length();
            // Capacity is preset to the element count because each element yields exactly one
            // entry.
            ArrayList<TaskSyncObject> collection = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                JSONObject json = array.getJSONObject(i);
                TaskSyncObject object = new TaskSyncObject(json);
                collection.add(object);
            }

            return collection;

        } catch (JSONException e) {
            // For non-array text or a malformed element the exception is only printed and null is
            // returned, so no partial list is handed back.
            e.printStackTrace();
        }
        return null;
    }

}
