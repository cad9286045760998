/*
 * Parses a JSON array of tags, each with a name, an id, a patch time and the id of the owning
 * user.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CardTagInfo extends BaseJsonObj {

	public String tag_name;
	public String tag_id;
	public long patch_time;
	public long user_id;

	public CardTagInfo(JSONObject obj) {
		super(obj);
	}

	/**
	 * Expects a top-level array. Empty input or any JSONException returns null, never a partly
	 * filled list.
	 */
	public static ArrayList<CardTagInfo> parse(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}

		try {
			JSONArray array = new JSONArray(value);
			int count = array.length();
			ArrayList<CardTagInfo> list = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				JSONObject obj = array.getJSONObject(i);
				list.add(new CardTagInfo(obj));
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
