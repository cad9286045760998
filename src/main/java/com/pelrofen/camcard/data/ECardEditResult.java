/*
 * Holds the server's reply to a card edit: the upload time and two ids.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class ECardEditResult extends ApiContent {

	public long upload_time;
	public String company_id;
	public String unique_id;
	
	public ECardEditResult(JSONObject jsonObject) {
		super(jsonObject);
	}
	
}
