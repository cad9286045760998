/*
 * Uploads an image file as the body of a POST to the task url plus the request's query args, on
 * the Task worker thread. On 200, the body is read. If X-IS-DPS-STAGE is "1", it is reported with
 * code 0. Otherwise code 0 is reported with a null result. On 406, the numeric X-IS-Error-Code is
 * reported, or 406 when the header is absent. Any other status is reported as is. CloudRequest
 * holds the upload's file path, task id, flags and optional user id, and builds the query from
 * them.
 */
package com.pelrofen.cloudcard;

import com.pelrofen.camcard.CardUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

public class RequestTask extends Task {
	private static final String TAG = "RequestTask";

	public RequestTask(String url) {
		super(url);
	}
	
	@Override
	void request(Request req) {
	    // The request must be a CloudRequest, since both the file path and the query come from it.
	    CloudRequest cloudReq = (CloudRequest) req;

		FileInputStream fis = null;
		try {
			CardUtils.info(TAG, "url "+url+cloudReq.getArgs());
			HttpPost post = new HttpPost(url+cloudReq.getArgs());
			File file = new File(cloudReq.imageFile);
			fis = new FileInputStream(file);
			// The file length gives the entity a known size, so the file is streamed rather than
			// loaded into memory.
			InputStreamEntity reqEntity = new InputStreamEntity(fis, file.length());
			post.setEntity(reqEntity);
			// Asks the server to close the connection after this response instead of keeping it
			// alive.
			post.setHeader("Connection", "Close");
			HttpResponse r = mHttpClient.execute(post);
			int code = r.getStatusLine().getStatusCode();
			CardUtils.debug(TAG, "code:"+code);
			if (code == HttpStatus.SC_OK) {
				Header[] hs = r.getAllHeaders(); 
				for (Header h:hs) {
					CardUtils.info(TAG, "\tH "+h.getName()+"/"+h.getValue());
				}
				Header stageH = r.getFirstHeader("X-IS-DPS-STAGE");
				InputStream in = r.getEntity().getContent();
				ByteArrayOutputStream bos  = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int len = -1;
				while((len=in.read(b))!=-1) {
					bos.write(b, 0, len);
				}
				CardUtils.info(TAG, "RESULT "+bos.toString());
				// With no stage header, or any stage other than "1", the body is read and logged
				// but the callback gets null.
				if (stageH!=null && stageH.getValue().equals("1")) {
					req.onResponse(this, 0, bos.toString());
					return;
				} else {
					req.onResponse(this, 0, null);
					return;
				}
				
			} else if (code == HttpStatus.SC_NOT_ACCEPTABLE) {
				Header h = r.getFirstHeader("X-IS-Error-Code");
				
				if (h!=null) {
					int error = Integer.valueOf(h.getValue());
					CardUtils.info(TAG, "error "+error);
					req.onResponse(this, error, null);
				} else {
					req.onResponse(this, code, null);
				}
			} else {
				req.onResponse(this, code, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CardUtils.error(TAG, "Error:"+e.getMessage());
			// A network failure, a missing image file or a non-numeric error header reports -1.
			req.onResponse(this, -1, null);
		} finally {
			// Closing in finally releases the file even when execute or the response handling
			// throws.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static class CloudRequest extends Request {
		long id;
		String imageFile;
		String cid;
		boolean isCost = false;
		boolean isAuto = false;
		
		/**
		 * Not set by the constructor, and only added to the query when non-null.
		 */
		String userId;
		
		public CloudRequest(long id, String imageFile, String cid, boolean isCost, boolean isAuto, RequestCallback callback) {
			super(callback);
			this.id = id;
			this.imageFile = imageFile;
			this.cid = cid;
			this.isCost = isCost;
			this.isAuto = isAuto;
		}
		public String getImageFile() {
			return imageFile;
		}
		public String getCid() {
			return cid;
		}
		/**
		 * Two requests are equal when they name the same image file. Task.execute relies on this
		 * to skip a second upload of a file that is still queued or in progress.
		 */
		@Override
		public boolean equals(Object o) {
			CloudRequest r = (CloudRequest) o;
			return imageFile.equals(r.imageFile);
		}
		/**
		 * With cid "abc", no user, isCost false and isAuto true, this gives
		 * "&task_id=abc&dps=1&cost=0&auto=1".
		 */
		@Override
		public String getArgs() {
			String args = super.getArgs();
			return args +"&task_id="+cid+
					(userId==null?"":"&user_id="+userId)+
					(isCost?"&dps=1&cost=1":"&dps=1&cost=0") +(isAuto?"&auto=1":"&auto=0");
		}
		
		/**
		 * Lets subclasses build their own query from Request's base args without the dps and cost
		 * pair added here.
		 */
		public String getBaseArgs() {
		    return super.getArgs();
		}
	}
}
