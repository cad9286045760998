/*
 * Holds one achievement record as strings, built from explicit values or from a JSONObject handed
 * to the ApiContent base; a nested type pairs an array of records with an upload time.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class ECardAchievement extends ApiContent{
	public String unique_id;
	public String name;
	public String link;
	public String description;
	public String start_time;
	public String end_time;
	public ECardAchievement(String unique_id, String name, String link, String description, String start_time, String end_time){
		// No JSON source, so the base gets null.
		super(null);
		this.unique_id = unique_id;
		this.name = name;
		this.link = link;
		this.description = description;
		this.start_time = start_time;
		this.end_time = end_time;
	}
	public ECardAchievement(JSONObject jo) {
		super(jo);
	}
	public static class ECardAchievementList extends ApiContent {
		public long upload_time;
		public ECardAchievement[] data;

		public ECardAchievementList(JSONObject jo) {
			super(jo);
		}
	}
}
