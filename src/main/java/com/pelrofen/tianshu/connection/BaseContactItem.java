/*
 * Contact record whose JSON is passed to BaseJsonObj, with plain getters and a vcf id that falls
 * back to the card's id.
 */
package com.pelrofen.tianshu.connection;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class BaseContactItem extends BaseJsonObj {
	private static final long serialVersionUID = -4130382273910649491L;

	public static final int TYPE_EMPLOYEE = 10;
	public String avatar;
	public String company;
	public String title;
	public String name;
	public String email;
	public String phone;
	public String id;
	public String user_id; // 联系人自已的user id
	public String vcf_id; // 如果自已拥有vcf，则填此vcf id
	public String person_id;
	public int type;
	public String card_vcf_id;
	public String profile_key;
	public String source_vcf_id;
	public String receive_vcf_id;
	public String source_user_id;
	public String source_device_id;

	public long priority;
	public long create_time;
	public BaseContactItem(JSONObject json) {
		super(json);
	}

	public String getAvatar() {
		return avatar;
	}

	public String getCompany() {
		return company;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Falls back to card_vcf_id when vcf_id is null or empty; card_vcf_id may itself be null, and
	 * then null is returned.
	 */
	public String getVcfId() {
		if (vcf_id == null || "".equals(vcf_id))
			return card_vcf_id;
		return vcf_id;
	}
}
