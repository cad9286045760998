/*
 * Reports messages the client has read, given as an array of MsgId, and wraps the server's reply.
 */
package com.pelrofen.tianshu.message;

import java.util.Arrays;

import org.json.JSONObject;

public class MsgClientReadMsgReq extends MsgReq {
	/** 已读消息id */
	public MsgId[] msgid;

	public MsgClientReadMsgReq(String path, String token, MsgId[] msgid) {
		super(path, token);
		this.msgid = msgid;
	}

	@Override
	public String toString() {
		return "MsgClientReadMsgReq [msgid=" + Arrays.toString(msgid)
				+ ", toString()=" + super.toString() + "]";
	}

	/**
	 * Adds nothing to MsgAck, so only the status and message type are available.
	 */
	public static class MsgClientReadMsgAck extends MsgAck {

		public MsgClientReadMsgAck(JSONObject obj) {
			super(obj);

		}

		@Override
		public String toString() {
			return "MsgClientReadMsgAck [toString()=" + super.toString() + "]";
		}

	}
}
