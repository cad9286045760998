/*
 * Message of type -3 whose Content carries title, image url, summary and url. It can be built from
 * JSON, from all four values, or from a url alone.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkMsg extends AbstractMessge {
	private static final long serialVersionUID = -2745367201759909002L;

	public static final int TYPE = -3;
	private static final String TAG = "LinkMsg";

	public Content content;

	public LinkMsg(JSONObject jsonObj) {
		super(jsonObj);
		// type is forced to TYPE after the base constructor, replacing any value that came from
		// the JSON.
		this.type = TYPE;

	}

	public LinkMsg(String title, String image_url, String summery, String url) {
		super(null);
		this.type = TYPE;
		this.content = new Content(title, image_url, summery, url);
	}

	/**
	 * Only the url is set; title, image_url and summery stay null.
	 */
	public LinkMsg(String url) {
		super(null);
		this.type = TYPE;
		this.content = new Content(url);
	}

	public static class Content extends BaseJsonObj {
		private static final long serialVersionUID = -2307060752989034169L;

		public String title;
		public String image_url;
		public String summery;
		public String url;

		public Content(JSONObject jsonObj) {
			super(jsonObj);
		}
		
		public Content(String title, String image_url, String summery, String url) {
			super(null);
			this.title = title;
			this.image_url = image_url;
			this.summery = summery;
			this.url = url;
		}
		
		public Content(String url) {
			super(null);
			this.url = url;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		
		/**
		 * Delegates unchanged to BaseJsonObj, so the output is the same as without the override.
		 */
		@Override
		public JSONObject toJSONObject() throws JSONException {
			return super.toJSONObject();
		}
	}
}
