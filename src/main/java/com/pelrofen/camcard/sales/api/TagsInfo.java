/*
 * Holds a tag filter from JSON: a flag plus arrays of tag ids and names.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

public class TagsInfo extends BaseJsonObj {

	public int tag_flag;
	public long[] tag_id;
	public String[] tag_name;

	public TagsInfo(JSONObject obj) {
		super(obj);
	}

}
