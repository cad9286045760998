/*
 * Holds one progress entry, either built from a JSON object or assembled locally with the
 * seven-argument constructor and written back out through toJSON(). parse() turns a JSON array
 * string into a list in array order.
 */
package com.pelrofen.camcard.sales.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Progress extends BaseJsonObj {
	public String client_id;
	public String progress_type;
	public long modify_time;
	public long progress_id;
	public String user_id;
	public String user_name;
	public String user_head;
	public String[] url;
	public String lnglat;
	public String position;
	public String progress;
	public long upload_time;
	public String client_name;
	public int status;

	public Progress(JSONObject json) {
		super(json);
	}

	/**
	 * Sets only the fields that toJSON() writes; the id, user, upload and status fields keep their
	 * defaults.
	 */
	public Progress(String client_id, String progress_type, long modify_time,
			String[] url, String lnglat, String position, String progress) {
		super(null);
		this.client_id = client_id;
		this.progress_type = progress_type;
		this.modify_time = modify_time;
		this.url = url;
		this.lnglat = lnglat;
		this.position = position;
		this.progress = progress;
	}

	/**
	 * Returns null when the string isn't a JSON array or an element isn't an object.
	 */
	public static ArrayList<Progress> parse(String json) {
		try {
			JSONArray array = new JSONArray(json);
			int length = array.length();
			ArrayList<Progress> progressList = new ArrayList<Progress>(length);
			for (int i = 0; i < length; i++) {
				progressList.add(new Progress(array.getJSONObject(i)));
			}
			return progressList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public long getModify_time() {
		return modify_time;
	}

	/**
	 * Writes six fixed keys plus url. The ids, user fields, upload_time, client_name and status
	 * are left out. Returns null if a put throws JSONException.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject object = new JSONObject();
			object.put("client_id", client_id);
			object.put("progress_type", progress_type);
			object.put("modify_time", modify_time);
			object.put("lnglat", lnglat);
			object.put("position", position);
			object.put("progress", progress);
			// url is omitted when null or empty, so an empty array is never written.
			if (url != null && url.length > 0) {
				JSONArray array = new JSONArray();
				for (String path : url) {
					array.put(path);
				}
				object.put("url", array);
			}
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
