/*
 * Runs one worker thread per task that handles queued requests one at a time, in order, by calling
 * the subclass's request method. execute queues a request unless an equal one is already queued,
 * then wakes the thread. The loop peeks at the head under the lock and processes it outside the
 * lock, so new requests can be queued meanwhile. Only after processing does it remove the head.
 * stop clears alive, wakes the thread and shuts down the HTTP connection manager.
 */
package com.pelrofen.cloudcard;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.snslogin.HttpsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.http.client.HttpClient;

public abstract class Task implements Runnable {
	private static final String TAG = "Task";
	private static int IDGEN = 0;
	String url;
	Thread mThread;
	HttpClient mHttpClient;
	boolean DEBUG = false;
	LinkedList<Request> mList = new LinkedList<Request>();
	/**
	 * Numbers each task from a static counter, for toString and the stop log.
	 */
	int taskId = IDGEN++;
	public boolean hasRequest() {
		synchronized(mList) {
			return mList.size() > 0;
		}
	}
	public void execute(Request req) {
	    synchronized(mList) {
	        // The head stays in the list until it is processed, so a request equal to the one in
	        // progress is also dropped.
	        if (!mList.contains(req)) {
	            mList.add(req);
	            mList.notify();
	        }
	    }
	}
	boolean alive = true;
	public Task(String url) {
		this.url = url;
		mThread = new Thread(this, url);
		mThread.start();
		
		mHttpClient = HttpsUtil.getNewHttpClient();
		// Connections that take longer than 15000 ms (15 s) to open fail.
		mHttpClient.getParams().setIntParameter("http.connection.timeout", 15000);
	}
	public void setDebugable(boolean debug) {
		DEBUG = debug;
	}
	public void stop() {
		alive = false;
		synchronized(mList) {
			// Wakes a thread waiting on an empty list so that it sees alive is false and returns.
			mList.notify();
		}
		mHttpClient.getConnectionManager().shutdown();
	}
	@Override
	public String toString() {
		return "RequestTask"+taskId+"["+mList.size()+"/"+mThread.getState()+"]";
	}
	@Override
	public void run() {
		try {
			while(alive) {
				synchronized(mList) {
					// Rechecks after every wake-up, because stop notifies with nothing queued.
					while(mList.size() == 0) {
						if (!alive) {
							return;
						}
						mList.wait();
					}
				}
				if (!alive) {
					return;
				}
				Request msg;
				synchronized(mList) {
					msg = mList.getFirst();
				}
				// The request is still at the head while this runs, which is why the poll comes
				// after it.
				request(msg);
				synchronized(mList) {
					mList.poll();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			CardUtils.debug(TAG, "RequestTask"+taskId + " stoped");
		}
		
	}
	abstract void request(Request msg);
	/**
	 * Copies the stream into a file named "out." plus this object's hash code, then reopens that
	 * file for reading. Returns null on an I/O error.
	 */
	InputStream dumpFile(InputStream in) {
		try {
			ISEncryptFile.FileOutputStream out = new ISEncryptFile.FileOutputStream("out."+hashCode());
			byte[] array = new byte[1024];
			int len = -1;
			while ((len = in.read(array)) != -1) {
				out.write(array, 0, len);
			}
			out.close();
			return new FileInputStream("out."+hashCode());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Buffers the whole stream in memory, logs it as text, and returns a new stream over the same
	 * bytes. Returns null on an I/O error.
	 */
	InputStream dump(InputStream i) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] array = new byte[1024];
			int len = -1;
			while ((len = i.read(array)) != -1) {
				bos.write(array, 0, len);
			}
			CardUtils.debug(TAG, "dump"+bos.toString());
			array = bos.toByteArray();
			int index = 0;
			for (byte b:array) {
				index++;
				if (index == 16) {
					index = 0;
				}
			}
			return new ByteArrayInputStream(array);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
