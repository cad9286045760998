/*
 * Holds a staff member, either parsed from JSON or made from a name and user id, and identifies
 * staff by user_id alone.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffInfo extends BaseJsonObj {
	private static final String TAG = "StaffInfo";
	public static final int ALL_SUBDINATE_CARD = -1;

	private static final long serialVersionUID = -5235063275810689145L;
	public String name;
	public long user_id;
	public long create_time;
	public String photo;
	public String title;

	public StaffInfo(String nameStr, long userId) {
		super(null);
		name = nameStr;
		user_id = userId;
	}

	public StaffInfo(JSONObject obj) {
		super(obj);
	}

	public StaffInfo() {
		super(null);
	}

	/**
	 * Returns null for an empty string or malformed JSON; otherwise one entry per array element,
	 * in order.
	 */
	public static ArrayList<StaffInfo> parse(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			int length = array.length();
			ArrayList<StaffInfo> infos = new ArrayList<StaffInfo>(length);
			for (int i = 0; i < length; i++) {
				infos.add(new StaffInfo(array.getJSONObject(i)));
			}
			return infos;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		// Two entries with the same user_id are equal even when their names differ.
		return o instanceof StaffInfo && user_id == ((StaffInfo) o).user_id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its two halves, consistent with equals();
		// e.g. user_id 5 hashes to 5.
		return (int) (user_id ^ (user_id >>> 32));
	}

	@Override
	public String toString() {
		// Displays as the name alone.
		return name;
	}

}
