/*
 * JSON-backed message that BaseMessage.parse builds for Type 33, holding a request count and an
 * operator; toString shows both.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

public class ApplyJoinToCorpMessage extends BaseMessage {

	/**
	 * 发起加入企业申请的次数
	 */
	public int Requests;
	
	/**
	 * 运营人员
	 */
	public String Operator;
	
	
	public ApplyJoinToCorpMessage(JSONObject json) {
		super(json);
		
	}
	
	@Override
	public String toString() {
		return "[ApplyJoinToCorpMessage Requests=" + Requests
				+ ", Operator=" + Operator + "]";
	}

}
