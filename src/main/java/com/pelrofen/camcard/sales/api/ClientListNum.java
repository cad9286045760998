/*
 * Holds five client-list counts by category, as received from the service.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ClientListNum extends BaseJsonObj {

	private static final long serialVersionUID = -7481315222507193175L;

	public int ccbshared2me;
	public int shared2me;
	public int shared;
	public int icansee;
	public int icreate;

	public ClientListNum(JSONObject obj) {
		super(obj);
	}
}
