/*
 * JSON-backed status message with a progress id and an upload time, exposed as public fields and
 * through two getters; toString also shows the inherited Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

public class ActivityStatusMessage extends BaseMessage {

	public ActivityStatusMessage(JSONObject json) {
		super(json);
	}

	public long Progress_id;
	public long Upload_time;
	
	public long getProgressId() {
		return this.Progress_id;
	}
	
	public long getUploadTime() {
		return this.Upload_time;
	}
	
	@Override
	public String toString() {
		return "ActivityStatusMessage [Progress_id=" + Progress_id
				+ ", Upload_time=" + Upload_time + ", Type=" + Type + "]";
	}
	

}
