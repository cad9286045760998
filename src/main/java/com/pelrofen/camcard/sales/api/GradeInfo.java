/*
 * Wraps a subordinate count and a superior name, and parses a JSON array string into a list of
 * these records. Null or empty input and any JSON error give null rather than an empty list, the
 * same pattern the other list parsers here use.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeInfo extends BaseJsonObj {
	
	
	public int subordinates_num;
	public String superior_name;
	
	public GradeInfo(JSONObject obj) {
		super(obj);
	}
	
	public int getSubordinateNum() {
		return subordinates_num;
	}
	
	public String getSuperiorName() {
		return superior_name;
	}
	
	
	public static ArrayList<GradeInfo> parse(String src) {
		// The raw input is logged before any check, so null and empty inputs are logged too, under
		// the PeopleItem tag.
		CardUtils.debug("PeopleItem", "parse : "+src);
		if (TextUtils.isEmpty(src)) {
			return null;
		}

		try {
			JSONArray array = new JSONArray(src);
			final int count = array.length();

			// Preset to the element count; "[]" returns an empty list, not null.
			ArrayList<GradeInfo> infoList = new ArrayList<GradeInfo>(count);
			for (int i = 0; i < count; i++) {
				infoList.add(new GradeInfo(array.getJSONObject(i)));
			}

			return infoList;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

}
