/*
 * Message of type 10 whose Content holds title, icon, summary, url, an expiry and a link_type. The
 * constructor chosen decides link_type: the four-value form sets LINK_DEFAULT, the form with
 * expiry sets LINK_GROUP, and the six-value form takes it as given. When Content is serialised,
 * "expired" is left out whenever link_type is LINK_DEFAULT.
 */
package com.pelrofen.tianshu.imhttp;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedLinkMsg extends AbstractMessge {
	private static final long serialVersionUID = 3707013751023518920L;

	public static final int LINK_DEFAULT = 0;
	public static final int LINK_GROUP = 1;

	public static final int TYPE = 10;
	private static final String TAG = "LinkMsg";

	public Content content;

	public SharedLinkMsg(JSONObject jsonObj) {
		super(jsonObj);
		this.type = TYPE;

	}

	/**
	 * No expiry is given, so Content marks itself LINK_DEFAULT, and expired (0) is dropped from
	 * its JSON.
	 */
	public SharedLinkMsg(String ccim1_title, String icon, String ccim3_summery, String ccim2_url) {
		super(null);
		this.type = TYPE;
		this.content = new Content(ccim1_title, icon, ccim3_summery, ccim2_url);
	}

	/**
	 * Supplying an expiry makes Content choose LINK_GROUP, so expired is written out.
	 */
	public SharedLinkMsg(String ccim1_title, String icon, String ccim3_summery, String ccim2_url, long expired) {
		super(null);
		this.type = TYPE;
		this.content = new Content(ccim1_title, icon, ccim3_summery, ccim2_url, expired);
	}

	/**
	 * link_type is taken as given; passing LINK_DEFAULT still drops a nonzero expired from the
	 * JSON.
	 */
	public SharedLinkMsg(String ccim1_title, String icon, String ccim3_summery, String ccim2_url, long expired,
			int link_type) {
		super(null);
		this.type = TYPE;
		this.content = new Content(ccim1_title, icon, ccim3_summery, ccim2_url, expired, link_type);
	}

	public static class Content extends BaseJsonObj {
		private static final long serialVersionUID = -2307060752989034169L;

		public String ccim1_title;
		public String icon;
		public String ccim3_summery;
		public String ccim2_url;
		public long expired;
		public int link_type;

		public Content(JSONObject jsonObj) {
			super(jsonObj);
		}

		public Content(String ccim1_title, String icon, String ccim3_summery, String ccim2_url) {
			super(null);
			this.ccim1_title = ccim1_title;
			this.icon = icon;
			this.ccim3_summery = ccim3_summery;
			this.ccim2_url = ccim2_url;
			this.link_type = LINK_DEFAULT;
		}

		public Content(String ccim1_title, String icon, String ccim3_summery, String ccim2_url, long expired) {
			super(null);
			this.ccim1_title = ccim1_title;
			this.icon = icon;
			this.ccim3_summery = ccim3_summery;
			this.ccim2_url = ccim2_url;
			this.expired = expired;
			this.link_type = LINK_GROUP;
		}

		public Content(String ccim1_title, String icon, String ccim3_summery, String ccim2_url, long expired,
				int link_type) {
			super(null);
			this.ccim1_title = ccim1_title;
			this.icon = icon;
			this.ccim3_summery = ccim3_summery;
			this.ccim2_url = ccim2_url;
			this.expired = expired;
			this.link_type = link_type;
		}

		/**
		 * Example: Content("t","i","s","u") has link_type 0, so the JSON has no "expired" key.
		 * Content("t","i","s","u",3600) has link_type 1 and keeps "expired":3600.
		 */
		@Override
		public JSONObject toJSONObject() throws JSONException {
			if (link_type == LINK_DEFAULT) {
				// Names of the fields to skip are handed to the base serialiser's exclusion
				// overload.
				ArrayList<String> excludeFields = new ArrayList<String>(1);
				excludeFields.add("expired");
				return super.toJSONObject(excludeFields);
			} else {
				return super.toJSONObject();
			}
		}
	}
}
