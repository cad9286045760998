/*
 * Message of type 11 whose Content carries title, icon, summary, url and two integer kinds.
 * parseInternal creates it only when the version level is at least 1.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class InfoFlowMsg extends AbstractMessge {
	public static final int INFO_FLOW_TYPE_TEXT = 0;
	public static final int INFO_FLOW_TYPE_IMAGE = 1;
	public static final int INFO_FLOW_TYPE_LINK = 2;
	public static final int INFO_FLOW_TYPE_TEXT_IMAGE = 3;
	public static final int INFO_FLOW_TYPE_TEXT_LINK = 4;
	public static final int TYPE = 11;

	private static final String TAG = "InfoFlowMsg";

	public Content content;

	public InfoFlowMsg(JSONObject jsonObj) {
		super(jsonObj);
		// type is forced to TYPE after the base constructor, so the message type is always 11
		// whatever the JSON says.
		this.type = TYPE;
	}

	/**
	 * The final type parameter goes into Content.type, not into the message type, which stays
	 * TYPE.
	 */
	public InfoFlowMsg(String ccim1_title, String icon, String ccim3_summery,
			String ccim2_url, int info_type, int type) {
		super(null);
		this.type = TYPE;
		this.content = new Content(ccim1_title, icon, ccim3_summery, ccim2_url,
				info_type, type);
	}

	public static class Content extends BaseJsonObj {
		public String ccim1_title;
		public String icon;
		public String ccim3_summery;
		public String ccim2_url;
		public int info_type;
		public int type;

		public Content(JSONObject jsonObj) {
			super(jsonObj);
		}

		public Content(String ccim1_title, String icon, String ccim3_summery,
				String ccim2_url, int info_type, int type) {
			super(null);
			this.ccim1_title = ccim1_title;
			this.icon = icon;
			this.ccim3_summery = ccim3_summery;
			this.ccim2_url = ccim2_url;
			this.info_type = info_type;
			this.type = type;
		}
	}
}
