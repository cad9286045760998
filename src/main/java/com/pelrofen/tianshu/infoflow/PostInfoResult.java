/*
 * Result of posting an information item: the new item's id and a limit value, on top of the Stoken
 * status.
 */
package com.pelrofen.tianshu.infoflow;

import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class PostInfoResult extends Stoken
{
	public String info_id;
	public int limit;

	public String getInfoId()
	{
		return info_id;
	}

	public PostInfoResult(JSONObject json)
	{
		super(json);
	}
	public PostInfoResult(int ret)
	{
		// Stoken gets a null JSON object, so the status code is assigned directly afterwards.
		super(null);
		this.ret = ret;
	}
}
