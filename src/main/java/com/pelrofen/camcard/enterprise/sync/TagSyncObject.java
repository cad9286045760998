/*
 * Describes a tag change for one key, with arrays of tags to add and to remove, and turns a JSON
 * array text into a list of these changes.
 */
package com.pelrofen.camcard.enterprise.sync;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagSyncObject extends BaseJsonObj {

    private static final long serialVersionUID = 417758573255142595L;

    private static final String TAG = "TagSyncObject";

    public String key;
    public String[] add_tag;
    public String[] del_tag;

    public TagSyncObject(JSONObject json) {
        super(json);
    }

    /**
     * Passes a null JSON root and keeps references to the given arrays, not copies.
     */
    public TagSyncObject(String key, String[] addTag, String[] delTag) {
        this(null);
        this.key = key;
        this.add_tag = addTag;
        this.del_tag = delTag;
    }

    public static ArrayList<TagSyncObject> parse(String text) {
        // Null or empty text returns null rather than an empty list, so callers must check.
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        CardUtils.debug(TAG, "tag sync file " + text);

        try {
            JSONArray array = new JSONArray(text);
            int count = array.length();
            ArrayList<TagSyncObject> collection = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                JSONObject json = array.getJSONObject(i);
                TagSyncObject object = new TagSyncObject(json);
                collection.add(object);
            }

            return collection;

        } catch (JSONException e) {
            // Any malformed element discards the whole list and null is returned.
            e.printStackTrace();
        }
        return null;
    }


}
