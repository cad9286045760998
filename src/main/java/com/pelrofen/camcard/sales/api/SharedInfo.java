/*
 * Holds sharing settings read from JSON: three id arrays and a member-sharing flag.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

public class SharedInfo extends BaseJsonObj {
	private static final String TAG = "SharedInfo";

	public long[] superiors;
	public long[] management;
	public long[] share_list;
	public int if_member_share;

	public SharedInfo(JSONObject obj) {
		super(obj);
	}

	public SharedInfo() {
		super(null);
	}

	/**
	 * Only the value 1 counts as shared; 0 or 2 give false.
	 */
	public boolean getMemberShared() {
		return if_member_share == 1;
	}
}
