/*
 * Holds a direct-superior lookup result read from JSON, or an empty one from the no-argument
 * constructor.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

public class SuperiorInfo extends BaseJsonObj {
	private static final String TAG = "SuperiorInfo";

	private static final long serialVersionUID = 403162359080311550L;

	public int superior;// 查询到的直属上级id

	public String superior_email;// 其最直属上级的email

	public SuperiorInfo() {
		super(null);
	}

	public SuperiorInfo(JSONObject obj) {
		super(obj);
	}

}
