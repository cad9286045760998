/*
 * Carries an invitation URL and a corporate name, given either directly or through a JSONObject
 * handed to the base class.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

public class InviteInfo extends BaseJsonObj {
	
	private static final String TAG = "InviteInfo";
	private static final long serialVersionUID = -3771497410385954899L;

	public String url;
	public String corp_name;
	
	/**
	 * Passes null to the base class, so only the two given values are set.
	 */
	public  InviteInfo(String url, String corpname) {
		super(null);
		this.url = url;
		this.corp_name = corpname;
	}
	
	public  InviteInfo(JSONObject obj) {
		super(obj);
	}
	
}
