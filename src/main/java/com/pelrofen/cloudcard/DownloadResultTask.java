/*
 * Fetches a cloud processing result for a task id by sending a GET to the base url with task_id
 * appended, on the Task worker thread. On HTTP 200, stage 0 in the X-IS-DPS-STAGE header reports
 * code 0 with no result. Any other stage reads the body and reports it as a string with code 200.
 * On 406, the numeric X-IS-Error-Code is reported. Other statuses report nothing. Any exception
 * reports -1.
 */
package com.pelrofen.cloudcard;

import com.pelrofen.camcard.CardUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadResultTask extends Task {
	private static final String TAG = "DownloadResultTask";

	public DownloadResultTask(String url) {
		super(url);
	}

	@Override
	void request(Request req) {
		// The request must be a DownloadTaskRequest, since its taskId builds the url.
		DownloadTaskRequest tdreq = (DownloadTaskRequest) req;
		// Appends with '&', so the base url is expected to already hold a query: "...?a=1" becomes
		// "...?a=1&task_id=42".
		String url = this.url+"&task_id="+tdreq.taskId;
		HttpClient client = mHttpClient;
		HttpGet get = new HttpGet(url);
		CardUtils.debug(TAG, "download "+url);
		try {
			HttpResponse r = client.execute(get);
			int code = r.getStatusLine().getStatusCode();
			CardUtils.error(TAG, "download "+code);
			Header[] hs = r.getAllHeaders();
			for (Header h:hs) {
				CardUtils.debug(TAG, "\tH "+h.getName()+"/"+h.getValue());
			}
			if (code == HttpStatus.SC_OK) {
				Header h = r.getFirstHeader("X-IS-DPS-STAGE");
				// A missing stage header throws inside the try and is reported as -1.
				int stage = Integer.valueOf(h.getValue());
				if (stage == 0) {
					req.onResponse(this, 0, null);
					return;
				}
				InputStream in = r.getEntity().getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] array = new byte[1024];
				int len = -1;
				while ((len = in.read(array)) != -1) {
					bos.write(array, 0, len);
				}
				req.onResponse(this, code, bos.toString());
			} else if (code == HttpStatus.SC_NOT_ACCEPTABLE) {
				Header h = r.getFirstHeader("X-IS-Error-Code");
				int error = Integer.valueOf(h.getValue());
				CardUtils.error(TAG, "download cloud result error: "+error);
				req.onResponse(this, error, null);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			CardUtils.error(TAG, "download cloud result error:"+e.getMessage());
			req.onResponse(this, -1, null);
			return;
		}
	}

	/**
	 * Carries only the task id whose result is fetched.
	 */
	public static class DownloadTaskRequest extends Request {
		String taskId;
		public DownloadTaskRequest(String tid, RequestCallback callback) {
			super(callback);
			this.taskId = tid;
		}
	}
}
