/*
 * Records a search key with its time and parses a JSON array into a list of these records; two
 * records are equal when their keys match.
 */
package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchInfo extends BaseJsonObj {

    public String key;
    public long time;

    public SearchInfo(JSONObject rootObject) {
        super(rootObject);
    }

    /**
     * Fields are set after the super call, so these arguments are what remain in key and time.
     */
    public SearchInfo(JSONObject rootObject, String key, long time) {
        super(rootObject);
        this.key = key;
        this.time = time;
    }

    public static ArrayList<SearchInfo> parse(String text) {
        CardUtils.debug("SearchInfo", "parse : " + text);
        // Returns null both for empty text and for any parse failure.
        if (TextUtils.isEmpty(text)) return null;
        try {
            JSONArray array = new JSONArray(text);
            int count = array.length();
            ArrayList<SearchInfo> list = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {

                JSONObject item = array.getJSONObject(i);
                SearchInfo info = new SearchInfo(item);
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
        // Compares keys only; time is ignored, so the same key at different times counts as equal.
        SearchInfo si = (SearchInfo) o;
        return TextUtils.equals(si.key, this.key);
    }

}
