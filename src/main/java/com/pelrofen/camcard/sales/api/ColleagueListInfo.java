/*
 * Parses a JSON array of colleague list entries and defines equality by file_name, so lists and
 * sets can match the same colleague across loads.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同事列表
 */
@SuppressWarnings("unused")
public class ColleagueListInfo extends BaseJsonObj {
	private static final String TAG = "ColleagueInfo";
	private static final long serialVersionUID = 8305952057139603500L;

	public long upload_time;//更新日期

	public String name;
	public String title;
	public String photo;
	public String file_name;

	public String user_id;

	public ColleagueListInfo() {
		super(null);
	}

	public ColleagueListInfo(JSONObject obj) {
		super(obj);
	}

	/**
	 * Empty input or malformed JSON returns null.
	 */
	public static ArrayList<ColleagueListInfo> parse(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(value);
			int count = array.length();
			ArrayList<ColleagueListInfo> list = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				JSONObject obj = array.getJSONObject(i);
				list.add(new ColleagueListInfo(obj));
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Two entries are equal when their file_name values match, including when both are null; name,
	 * title and user_id are ignored.
	 */
	@Override
	public boolean equals(Object obj){
		if(obj instanceof ColleagueListInfo){
			return TextUtils.equals(file_name,((ColleagueListInfo) obj).file_name);
		}
		return false;
	}

	/**
	 * Hashes the same field that equals compares, which keeps hash-based collections consistent; a
	 * null file_name hashes to 0.
	 */
	@Override
	public int hashCode(){
		return file_name == null ? 0 : file_name.hashCode();
	}

	/**
	 * Returns only name, which may be null.
	 */
	@Override
	public String toString(){
		return name;
	}

}
