/*
 * Links a card's file_name to where its contribution came from, and parses a JSON array of such
 * links.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ContributionRelationInfo extends BaseJsonObj {
	public String file_name;
	public String contribute_from;

	public ContributionRelationInfo(JSONObject obj) {
		super(obj);
	}

	public ContributionRelationInfo() {
		super(null);
	}

	/**
	 * Builds a link locally, without any JSON.
	 */
	public ContributionRelationInfo(String file_name, String contribute_from) {
		super(null);
		this.file_name = file_name;
		this.contribute_from = contribute_from;
	}

	/**
	 * Empty input or malformed JSON returns null; otherwise there is one entry per element, in
	 * order.
	 */
	public static ArrayList<ContributionRelationInfo> parse(String value){
		if(TextUtils.isEmpty(value)){
			return null;
		}
		try {
			JSONArray array = new JSONArray(value);
			int count = array.length();

			ArrayList<ContributionRelationInfo> list = new ArrayList<>(count);
			for(int i = 0; i < count; i++){
				JSONObject obj = array.getJSONObject(i);
				list.add(new ContributionRelationInfo(obj));
			}

			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
}
