/*
 * Sends a message body, already serialised as JSON text, to a peer user, and wraps the reply
 * carrying the new message id.
 */
package com.pelrofen.tianshu.message;

import org.json.JSONObject;

public class MsgClientSendMsgReq extends MsgReq {
	/** Json格式消息体字符串 */
	public String msg;
	/** 目标用户id */
	public String peeruserid;

	public MsgClientSendMsgReq(String path, String token, String msg,
			String peeruserid) {
		super(path, token);
		this.msg = msg;
		this.peeruserid = peeruserid;
	}

	@Override
	public String toString() {
		return "MsgClientSendMsgReq [msg=" + msg + ", peeruserid=" + peeruserid
				+ ", toString()=" + super.toString() + "]";
	}

	/**
	 * msgid is the only field this reply adds to MsgAck.
	 */
	public static class MsgClientSendMsgAck extends MsgAck {
		/** 消息id */
		public String msgid;

		public MsgClientSendMsgAck(JSONObject obj) {
			super(obj);

		}

		public String getMsgid() {
			return msgid;
		}

		@Override
		public String toString() {
			return "MsgClientSendMsgAck [msgid=" + msgid + ", toString()="
					+ super.toString() + "]";
		}

	}
}
