/*
 * Abstract base for outgoing JSON requests that carry a channel and a token. The constructor fills
 * msgtypename with the concrete subclass's simple name, so each request names its own type without
 * extra code in the subclass.
 */
package com.pelrofen.tianshu.message;

import org.json.JSONObject;

public abstract class MsgReq extends BaseJsonMsg {
	public MsgReq(String channel, String token) {
		super();
		this.channel = channel;
		this.token = token;
		// getClass() gives the runtime subclass, so a MsgUserReadMsgReq stores "MsgUserReadMsgReq"
		// here, not "MsgReq".
		this.msgtypename= this.getClass().getSimpleName();
	}
	
	public static MsgReq fromJSONObject(JSONObject jsonobj) {
		return null;
	}

	public String channel;
	public String token;
	public String msgtypename;

	public String getChannel() {
		return channel;
	}

	public String getMsgtypename() {
		return msgtypename;
	}

	public String getToken() {
		return token;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setMsgtypename(String msgtypename) {
		this.msgtypename = msgtypename;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "MsgReq [channel=" + channel + ", token=" + token
				+ ", msgtypename=" + msgtypename + ", toString()="
				+ super.toString() + "]";
	}

}
