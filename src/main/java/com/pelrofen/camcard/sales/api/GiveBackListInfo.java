/*
 * Holds six string fields (an image value, vCard text, company, name, position and a receive time)
 * for one entry, and turns a JSON array string into a list of such entries. Objects come from
 * parse, from a JSONObject handed to the base class, or from explicit values. The getters and
 * setters cover every field except clientjpg, which is reachable only as a public field.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiveBackListInfo extends BaseJsonObj {

	public String clientjpg;
	public String clientvcf;
	public String company;
	public String name;
	public String position;
	public String receivetime;
	
	
	/**
	 * Passes null to the base class, so every field starts null until it is set directly or
	 * through a setter.
	 */
	public GiveBackListInfo() {
		super(null);
	}
	
	public GiveBackListInfo(JSONObject obj) {
		super(obj);
	}
	
	/**
	 * clientjpg is not a parameter here, so it stays null.
	 */
	public GiveBackListInfo(JSONObject obj, String clientvcf, String company, String name, String position, String receivetime) {
		super(obj);
		this.clientvcf = clientvcf;
		this.company = company;
		this.name = name;
		this.position = position;
		this.receivetime = receivetime;
	}
	
	/**
	 * Returns null both for null or empty text and for text that is not a JSON array of objects,
	 * so callers must check for null; "[]" gives an empty list. Example: "[{...},{...}]" yields
	 * two entries in array order.
	 */
	public static ArrayList<GiveBackListInfo> parse(String src) {
		if (TextUtils.isEmpty(src)) {
			return null;
		}
		
		try {
			JSONArray array = new JSONArray(src);
			final int count = array.length();

			// The capacity is preset to the element count because each element becomes exactly one
			// entry.
			ArrayList<GiveBackListInfo> infoList = new ArrayList<GiveBackListInfo>(count);
			for (int i = 0; i < count; i++) {
				infoList.add(new GiveBackListInfo(array.getJSONObject(i)));
			}

			return infoList;
			
		} catch (JSONException e) {
			// One non-object element makes getJSONObject throw, which discards the whole list
			// instead of skipping that element.
			e.printStackTrace();
			return null;
		}

	}
	
	public String getClientvcf() {
		return clientvcf;
	}
	public String getCompany() {
		return company;
	}
	public String getName() {
		return name;
	}
	public String getPosition() {
		return position;
	}
	public String getReceivetime() {
		return receivetime;
	}
	public void setClientvcf(String clientvcf) {
		this.clientvcf = clientvcf;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public void setReceivetime(String receivetime) {
		this.receivetime = receivetime;
	}

	
}
