/*
 * Groups query conditions (time, tags, creators and non-field criteria) as nested objects built
 * from one JSON object.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

public class SqlQueryInfo extends BaseJsonObj {

	public CreateTimeInfo time;
	public TagsInfo tags;
	public long[] creator;
	public String[] creator_name;
	public NonFieldsInfo non_fields;

	public SqlQueryInfo(JSONObject obj) {
		super(obj);
	}

}
