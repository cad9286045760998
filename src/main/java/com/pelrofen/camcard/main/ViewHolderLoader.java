/*
 * Loads a short card summary for a list row on one background thread and delivers it through a
 * callback posted to the given Handler. load tags the row's root with the card id, then either
 * answers from a cache keyed by the caller's key or queues a Job. run queries the card content
 * provider, builds the summary through CardUtils, caches it and posts it back. The tag is checked
 * before and after posting, so a recycled row receives only the card it last asked for.
 */
package com.pelrofen.camcard.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import androidx.collection.LruCache;
import android.view.View;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;

import java.util.LinkedList;

public class ViewHolderLoader implements Runnable {
    int MAX_SIZE = 10;
    /**
     * Keyed by the key passed to load, not by card id, so a new key for the same card causes a new
     * query.
     */
    private final LruCache<Object, CardUtils.SimpleCardInfoEntity> mEntityCache = new LruCache<Object, CardUtils.SimpleCardInfoEntity>(MAX_SIZE);

    static ViewHolderLoader mInstance;
    public static class BaseViewHolder {
        public View root;
    }
    
    public static interface ViewHolderLoadCallback {
        public void onLoad(BaseViewHolder viewHolder, CardUtils.SimpleCardInfoEntity entity);
    };

    boolean alive = true;
    LinkedList<Job> queue;
    Thread worker;
    Context context;
    
    public static class Job {

        long cardId;
        BaseViewHolder viewHolder;
        ViewHolderLoadCallback viewHolderLoadCallback;
        String lastModifiedTime;

        public Job(long cardId, BaseViewHolder viewHolder, ViewHolderLoadCallback callback, String modtime) {
            this.cardId = cardId;
            this.viewHolder = viewHolder;
            this.viewHolderLoadCallback = callback;
            this.lastModifiedTime = modtime;
        }
    }

    private ViewHolderLoader(Context context, Handler handler) {
        this.context = context;
        queue = new LinkedList<Job>();
        worker = new Thread(this, "ViewHolderLoader");
        worker.start();
        this.handler = handler;
    }

    /**
     * Creation is synchronized on the class; only the first caller's context and handler are kept.
     */
    public static ViewHolderLoader getInstance(Context context, Handler handler) {
        synchronized(ViewHolderLoader.class) {
            if (mInstance == null) {
                mInstance = new ViewHolderLoader(context, handler);
            }
        }
        return mInstance;
    }

    Handler handler;

    /**
     * The worker sees alive as false when it wakes or after its current job finishes, and then
     * returns.
     */
    public void destroy() {
        alive = false;
        synchronized (queue) {
            queue.notify();
        }
    }
    
    public void load(long cardId, BaseViewHolder viewHolder, String key, ViewHolderLoadCallback callback) {
        // Ids of zero or below and a null holder are ignored, and the callback is never called for
        // them.
        if (cardId <= 0 || viewHolder == null) {
            return;
        }
        
        CardUtils.SimpleCardInfoEntity entity = mEntityCache.get(key);
        if(entity != null) {
            // The tag is set on a cache hit too, so any job still queued for this row with another
            // card id fails its check in run.
            viewHolder.root.setTag(R.id.viewholder_id, cardId);
            callback.onLoad(viewHolder, entity);
            return;
        }

        synchronized (queue) {
            viewHolder.root.setTag(R.id.viewholder_id, cardId);
            // With addFirst here and removeFirst in run, the newest request runs first; an
            // eleventh pending job pushes out the oldest.
            queue.addFirst(new Job(cardId, viewHolder, callback, key));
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
                if(!alive) {
                    return;
                }
                curJob = queue.removeFirst();
            }

            final Job job = curJob;

            CardUtils.SimpleCardInfoEntity entity = mEntityCache.get(job.lastModifiedTime);
            if(entity == null) {
                ContentResolver resolver = context.getContentResolver();  
                // Reads the rows of three content mimetypes for this card; the id goes into the
                // selection as a plain number.
                Cursor result = resolver.query(
                        CardContacts.CardContent.CONTENT_URI,
                        new String[]{"content_mimetype", "is_primary", "data1", "data2", "data3", "data4", "data6"},
                        "content_mimetype IN (1,19,4) AND contact_id=" + job.cardId, null, null);

                entity = CardUtils.getSimpleCardInfo(result);
                // A null summary is not cached, but it is still passed to the callback.
                if(entity != null) {
                    mEntityCache.put(job.lastModifiedTime, entity);
                }
            }
            final CardUtils.SimpleCardInfoEntity simpleCardInfoEntity = entity;
            
            // The tag was stored as a boxed Long, so equals with the autoboxed cardId compares
            // values; e.g. a tag of 42L matches a job for card 42.
            if (job.viewHolder.root.getTag(R.id.viewholder_id).equals(job.cardId)) {
                // handler is used without a null check, so the caller that creates the loader must
                // pass one.
                handler.post(new Runnable() {
                	@Override
					public void run() {
                        if (job.viewHolder.root.getTag(R.id.viewholder_id).equals(job.cardId)) {
                        	job.viewHolderLoadCallback.onLoad(job.viewHolder, simpleCardInfoEntity);
                        }
                	}
                });
            }
        }
    }


}
