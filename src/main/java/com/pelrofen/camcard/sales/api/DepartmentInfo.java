/*
 * Holds a department id and name, built either from JSON or directly, and parses a JSON array of
 * departments.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DepartmentInfo extends BaseJsonObj {
	private static final long serialVersionUID = 9140422532833133642L;

	public long id;
	public String name;

	public DepartmentInfo(JSONObject obj) {
		super(obj);
	}

	public DepartmentInfo() {
		super(null);
	}

	public DepartmentInfo(long id, String name) {
		super(null);
		this.name = name;
		this.id = id;
	}

	/**
	 * Empty input or malformed JSON returns null; otherwise there is one entry per element, in
	 * order.
	 */
	public static ArrayList<DepartmentInfo> parse(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}

		try {
			JSONArray array = new JSONArray(value);
			int count = array.length();
			ArrayList<DepartmentInfo> list = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				DepartmentInfo info = new DepartmentInfo(array.getJSONObject(i));
				list.add(info);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * String conversion shows only the name, which may be null.
	 */
	@Override
	public String toString(){
		return name;
	}
}
