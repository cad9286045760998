/*
 * Requests a range of received messages on a channel, and wraps the reply whose MsgChannelMsg
 * array the polling loop walks in order.
 */
package com.pelrofen.tianshu.message;

import java.util.Arrays;

import org.json.JSONObject;

public class MsgClientGetRecvMsgReq extends MsgReq {
	/** 是否一次取完 */
	public String batch_mode;
	/** 消息最大序号 */
	public int max_msg_num;
	/** 消息最小序号 */
	public int client_msg_num;

	/**
	 * Takes max_msg_num before client_msg_num, the reverse of MsgClientGetSendMsgReq; run passes
	 * the computed end, then the saved start.
	 */
	public MsgClientGetRecvMsgReq(String path, String token, String batch_mode,
			int max_msg_num, int client_msg_num) {
		super(path, token);

		this.batch_mode = batch_mode;
		this.max_msg_num = max_msg_num;
		this.client_msg_num = client_msg_num;
	}

	@Override
	public String toString() {
		return "MsgClientGetRecvMsgReq [batch_mode=" + batch_mode
				+ ", max_msg_num=" + max_msg_num + ", client_msg_num="
				+ client_msg_num + ", toString()=" + super.toString() + "]";
	}

	public static class MsgClientGetRecvMsgAck extends MsgAck {
		/**
		 * run saves the seq_num of each entry in array order, so the saved number ends as that of
		 * the last entry.
		 */
		public MsgChannelMsg[] MsgChannelMsg;

		public MsgClientGetRecvMsgAck(JSONObject obj) {
			super(obj);
		}

		public MsgChannelMsg[] getMsgChannelMsg() {
			return MsgChannelMsg;
		}

		@Override
		public String toString() {
			return "MsgClientGetRecvMsgAck [MsgChannelMsg="
					+ Arrays.toString(MsgChannelMsg) + ", toString()="
					+ super.toString() + "]";
		}
	}
}
