/*
 * Holds company details for a card, keyed by company id, with the details in a nested object that
 * is itself built from JSON.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class ECardEnterpriseInfo extends ApiContent{
	
	public String company_id;
    public Data data;
	
	public ECardEnterpriseInfo(JSONObject jObject) {
		super(jObject);
	}
	
	/**
	 * Nested details object: name, logo, capital, start date, business scope, scale and products.
	 */
	public static class Data extends ApiContent{
		
		public String name;
		public String logo_url;
		public String regist_capi_int;
        public String regist_capi;
		public String start_date_interval;
		public String start_date;
    	public String[] business; // 经营范围
        public int scale;
    	public ProductData[] product_info;
        public int product_num;
        public int auth_status;

		public Data(JSONObject jObject) {
			super(jObject);
		}
		
	}


}
