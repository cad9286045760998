/*
 * Holds tasks grouped into today, expired and upcoming arrays of TaskHeader, each a one-task
 * summary parsed from JSON. TaskHeader.parse() turns a JSON array string into a list of headers.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskList extends BaseJsonObj {

	public TaskHeader[] today;
	public TaskHeader[] expired;
	public TaskHeader[] upcoming;

	public TaskList(JSONObject obj) {
		super(obj);
	}

	public TaskList(TaskHeader[] today, TaskHeader[] expired,
			TaskHeader[] upcoming) {
		super(null);
		this.today = today;
		this.expired = expired;
		this.upcoming = upcoming;
	}

	public static class TaskHeader extends BaseJsonObj {
		public long task_id;
		public String title;
		public int charger;
		public String charger_name;
		public String related_card;
		public String related_card_name;
		public String related_card_company;
		public int state;// 0 - >未完成（修改状态传递）， 1 -> 已完成
		public long expire_time;
		public long upload_time;

		public TaskHeader(JSONObject obj) {
			super(obj);

		}

		public TaskHeader(long task_id, String title, int charger,
				String charger_name, String related_card,
				String related_card_name, int state, long expire_time,
				long upload_time) {
			super(null);
			this.task_id = task_id;
			this.title = title;
			this.charger = charger;
			this.charger_name = charger_name;
			this.related_card = related_card;
			this.related_card_name = related_card_name;
			this.state = state;
			this.expire_time = expire_time;
			this.upload_time = upload_time;
		}

		/**
		 * Headers are equal whenever task_id matches, whatever their other fields hold.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof TaskHeader
					&& ((TaskHeader) o).task_id == task_id;
		}

		/**
		 * Returns null for an empty string or malformed JSON.
		 */
		public static ArrayList<TaskHeader> parse(String json) {
			if (TextUtils.isEmpty(json)) {
				return null;
			}
			try {
				JSONArray array = new JSONArray(json);
				int length = array.length();
				ArrayList<TaskHeader> headers = new ArrayList<TaskHeader>(
						length);
				for (int i = 0; i < length; i++) {
					headers.add(new TaskHeader(array.getJSONObject(i)));
				}
				return headers;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
