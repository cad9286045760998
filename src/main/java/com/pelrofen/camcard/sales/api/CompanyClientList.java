/*
 * Wraps a response holding a code, a message and a key, plus a data block with a count and an
 * array of company clients.
 */
package com.pelrofen.camcard.sales.api;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 公司客户群组列表
 */
@SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"})
public class CompanyClientList extends BaseJsonObj {
	private static final long serialVersionUID = -4230496864087049702L;

	public String message;
	public int code;
	public String key;
	public Data data;

	public CompanyClientList(JSONObject obj) {
		super(obj);
	}

	// Copies the array into a new list on each call and never returns null. Missing data or a
	// missing list gives an empty list, and edits to the returned list do not touch the array.
	public ArrayList<CompanyClient> getData(){
		ArrayList<CompanyClient> list = new ArrayList<>();
		if (data != null && data.list != null && data.list.length > 0) {
			for (CompanyClient item : data.list) {
				list.add(item);
			}
		}
		return list;
	}

	public static class Data extends BaseJsonObj {
		/**
		 * Carried separately from list and never checked against its length.
		 */
		public int count;
		public CompanyClient[] list;

		public Data(JSONObject obj) {
			super(obj);
		}
	}

	public static class CompanyClient extends BaseJsonObj {
		public String client_id;
		public String url;
		public String name;

		public CompanyClient(JSONObject obj) {
			super(obj);
		}
		@Override
		public String toString(){
			return name;
		}
	}
}
