/*
 * Holds a named filter (id, name and a data string) and parses a JSON array into a list of
 * filters; filters are equal when their ids match.
 */
package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterInfo extends BaseJsonObj {

    public String id;
    public String name;
    public String data;

    public FilterInfo(JSONObject rootObject) {
        super(rootObject);
    }

    /**
     * The assignments follow the super call, so the given id, name and data are what the fields
     * hold afterwards.
     */
    public FilterInfo(JSONObject rootObject, String id, String name, String data) {
        super(rootObject);
        this.id = id;
        this.name = name;
        this.data = data;
    }

    public static ArrayList<FilterInfo> parse(String text) {
        // Logging comes before the empty check, so null or empty input is logged too.
        CardUtils.debug("FilterInfo", "parse : " + text);
        // Empty text, non-array text or a bad element all return null.
        if (TextUtils.isEmpty(text)) return null;
        try {
            JSONArray array = new JSONArray(text);
            int count = array.length();
            ArrayList<FilterInfo> list = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {

                JSONObject item = array.getJSONObject(i);
                FilterInfo info = new FilterInfo(item);
                list.add(info);
            }

            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FilterInfo) {
            FilterInfo info = (FilterInfo) o;
            return TextUtils.equals(id, info.id);
        }
        return false;
    }
}
