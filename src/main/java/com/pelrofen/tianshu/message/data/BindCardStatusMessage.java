/*
 * JSON-backed card-binding status message with a task token, a task state and a card email;
 * BaseMessage.parse builds it for Type 8, and toString includes Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

public class BindCardStatusMessage extends BaseMessage {

	/**
	 * 任务Token
	 */
	public String Task_Token;
	
	/**
	 * 任务状态
	 */
	public int Task_State;
	
	public String Card_Email;
	
	public BindCardStatusMessage(JSONObject json) {
		super(json);
	}

	@Override
	public String toString() {
		return "BindCardStatusMessage [Task_Token=" + Task_Token
				+ ", Task_State=" + Task_State + ", Card_Email=" + Card_Email
				+ ", Type=" + Type + "]";
	}
	
}
