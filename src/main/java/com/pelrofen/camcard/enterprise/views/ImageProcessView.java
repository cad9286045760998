/*
 * Decodes a compressed image and draws it once onto this TextureView from a new background thread.
 * startProcess decodes the bytes, stores the frame parameters and calls update, which starts a
 * thread that executes run. run draws the bitmap rotated and scaled to the view's width, then
 * recycles it, so each draw needs a fresh startProcess.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class ImageProcessView extends TextureView implements Runnable{
    int[] pixels;
    Bitmap bitmap;
    int srcHeight;
    int srcWidth;
    int rotation;

    public ImageProcessView(Context context) {
        super(context);
        init(context);
    }

    public ImageProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageProcessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {

    }

    /**
     * Retries with sample sizes 1 to 4 after an OutOfMemoryError or a null decode; a size of 2
     * halves each dimension, so 4000×3000 decodes at 2000×1500. Returns null if all four attempts
     * fail.
     */
    Bitmap decodeBitmap(byte[] img) {
        Bitmap bitmap = null;
        int bitmapSampleSize = 1;
        do {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = bitmapSampleSize;
            try {
                bitmap = BitmapFactory.decodeByteArray(img, 0, img.length, options);
            } catch(java.lang.OutOfMemoryError ex) {
                ex.printStackTrace();
            }
            bitmapSampleSize += 1;
            if(bitmap != null)
                return bitmap;
        } while(bitmapSampleSize < 5);
        return null;
    }

    @Override
    public synchronized void run() {
        final Bitmap bitmap = this.bitmap;
        if(bitmap == null || bitmap.isRecycled())
            return;
        Canvas canvas;
        canvas = lockCanvas();
        // Polls every 10ms until the surface yields a canvas.
        while(canvas == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            canvas = lockCanvas();
        }
        Matrix matrix = new Matrix();
        // Example for rotation 90: a 1280×720 bitmap turns to cover x from -720 to 0. Translating
        // by its height of 720 moves it to 0..720, and scaling by the canvas width over 720 (1.5
        // for 1080) fills the width.
        matrix.postRotate(rotation);
        matrix.postTranslate(bitmap.getHeight(), 0);
        float scale = (float)canvas.getWidth()/(float)bitmap.getHeight();
        matrix.postScale(scale, scale);
        canvas.drawBitmap(bitmap, matrix, null);
        unlockCanvasAndPost(canvas);
        bitmap.recycle();
    }

    public void startProcess(byte[] img, int[] pixels, int srcWidth, int srcHeight, int rotation) {
        this.bitmap = decodeBitmap(img);
        this.pixels = pixels;
        this.srcHeight = srcHeight;
        this.srcWidth = srcWidth;
        this.rotation = rotation;
        this.setVisibility(VISIBLE);
        update();
    }

    public void update() {
        new Thread(this).start();
    }
}
