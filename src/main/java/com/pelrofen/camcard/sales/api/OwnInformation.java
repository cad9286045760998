/*
 * Holds vCard text, a file name, an upload time and an update flag parsed from a single JSON
 * object.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnInformation extends BaseJsonObj {

	private static final long serialVersionUID = -682324116674682066L;
	
	public String vcfdata;
	public String file_name;
	public long upload_time;
	public int updateflag;
	
	public OwnInformation(JSONObject obj) {
		super(obj);
	}
	public OwnInformation() {
		super(null);
	}
	
	/**
	 * Unlike the list parsers, this never returns null: null, empty or malformed input all give an
	 * empty instance from the no-arg constructor.
	 */
	public static OwnInformation parse(String src) {
		OwnInformation info = new OwnInformation();
		if (TextUtils.isEmpty(src)) {
			return info;
		}

		try {
			return new OwnInformation(new JSONObject(src));

		} catch (JSONException e) {
			e.printStackTrace();
			return info;
		}
	}

}
