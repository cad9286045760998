/*
 * Wraps a response holding a code, a message, a key and one company client in data.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CompanyClientInfo extends BaseJsonObj{
	private static final String TAG = "CompanyClientInfo";

	private static final long serialVersionUID = -1470844255310711296L;

	public String key;
	public String message;
	public int code;
	public CompanyClientList.CompanyClient data;

	public CompanyClientInfo(JSONObject obj) {
		super(obj);
	}

	/**
	 * Returns the client's url, or null when the response carried no data.
	 */
	public String getUrl() {
		if (data != null) {
			return data.url;
		}
		return null;
	}
}
