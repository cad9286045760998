/*
 * Base request holding an optional callback. onResponse forwards the task, request, code and
 * result to the callback, or drops them when the callback is null.
 */
package com.pelrofen.cloudcard;

public abstract class Request {
	RequestCallback callback;
	public Request(RequestCallback callback) {
		this.callback = callback;
	}
	public void onResponse(Task task, int code, Object result) {
		if (callback!=null) {
			callback.onResponse(task, this, code, result);
		}
	}
	public String getArgs() {
	    return "";
	}
}
