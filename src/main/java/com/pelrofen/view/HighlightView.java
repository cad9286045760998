package com.pelrofen.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop frame drawn over a CropImageView. cropRect is kept in image pixels; the matrix maps it
 * to the view. Outside the frame is dimmed; with focus the frame can be moved (touch inside) or
 * resized (touch near an edge), keeping its aspect ratio when asked to.
 */
public class HighlightView {

	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = (1 << 1);
	public static final int GROW_RIGHT_EDGE = (1 << 2);
	public static final int GROW_TOP_EDGE = (1 << 3);
	public static final int GROW_BOTTOM_EDGE = (1 << 4);
	public static final int MOVE = (1 << 5);

	/** What a touch is doing to the frame. */
	public enum ModifyMode {
		None, Move, Grow
	}

	private static final float HYSTERESIS = 20F;

	View context;
	boolean hidden;
	Rect drawRect;
	RectF imageRect;
	RectF cropRect;
	Matrix matrix;
	private boolean focused;
	private boolean maintainAspectRatio = false;
	private float initialAspectRatio;
	private boolean circle = false;
	private ModifyMode mode = ModifyMode.None;
	private final Paint focusPaint = new Paint();
	private final Paint noFocusPaint = new Paint();
	private final Paint outlinePaint = new Paint();
	private final Paint handlePaint = new Paint();

	public HighlightView(View context) {
		this.context = context;
	}

	/**
	 * m maps image pixels to the view, imageRect bounds the frame, cropRect is the first frame;
	 * circle draws a round frame.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle,
			boolean maintainAspectRatio) {
		if (circle) {
			maintainAspectRatio = true;
		}
		matrix = new Matrix(m);
		this.cropRect = cropRect;
		this.imageRect = new RectF(imageRect);
		this.maintainAspectRatio = maintainAspectRatio;
		this.circle = circle;
		initialAspectRatio = this.cropRect.width() / this.cropRect.height();
		drawRect = computeLayout();

		focusPaint.setARGB(125, 50, 50, 50);
		noFocusPaint.setARGB(125, 50, 50, 50);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		handlePaint.setColor(Color.WHITE);
		handlePaint.setStyle(Paint.Style.FILL);
		handlePaint.setAntiAlias(true);
		mode = ModifyMode.None;
	}

	public boolean hasFocus() {
		return focused;
	}

	public void setFocus(boolean f) {
		focused = f;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** Draws the dimmed outside, the outline and, while focused, the four edge handles. */
	public void draw(Canvas canvas) {
		if (hidden) {
			return;
		}
		canvas.save();
		Path path = new Path();
		if (!hasFocus()) {
			outlinePaint.setColor(0xFF000000);
			canvas.drawRect(drawRect, outlinePaint);
		} else {
			Rect viewDrawingRect = new Rect();
			context.getDrawingRect(viewDrawingRect);
			if (circle) {
				float width = drawRect.width();
				float height = drawRect.height();
				path.addCircle(drawRect.left + (width / 2), drawRect.top + (height / 2),
						width / 2, Path.Direction.CW);
				outlinePaint.setColor(0xFFEF04D6);
			} else {
				path.addRect(new RectF(drawRect), Path.Direction.CW);
				outlinePaint.setColor(0xFFFF8A00);
			}
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawRect(viewDrawingRect, hasFocus() ? focusPaint : noFocusPaint);
			canvas.restore();
			canvas.drawPath(path, outlinePaint);

			if (mode == ModifyMode.Grow || !circle) {
				float r = 8F;
				int xMiddle = drawRect.left + (drawRect.width() / 2);
				int yMiddle = drawRect.top + (drawRect.height() / 2);
				canvas.drawCircle(drawRect.left, yMiddle, r, handlePaint);
				canvas.drawCircle(drawRect.right, yMiddle, r, handlePaint);
				canvas.drawCircle(xMiddle, drawRect.top, r, handlePaint);
				canvas.drawCircle(xMiddle, drawRect.bottom, r, handlePaint);
			}
			return;
		}
		canvas.restore();
	}

	public void setMode(ModifyMode mode) {
		if (mode != this.mode) {
			this.mode = mode;
			context.invalidate();
		}
	}

