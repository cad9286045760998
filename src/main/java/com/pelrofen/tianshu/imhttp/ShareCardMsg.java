/*
 * Message of type 12 whose Content holds count, summary, name, company, position, url and icon,
 * all as strings. parseInternal creates it only when the version level is at least 2.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class ShareCardMsg extends AbstractMessge {
	public static final int TYPE = 12;

	public Content content;

	public ShareCardMsg(JSONObject jsonObj) {
		super(jsonObj);
		// type is forced to TYPE after the base constructor, so the message type is always 12.
		this.type = TYPE;

	}

	public ShareCardMsg(String count, String ccim1_summery, String ccim2_name, String ccim3_company, String ccim4_positioin, String ccim5_url, String icon) {
		super(null);
		this.type = TYPE;
		this.content = new Content(count, ccim1_summery, ccim2_name, ccim3_company, ccim4_positioin, ccim5_url, icon);
	}
	
	public static class Content extends BaseJsonObj {
		public String count;
		public String ccim1_summery;
		public String ccim2_name;
		public String ccim3_company;
		public String ccim4_positioin;
		public String ccim5_url;
		public String icon;

		public Content(JSONObject jsonObj) {
			super(jsonObj);
		}
		
		public Content(String count, String ccim1_summery, String ccim2_name, String ccim3_company, String ccim4_positioin, String ccim5_url, String icon) {
			super(null);
			this.count = count;
			this.ccim1_summery = ccim1_summery;
			this.ccim2_name = ccim2_name;
			this.ccim3_company = ccim3_company;
			this.ccim4_positioin = ccim4_positioin;
			this.ccim5_url = ccim5_url;
			this.icon = icon;
		}
	}
}
