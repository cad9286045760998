/*
 * Queries arrival status over a range of sequence numbers on a channel, and wraps the reply
 * holding an array of MsgStatus entries.
 */
package com.pelrofen.tianshu.message;

import java.util.Arrays;

import org.json.JSONObject;

public class MsgQueryArrivedStatusReq extends MsgReq {
	public int seq_num;
	public int max_seq_num;

	/**
	 * channel goes into MsgReq's second slot, which other requests fill with a token; seq_num and
	 * max_seq_num bound the range.
	 */
	public MsgQueryArrivedStatusReq(String path, String channel, int seq_num,
			int max_seq_num) {
		super(path, channel);
		this.seq_num = seq_num;
		this.max_seq_num = max_seq_num;
	}

	@Override
	public String toString() {
		return "MsgQueryArrivedStatusReq [seq_num=" + seq_num
				+ ", max_seq_num=" + max_seq_num + ", toString()="
				+ super.toString() + "]";
	}

	/**
	 * sqe_num is kept as text here, while the other sequence numbers in this package are int.
	 */
	public static class MsgStatus {
		public String msgid;
		public String sqe_num;
		public long arrvedtime;
		public long readtime;

		public MsgStatus(JSONObject obj) {
		}
	}

	public static class MsgQueryArrivedStatusAck extends MsgAck {
		/**
		 * Package-private with no getter, so code outside this package sees the statuses only
		 * through toString.
		 */
		MsgStatus[] MsgStatus;

		public MsgQueryArrivedStatusAck(JSONObject obj) {
			super(obj);

		}

		@Override
		public String toString() {
			return "MsgQueryArrivedStatusAck [MsgStatus="
					+ Arrays.toString(MsgStatus) + ", toString()="
					+ super.toString() + "]";
		}

	}
}
