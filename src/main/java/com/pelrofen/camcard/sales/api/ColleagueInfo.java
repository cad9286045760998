/*
 * Holds one colleague's profile and activity counts built from a JSON object, with a helper that
 * lists the department names.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同事
 */
@SuppressWarnings("unused")
public class ColleagueInfo extends BaseJsonObj {
	private static final String TAG = "ColleagueInfo";
	private static final long serialVersionUID = 8305952057139603500L;

	public DepartmentInfo[] department_info;
	public int note_num;
	public int card_num;
	public long upload_time;
	public int subordinates_num;
	public int task_num;
	public String title;
	public String name;
	public String superior_name;

	public ColleagueInfo(JSONObject obj) {
		super(obj);
	}

	public ColleagueInfo() {
		super(null);
	}

	/**
	 * Never returns null; empty or malformed text yields a blank instance.
	 */
	public static ColleagueInfo parse(String value) {
		ColleagueInfo obj = new ColleagueInfo();
		if (!TextUtils.isEmpty(value)) {
			try {
				obj = new ColleagueInfo(new JSONObject(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	/**
	 * Joins department names with commas; for example, "Sales" and "R&D" give "Sales,R&D". Both a
	 * null array and an empty array give "".
	 */
	public String getDepartMent(){
		if (department_info != null) {
			StringBuilder sb = new StringBuilder();
			for(DepartmentInfo item : department_info){
				if(sb.length() > 0){
					sb.append(",");
				}
				sb.append(item.name);
			}
			return sb.toString();
		}
		return "";
	}
}
