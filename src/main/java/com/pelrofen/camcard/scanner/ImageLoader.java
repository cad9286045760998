/*
 * Contract for loading a URL's image for a view at a given size, returning the bitmap, view and
 * page through ImageLoadListener.
 */
package com.pelrofen.camcard.scanner;

import android.graphics.Bitmap;
import android.view.View;

public abstract class ImageLoader {
	public interface ImageLoadListener {
		void onLoad(Bitmap bmp, View v,int page);
	}

	public abstract void load(String url, View view, boolean high, int width,
			int height, ImageLoadListener listener);
}
