/*
 * Uploads stored card images with their JSON logs from a background thread. upload saves each job
 * in the private "upload" preferences, keyed by file name, and queues it; the constructor starts
 * the worker and reloads stored jobs. The worker waits while the queue is empty or the device is
 * off Wi-Fi, packs jobs into one request body of at most MAXSIZE bytes and posts it. On HTTP 200
 * it removes the sent names from preferences. Jobs taken off the queue but not confirmed stay in
 * preferences and are queued again by the next instance's init.
 */
package com.pelrofen.camcard.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.cardupdate.CardUpdateUtil;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.snslogin.HttpsUtil;
import com.pelrofen.tianshu.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class UploadBackEnd implements Runnable {
	
	private final static String TAG = "UploadBackEnd";
	
	private final static String BAPI_SANDBOX = "https://api-sandbox.example";
	private final static String BAPI_RELEASE = "https://api.example";
	private final static String BAPI = BAPI_RELEASE;
	
	/**
	 * 1 MiB, that is 1,048,576 bytes, caps one request body.
	 */
	private static final int MAXSIZE = 1024 * 1024;
	
	public static final String UPLOAD = "upload";
	
	private static final int HTTP_TIME_OUT = 5000;
	
	private Context context;
	/**
	 * The queue is both the lock and the wake-up signal; producers and the worker synchronize on
	 * it.
	 */
	private LinkedList<Job> queue;
	private ArrayList<String> deletList;
	private SharedPreferences preferences;
	private Thread worker;
	
	/**
	 * Cleared by destroy; the worker returns at its next check.
	 */
	boolean alive = true;

	public UploadBackEnd (Context context) {
		this.context = context;
		this.queue = new LinkedList<Job>();
		this.deletList = new ArrayList<String>();
		preferences = context.getSharedPreferences(UPLOAD, Context.MODE_PRIVATE);
		worker = new Thread(this, "UploadBackEnd");
		// The worker starts before init, so it may briefly wait on an empty queue until init's
		// notify.
		worker.start();
		init();
	}

	private void init() {
		synchronized (queue) {
			// Every stored entry becomes a job, in the map's iteration order.
			Map<String,String> all = (Map<String, String>) preferences.getAll();
			Set<Map.Entry<String, String>> entries = all.entrySet();
			Iterator<Map.Entry<String, String>> it = entries.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				queue.add(new Job(entry.getKey(), entry.getValue()));
			}
			queue.notify();
		}
	}

	public void upload (String fileName, String jsonLog) {
		if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(jsonLog)) return ;
		// The job is persisted first so it survives a restart before upload.
		preferences.edit().putString(fileName, jsonLog).commit();
		synchronized (queue) {
			queue.addLast(new Job(fileName, jsonLog));
			queue.notify();
		}
	}

	/**
	 * notify wakes a waiting worker so it sees alive as false.
	 */
	public void destroy() {
		alive = false;
		synchronized (queue) {
			queue.notify();
		}
	}

	public void run() {
		while (alive) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			synchronized (queue) {
				// wait sits in an if, not a loop; after waking, the Wi-Fi check below restarts the
				// outer loop when there is no Wi-Fi.
				if (queue.size() <= 0 || !CardUpdateUtil.isWifi(context)) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!alive) {
					return;
				}
				if (!CardUpdateUtil.isWifi(context)) continue;
				// deletList collects only names whose segment entered this body.
				deletList.clear();
				int size = 0;
				int MUSTKEEP = 40;
				while (queue.size() > 0) {
					Job job = queue.removeFirst();
					// Each job costs its log bytes plus 40 reserved bytes, then its image. A
					// 200-byte log and a 300,000-byte image add 300,240; once a sum would pass
					// MAXSIZE the loop stops.
					int newSize = size + job.jsonLog.getBytes().length + MUSTKEEP;
					if (newSize > MAXSIZE) {
						break;
					}
					String file = Const.BCR_IMG_STORAGE_DIR + job.name;
					// A negative value drops the job from this round without reading the file.
					int reSize = scaleImage(file);
					if (reSize >= 0) {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						FileInputStream in = null;
						byte[] buffer = new byte[1024];
						try {
							in = new FileInputStream(file);
							int len;
							while ((len = in.read(buffer)) != -1) {
								os.write(buffer, 0, len);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// An unreadable file drops the job from this round; its preference
							// entry remains.
							continue;
						} finally {
							try {
								in.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						job.image = os.toByteArray();
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						newSize += job.image.length;
						if (newSize > MAXSIZE) {
							break;
						}
						getSegment(job, bos);
						size = newSize;
						deletList.add(job.name);
					}
				}
			}
			// Runs outside the lock so upload can queue jobs during the network call.
			HttpPost httpPost = new HttpPost(UserInfo.rebase(BAPI)+"/OpenApi/BCRSDK_Upload_image");
			HttpResponse response= null;
			HttpClient client = null;
			try {
				httpPost.setEntity(new ByteArrayEntity(bos.toByteArray()));
				client = HttpsUtil
						.getNewHttpClient(HTTP_TIME_OUT, HTTP_TIME_OUT);
				response = client.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
				// On a failed send the client is shut down and the loop starts again; nothing is
				// removed from preferences.
				continue;
			} finally {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			int statusCode = response.getStatusLine().getStatusCode();
			try {
				if (response.getEntity() != null) {
					// Consuming the entity releases the connection before the manager shuts down.
					response.getEntity().consumeContent();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			client.getConnectionManager().shutdown();
			com.pelrofen.camcard.CardUtils.debug(TAG,"statusCode:"+statusCode);
			// Only a 200 response clears the sent names.
			if (null != response&&statusCode==HttpStatus.SC_OK) {
				SharedPreferences.Editor editor = preferences.edit();
				for (int i = 0; i < deletList.size(); i++) {
					editor.remove(deletList.get(i));
				}
				editor.commit();
			}
		}
		
	}

	/**
	 * Reads only the bounds, then scales the file in place when it is taller than 1024 pixels:
	 * height 2048 gives scale 0.5, and the engine's result is returned. Images 1024 pixels tall or
	 * less return 1 untouched; a missing native library returns -1.
	 */
	private int scaleImage(String file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		BitmapFactory.decodeFile(file, opts);
		float scale = 1024f/opts.outHeight;
		boolean scaled = false;
		try {
			if (scale < 1) {
				scaled= true;
				return ScannerEngine.scaleImage(file,file,scale,0,80);
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		if (scaled) {
			return -1;
		} else {
			return 1;
		}
		
	}

	/**
	 * For a 200-byte log and a 3,000-byte image the header is
	 * "log_size:200\r\nimage_size:3000\r\n\r\n", followed by the log, then the image bytes;
	 * segments follow each other with nothing between them.
	 */
	private void getSegment(Job job, ByteArrayOutputStream bos) {
		// append the size header, the log and the image of one job to the request body
		String sb = "log_size:" + job.jsonLog.getBytes().length + END
				+ "image_size:" + job.image.length + END + END;
		try {
			bos.write(sb.getBytes());
			bos.write(job.jsonLog.getBytes());
			bos.write(job.image);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static final String END = "\r\n";
	
	/**
	 * name is both the file under Const.BCR_IMG_STORAGE_DIR and the preference key; image is
	 * filled by the worker.
	 */
	public static class Job {
		String name;
		String jsonLog = null;
		byte[] image = null;
		public Job(String name,String jsonLog) {
			this.name = name;
			this.jsonLog = jsonLog;
		}
	}

}
