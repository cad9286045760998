package com.pelrofen.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with a rotation in degrees (a multiple of 90). Width and height are those of the
 * bitmap as shown, so they swap at 90 and 270; getRotateMatrix turns the bitmap about its centre
 * and moves the result back to the origin.
 */
public class RotatableBitmap {
	private Bitmap bitmap;
	private int rotation;

	public RotatableBitmap(Bitmap bitmap) {
		this(bitmap, 0);
	}

	public RotatableBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		this.rotation = rotation % 360;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation % 360;
	}

	public int getRotation() {
		return rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (bitmap != null && rotation != 0) {
			int cx = bitmap.getWidth() / 2;
			int cy = bitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(rotation);
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}

	public boolean isOrientationChanged() {
		return (rotation / 90) % 2 != 0;
	}

	public int getWidth() {
		if (bitmap == null)
			return 0;
		return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
	}

	public int getHeight() {
		if (bitmap == null)
			return 0;
		return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
