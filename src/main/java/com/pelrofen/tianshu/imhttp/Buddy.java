/*
 * Contact entry built from JSON, holding uid, card id, friendship status and time, with getters
 * and a toString that leaves out id.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class Buddy extends BaseJsonObj {

	public long id;
	public String uid;
	public String vcf_id;
	/**
	 * Holds one of the STATUS_ values declared below.
	 */
	public int status;
	public long time;

	public Buddy(JSONObject jsonObj) {
		super(jsonObj);
	}

	public static final int STATUS_BOTH = 0;    // 双向好友
	public static final int STATUS_SINGLE = 1;  // 单向好友
	public static final int STATUS_DELETE = 2;  // 已删除


	public int getStatus() {
		return status;
	}


	public long getTime() {
		return time;
	}

	public String getUid() {
		return uid;
	}

	public String getVcf_id() {
		return vcf_id;
	}

	@Override
	public String toString() {
		return "Buddy [uid=" + uid + ", vcf_id=" + vcf_id + ", status="
				+ status + ", time=" + time + "]";
	}
}
