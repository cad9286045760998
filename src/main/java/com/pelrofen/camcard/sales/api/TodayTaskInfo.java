/*
 * Holds two task counts read from JSON: today's tasks and unfinished tasks.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

public class TodayTaskInfo extends com.pelrofen.tianshu.base.BaseJsonObj {
	private static final long serialVersionUID = 1984721419197436132L;

	public int today_task;
	public int unfinished_task;

	public TodayTaskInfo(JSONObject obj) {
		super(obj);
	}
}
