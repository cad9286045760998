/*
 * Loads note attachments, images and sound recordings, on a single worker thread. Each load call
 * stamps the view's tag (keyed by the view's id) with the path and puts a job at the front of a
 * shared queue, so the newest request runs first. The worker takes jobs under the queue lock,
 * downloads missing files from the "CamCard_NoteRes" store and, for images, builds a scaled
 * thumbnail. Results are posted to the view and handed to the callback only if the tag still holds
 * the same path, so a reused view never shows a stale result. destroy ends the worker loop.
 */
package com.pelrofen.camcard.cardinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.util.NoteUtil;

import java.io.File;
import java.util.LinkedList;

public class NoteResLoader implements Runnable {
    
    /**
     * Shared by all instances; a constructor given a non-empty folder overwrites it for every
     * loader. The thumbnail path is this string joined directly to the file name.
     */
    public static String IMAGE_THUMB = NoteUtil.THUMBFOLDER;

    LinkedList<Job> queue;
    Thread worker;
    /**
     * Cleared by destroy, and checked at the top of the loop and again after each wait.
     */
    boolean alive = true;
    Context context;
    
    public NoteResLoader(Context _context, String _IMAGE_THUMB) {
        context = _context;
        queue = new LinkedList<Job>();
        worker = new Thread(this, "NoteResLoader");
        worker.start();
        if(!TextUtils.isEmpty(_IMAGE_THUMB)) {
            IMAGE_THUMB = _IMAGE_THUMB;
        }
    }

    public void destroy() {
        alive = false;
        synchronized (queue) {
            // Wakes a worker waiting on an empty queue, so it sees alive is false and returns.
            queue.notify();
        }
    }

    public void load(String path, ImageView imageView, int height, ImageLoadCallback imageLoadCallback) {
        if (path == null || imageView == null)
            return;
        synchronized (queue) {
            // The tag is set under the same lock as the enqueue; the worker later compares it with
            // the job's path to tell whether the view still wants this result.
            imageView.setTag(imageView.getId(), path);

            Job j = new Job(path, imageView, height, imageLoadCallback);
            // addFirst paired with removeFirst makes the queue last-in-first-out: loads for A then
            // B run B first. Older jobs for the same view still run, but the tag check discards
            // their results.
            queue.addFirst(j);

            queue.notify();
        }
    }

    public void load(String path, TextView textView, SoundLoadCallback soundLoadCallback) {
        if (path == null || textView == null)
            return;
        synchronized (queue) {
            textView.setTag(textView.getId(), path);

            Job j = new Job(path, textView, soundLoadCallback);
            queue.addFirst(j);

            queue.notify();
        }
    }

    public static class Job {
        String path = null;
        ImageView imageView = null;
        TextView textView = null;
        ImageLoadCallback imageLoadCallback = null;
        SoundLoadCallback soundLoadCallback = null;
        int type = 0;// 1 图片， 2 录音
        /**
         * Target height passed to thumbnail scaling; sound jobs leave it at 0.
         */
        int height = 0;

        public Job(String path, ImageView imageView, int height, ImageLoadCallback imageLoadCallback) {
            this.path = path;
            this.imageView = imageView;
            this.imageLoadCallback = imageLoadCallback;
            this.height = height;
            type = 1;
        }

        public Job(String path, TextView textView, SoundLoadCallback soundLoadCallback) {
            this.path = path;
            this.textView = textView;
            this.soundLoadCallback = soundLoadCallback;
            type = 2;
        }
    }

    public interface ImageLoadCallback {
        public void onLoad(Bitmap bmp, ImageView imageView);
    }

    public interface SoundLoadCallback {
        public void onLoad(TextView textView);
    }

    @Override
    public void run() {

        while (alive) {
            Job curJob = null;

            synchronized (queue) {
                // The worker waits only when the queue is empty, and every load or destroy call
                // notifies it.
                if (queue.size() <= 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!alive)
                    return;

                curJob = queue.removeFirst();
            }

            final Job job = curJob;

            if (job.type == 1) {
                File file = new File(job.path);

                // 下载
                if (!file.exists()) {
                    downloadFile(job.path);
                }

                Bitmap temp = null;

                // Checked again because a failed download deletes the file. If scaling returns a
                // negative value, no bitmap is loaded and the callback receives null.
                if (file.exists()) {
                    String thumbPath = IMAGE_THUMB + file.getName();
                    int ret = NoteUtil.scaleThumbImage(job.path, thumbPath, job.height);
                    if (ret >= 0) {
                        temp = CardUtils.loadBitmap(thumbPath);
                    }
                }

                final Bitmap bitmap = temp;

                // The tag is tested twice: here to skip posting for a view that has already moved
                // on, and again on the UI thread because the view can be rebound between post and
                // run. A bitmap that is not delivered is recycled.
                if (job.imageView.getTag(job.imageView.getId()).equals(job.path)) {

                    job.imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (job.imageView.getTag(job.imageView.getId()).equals(job.path)) {
                                job.imageLoadCallback.onLoad(bitmap, job.imageView);
                            } else {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    });
                } else {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            } else if (job.type == 2) {
                // Sound jobs download even when the file already exists; the callback receives
                // only the view, not any data.
                downloadFile(job.path);

                if (job.textView.getTag(job.textView.getId()).equals(job.path)) {
                    job.textView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (job.textView.getTag(job.textView.getId()).equals(job.path)) {
                                job.soundLoadCallback.onLoad(job.textView);
                            }
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Writes the download through ISEncryptFile.FileOutputStream into path, replacing any existing
     * file. After any failure that isn't recovered, the file is deleted, so no partial file is
     * left and the image branch finds no file to scale.
     */
    private void downloadFile(String path) {
        File file = new File(path);
        boolean downloadError = false;
        ISEncryptFile.FileOutputStream out = null;
        try {
            out = new ISEncryptFile.FileOutputStream(file);
            TianShuAPI.downloadFile("CamCard_NoteRes", file.getName(), out, null, 0);
        } catch (TianShuException e) {
            // Only error code 105 is retried, once, after logging in again with a fresh stream;
            // any other code marks the download as failed.
            if(e.getErrorCode() == 105) {
                try {
                    // token invalid: log in again, then retry the download
                    BcrApplication bcrApplication = ((BcrApplication)context.getApplicationContext());
                    bcrApplication.login();
                    CardUtils.safeClose(out);
                    out = new ISEncryptFile.FileOutputStream(file);
                    TianShuAPI.downloadFile("CamCard_NoteRes", file.getName(), out, null, 0);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    downloadError = true;
                }
            } else {
                downloadError = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            downloadError = true;
        }
        // The stream is closed on every path before the possible delete.
        CardUtils.safeClose(out);
        if(downloadError) {
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
