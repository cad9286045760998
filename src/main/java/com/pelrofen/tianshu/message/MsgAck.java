/*
 * Common base of this package's reply classes: it passes the JSON object from
 * MessageThreadModule.action to BaseJsonMsg and adds the reply's status and message-type fields.
 */
package com.pelrofen.tianshu.message;

import org.json.JSONObject;

public class MsgAck extends BaseJsonMsg {
	/** 返回状态 */
	public String retstatus;
	/** 消息type */
	public String msgtypename;

	public MsgAck(JSONObject obj) {
		super(obj);
	}

	public String getMsgtypename() {
		return msgtypename;
	}

	public String getRetstatus() {
		return retstatus;
	}

	@Override
	public String toString() {
		return "MsgAck [retstatus=" + retstatus + ", msgtypename="
				+ msgtypename + ", toString()=" + super.toString() + "]";
	}
}
