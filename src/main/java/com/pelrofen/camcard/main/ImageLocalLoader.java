/*
 * Loads bitmaps from file paths on one background thread and hands them to a callback on the UI
 * side, keeping recent bitmaps in an LruCache keyed by path. load tags the ImageView with the path
 * it now wants, then either answers at once from the cache or queues a Job for the worker in run.
 * The queue and the alive flag are shared under the queue's monitor. Before delivering, the path
 * tag is compared again, so a view that has since been given another path gets no bitmap.
 * getInstance returns one shared loader until destroy clears it.
 */
package com.pelrofen.camcard.main;

import android.graphics.Bitmap;
import android.os.Handler;
import androidx.collection.LruCache;
import android.widget.ImageView;

import com.pelrofen.camcard.CardUtils;

import java.util.LinkedList;

public class ImageLocalLoader implements Runnable {
    static ImageLocalLoader mInstance;
    /**
     * Cap on pending jobs; once more than ten are queued, load drops the oldest one.
     */
    int MAX_SIZE = 10;
    /**
     * LruCache counts entries by default, so this holds at most eight bitmaps, whatever their
     * pixel size.
     */
    private final LruCache<Object, Bitmap> mBitmapCache = new LruCache<Object, Bitmap>(8);

    public static interface LoadCallback {
        public void onLoad(Bitmap b, ImageView iv);
    };

    boolean alive = true;
    LinkedList<Job> queue = new LinkedList<Job>();
    Thread worker;

    public static class Job {

        String path;
        ImageView iv;
        LoadCallback callback;

        public Job(String path, ImageView iv, LoadCallback callback) {
            this.path = path;
            this.iv = iv;
            this.callback = callback;
        }

        @Override
        public boolean equals(Object o) {
            Job job = (Job) o;
            return iv.equals(job.iv) || path.equals(job.path);
        }
    }

    private ImageLocalLoader(Handler handler) {
        worker = new Thread(this, "ImageLocalLoader");
        worker.start();
        mHandler = handler;
    }

    /**
     * The handler matters only on the call that creates the instance; later calls return the
     * existing loader and ignore their argument.
     */
    public static ImageLocalLoader getInstance(Handler handler) {
        if (mInstance == null) {
            mInstance = new ImageLocalLoader(handler);
        }
        return mInstance;
    }

    private Handler mHandler;

    public void destroy() {
        synchronized (queue) {
            alive = false;
            queue.notify();
        }
        if (mInstance == this) {
            mInstance = null;
        }
    }

    public void load(String path, ImageView iv, LoadCallback callback) {
        if (path == null || iv == null) {
            return;
        }
        // The tag, keyed by the view's own id, records which path the view wants now; both the
        // worker and the posted runnable compare against it.
        iv.setTag(iv.getId(), path);
        Bitmap bmp = mBitmapCache.get(path);
        if (bmp != null) {
            callback.onLoad(bmp, iv);
            return;
        }
        Job job = new Job(path, iv, callback);
        synchronized (queue) {
            // New jobs go to the front and run takes from the back, so jobs run oldest first; e.g.
            // with ten pending, an eleventh add pushes out the oldest, leaving ten.
            queue.addFirst(job);
            if (queue.size() > MAX_SIZE) {
                queue.removeLast();
            }
            queue.notify();
        }
    }

    @Override
    public void run() {
        while (alive) {
            Job curJob;
            synchronized (queue) {
                if (queue.size() <= 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!alive) {
                    break;
                }
                curJob = queue.removeLast();
            }

            final Job job = curJob;

            Bitmap bmp = mBitmapCache.get(job.path);

            if (bmp == null) {
                // A failed load is not cached, and the callback below is still called, with a null
                // bitmap.
                bmp = CardUtils.loadBitmap(job.path);

                if (bmp != null) {
                    mBitmapCache.put(job.path, bmp);
                }
            }

            final Bitmap b = bmp;

            if (job.iv.getTag(job.iv.getId()).equals(job.path)) {
                // Without a handler, the callback is posted to the view's own message queue
                // instead.
                if (mHandler == null) {
                    job.iv.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again here because the view may have been bound to another
                            // path between the worker's check and this run.
                            if (job.iv.getTag(job.iv.getId()).equals(job.path)) {
                                job.callback.onLoad(b, job.iv);
                            }

                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (job.iv.getTag(job.iv.getId()).equals(job.path)) {
                                job.callback.onLoad(b, job.iv);
                            }

                        }
                    });
                }

            }
        }
    }
}
