/*
 * Loads Bitmaps off the UI thread for ImageViews, from a file path or from a MediaStore thumbnail
 * id, through one shared instance with its own worker thread. The load methods tag the view with
 * the requested key and answer at once from an LRU memory cache when they can. Otherwise they push
 * a LoadTask onto a bounded queue and notify the worker. run takes each task, decodes through
 * BitmapUtils or MediaStore and caches the result. It then posts the callback to the handler or
 * the view, and delivers only if the view's tag still names the same key.
 */
package image.loader;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedList;

public class ImageLoader implements Runnable {
	/**
	 * Once more than this many tasks are pending, the oldest pending one is dropped.
	 */
	int queueCapacity = 18; // 任务队列容量
	LinkedList taskQueue;
	boolean running = true;
	Thread loaderThread;
	private static ImageLoader instance;
	private LruCache memoryCache = null;
	private Handler mHandler;
	
	private ImageLoader(Handler handler){
		final long memClass = Runtime.getRuntime().maxMemory();
		// The budget is an eighth of the maximum heap in bytes, matching sizeOf, which charges
		// each Bitmap rowBytes times height; a 256 MB heap gives 32 MB.
		final int cacheSize = (int) (memClass / 8);
		memoryCache = new LruCache(cacheSize) {
            protected int sizeOfBitmap(Object key, Bitmap bitmap) {
                int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
                return bitmapSize;
			}
            
            @Override
            protected int sizeOf(Object key, Object value) {
                return sizeOfBitmap(key, (Bitmap) value);
            }
		};
		
		taskQueue = new LinkedList();
		loaderThread = new Thread(this, "ImageLocalLoader") ;
		loaderThread.start();
		
		mHandler = handler;
	}
	
	/**
	 * Only the call that creates the instance supplies the handler; later calls get that instance
	 * whatever handler they pass. A null handler makes delivery go through view.post.
	 */
	public static ImageLoader getInstance(Handler handler) {
		if (instance == null)
            instance = new ImageLoader(handler);
        return instance;
	}
	
	/**
	 * The worker reads running only at the top of each loop iteration, so the task in progress
	 * still completes.
	 */
	public void destroy() {
		running = false;
	}
	
	public interface LoadCallback {
		public void onLoad(Bitmap bmp, ImageView view);
	}
	
	public void load(String path, ImageView view, LoadCallback callback) {
		load(path, view, callback, true);
	}
	
	/**
	 * The view's id is the tag key, and the path stored there marks the request the view now
	 * wants. A later load on the same view overwrites it, so earlier results are not delivered. A
	 * cache hit calls back at once on the calling thread. With useMem false the cache is neither
	 * read nor written for this path.
	 */
	public void load(String path, ImageView view, LoadCallback callback, boolean useMem) {
		if(path == null || view == null) return;
		
		view.setTag(view.getId(), path);
		
		if(useMem){
			Bitmap bmp = (Bitmap) memoryCache.get(path);
			if(bmp != null){
				callback.onLoad(bmp, view);
				return;
			}
		}
		
		LoadTask task = new LoadTask(path, view, callback, useMem);
		synchronized (taskQueue) {
			// New tasks go to the head and the worker takes from the tail, so tasks run oldest
			// first. Overflow also removes from the tail, discarding the oldest waiting request.
			taskQueue.addFirst(task);
			if (taskQueue.size() > queueCapacity) {
                taskQueue.removeLast();
			}
			taskQueue.notify();
		}
	}
	
	/**
	 * Thumbnail entries are keyed by the boxed thumbId, so only those match here; path keys never
	 * do.
	 */
	public Bitmap getBitmapFromCache(long thumbId){
		return (Bitmap) memoryCache.get(thumbId);
	}
	
	public void load(String path, ImageView view, int reqWidth, int reqHeight, LoadCallback callback, boolean useMem) {
        if(path == null || view == null) return;
        view.setTag(view.getId(), path);
        if(useMem){
            Bitmap bmp = (Bitmap) memoryCache.get(path);
            if(bmp != null){
                callback.onLoad(bmp, view);
                return;
            }
        }
        LoadTask task = new LoadTask(path, view, callback, useMem);
        // Only the smaller requested side is kept, as the minimum side, while reqHeight keeps the
        // screen pixel count set by the LoadTask constructor.
        task.reqWidth = Math.min(reqWidth, reqHeight);
        synchronized (taskQueue) {
            taskQueue.addFirst(task);
            if (taskQueue.size() > queueCapacity) {
                taskQueue.removeLast();
            }
            taskQueue.notify();
        }
    }
	
	public void load(long thumbId, String path, ContentResolver resolver, ImageView view, LoadCallback callback) {
		if(thumbId <= 0 || view == null) return;
		
		// The tag is a boxed Long, compared with equals against the boxed thumbId in run.
		view.setTag(view.getId(), thumbId);
		
		Bitmap bmp = (Bitmap) memoryCache.get(thumbId);
		if(bmp != null){
			callback.onLoad(bmp, view);
			return;
		}
		
		LoadTask task = new LoadTask(thumbId, path, resolver, view, callback);
		synchronized (taskQueue) {
			taskQueue.addFirst(task);
			if (taskQueue.size() > queueCapacity) {
                taskQueue.removeLast();
			}
			taskQueue.notify();
		}
	}
	
