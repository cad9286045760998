/*
 * Holds one personal change record built from a JSON object, and turns a JSON array string into a
 * list of such records.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalChangeInfo extends BaseJsonObj {

	public String change_id;
	public String name;
	public String company;
	public String oldposition;
	public String newposition;
	public int notmy;
	public int status;
	public long effect_time;
	public long publish_time;

	public PersonalChangeInfo(JSONObject obj) {
		super(obj);
	}

	/**
	 * Returns null for an empty string or malformed JSON; otherwise it keeps only entries whose
	 * notmy is 0, so any nonzero notmy drops that entry.
	 */
	public static ArrayList<PersonalChangeInfo> parse(String json) {
		
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		
		try {
			JSONArray array = new JSONArray(json);
			int length = array.length();
			PersonalChangeInfo donator = null;
			ArrayList<PersonalChangeInfo> clientList = new ArrayList<PersonalChangeInfo>();
			for (int i = 0; i < length; i++) {
				donator = new PersonalChangeInfo(array.getJSONObject(i));
				
				if (!donator.isNotMy()) {
					clientList.add(donator);
				}
			}
			return clientList;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public boolean isNotMy() {
		return notmy != 0;
	}
	
	/**
	 * Any nonzero status counts as updated.
	 */
	public boolean isUpdated() {
		return status != 0;
	}

}
