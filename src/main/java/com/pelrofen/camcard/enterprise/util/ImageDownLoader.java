/*
 * Loads bitmaps for views on a single background thread and delivers them through a callback.
 * load() answers at once from an 8-entry LRU cache when it can. Otherwise it pushes a Job to the
 * front of a queue capped at MAX_SIZE and wakes the worker. run() takes the newest job and decodes
 * the file at its path. When that file is missing or empty, it first downloads it: card and note
 * images through the CCSAPI, avatars over plain HTTP. The view's tag, keyed by the view's id,
 * holds the latest path requested for it, so results for older requests are dropped.
 */
package com.pelrofen.camcard.enterprise.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import androidx.collection.LruCache;
import android.text.TextUtils;
import android.view.View;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.scanner.AbstractImageLoader;
import com.pelrofen.encryptfile.ISEncryptFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.LinkedList;

public class ImageDownLoader extends AbstractImageLoader implements Runnable{
	
	private final static String TAG = "ImageDownLoader";
	
	public final static int TYPE_CARD = 0;
	public final static int TYPE_NOTE = 1;
	public final static int TYPE_AVATAR = 2;
	
	private final static int DEFAULT_ERROR_CODE = -1;
	private final static int OTHER_ERROR_CODE = -2;
	
	/**
	 * One process-wide instance is created lazily, with double-checked locking in getInstance.
	 */
	private static ImageDownLoader mInstance = null;
	
	private int MAX_SIZE = 10;
	
	private LinkedList<Job> queue = null;
	private Thread worker = null;
	private final LruCache<Object, Bitmap> mBitmapCache = new LruCache<Object, Bitmap>(8);
	
	private boolean alive = true;
	
	private Handler mHandler = null;
	private CCSAPI mApi = null;
	
	/**
	 * The handler is used only by the call that creates the instance; later calls return the
	 * existing loader and ignore their argument.
	 */
	public static ImageDownLoader getInstance(Handler handler){
		if (mInstance==null){
			synchronized (ImageDownLoader.class) {
				if (mInstance==null){
					mInstance = new ImageDownLoader(handler);
				}
			}
		}
		return mInstance;
	}
	
	private ImageDownLoader(Handler handler){
		queue = new LinkedList<Job>();
		worker = new Thread(this, TAG);
		worker.start();
		mHandler = handler;
		mApi = MainApplication.getCCSApi();
	}
	
	/**
	 * The worker exits at its next check of alive, and results still pending are not delivered
	 * once alive is false.
	 */
	public void destroy(){
		alive = false;
	}
	
	/**
	 * The path is the same key load() uses for caching. The bitmap is recycled before removal, so
	 * no view may still be showing it.
	 */
	public void recycle(String file){
		if (TextUtils.isEmpty(file)){
			return;
		}
		Bitmap bmp = mBitmapCache.get(file);
		if (bmp!=null){
			bmp.recycle();
			mBitmapCache.remove(file);
		}
	}
	
	@Override
	public void load(String vcf_id, View imageview, boolean load_ori_file, int type, int angel, LoadCallback callback){
		load(vcf_id, null, imageview, load_ori_file, type, angel, callback);
	}
	
	public void load(String vcf_id, View imageview, boolean load_ori_file, int type, int angel, boolean enable_cache, LoadCallback callback){
		load(vcf_id, null, imageview, load_ori_file, type, angel, enable_cache, callback);
	}
	
	public void load(String vcf_id, String url, View imageview, boolean load_ori_file, int type, int angel, LoadCallback callback){
		load(vcf_id, url, imageview, load_ori_file, type, angel, true, callback);
	}
	
	public void load(String vcf_id, String url, View imageview, boolean load_ori_file,int type, int angel, boolean enable_cache, LoadCallback callback){
		if (TextUtils.isEmpty(vcf_id) || imageview==null){
			return;
		}
		// The tag is recorded before the cache check, so any job still queued for an earlier path
		// of this view is discarded at delivery.
		imageview.setTag(imageview.getId(), vcf_id);
		
		Bitmap bmp = mBitmapCache.get(vcf_id);
		if (bmp != null){
			// A cache hit calls back on the caller's thread with -1, the same code run() reports
			// when no error occurs.
			callback.onLoad(bmp, imageview, -1);
			return;
		}
		
		// newest request first; drop the oldest when the queue is full
		synchronized (queue) {
			queue.addFirst(new Job(vcf_id, url, imageview, load_ori_file, type, angel, enable_cache, callback));
			// With a cap of 10, the 11th pending request pushes out the one queued earliest.
			if (queue.size()>MAX_SIZE){
				queue.removeLast();
			}
			queue.notify();
		}
	}
	
	public static class Job{
		String path;
		String url;
		View iv;
		AbstractImageLoader.LoadCallback callback;
		boolean cache = true;
		boolean isori;
		int type = TYPE_CARD;
		int angel = 0;
		
		/**
		 * Two jobs count as equal when they share either the view or the path.
		 */
		@Override
		public boolean equals(Object o){
			Job job = (Job)o;
			return iv.equals(job.iv) || path.equals(job.path);
		}
		
