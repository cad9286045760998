/*
 * Parses a JSON response whose "result" array holds place entries, each with a name, an address
 * and a nested lng/lat location, and formats that location as text.
 */
package com.pelrofen.camcard.sales.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AddressInfo extends BaseJsonObj {

	private static final String RESULT = "result";

	public String name;
	public GpsInfo location;
	public String address;

	public AddressInfo(JSONObject obj) {
		super(obj);
	}

	public AddressInfo() {
		super(null);
	}

	/**
	 * Needs a top-level object with a "result" array. A missing key or malformed text throws
	 * JSONException, which is caught here, so the method returns null rather than an empty list.
	 */
	public static ArrayList<AddressInfo> parse(String value) {
		try {
			JSONObject obj = new JSONObject(value);
			JSONArray array = obj.getJSONArray(RESULT);
			int count = array.length();
			ArrayList<AddressInfo> list = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				list.add(new AddressInfo(array.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gives "lng,lat"; for example, lng "116.4" and lat "39.9" give "116.4,39.9". With no location
	 * it returns "".
	 */
	public String getFormatLocation() {
		if (location != null) {
			return new StringBuilder()
					.append(location.lng)
					.append(",")
					.append(location.lat)
					.toString();
		}
		return "";
	}

	public static class GpsInfo extends BaseJsonObj {

		public String lng;
		public String lat;

		public GpsInfo(JSONObject obj) {
			super(obj);
		}
	}
}
