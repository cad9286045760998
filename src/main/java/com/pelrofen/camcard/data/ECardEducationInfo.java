/*
 * Holds one education entry of a card, built from JSON through ApiContent or set field by field
 * with a null JSON object, plus a list wrapper carrying an upload time.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class ECardEducationInfo extends ApiContent {
	
	public String unique_id;
	public String academy;
	public String major;
	public String degree;
	public String start_time;
	public String end_time;
	
	public ECardEducationInfo(JSONObject jObject) {
		super(jObject);
	}
	
    /**
     * Passes null to ApiContent and fills every field from the arguments.
     */
    public ECardEducationInfo(String emptyID, String academy,
            String major, String degree, String startTime, String endTime) {
        super(null);
        unique_id = emptyID;
        this.academy = academy;
        this.major = major;
        this.degree = degree;
        start_time = startTime;
        end_time = endTime;
    }
	
	/**
	 * Wraps an array of education entries with the time of their upload.
	 */
	public static class ECardEducationList extends ApiContent{

	    public long upload_time;
		public ECardEducationInfo[] data;
		
		public ECardEducationList(JSONObject jObject) {
			super(jObject);
		}
	}

}
