/*
 * The same query for sent messages; its reply reads max_seq_num and max_seq_num_by_time itself.
 */
package com.pelrofen.tianshu.message;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgClientQuerySendMsgNumReq extends MsgReq {
	/** 自time开始取消息数 */
	public long time;

	/**
	 * The argument named channel goes into MsgReq's second slot, where the other requests pass a
	 * token.
	 */
	public MsgClientQuerySendMsgNumReq(String path, String channel, long time) {
		super(path, channel);
		this.time = time;
	}

	@Override
	public String toString() {
		return "MsgClientQuerySendMsgNumReq [time=" + time + ", toString()="
				+ super.toString() + "]";
	}

	public static class MsgClientQuerySendMsgNumAck extends MsgAck {
		public int max_seq_num;
		public int max_seq_num_by_time;

		public MsgClientQuerySendMsgNumAck(JSONObject obj) {
			super(obj);

			try {
				// getInt throws on a missing or non-numeric key; the exception is printed and any
				// field not yet set stays 0, e.g. an error object from newError leaves both at 0.
				this.max_seq_num = obj.getInt("max_seq_num");
				this.max_seq_num_by_time = obj.getInt("max_seq_num_by_time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			return "MsgClientQuerySendMsgNumAck [max_seq_num=" + max_seq_num
					+ ", max_seq_num_by_time=" + max_seq_num_by_time
					+ ", toString()=" + super.toString() + "]";
		}

	}
}