	/** Which part of the frame a view point (x, y) touches: a GROW_* mask, MOVE or GROW_NONE. */
	public int getHit(float x, float y) {
		Rect r = computeLayout();
		int retval = GROW_NONE;
		if (circle) {
			float distX = x - r.centerX();
			float distY = y - r.centerY();
			int distanceFromCenter = (int) Math.sqrt(distX * distX + distY * distY);
			int radius = drawRect.width() / 2;
			int delta = distanceFromCenter - radius;
			if (Math.abs(delta) <= HYSTERESIS) {
				if (Math.abs(distY) > Math.abs(distX)) {
					retval = distY < 0 ? GROW_TOP_EDGE : GROW_BOTTOM_EDGE;
				} else {
					retval = distX < 0 ? GROW_LEFT_EDGE : GROW_RIGHT_EDGE;
				}
			} else if (distanceFromCenter < radius) {
				retval = MOVE;
			}
		} else {
			boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
			boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
			if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
				retval |= GROW_LEFT_EDGE;
			}
			if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
				retval |= GROW_RIGHT_EDGE;
			}
			if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
				retval |= GROW_TOP_EDGE;
			}
			if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
				retval |= GROW_BOTTOM_EDGE;
			}
			if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
				retval = MOVE;
			}
		}
		return retval;
	}

	/** Applies a drag of (dx, dy) view pixels to the part edge says (from getHit). */
	public void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE) {
			return;
		} else if (edge == MOVE) {
			moveBy(dx * (cropRect.width() / r.width()), dy * (cropRect.height() / r.height()));
		} else {
			if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
				dx = 0;
			}
			if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
				dy = 0;
			}
			float xDelta = dx * (cropRect.width() / r.width());
			float yDelta = dy * (cropRect.height() / r.height());
			growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta,
					(((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
		}
	}

	/** Moves the frame by (dx, dy) image pixels, kept inside the image. */
	void moveBy(float dx, float dy) {
		Rect invalRect = new Rect(drawRect);
		cropRect.offset(dx, dy);
		cropRect.offset(Math.max(0, imageRect.left - cropRect.left),
				Math.max(0, imageRect.top - cropRect.top));
		cropRect.offset(Math.min(0, imageRect.right - cropRect.right),
				Math.min(0, imageRect.bottom - cropRect.bottom));
		drawRect = computeLayout();
		invalRect.union(drawRect);
		invalRect.inset(-10, -10);
		context.invalidate();
	}

	/** Grows the frame by dx, dy image pixels on each side, at least 25 px, inside the image. */
	void growBy(float dx, float dy) {
		if (maintainAspectRatio) {
			if (dx != 0) {
				dy = dx / initialAspectRatio;
			} else if (dy != 0) {
				dx = dy * initialAspectRatio;
			}
		}
		RectF r = new RectF(cropRect);
		if (dx > 0F && r.width() + 2 * dx > imageRect.width()) {
			float adjustment = (imageRect.width() - r.width()) / 2F;
			dx = adjustment;
			if (maintainAspectRatio) {
				dy = dx / initialAspectRatio;
			}
		}
		if (dy > 0F && r.height() + 2 * dy > imageRect.height()) {
			float adjustment = (imageRect.height() - r.height()) / 2F;
			dy = adjustment;
			if (maintainAspectRatio) {
				dx = dy * initialAspectRatio;
			}
		}
		r.inset(-dx, -dy);
		float widthCap = 25F;
		if (r.width() < widthCap) {
			r.inset(-(widthCap - r.width()) / 2F, 0F);
		}
		float heightCap = maintainAspectRatio ? (widthCap / initialAspectRatio) : widthCap;
		if (r.height() < heightCap) {
			r.inset(0F, -(heightCap - r.height()) / 2F);
		}
		if (r.left < imageRect.left) {
			r.offset(imageRect.left - r.left, 0F);
		} else if (r.right > imageRect.right) {
			r.offset(-(r.right - imageRect.right), 0);
		}
		if (r.top < imageRect.top) {
			r.offset(0F, imageRect.top - r.top);
		} else if (r.bottom > imageRect.bottom) {
			r.offset(0F, -(r.bottom - imageRect.bottom));
		}
		cropRect.set(r);
		drawRect = computeLayout();
		context.invalidate();
	}

	/** The frame in image pixels. */
	public Rect getCropRect() {
		return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right,
				(int) cropRect.bottom);
	}

	/** The frame mapped to view pixels. */
	private Rect computeLayout() {
		RectF r = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
		matrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right),
				Math.round(r.bottom));
	}

	/** Re-maps the frame after the view's matrix changed. */
	public void invalidate() {
		drawRect = computeLayout();
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public Rect getDrawRect() {
		return drawRect;
	}
}
