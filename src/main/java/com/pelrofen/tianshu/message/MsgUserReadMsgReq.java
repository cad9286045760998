/*
 * Request that sends an array of MsgId values along with the inherited channel and token; the
 * nested MsgUserReadMsgAck wraps the JSON reply through MsgAck.
 */
package com.pelrofen.tianshu.message;

import java.util.Arrays;

import org.json.JSONObject;

public class MsgUserReadMsgReq extends MsgReq {

	@Override
	public String toString() {
		return "MsgUserReadMsgReq [msgid=" + Arrays.toString(msgid)
				+ ", toString()=" + super.toString() + "]";
	}

	/**
	 * The array reference is stored as given, so later changes the caller makes to its elements
	 * show in msgid.
	 */
	public MsgUserReadMsgReq(String channel, String token, MsgId[] msgid) {
		super(channel, token);
		this.msgid = msgid;
	}

	public MsgId[] msgid;

	static public class MsgUserReadMsgAck extends MsgAck {
		public MsgUserReadMsgAck(JSONObject json) {
			super(json);
		}

		@Override
		public String toString() {
			return "MsgUserReadMsgAck [toString()=" + super.toString() + "]";
		}

	}

}
