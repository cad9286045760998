/*
 * Sends a GET to the task's url and passes the response body to the request's callback as a string
 * with code 200. A host that cannot be resolved reports UNKNOWN_HOST, and any other exception
 * reports -1. A non-200 status reports nothing to the callback.
 */
package com.pelrofen.cloudcard;

import com.pelrofen.camcard.CardUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MessageTask extends Task {
	/**
	 * Code reported when name lookup for the host fails.
	 */
	public static final int UNKNOWN_HOST = -103;
	private final String TAG = "MessageTask";
	public MessageTask(String url) {
		super(url);
	}
	
	@Override
	void request(Request req) {
		HttpClient client = mHttpClient;
		HttpGet get = new HttpGet(url);
		CardUtils.debug(TAG, "url "+url);
		try {
			HttpResponse r = client.execute(get);
			int statusCode = r.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				InputStream in = r.getEntity().getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] tmp = new byte[1024];
				int len = -1;
				while((len = in.read(tmp))!=-1) {
					bos.write(tmp, 0, len);
				}
				CardUtils.debug(TAG, "result "+bos.toString());
				req.onResponse(this, HttpStatus.SC_OK, bos.toString());
				return;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			req.onResponse(this, UNKNOWN_HOST, null);
		} catch (Exception e) {
			e.printStackTrace();
			req.onResponse(this, -1, null);
		}
	}
	
	/**
	 * Needs no arguments, because the url alone defines the query.
	 */
	public static class MessageRequest extends Request {
		public MessageRequest(RequestCallback callback) {
			super(callback);
		}
		
	}
}
