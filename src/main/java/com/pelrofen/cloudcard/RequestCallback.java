/*
 * Receives a request's outcome: its task, the request, a status code, and a result that may be
 * null.
 */
package com.pelrofen.cloudcard;

public interface RequestCallback {
	public void onResponse(Task task, Request request, int code, Object result);
}
