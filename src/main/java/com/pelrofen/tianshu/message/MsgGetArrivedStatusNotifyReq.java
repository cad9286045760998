/*
 * Asks for the arrival and read status of one message, and wraps the reply with its channel,
 * sequence number, and arrival and read times.
 */
package com.pelrofen.tianshu.message;

import org.json.JSONObject;

public class MsgGetArrivedStatusNotifyReq extends MsgReq {

	/**
	 * The message id goes into MsgReq's second argument, the slot other requests use for a token.
	 */
	public MsgGetArrivedStatusNotifyReq(String path, String msgid) {
		super(path, msgid);

	}

	@Override
	public String toString() {
		return "MsgGetArrivedStatusNotifyReq [toString()=" + super.toString()
				+ "]";
	}

	public static class MsgGetArrivedStatusNotifyAck extends MsgAck {
		/** 消息id */
		public String msgid;
		/** 模块name */
		public String channel;
		/** 发送方发送消息seq */
		public int seq_num;
		/** 到达时间 */
		public long arrivedtime;
		/** 阅读时间 */
		public long readtime;

		public MsgGetArrivedStatusNotifyAck(JSONObject obj) {
			super(obj);

		}

		@Override
		public String toString() {
			return "MsgGetArrivedStatusNotifyAck [msgid=" + msgid + ", channel="
					+ channel + ", seq_num=" + seq_num + ", arrivedtime="
					+ arrivedtime + ", readtime=" + readtime + ", toString()="
					+ super.toString() + "]";
		}

	}
}
