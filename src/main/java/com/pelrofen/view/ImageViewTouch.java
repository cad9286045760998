/*
 * Image view that can shift its image and then re-run the base class centering in one call.
 */
package com.pelrofen.view;

import android.content.Context;
import android.util.AttributeSet;

public class ImageViewTouch extends ImageViewTouchBase {

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewTouch(Context context) {
		super(context);
	}

	/**
	 * Moves by dx and dy, then calls center with both flags true.
	 */
	public void postTranslateCenter(float dx, float dy) {
		super.postTranslate(dx, dy);
		center(true, true);
	}
}
