package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base of the zoomable image views. The shown matrix is mBaseMatrix (fits the bitmap to the view,
 * see calculateBaseMatrix) followed by mSuppMatrix (the user's zoom and pan); getScale() is the
 * scale of mSuppMatrix, so 1 means "fitted".
 */
public abstract class ImageViewTouchBase extends ImageView {

	/** Receives bitmaps the view no longer shows. */
	public interface Recycler {
		public void recycle(Bitmap b);
	}

	protected Matrix mBaseMatrix = new Matrix();
	public Matrix mSuppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	protected final RotatableBitmap displayedBitmap = new RotatableBitmap(null);
	protected int mThisWidth = -1;
	protected int mThisHeight = -1;
	protected float mMaxZoom;
	private Recycler recycler;
	private Runnable onLayoutRunnable;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setRecycler(Recycler r) {
		recycler = r;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mThisWidth = right - left;
		mThisHeight = bottom - top;
		Runnable r = onLayoutRunnable;
		if (r != null) {
			onLayoutRunnable = null;
			r.run();
		}
		if (displayedBitmap.getBitmap() != null) {
			calculateBaseMatrix(displayedBitmap, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap, 0);
	}

	private void setImageBitmap(Bitmap bitmap, int rotation) {
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null) {
			d.setDither(true);
		}
		Bitmap old = displayedBitmap.getBitmap();
		displayedBitmap.setBitmap(bitmap);
		displayedBitmap.setRotation(rotation);
		if (old != null && old != bitmap && recycler != null) {
			recycler.recycle(old);
		}
	}

	/** Shows nothing; the old bitmap goes to the recycler. */
	public void clear() {
		setImageBitmapResetBase(null, true);
	}

	public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
		setImageRotateBitmapResetBase(new RotatableBitmap(bitmap), resetSupp);
	}

	/**
	 * Shows bitmap fitted to the view; resetSupp drops the user's zoom and pan. Before the first
	 * layout the call waits for it, since the fit needs the view size.
	 */
	public void setImageRotateBitmapResetBase(final RotatableBitmap bitmap, final boolean resetSupp) {
		final int viewWidth = getWidth();
		if (viewWidth <= 0) {
			onLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap.getBitmap() != null) {
			calculateBaseMatrix(bitmap, mBaseMatrix);
			setImageBitmap(bitmap.getBitmap(), bitmap.getRotation());
		} else {
			mBaseMatrix.reset();
			setImageBitmap(null, 0);
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		mMaxZoom = maxZoom();
	}

	/**
	 * Moves the image so that, along each asked axis, it is centred when smaller than the view and
	 * leaves no gap at an edge when larger.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (displayedBitmap.getBitmap() == null) {
			return;
		}
		Matrix m = getImageViewMatrix();
		RectF rect = new RectF(0, 0, displayedBitmap.getBitmap().getWidth(),
				displayedBitmap.getBitmap().getHeight());
		m.mapRect(rect);
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = getHeight() - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(matrixValues);
		return matrixValues[whichValue];
	}

	protected float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	public float getScale() {
		return getScale(mSuppMatrix);
	}

	/**
	 * Fits the bitmap (after its rotation) into the view, keeping its aspect, at most 3x, centred.
	 */
	protected void calculateBaseMatrix(RotatableBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		float widthScale = Math.min(viewWidth / w, 3.0f);
		float heightScale = Math.min(viewHeight / h, 3.0f);
		float scale = Math.min(widthScale, heightScale);
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	/** The base matrix followed by the user's zoom and pan. */
	public Matrix getImageViewMatrix() {
		displayMatrix.set(mBaseMatrix);
		displayMatrix.postConcat(mSuppMatrix);
		return displayMatrix;
	}

	/**
	 * Largest zoom: four times the scale at which the bitmap's larger side matches the view's
	 * side, and at least 1.
	 */
	protected float maxZoom() {
		if (displayedBitmap.getBitmap() == null || mThisWidth <= 0 || mThisHeight <= 0) {
			return 1F;
		}
		float fw = (float) displayedBitmap.getWidth() / (float) mThisWidth;
		float fh = (float) displayedBitmap.getHeight() / (float) mThisHeight;
		float max = Math.max(fw, fh) * 4;
		return Math.max(max, 1F);
	}

	/** Zooms around the given view point to scale (capped at maxZoom). */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (mMaxZoom > 0 && scale > mMaxZoom) {
			scale = mMaxZoom;
		}
		float oldScale = getScale();
		float deltaScale = scale / oldScale;
		scaleAround(deltaScale, centerX, centerY);
	}

	protected void scaleAround(float deltaScale, float centerX, float centerY) {
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/** Zooms around the view centre. */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/** Brings the view point to the centre, then zooms around the centre. */
	public void zoomToPoint(float scale, float pointX, float pointY) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;
		panBy(cx - pointX, cy - pointY);
		zoomTo(scale, cx, cy);
	}

	/** Drops the user's zoom and pan. */
	public void resetMatrix() {
		mSuppMatrix.reset();
		setImageMatrix(getImageViewMatrix());
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	protected void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}
}
