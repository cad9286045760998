/*
 * Extends ImageViewTouchBase into a zoomable and draggable bitmap viewer. A touch listener sends
 * pinch, double-tap and drag gestures into zoomTo and translations, and each of these refreshes
 * displayedRect and zoomedRect through updateRectInfo. onDraw reads those two rectangles to draw
 * scroll bars along the bottom and right edges, and fills partRect, a rectangle in bitmap pixels,
 * as a highlight. displayPart with two arguments animates toward a target rectangle by posting
 * timed steps to a Handler; each step calls the three-argument displayPart, which zooms and pans
 * so the rectangle fills the view. setBitmapWithDrawRects paints filled rectangles onto a copy of
 * a bitmap and shows the copy.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.CardUtils;

import android.view.ScaleGestureDetector;

import java.util.List;

public class ScrollableImageViewTouch extends ImageViewTouchBase {
	/**
	 * The paints and lineWidth are static and shared by all instances; each constructor rewrites
	 * lineWidth and the highlight colour.
	 */
	private static Paint linePaint;
	private static int lineWidth;
	private static Paint selectedPaint;
	private static Paint highlightPaint;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * View-sized rectangles set by onSizeChanged, then replaced by setRectInfo after each gesture;
	 * onDraw sizes the scroll bars from them.
	 */
	private RectF zoomedRect;
	private RectF displayedRect;
	private boolean showHighlight = true;
	private Animation fadeAnimation;
	/**
	 * Target rectangle as {x, y, width, height} in bitmap pixels, highlighted by onDraw and used
	 * as the start of the next animation.
	 */
	private int[] partRect;
	private Transformation transformation;
	private boolean isTablet = false;
	private boolean showLines = true;
	static {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.BLACK);
		linePaint.setAlpha(100);
		linePaint.setStyle(Style.FILL_AND_STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setAntiAlias(true);
		lineWidth = 3;

		selectedPaint = new Paint();
		selectedPaint.setStyle(Style.FILL);
		selectedPaint.setStrokeCap(Paint.Cap.ROUND);
		selectedPaint.setStrokeJoin(Paint.Join.ROUND);
		selectedPaint.setAntiAlias(true);
		highlightPaint = new Paint();
	}

	public ScrollableImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHighlightPaint();
		initDefaults();
		setupGestures(context);
	}

	public ScrollableImageViewTouch(Context context) {
		super(context);
		initHighlightPaint();
		initDefaults();
		setupGestures(context);
	}

	/**
	 * Bound to the looper of the thread that constructs the view, so the posted animation steps
	 * run there.
	 */
	private Handler handler = new Handler();

	public void displayPart(int[] rect, Matrix m) {
		if (rect == null || displayedBitmap == null || displayedBitmap.getBitmap() == null)
			return;
		// The two corners are mapped and re-sorted so any flip still gives a positive width and
		// height. Example: a mirror in x turns {10,20,30,40} into {-40,20,30,40}, which the check
		// below then rejects because x is negative.
		if (m != null) {
			float[] p = new float[4];
			p[0] = rect[0];
			p[1] = rect[1];
			p[2] = rect[0] + rect[2];
			p[3] = rect[1] + rect[3];
			m.mapPoints(p);
			float minX = Math.min(p[0], p[2]);
			float minY = Math.min(p[1], p[3]);
			int left = (int) minX;
			int width = (int) (Math.max(p[0], p[2]) - minX);
			int top = (int) minY;
			int height = (int) (Math.max(p[1], p[3]) - minY);
			rect = new int[] { left, top, width, height };
		}
		if(rect[0] < 0 || rect[2] <= 0 || rect[3] <= 0)
			return;
		// With no earlier target, the animation starts from the visible area, converted to bitmap
		// pixels by the ratio of bitmap width to zoomed width.
		int[] displayRect = partRect;
		if(displayRect == null){
			RectF rectf = getDisplayedBitmapRect();
			RectF zoomed = getZoomedBitmapRect();
			float scale = displayedBitmap.getWidth()
					* 1.0f / zoomed.width();
			rectf.left = rectf.left * scale;
			rectf.right = rectf.right * scale;
			rectf.top = rectf.top * scale;
			rectf.bottom = rectf.bottom * scale;
			displayRect = new int[] { (int) rectf.left, (int) rectf.top,
					(int) rectf.width(), (int) rectf.height() };
		}
		int distance = Math.max(Math.abs(rect[0] - displayRect[0]), Math.abs(rect[1] - displayRect[1]));
		// Duration is twice the largest corner shift, clamped to 500–1000 ms, with one step per 50
		// ms. Example: a shift of 400 gives 800 ms and 16 steps, 50 ms apart.
		int duration = Math.max(500, Math.min(1000, distance * 2));
		int count = Math.max(1, duration / 50);
		// move from the current rect to the target rect in steps
		for (int i = 1; i <= count; i++) {
			int[] r = new int[4];
			for (int z = 0; z < 4; z++) {
				// Linear interpolation: step i covers i/count of the way from the start rectangle
				// to the target.
				r[z] = (int) (displayRect[z] + (rect[z] - displayRect[z])
						/ (float) count * i);
			}
			// Only the last step turns the highlight on, so it is not drawn during the
			// intermediate steps.
			handler.postDelayed(new DisplayPartTask(r, i == count), duration * i / count);
		}
	}

	public void displayPart(int[] rect, Matrix m, boolean showHighLight) {
		if (rect == null || displayedBitmap == null || displayedBitmap.getBitmap() == null)
			return;
		if (m != null) {
			float[] p = new float[4];
			p[0] = rect[0];
			p[1] = rect[1];
			p[2] = rect[0] + rect[2];
			p[3] = rect[1] + rect[3];
			m.mapPoints(p);
			float minX = Math.min(p[0], p[2]);
			float minY = Math.min(p[1], p[3]);
			int left = (int) minX;
			int width = (int) (Math.max(p[0], p[2]) - minX);
			int top = (int) minY;
			int height = (int) (Math.max(p[1], p[3]) - minY);
			rect = new int[] { left, top, width, height };
		}
		partRect = rect;
		showHighlight = showHighLight;
		// On tablets the view is only redrawn with the new highlight; zoom and position are left
		// as they are.
		if(isTablet){
			invalidate();
		}else{
			BitmapDrawable drawable = (BitmapDrawable) getDrawable();
			if (drawable == null || drawable.getBitmap() == null)
				return;
			Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
			// Pads the rectangle by 10 pixels on each side horizontally and 5 vertically.
			float offset = 10;
			float offsetY = 5;
			float rectXf = rect[0] - offset;
			float rectYf = rect[1] - offsetY;
			float rectWf = rect[2] + 2 * offset;
			float rectHf = rect[3] + 2 * offsetY;
			// zoomRatio makes the padded width fill the view and zoomRatio1 makes its height fill
			// it, assuming the base scale fits bitmap width to view width. The smaller one wins so
			// the whole rectangle fits. Example: bitmap 1000 wide, view 500×800 and padding
			// 200×100 give 5 against 16, so 5 is used and the rectangle spans the width.
			float zoomRatio = bitmap.getWidth() / rectWf;
			float zoomRatio1 = getHeight() * bitmap.getWidth()
					/ (getWidth() * rectHf);
			if (zoomRatio > zoomRatio1) {
				zoomTo(zoomRatio1);
				RectF zoomedBitmapRect = getZoomedBitmapRect();
				float dx = rectXf / bitmap.getWidth()
						* zoomedBitmapRect.width();
				float dy = rectYf / bitmap.getHeight()
						* zoomedBitmapRect.height();
				// Shifts the rectangle's corner to the view's top-left, then centres along x using
				// the rectangle's on-screen width at this zoom.
				postTranslateCenterHorizontal(-(dx + zoomedBitmapRect.left),
						-(dy + zoomedBitmapRect.top),
						(getHeight() / rectHf) * rectWf);
			} else {
				zoomTo(zoomRatio);
				RectF rf = getZoomedBitmapRect();
				float dx = rectXf / bitmap.getWidth() * rf.width();
				float dy = rectYf / bitmap.getHeight() * rf.height();
				postTranslateCenterVertical(-(dx + rf.left), -(dy + rf.top),
						(getWidth() / rectWf) * rectHf);
			}
		}
	}

	private void setupGestures(final Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleListener());

		final View.OnTouchListener originalListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		};

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The inner listener always returns false and its result is ignored.
				originalListener.onTouch(v, event);
				scaleDetector.onTouchEvent(event);
				// Scroll and tap detection are skipped while a pinch is in progress, so a pinch
				// does not also pan the image.
				if (!scaleDetector.isInProgress()) {
					gestureDetector.onTouchEvent(event);
				}
				// Consumes every event so the gestures reach this view alone.
				return true;
			}
		});
	}

	private void centerHorizontally(float currentWidth) {
		float width = getWidth();

		float x;
		if (currentWidth < width) {
			// Example: content 300 wide in a 500-wide view moves right by 100, leaving equal gaps.
			x = (width - currentWidth) / 2;
		} else {
			x = 0;
		}

		postTranslate(x, 0);
		setImageMatrix(getImageViewMatrix());
	}

	private void centerVertically(float currentHeight) {

		float height = getHeight();
		float y;

		if (currentHeight < height) {
			y = (height - currentHeight) / 2;
		} else {
			y = 0;
		}

		postTranslate(0, y);
		setImageMatrix(getImageViewMatrix());
	}

	private void initDefaults() {
		displayedRect = new RectF();
		// The animation itself is not started here; it only fixes the duration.
		fadeAnimation = new AlphaAnimation(200, 100);
		fadeAnimation.setDuration(800);
		transformation = new Transformation();
		// Example: a density of 2 gives a 6-pixel line.
		lineWidth = (int) (3 * getResources().getDisplayMetrics().density);
		linePaint.setStrokeWidth(lineWidth);
	}

	private void updateRectInfo() {
		setRectInfo(getDisplayedBitmapRect(), getZoomedBitmapRect());
	}

	public class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Double-tap toggles between the base scale and 3× at the tapped point; any scale
			// above 2 counts as zoomed in.
			if (getScale() > 2f) {
				zoomTo(1f);
			} else {
				zoomToPoint(3f, event.getX(), event.getY());
			}
			updateRectInfo();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// GestureDetector reports distance as previous minus current position, so it is
			// negated to move the image with the finger.
			if (getScale() >= 0.99f) {
				postTranslateCenter(-distanceX, -distanceY);
				updateRectInfo();
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	public class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float span = detector.getScaleFactor();
			// A NaN factor is ignored.
			if (Float.valueOf(span).isNaN()) {
				return false;
			}
			float targetScale = getScale() * span;
			// Scales just above 1, up to 1.05, snap back to 1. Scales below 1 are refused, and
			// returning false lets the detector keep adding up the pinch until a scale is
			// accepted. Example: 1.02 becomes 1; 0.9 is refused.
			if (targetScale > 1 && targetScale < 1.05) {
				targetScale = 1;
			}
			if (targetScale < 1) {
				return false;
			}
			zoomTo(targetScale);
			updateRectInfo();
			return true;
		}
	}

	/**
	 * Returns the view's window in coordinates whose origin is the zoomed bitmap's top-left.
	 * Example: a bitmap drawn at (-200, -50) in a 500×800 view gives (200, 50, 700, 850).
	 */
	public RectF getDisplayedBitmapRect() {
		Matrix m = getImageViewMatrix();

		float width = displayedBitmap.getWidth();
		float height = displayedBitmap.getHeight();
		RectF rect = new RectF(0, 0, width, height);
		m.mapRect(rect);
		float dx = -rect.left;
		float dy = -rect.top;
		RectF displayedRect = new RectF(dx, dy, dx + getWidth(), dy
				+ getHeight());
		return displayedRect;
	}

	/**
	 * Returns the bitmap's bounds on screen after the current matrix, so its width is the zoomed
	 * width.
	 */
	public RectF getZoomedBitmapRect() {
		Matrix m = getImageViewMatrix();
		float width = displayedBitmap.getWidth();
		float height = displayedBitmap.getHeight();
		RectF rect = new RectF(0, 0, width, height);
		m.mapRect(rect);
		return rect;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showHighlight && partRect != null) {
			float[] p = new float[4];
			p[0] = partRect[0];
			p[1] = partRect[1];
			p[2] = partRect[0] + partRect[2];
			p[3] = partRect[1] + partRect[3];
			// Maps partRect from bitmap pixels to screen pixels with the current image matrix,
			// then fills it at alpha 76 of 255.
			getImageMatrix().mapPoints(p);
			selectedPaint.setColor(getResources().getColor(
					R.color.img_text_compare_selected));
			selectedPaint.setAlpha(76);
			canvas.drawRect(new RectF(p[0], p[1], p[2], p[3]), selectedPaint);
		}
		if (showLines) {
			int start, end, distance;
			distance = getWidth() - getPaddingLeft() - getPaddingRight();
			// The bar covers the visible fraction of the zoomed width, scaled to the content width
			// and clamped to the view. It is inset by half the line width so the round caps stay
			// on screen. Example: zoomed width 1500, visible 300–800 and content width 500 give a
			// bar from about 100 to 266.
			start = Math.max((int) ((displayedRect.left / zoomedRect.width()) * distance),
					0) + (lineWidth / 2);
			end = Math.min(
					(int) ((displayedRect.right / zoomedRect.width()) * distance),
					getWidth()) - (lineWidth / 2);
			canvas.drawLine(start, getHeight() - lineWidth / 2, end,
					getHeight() - lineWidth / 2, linePaint);
	
			distance = getHeight() - getPaddingTop() - getPaddingBottom();
			start = Math.max((int) ((displayedRect.top / zoomedRect.height()) * distance),
					0) + (lineWidth / 2);
			end = Math.min(
					(int) ((displayedRect.bottom / zoomedRect.height()) * distance),
					getHeight()) - (lineWidth / 2);
			canvas.drawLine(getWidth() - lineWidth / 2, start, getWidth()
					- lineWidth / 2, end, linePaint);
		}
	}

	class DisplayPartTask implements Runnable {
		int[] rect;
		boolean isLast;

		public DisplayPartTask(int[] rect, boolean isLast) {
			this.rect = rect;
			this.isLast = isLast;
		}

		@Override
		public void run() {
			// Runs on the handler and applies one animation step; only the last step turns the
			// highlight on.
			displayPart(rect, null, isLast);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// zoomedRect stays null until the first size change or gesture, so only the first size
		// change sets both rectangles to the view bounds.
		if (displayedRect != null && zoomedRect != null)
			return;

		displayedRect = new RectF(0f, 0f, getWidth(), getHeight());
		zoomedRect = displayedRect;
	}

	public void postTranslateCenter(float dx, float dy) {
		super.postTranslate(dx, dy);
		center(true, true);
		updateRectInfo();
	}

	public void postTranslateCenterHorizontal(float move, float dy,
			float currentWidthIfZooming) {
		super.postTranslate(move, dy);
		centerHorizontally(currentWidthIfZooming);
		updateRectInfo();
	}

	public void postTranslateCenterVertical(float dx, float dy,
			float currentHeightIfZooming) {
		super.postTranslate(dx, dy);
		centerVertically(currentHeightIfZooming);
		updateRectInfo();
	}

	@Override
	protected void calculateBaseMatrix(RotatableBitmap bitmap, Matrix baseMatrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float imageWidth = bitmap.getWidth();
		float imageHeight = bitmap.getHeight();
		float scale;
		int maxScale = 3;
		baseMatrix.reset();
		// Fits the bitmap's width to the view, capped at 3×; tablets also fit the height so the
		// whole bitmap shows. Rotation is applied first, then the scale, then centring. Example: a
		// 600×1000 view and a 1200×800 bitmap give 0.5.
		scale = Math.min(viewWidth / imageWidth, maxScale);
		if(CardUtils.isTabletDevice(getContext())){
			scale = Math.min(scale, Math.min(viewHeight / imageHeight, maxScale));
		}
		baseMatrix.postConcat(bitmap.getRotateMatrix());
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((viewWidth - (imageWidth * scale)) / 2F,
				(viewHeight - (imageHeight * scale)) / 2F);
	}

	private void initHighlightPaint() {
		// Each construction writes this colour into the shared static paint.
		highlightPaint.setColor(getResources().getColor(
				R.color.img_text_compare_recognized));
		highlightPaint.setStyle(Style.FILL);
		highlightPaint.setStrokeCap(Paint.Cap.ROUND);
		highlightPaint.setStrokeJoin(Paint.Join.ROUND);
		highlightPaint.setAlpha(76);
		highlightPaint.setAntiAlias(true);
	}

	public void setBitmapWithDrawRects(Bitmap bitmap, List<int[]> rects,
			Matrix m) {
		if (bitmap == null)
			return;
		Bitmap b;
		// If the copy cannot be allocated, whether by exception or out of memory, the error is
		// logged and the current image is kept.
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			b = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		} catch (Exception e) {
			CardUtils.error("ImageViewTouchBase", "e=" + e.getMessage());
			return;
		} catch (OutOfMemoryError e) {
			CardUtils.error("ImageViewTouchBase", "e=" + e.getMessage());
			return;
		}
		Canvas canvas = new Canvas(b);
		canvas.drawBitmap(bitmap, 0, 0, null);
		Path p = new Path();
		for (int i = 0; i < rects.size(); i++) {

			int[] rect = null;
			// Null entries are skipped; each other rectangle is mapped through m as in
			// displayPart.
			if (rects.get(i) == null)
				continue;
			else
				rect = rects.get(i);
			if (m != null) {
				float[] fs = new float[4];
				fs[0] = rect[0];
				fs[1] = rect[1];
				fs[2] = rect[0] + rect[2];
				fs[3] = rect[1] + rect[3];
				m.mapPoints(fs);
				float minX = Math.min(fs[0], fs[2]);
				float minY = Math.min(fs[1], fs[3]);
				int x1 = (int) minX;
				int x2 = (int) (Math.max(fs[0], fs[2]) - minX);
				int y1 = (int) minY;
				int y2 = (int) (Math.max(fs[1], fs[3]) - minY);
				rect = new int[] { x1, y1, x2, y2 };
			}
			int x1 = rect[0];
			int y1 = rect[1];
			int x2 = rect[0] + rect[2];
			int y2 = rect[1] + rect[3];
			p.moveTo(x1, y1);
			p.lineTo(x2, y1);
			p.lineTo(x2, y2);
			p.lineTo(x1, y2);
			p.close();
			canvas.drawPath(p, highlightPaint);
			// The path is reused, so it is emptied after each rectangle is drawn.
			p.reset();
		}
		setImageBitmap(b);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Each new bitmap resets the base matrix through the base class.
		setImageRotateBitmapResetBase(new RotatableBitmap(bitmap), true);
	}

	public void setIsTablet(boolean isTablet) {
		this.isTablet = isTablet;
		// Removing the touch listener turns gestures off; passing false later changes only the
		// flag.
		if(isTablet){
			this.setOnTouchListener(null);
			showLines = false;
		}
	}

	public void setRectInfo(RectF displayedRect, RectF zoomedRect) {
		this.displayedRect = displayedRect;
		this.zoomedRect = zoomedRect;
	}

	public void setShowHightLight(boolean showHightLight) {
		this.showHighlight = showHightLight;
	}

	@Override
	public void zoomTo(float scale) {
		// Scales the zoom matrix by the ratio of the new scale to the current one, about the
		// origin, then re-centres. Example: from 2 to 3 it scales by 1.5.
		float cur = getScale();
		float up = scale / cur;
		mSuppMatrix.postScale(up, up, 0, 0);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}
}
