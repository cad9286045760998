/*
 * Asks for a channel's received-message numbers since a time, and wraps the reply carrying the
 * highest sequence numbers; the polling loop sends it every round to decide whether to fetch.
 */
package com.pelrofen.tianshu.message;

import org.json.JSONObject;

public class MsgClientQueryRecvMsgNumReq extends MsgReq {
	/** 从time开始取消息数 */
	public long time;

	/**
	 * run passes time as Unix seconds from 30 minutes in the past.
	 */
	public MsgClientQueryRecvMsgNumReq(String path, String token, long time) {
		super(path, token);
		this.time = time;
	}

	@Override
	public String toString() {
		return "MsgClientQueryRecvMsgNumReq [time=" + time + ", toString()="
				+ super.toString() + "]";
	}

	public static class MsgClientQueryRecvMsgNumAck extends MsgAck {

		/**
		 * run compares this upper bound with the locally saved number; when it is below that
		 * number, nothing is fetched.
		 */
		public int max_seq_num;
		/** 按照时间返回的最大消息顺序号 */
		public int max_seq_num_by_time;
		/** 按照已读顺序返回的最大消息顺序号 */
		public int max_seq_num_by_read;

		/**
		 * Parses nothing itself, unlike the sent-message counterpart, which reads its numbers with
		 * getInt.
		 */
		public MsgClientQueryRecvMsgNumAck(JSONObject obj) {
			super(obj);

		}

		public int getMax_seq_num() {
			return max_seq_num;
		}

		public int getMax_seq_num_by_read() {
			return max_seq_num_by_read;
		}

		public int getMax_seq_num_by_time() {
			return max_seq_num_by_time;
		}

		@Override
		public String toString() {
			return "MsgClientQueryRecvMsgNumAck [max_seq_num=" + max_seq_num
					+ ", max_seq_num_by_time=" + max_seq_num_by_time
					+ ", max_seq_num_by_read=" + max_seq_num_by_read
					+ ", toString()=" + super.toString() + "]";
		}

	}
}