		public Job(String vcf_id, String url, View imageview, boolean load_ori_file, int type, int angel, boolean enable_cache, LoadCallback callback){
			cache = enable_cache;
			this.path = vcf_id;
			this.url = url;
			this.iv = imageview;
			this.callback = callback;
			this.isori = load_ori_file;
			this.type = type;
			this.angel = angel;
		}
	} 
	
	@Override
	public void run() {
		while (alive) {
			final Job curJob;
			synchronized (queue) {
				if (queue.size()<=0){
					try {
						queue.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				curJob = queue.removeFirst();
			}
			
			// -1 (DEFAULT_ERROR_CODE) means no error; a failure below replaces it with an API code
			// or OTHER_ERROR_CODE.
			int errorCode = -1;
			File file = new File(curJob.path);
			// The cache is checked again because another job for the same path may have filled it
			// while this one waited.
			Bitmap bmp = mBitmapCache.get(curJob.path);
			if ( null == bmp ){
				if (file.exists() && file.length() > 0){
					// Only card images that are not originals use the thumbnail decoder; notes,
					// avatars and card originals use the full decoder with the given angle.
					if (curJob.type == TYPE_CARD && !curJob.isori){
						bmp = CardUtils.loadCardThumbBitmap(curJob.path, curJob.angel);
					}else{
						bmp = CardUtils.loadBitmap(curJob.path, new BitmapFactory.Options(), curJob.angel);
					}
				}else{
					ISEncryptFile.FileOutputStream out = null;
					try {
						// Opening the output creates or truncates the file at the job's path; the
						// download writes into it.
						out = new ISEncryptFile.FileOutputStream(file);
						String file_name = CardUtils.parseFileName(curJob.path);
						if (curJob.type == TYPE_CARD){
							if (curJob.isori){
								mApi.loadPeople(new String[]{file_name}, "clientjpg");
							}else{
								mApi.downloadThumb(file_name, out);
							}
						}else if(curJob.type == TYPE_NOTE){
							if (curJob.isori){
								mApi.downloadNoteImage(file_name, out, "ori");
							}else{
								mApi.downloadNoteImage(file_name, out, "resize");
							}
						}else if (curJob.type == TYPE_AVATAR){
							downLoadHttpFile(curJob.url, out);
						}
						// The stream is closed first so that all bytes are on disk before the
						// emptiness check.
						out.close();
						// remove an empty download
						if (file.exists()){
							FileInputStream in = new FileInputStream(file);
							if (in.read() == -1){
								file.delete();
							}
							in.close();
						}
						if (file.exists()){
							if (curJob.type == TYPE_CARD && !curJob.isori){
								bmp = CardUtils.loadCardThumbBitmap(curJob.path, curJob.angel);
							}else{
								bmp = CardUtils.loadBitmap(curJob.path, new BitmapFactory.Options(), curJob.angel);
							}
						}
					}catch (BaseException e){
						e.printStackTrace();
						CardUtils.safeClose(out);
						file.delete();
						errorCode = e.code;
					}catch (Exception e) {
						errorCode = OTHER_ERROR_CODE;
						e.printStackTrace();
						CardUtils.safeClose(out);
						file.delete();
					}
				}
				// A null bitmap is never cached, so a failed load is retried on the next request.
				if (bmp != null){
					if (curJob.cache){
						mBitmapCache.put(curJob.path, bmp);
					}
				}
			}
			final Bitmap b = bmp;
			final int finalCode = errorCode;
			// only deliver if the view still waits for this path
			if (curJob.iv.getTag(curJob.iv.getId()).equals(curJob.path) && alive){
				if (mHandler==null){
					curJob.iv.post(new Runnable() {
						@Override
						public void run() {
							// The tag is checked again on the UI thread because the view may have
							// been rebound after the job was posted.
							if (curJob.iv.getTag(curJob.iv.getId()).equals(curJob.path)){
								curJob.callback.onLoad(b, curJob.iv, finalCode);
							}
						}
					});
				}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (curJob.iv.getTag(curJob.iv.getId()).equals(curJob.path)){
								curJob.callback.onLoad(b, curJob.iv, finalCode);
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * An empty URL returns without writing anything, which leaves an empty file that run() then
	 * deletes. Any status other than 200 throws a BaseException. URL, protocol and I/O errors are
	 * wrapped with code -1001, which run() passes to the callback. The method closes out itself,
	 * and run() closes it again afterwards.
	 */
	private void downLoadHttpFile(String file_url, OutputStream out)throws BaseException{
		if (TextUtils.isEmpty(file_url)){
			return;
		}
        URL url;
        HttpURLConnection con = null;
		try {
			url = new URL(file_url);
			con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(6*1000);
			con.setReadTimeout(6*1000);
			con.setRequestProperty("Cookie", "S2="+mApi.getToken());
			con.setDoInput(true);
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK){
				throw new BaseException(304);
			}
			InputStream is = con.getInputStream();
			int len = 0;
			byte[] buf = new byte[8069];
			
			while ((len = is.read(buf))!=-1){
				out.write(buf, 0, len);
			}
			is.close();
			out.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new BaseException(-1001,e);
		} catch (ProtocolException e){
			e.printStackTrace();
			throw new BaseException(-1001,e);
		} catch (IOException e){
			e.printStackTrace();
			throw new BaseException(-1001,e);
		} finally{
			if (con != null){
				con.disconnect();
			}
		}
	}
}
