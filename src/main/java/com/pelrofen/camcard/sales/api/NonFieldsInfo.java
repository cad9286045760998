/*
 * Six int values named by contact field kind (photo, phone, telephone, fax, email, web URL), with
 * the JSONObject handed to the base class.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

public class NonFieldsInfo extends BaseJsonObj {

	public int photo;
	public int phone;
	public int telephone;
	public int fax;
	public int email;
	public int weburl;

	public NonFieldsInfo(JSONObject obj) {
		super(obj);
	}
}
