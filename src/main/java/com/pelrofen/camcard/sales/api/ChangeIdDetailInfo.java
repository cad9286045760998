/*
 * Parses a JSON array of colleague change records, each carrying old and new positions, a company,
 * times and two 0/1 flags that are read through boolean helpers.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同事变更信息
 */
@SuppressWarnings("unused")
public class ChangeIdDetailInfo extends BaseJsonObj {

	public long effect_time;
	public long publish_time;

	/**
	 * 1:true; 0:false
	 */
	public int notmy;

	public String newposition;
	public String company;

	/**
	 * true:1, false:0
	 */
	public int status;
	public String oldposition;
	public String corp_id;
	public String file_name;
	public String name;

	public ChangeIdDetailInfo(JSONObject obj) {
		super(obj);
	}

	/**
	 * Empty input or malformed JSON returns null; otherwise there is one entry per array element,
	 * in order.
	 */
	public static ArrayList<ChangeIdDetailInfo> parse(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}

		try {
			JSONArray array = new JSONArray(value);
			int count = array.length();
			ArrayList<ChangeIdDetailInfo> list = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				JSONObject obj = array.getJSONObject(i);
				list.add(new ChangeIdDetailInfo(obj));
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any non-zero value counts as true, not just 1.
	 */
	public boolean isNotMy() {
		return notmy != 0;
	}

	/**
	 * Treats any non-zero status as updated.
	 */
	public boolean isUpdated() {
		return status != 0;
	}

}
