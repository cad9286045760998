/*
 * Holds one shared file entry from JSON, with getters for its fields, and turns a JSON array
 * string into a list of such entries in array order.
 */
package com.pelrofen.camcard.sales.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedItem extends BaseJsonObj {
	public String create_id;
	public String file_name;
	public String md5;
	public int status;
	public long upload_time;

	public SharedItem(JSONObject json) {
		super(json);
	}

	/**
	 * Returns null if the string isn't a JSON array or any element isn't an object, dropping the
	 * entries already read.
	 */
	public static ArrayList<SharedItem> parse(String json) {
		try {
			JSONArray array = new JSONArray(json);
			int length = array.length();
			SharedItem item = null;
			ArrayList<SharedItem> items = new ArrayList<SharedItem>(length);
			for (int i = 0; i < length; i++) {
				item = new SharedItem(array.getJSONObject(i));
				items.add(item);
			}
			return items;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getFile_name() {
		return file_name;
	}

	public long getUpload_time() {
		return upload_time;
	}

	public String getCreate_id() {
		return create_id;
	}

	public String getMD5() {
		return md5;
	}

	public int getStatus() {
		return status;
	}
}
