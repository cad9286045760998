/*
 * Server response listing information types, carrying an optional hint text alongside the Stoken
 * status fields.
 */
package com.pelrofen.tianshu.infoflow;

import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class InfoTypeList extends Stoken
{
	public InfoType[] data;
	/**
	 * Set only by the five-argument constructor; the other constructors leave it null.
	 */
	public String info_hint;

	public InfoTypeList(int ret, String msg, long time, InfoType[] data)
	{
		super(ret, msg, time);
		this.data = data;
	}

	public InfoTypeList(int ret, String msg, long time, InfoType[] data,
			String info_hint)
	{
		super(ret, msg, time);
		this.data = data;
		this.info_hint = info_hint;
	}
	public InfoTypeList(JSONObject json)
	{
		super(json);
	}
}
