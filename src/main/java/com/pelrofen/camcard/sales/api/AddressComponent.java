/*
 * Holds a parsed address whose parts sit in a nested Component, and joins those parts into one
 * display string.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class AddressComponent extends BaseJsonObj {
	private static final String TAG = "AddressComponent";
	private static final long serialVersionUID = 2468881774048632567L;

	public Component addressComponent;

	public AddressComponent(JSONObject obj) {
		super(obj);
	}

	/**
	 * Appends country, province, city, district, street and street_number in that order with no
	 * separator, adding nothing for empty or null parts. For example, country "A", city "B" and
	 * street_number "7" give "AB7". It returns null only when addressComponent is null; with every
	 * part empty it returns "".
	 */
	public String getFormatAddress() {
		if (addressComponent != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(TextUtils.isEmpty(addressComponent.country) ? "" : addressComponent.country)
					.append(TextUtils.isEmpty(addressComponent.province) ? "" : addressComponent.province)
					.append(TextUtils.isEmpty(addressComponent.city) ? "" : addressComponent.city)
					.append(TextUtils.isEmpty(addressComponent.district) ? "" : addressComponent.district)
					.append(TextUtils.isEmpty(addressComponent.street) ? "" : addressComponent.street)
					.append(TextUtils.isEmpty(addressComponent.street_number) ? "" : addressComponent.street_number);

			return sb.toString();
		}

		return null;
	}

	public static class Component extends BaseJsonObj {
		private static final long serialVersionUID = -1091757796669282315L;

		public String street;
		public String street_number;
		public String district;
		public String country;
		public String province;
		public String city;

		public Component(JSONObject obj) {
			super(obj);
		}
	}

}
