/*
 * One message entry of a channel reply, built from its JSON object through BaseJsonMsg; the
 * polling loop hands msg to the callback and then saves seq_num.
 */
package com.pelrofen.tianshu.message;

import com.pelrofen.tianshu.message.data.BaseMessage;

import org.json.JSONObject;

public class MsgChannelMsg extends BaseJsonMsg {
	/** 消息内容 */
	public BaseMessage msg;
	/** 消息id */
	public String msgid;
	/** 目标用户 */
	public String peeruserid;
	/** 消息序号 */
	public int seq_num;
	/** 时间 */
	public long time;
	/** 客户端读取消息的时间 */
	public long client_read_time;
	public String peer_id;
	public String user_id;
	public long user_read_time;

	public MsgChannelMsg(JSONObject obj) {
		super(obj);
		if (obj != null) {
			// Prints the raw JSON to standard output for every entry built from a non-null object.
			System.out.println("xxxxxxxobj=" + obj.toString());
		}
	}

	public long getClient_read_time() {
		return client_read_time;
	}

	public BaseMessage getMsg() {
		return msg;
	}

	public String getMsgid() {
		return msgid;
	}

	/**
	 * Returns peer_id, not the peeruserid field, which toString prints instead.
	 */
	public String getPeeruserid() {
		return peer_id;
	}

	public int getSeq_num() {
		return seq_num;
	}

	public long getTime() {
		return time;
	}

	public long getUser_read_time() {
		return user_read_time;
	}

	@Override
	public String toString() {
		return "MsgChannelMsg [msg=" + msg + ", msgid=" + msgid
				+ ", peeruserid=" + peeruserid + ", seq_num=" + seq_num
				+ ", time=" + time + ", client_read_time=" + client_read_time
				+ ", user_read_time=" + user_read_time + "]";
	}

}
