/*
 * Holds contact query fields read from JSON: company, department, position, email, name and
 * address parts.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class XsQueryInfo extends BaseJsonObj {


	public String department;
	public String position;
	public String country;
	public String province;
	public String city;
	public String street;
	public String company;
	public String last_name;
	public String postcode;
	public String email;

	public XsQueryInfo(JSONObject obj) {
		super(obj);
	}

	public XsQueryInfo() {
		super(null);
	}

	/**
	 * Never returns null: an empty string or malformed JSON gives an instance from the no-argument
	 * constructor, whose fields keep their defaults.
	 */
	public static XsQueryInfo parse(String json) {
		XsQueryInfo info = new XsQueryInfo();
		if (!TextUtils.isEmpty(json)) {
			try {
				return new XsQueryInfo(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return info;
	}
}
