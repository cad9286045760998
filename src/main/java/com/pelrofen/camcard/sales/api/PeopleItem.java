/*
 * Deprecated record of a status, upload and create times, a file name, a colleague id and an MD5,
 * with a JSON array parser and read-only getters.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PeopleItem extends BaseJsonObj {

	public int status;
	public long upload_time;
	public long create_time;
	public String file_name;
	public String colleague_id;// 同事 id
	public String md5;			// 名片 MD5
	public PeopleItem(JSONObject obj) {
		super(obj);
	}

	public static ArrayList<PeopleItem> parse(String src) {
		// Logs the raw input before validation, so null and empty inputs are logged too.
		CardUtils.debug("PeopleItem", "parse : "+src);
		// Null or empty input and any JSON error return null, while "[]" returns an empty list.
		if (TextUtils.isEmpty(src)) {
			return null;
		}

		try {
			JSONArray array = new JSONArray(src);
			final int count = array.length();

			// Preset to the element count because each element becomes exactly one item.
			ArrayList<PeopleItem> infoList = new ArrayList<PeopleItem>(count);
			for (int i = 0; i < count; i++) {
				infoList.add(new PeopleItem(array.getJSONObject(i)));
			}

			return infoList;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	public String getColleague_id() {
		return colleague_id;
	}

	public long getCreate_time() {
		return create_time;
	}

	public String getFile_name() {
		return file_name;
	}

	public String getMd5() {
		return md5;
	}

	public int getStatus() {
		return status;
	}

	public long getUpload_time() {
		return upload_time;
	}

}
