/*
 * Holds a task's fields, from JSON or from the field constructor, and builds an update body:
 * diff() compares this task with another and emits only the fields that differ.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo extends com.pelrofen.tianshu.base.BaseJsonObj {
	private static final long serialVersionUID = -3424804752192124941L;
	public String title;
	public long charger;
	public long create_time;
	public long expire_time;
	public String related_card;
	public String note;
	public int state;// 0 - >未完成（修改状态传递）， 1 -> 已完成
	
	
	/**
	 * state 状态
	 */
	public static final int TASK_STATE_UNCOMPLETE = 0;
	public static final int TASK_STATE_COMPLETE = 1;
	public static final String KEY_STATE = "state";

	public TaskInfo(JSONObject obj) {
		super(obj);
	}

	public TaskInfo(String title, long charger, long create_time,
			long expire_time, String related_card,int state, String note) {
		super(null);
		this.title = title;
		this.charger = charger;
		this.create_time = create_time;
		this.expire_time = expire_time;
		this.related_card = related_card;
		this.state = state;
		this.note = note;
	}

	/**
	 * Puts only the fields that differ between this task and another; e.g. when only state goes
	 * from 0 to 1 the result is {"state":1}, and an empty object means nothing changed.
	 */
	public JSONObject diff(TaskInfo another) {
		JSONObject object = new JSONObject();
		try {
			if (!equals(title, another.title)) {
				// A cleared title is written as "" rather than left out, and this object's title
				// is set to "" as well; note gets the same treatment below.
				if (TextUtils.isEmpty(title)) {
					title = "";
				}
				object.put("title", title);
			}
			if (charger != another.charger) {
				object.put("charger", charger);
			}
			if (create_time != another.create_time) {
				object.put("create_time", create_time);
			}
			if (expire_time != another.expire_time) {
				object.put("expire_time", expire_time);
			}
			// related_card has no empty-string replacement and is put as it stands.
			if (!equals(related_card, another.related_card)) {
				object.put("related_card", related_card);
			}
			if (state != another.state) {
				object.put("state", state);
			}
			if (!equals(note, another.note)) {
				if (TextUtils.isEmpty(note)) {
					note = "";
				}
				object.put("note", note);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Null-aware comparison: two nulls are equal, while null and "" are not.
	 */
	boolean equals(String str1, String str2) {
		if (str1 != null) {
			return str1.equals(str2);
		} else if (str2 == null) {
			return true;
		}
		return false;
	}
}
