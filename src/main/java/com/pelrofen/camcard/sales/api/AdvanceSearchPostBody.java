/*
 * Wraps the body of an advanced search request as two optional query parts.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AdvanceSearchPostBody extends BaseJsonObj {

	public XsQueryInfo xs_query;
	public SqlQueryInfo sql_query;

	public AdvanceSearchPostBody(JSONObject obj) {
		super(obj);
	}

	public AdvanceSearchPostBody() {
		super(null);
	}

	/**
	 * Never returns null. An empty or unparsable body yields a blank instance built with a null
	 * JSONObject, and its query fields stay null.
	 */
	public static AdvanceSearchPostBody parse(String body) {
		AdvanceSearchPostBody obj = new AdvanceSearchPostBody();
		if (!TextUtils.isEmpty(body)) {
			try {
				return new AdvanceSearchPostBody(new JSONObject(body));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return obj;
	}
}
