/*
 * Abstract contract for loading an image from a URL into a view at a requested size and reporting
 * the bitmap through a callback.
 */
package com.pelrofen.camcard.scanner;

import android.graphics.Bitmap;
import android.view.View;

public abstract class AbstractImageLoader
{
    public static interface LoadCallback
    {
        public void onLoad(Bitmap bitmap, View container, int requestWidth);
    }
    public abstract void load(String url, View container,  boolean showNoImage, int w, int h, LoadCallback cb);
}
