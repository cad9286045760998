/*
 * Holds a group member's display name and picture URL. It also parses a JSON array string into a
 * list of them, one MemberHeaderInfo per array object, kept in array order.
 */
package com.pelrofen.tianshu.imhttp.group;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群成员的头像 和 名称信息
 *
 */

public class MemberHeaderInfo extends BaseJsonObj {
    private static final String TAG = "MemberHeaderInfo";
    private static final long serialVersionUID = 7886311435499346345L;

    public MemberHeaderInfo(JSONObject jsobj) {
        super(jsobj);
    }

    public MemberHeaderInfo(String name, String picture) {
        super(null);
        this.name = name;
        this.picture = picture;
    }

    public String name;
    public String picture;

    /**
     * Returns null for null, empty or unparsable input, and also when any element is not an
     * object; "[]" gives an empty list instead of null.
     */
    public static ArrayList<MemberHeaderInfo> parse(String jsonStr) {
        if (jsonStr == null || jsonStr.equals("")) {
            return null;
        }

        try {
            JSONArray jsa = new JSONArray(jsonStr);

            ArrayList<MemberHeaderInfo> list = new ArrayList<>(jsa.length());
            for (int i = 0, size = jsa.length(); i < size; ++i) {
                JSONObject curJsonObj = jsa.getJSONObject(i);
                MemberHeaderInfo curObj = new MemberHeaderInfo(curJsonObj);
                list.add(curObj);
            }

            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
