/*
 * A sync record of key, action, timestamp and data, convertible to and from JSON through
 * BaseJsonObj; parse turns the sync file's JSON array text into a list of records.
 */
package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncObject extends BaseJsonObj{
    private static final long serialVersionUID = -6426506373820545606L;
    private static final String TAG = "SyncObject";
    
    public String key;
    public int action;
    /** 时间戳 */
    public long time;
    public String data;
    
    public SyncObject(String key, int action, long time, String data) {
        // This constructor sets the fields itself, while the JSON constructor leaves them to
        // BaseJsonObj.
        super(null);
        this.key = key;
        this.action = action;
        this.time = time;
        this.data = data;
    }
    
    public SyncObject(JSONObject json) {
        super(json);
    }
    
    public static ArrayList<SyncObject> parse(String text) {
        // Returns null for empty text or on any JSON error, discarding the whole list rather than
        // returning part of it; non-empty text is logged before parsing.
        if (TextUtils.isEmpty(text)) return null;
        ArrayList<SyncObject> list = null;
        CardUtils.debug(TAG, "sync file " + text);
        try {
            JSONArray jsonArray = new JSONArray(text);
            int size = jsonArray.length();
            list = new ArrayList<SyncObject>(size);
            for (int i = 0; i < size; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                list.add(new SyncObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

}
