/*
 * Privacy and visibility flags for the user's card, held as strings, plus the client and upload
 * times, carried as a Stoken response.
 */
package com.pelrofen.tianshu.infoflow;

import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class PrivacySetting extends Stoken
{
	public PrivacySetting(JSONObject json)
	{
		super(json);
	}

	public static final int VALUE_PUBLIC_ON = 1;
	public static final int VALUE_PUBLIC_OFF = 0;
	public long client_time;
	public String card_update_flag;
	public String in_companylist_flag;
	public String receive_msg_flag;
	public String have_my_card;
	public String system_recommend;
	public String is_public;
	public long upload_time;
	public String recommend_permission;

	/**
	 * Builds settings to send from the client; upload_time and recommend_permission are not set
	 * and keep their defaults.
	 */
	public PrivacySetting(String cardUpdateFlag, String companyListFlag,
			String receiveMsgFlag, String have_my_card, String system_recommend, String isPublic,
			long client_time)
	{
		super(null);
		this.card_update_flag = cardUpdateFlag;
		this.in_companylist_flag = companyListFlag;
		this.receive_msg_flag = receiveMsgFlag;
		this.have_my_card = have_my_card;
		this.system_recommend = system_recommend;
		this.client_time = client_time;
		this.is_public = isPublic;
	}

	/**
	 * Error form: the code becomes ret, the message passed to the base is null and the description
	 * goes into err.
	 */
	public PrivacySetting(int code, String desc, long currentTimestamp)
	{
		super(code, null, currentTimestamp);
		this.err = desc;
	}
}
