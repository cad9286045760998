/*
 * Keeps a task title with its time, parses a JSON array into a list of them, and compares and
 * prints entries by title alone.
 */
package com.pelrofen.camcard.enterprise.util;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.sales.api.BaseJsonObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskTitleHistoryInfo extends BaseJsonObj {
    public String title;
    public long time;

    public TaskTitleHistoryInfo(JSONObject rootObject) {
        super(rootObject);
    }

    public TaskTitleHistoryInfo(JSONObject rootObject, String title, long time) {
        super(rootObject);
        this.title = title;
        this.time = time;
    }

    public static ArrayList<TaskTitleHistoryInfo> parse(String text) {
        CardUtils.debug("TaskTitleHistoryInfo", "parse : " + text);
        // The list is created first so every path returns a list, never null: empty text gives an
        // empty list.
        ArrayList<TaskTitleHistoryInfo> list = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return list;
        }

        try {
            JSONArray array = new JSONArray(text);
            int count = array.length();

            for (int i = 0; i < count; i++) {

                JSONObject item = array.getJSONObject(i);
                TaskTitleHistoryInfo info = new TaskTitleHistoryInfo(item);
                list.add(info);
            }

            return list;
        } catch (JSONException e) {
            // Entries parsed before the failing element are kept in the returned list.
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public boolean equals(Object o) {
        TaskTitleHistoryInfo si = (TaskTitleHistoryInfo) o;
        // Only titles are compared, so entries with the same title but different times are equal,
        // as are two null titles.
        return TextUtils.equals(si.title, this.title);
    }

    @Override
    public String toString() {
        // Returns the title itself, which may be null.
        return this.title;
    }
}
