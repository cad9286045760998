/*
 * Requests a range of sent messages and wraps the reply; the fields match the received-message
 * request, with getters and setters added, and getSendMsgList is the only method that sends it.
 */
package com.pelrofen.tianshu.message;

import java.util.Arrays;

import org.json.JSONObject;

public class MsgClientGetSendMsgReq extends MsgReq {
	/** 是否一次取完 */
	public String batch_mode;
	/** 消息最小序号 */
	public int client_msg_num;
	/** 消息最大序号 */
	public int max_msg_num;

	/**
	 * Takes client_msg_num before max_msg_num, the opposite order from MsgClientGetRecvMsgReq, so
	 * moving code between the two request types needs these arguments swapped.
	 */
	public MsgClientGetSendMsgReq(String path, String token,
			String batch_mode, int client_msg_num, int max_msg_num) {
		super(path, token);
		this.batch_mode = batch_mode;
		this.client_msg_num = client_msg_num;
		this.max_msg_num = max_msg_num;
	}

	public String getBatch_mode() {
		return batch_mode;
	}

	public int getClient_msg_num() {
		return client_msg_num;
	}

	public int getMax_msg_num() {
		return max_msg_num;
	}

	public void setBatch_mode(String batch_mode) {
		this.batch_mode = batch_mode;
	}

	public void setClient_msg_num(int client_msg_num) {
		this.client_msg_num = client_msg_num;
	}

	public void setMax_msg_num(int max_msg_num) {
		this.max_msg_num = max_msg_num;
	}

	@Override
	public String toString() {
		return "MsgClientGetSendMsgReq [batch_mode=" + batch_mode
				+ ", client_msg_num=" + client_msg_num + ", max_msg_num="
				+ max_msg_num + ", toString()=" + super.toString() + "]";
	}

	public static class MsgClientGetSendMsgAck extends MsgAck {
		/**
		 * Unlike the received-message reply, this field has no getter, so callers read the public
		 * array directly.
		 */
		public MsgChannelMsg[] MsgChannelMsg;

		public MsgClientGetSendMsgAck(JSONObject obj) {
			super(obj);
		}

		@Override
		public String toString() {
			return "MsgClientGetSendMsgAck [MsgChannelMsg="
					+ Arrays.toString(MsgChannelMsg) + ", toString()="
					+ super.toString() + "]";
		}
	}
}
