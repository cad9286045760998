/*
 * Adds revision time, creator and revisor ids, and display names for the people and related card
 * to the task fields, all from one JSON object.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

public class TaskDetail extends TaskInfo {
	private static final long serialVersionUID = 8961789491740435211L;
	public long revision_time;
	public long creator;
	public long revisor;
	public String revisor_name;
	public String creator_name;
	public String charger_name;
	public String related_card_company;
	public String related_card_name;

	public TaskDetail(JSONObject obj) {
		super(obj);
	}

}