	public void load(long thumbId, ContentResolver resolver, ImageView view, LoadCallback callback) {
		if(thumbId <= 0 || view == null) return;
		
		view.setTag(view.getId(), thumbId);
		
		Bitmap bmp = (Bitmap) memoryCache.get(thumbId);
		if(bmp != null){
			callback.onLoad(bmp, view);
			return;
		}
		
		LoadTask task = new LoadTask(thumbId, resolver, view, callback);
		synchronized (taskQueue) {
			taskQueue.addFirst(task);
			if (taskQueue.size() > queueCapacity) {
				taskQueue.removeLast();
			}
			taskQueue.notify();
		}
	}
	
	@Override
	public void run() {
		while(running){
			LoadTask task;
			synchronized (taskQueue) {
				if(taskQueue.size() <= 0){
					try {
						taskQueue.wait();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				task = (LoadTask) taskQueue.removeLast();
			}
			Bitmap bitmap = null;
			if(task.useCache && task.type == LoadTask.TYPE_NORMAL){
				bitmap = (Bitmap) memoryCache.get(task.path);
			}else if(task.type == LoadTask.TYPE_THUMBNAIL){
				bitmap = (Bitmap) memoryCache.get(task.thumbId);
			}
			
			// A null bitmap is not cached, yet the callback below still receives it when the view
			// still matches.
			if(bitmap == null){
				if(task.type == LoadTask.TYPE_NORMAL){
					bitmap = BitmapUtils.loadBitmap(task.path, task.reqWidth, task.reqHeight);
				}else if(task.type == LoadTask.TYPE_THUMBNAIL){
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(task.resolver, task.thumbId, MediaStore.Images
							.Thumbnails.MINI_KIND, null);
				}
				
				if(bitmap != null){
					if(task.useCache && task.type == LoadTask.TYPE_NORMAL)
						memoryCache.put(task.path, bitmap);
					else if (task.type == LoadTask.TYPE_THUMBNAIL){
						memoryCache.put(task.thumbId, bitmap);
					}
				}
			}
			
			final Bitmap loaded = bitmap;
			// The tag is checked here on the worker and again inside the posted Runnable, because
			// the view may be rebound to another key between posting and running.
			if(task.type == LoadTask.TYPE_NORMAL && task.view.getTag(task.view.getId()).equals(task.path)){
				if(mHandler == null)
					task.view.post(new Runnable() {
						public void run() {
							if(task.view.getTag(task.view.getId()).equals(task.path)){
	                            task.callback.onLoad(loaded, task.view);
	                        }
						}
					});
				else
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(task.view.getTag(task.view.getId()).equals(task.path)){
	                            task.callback.onLoad(loaded, task.view);
	                        }
						}
					});
			}
			else if(task.type == LoadTask.TYPE_THUMBNAIL && task.view.getTag(task.view.getId()).equals(task.thumbId)){
				if(mHandler == null)
					task.view.post(new Runnable() {
						@Override
						public void run() {
							if(task.view.getTag(task.view.getId()).equals(task.thumbId)){
	                            task.callback.onLoad(loaded, task.view);
	                        }
						}
					});
				else
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(task.view.getTag(task.view.getId()).equals(task.thumbId)){
	                            task.callback.onLoad(loaded, task.view);
	                        }
						}
					});
			}
		}
	}
	
	public static class LoadTask {
		public static final int TYPE_NORMAL = 0;
		public static final int TYPE_THUMBNAIL = 1;
		long thumbId;
		String path;
		ImageView view;
		ContentResolver resolver;
		LoadCallback callback;
		int type;
		boolean useCache = true;
		int reqWidth;
		int reqHeight;
		
		public LoadTask(String path, ImageView view, LoadCallback callback, boolean useCache){
			// reqWidth starts as the shorter screen side and reqHeight as the screen area in
			// pixels, the budget used by BitmapUtils.calcRawSampleSize; a 1080x1920 display gives
			// 1080 and 2073600.
			DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
            reqWidth = Math.min(dm.widthPixels, dm.heightPixels);
            reqHeight = dm.widthPixels*dm.heightPixels;
			this.path = path;
			this.view = view;
			this.callback = callback;
			this.type = TYPE_NORMAL;
			this.useCache = useCache;
		}
		
		public LoadTask(long thumbId, String path, ContentResolver resolver, ImageView view, LoadCallback callback) {
			this.thumbId = thumbId;
			this.path = path;
			this.view = view;
			this.callback = callback;
			this.resolver = resolver;
			this.type = TYPE_THUMBNAIL;
			this.useCache = true;
		}
		
		public LoadTask(long thumbId, ContentResolver resolver, ImageView view, LoadCallback callback) {
			this.thumbId = thumbId;
			this.view = view;
			this.callback = callback;
			this.resolver = resolver;
			this.type = TYPE_THUMBNAIL;
			this.useCache = true;
		}
		
		/**
		 * Two tasks are equal if they share a view, or have the same path when this task is a
		 * normal load, or the same thumbId when it is a thumbnail load.
		 */
		@Override
		public boolean equals(Object o) {
			LoadTask task = (LoadTask) o;
			if(view.equals(task.view)){
				return true;
			}else if(type == TYPE_NORMAL && path.equals(task.path)){
				return true;
			}else if(type == TYPE_THUMBNAIL && thumbId == task.thumbId){
				return true;
			}else{
				return false;
			}
		}
	}
	
}
