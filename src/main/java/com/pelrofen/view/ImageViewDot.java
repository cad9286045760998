/*
 * Image view that can paint a filled circle of a styled color and radius in its top-right corner,
 * over the image. showDot sets the flag and redraws, while dismissDot clears the flag without
 * requesting a redraw.
 */
package com.pelrofen.view;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;


public class ImageViewDot extends ImageView {
	private Paint paint;

	private float radius;

	private boolean showing = false;

	private float dotX = -20;
	private float dotY = -20;

	public ImageViewDot(Context context) {
		super(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		radius = 9;
		initAttrs();
	}

	public ImageViewDot(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		radius = 9;
		initAttrs();
	}

	private void initAttrs() {
		TypedArray a = getContext().obtainStyledAttributes(
				R.style.ImageViewDot, R.styleable.ImageViewDot);
		radius = a.getDimensionPixelSize(R.styleable.ImageViewDot_dotRadius,
				10);
		paint.setColor(a.getColor(R.styleable.ImageViewDot_dotColor,
				Color.TRANSPARENT));
		paint.setStyle(Paint.Style.FILL);
		a.recycle();
	}

	public void dismissDot() {
		showing = false;
		dotX = -20;
		dotY = -20;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!showing) {
			return;
		}
		// Dot sits in the top-right corner
		dotX = getWidth() - radius;
		dotY = radius;
		canvas.drawCircle(dotX, dotY, radius, paint);
	}

	public void showDot(boolean show) {
		this.showing = show;
		invalidate();
	}

}
