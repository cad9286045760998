/*
 * Holds a time range from start_time to end_time, together with an extra_time_type code.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

/**
 * 创建时间信息
 */
@SuppressWarnings("unused")
public class CreateTimeInfo extends BaseJsonObj {
	public int extra_time_type;
	public long start_time;
	public long end_time;

	public CreateTimeInfo(JSONObject obj) {
		super(obj);
	}

	public CreateTimeInfo() {
		super(null);
	}

}
