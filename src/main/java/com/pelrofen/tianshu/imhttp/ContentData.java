package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

/**
 * The content_data object of an exchange request or exchange status, filled by name from its JSON.
 */
public class ContentData extends BaseJsonObj {
	private static final long serialVersionUID = 1L;

	public ContentData(JSONObject jsonObj) {
		super(jsonObj);
	}
}
