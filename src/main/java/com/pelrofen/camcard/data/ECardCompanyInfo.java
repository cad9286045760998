/*
 * Holds one work entry of a card, built either from JSON through ApiContent or field by field with
 * a null JSON object. It gives the company, department and title as an array for comparisons and
 * as one space-joined line for display.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class ECardCompanyInfo extends ApiContent{
		
	public String unique_id;
	public String company_id;
	public String company;
	public String department;
	public String title;
	public String description;
	public int active;
	public String start_time;
	public String end_time;
	
	public ECardCompanyInfo(JSONObject jObject) {
		super(jObject);
	}

	/**
	 * Sets every field directly and passes null to ApiContent, for entries built in code rather
	 * than parsed.
	 */
	public ECardCompanyInfo(String emptyID, String companyID,
			String company, String department, String title, String description,
			int active, String startTime, String endTime) {
		super(null);
		unique_id = emptyID;
		company_id = companyID;
		this.company = company;
		this.department = department;
		this.title = title;
		this.description = description;
		this.active = active;
		start_time = startTime;
		end_time = endTime;
	}
	
	/**
	 * Always three entries in this order, with nulls kept as they are.
	 */
	public String[] getCompareData(){
        return new String[]{company, department, title};
	}

	/**
	 * Skips parts that isEmpty rejects and puts a single space only between parts; an empty
	 * company with department "Sales" and title "Manager" gives "Sales Manager" with no leading
	 * space.
	 */
	public String getFormatedCompany(){
	    StringBuilder sb = new StringBuilder();
	    if (!isEmpty(company)){
	        sb.append(company);
        }
        if (!isEmpty(department)){
	        if(sb.length() > 0){
	            sb.append(" ");
            }
	        sb.append(department);
        }
        if (!isEmpty(title)){
            if(sb.length() > 0){
                sb.append(" ");
            }
            sb.append(title);
        }
        return sb.toString();
    }

    /**
     * Wraps a list of work entries with its upload time.
     */
    public static class ECardCompanyList extends ApiContent{
        public long upload_time;
        public ECardCompanyInfo[] data;

        public ECardCompanyList(JSONObject jObject) {
            super(jObject);
        }
    }
	
}
