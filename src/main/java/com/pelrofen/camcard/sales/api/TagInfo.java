/*
 * Holds a tag, either parsed from JSON or made locally with a local id. Equality uses tag_id and
 * falls back to the local id only when neither side has a tag_id.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagInfo extends BaseJsonObj {
	private static final long serialVersionUID = -4684375043487630340L;
	public String tag_name;
	public long create_time;
	public String tag_id;
	private long id;

	public TagInfo(String tagName,long id) {
		super(null);
		this.id = id;
		tag_name = tagName;
	}

	public TagInfo(String tagName,long id, String tagId) {
		super(null);
		this.id = id;
		tag_name = tagName;
		tag_id = tagId;
	}

	/**
	 * Tags parsed from JSON always get local id 0.
	 */
	public TagInfo(JSONObject obj) {
		super(obj);
		this.id = 0;
	}

	/**
	 * Returns null for an empty string or malformed JSON.
	 */
	public static ArrayList<TagInfo> parse(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			int length = array.length();
			ArrayList<TagInfo> tags = new ArrayList<TagInfo>(length);
			for (int i = 0; i < length; i++) {
				tags.add(new TagInfo(array.getJSONObject(i)));
			}
			return tags;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Two tags without tag_id match by local id, so two JSON tags without one (both id 0) are
	 * equal; if only one side has a tag_id, they differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof TagInfo) {
			TagInfo other = (TagInfo) o;
			if (tag_id == null && other.tag_id == null) {
				return id == other.id;
			}
			return TextUtils.equals(tag_id, other.tag_id);
		}
		return false;
	}

	@Override
	public String toString() {
		return tag_name;
	}

	public long getId() {
		return id;
	}

}
