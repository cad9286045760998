/*
 * Page indicator that draws count dots in one horizontally centered row, with the dot at position
 * highlighted. When both on and off drawables are set, each dot is that drawable at its intrinsic
 * size. Otherwise one circle shape is re-bounded and recolored for every dot, using the height
 * minus vertical padding as its diameter. onSizeChanged computes the layout fields that onDraw
 * reads, and setCount calls it again to re-center the row.
 */
package com.pelrofen.view;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.View;


public class Indicator extends View {

	private int position = 0;
	private int count = 1;
	private float space = 4;

	private int onColor;

	private int offColor;

	private float dotSize;

	private Drawable onDrawable;

	private Drawable offDrawable;

	/**
	 * Shared by every dot in a draw pass; its bounds and paint color are reset before each draw.
	 */
	ShapeDrawable dotDrawable = new ShapeDrawable(new ArcShape(0, 360));

	private float firstDotX;
	private float dotY;

	public Indicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Indicator, defStyle, 0);
		position = a.getInteger(R.styleable.Indicator_position, 0);
		count = a.getInteger(R.styleable.Indicator_count, 1);
		space = a.getDimension(R.styleable.Indicator_space, 4);
		onDrawable = a.getDrawable(R.styleable.Indicator_on);
		offDrawable = a.getDrawable(R.styleable.Indicator_off);
		if (onDrawable != null) {
			onDrawable.setBounds(0, 0, onDrawable.getIntrinsicWidth(),
					onDrawable.getIntrinsicHeight());
		}
		if (offDrawable != null) {
			offDrawable.setBounds(0, 0, offDrawable.getIntrinsicWidth(),
					offDrawable.getIntrinsicHeight());
		}
		onColor = a.getInteger(R.styleable.Indicator_onColor, Color.WHITE);
		offColor = a.getInteger(R.styleable.Indicator_offColor, 0xff666666);

		a.recycle();
	}

	public Indicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads no attributes: one dot, no drawables, and dotSize stays 0 until onSizeChanged runs.
	 */
	public Indicator(Context context) {
		super(context);
		onColor = Color.WHITE;
		offColor = 0xff666666;

	}

	public int getCount() {
		return count;
	}

	public int getPosition() {
		return position;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w0 = 0, h0 = 0;
		int w = (int) firstDotX;
		int h = (int) dotY;
		w0 = (int) dotSize;
		h0 = (int) dotSize;

		// Inactive dots are drawn smaller by this inset on each side
		int padWidth = w0 / 10;

		// The drawables already carry bounds from the constructor, so translating the canvas moves
		// each one into its slot.
		if (onDrawable != null && offDrawable != null) {
			for (int i = 0; i < count; i++) {
				Drawable d = (i == position) ? onDrawable : offDrawable;
				canvas.save();
				canvas.translate(w, h);
				d.draw(canvas);
				canvas.restore();
				w += w0 + space;
			}
			return;
		}

		for (int i = 0; i < count; i++) {
			if (i == position) {
				dotDrawable.setBounds(w, h, w + w0, h + h0);
				dotDrawable.getPaint().setColor(onColor);
			} else {
				// Example: a dotSize of 20 gives a padWidth of 2, so an inactive dot is 16 pixels
				// across against 20 for the active one.
				dotDrawable.setBounds(w + padWidth, h + padWidth, w + w0
						- padWidth, h + w0 - padWidth);
				dotDrawable.getPaint().setColor(offColor);
			}
			dotDrawable.draw(canvas);
			w += w0 + space;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Example: width 100, height 20, no padding, count 3, space 4 gives dotSize 20 and
		// firstDotX (100 - 72) / 2 + 2 = 16, so the dots start at 16, 40 and 64.
		int size = Math.min(w, h);
		int p = getPaddingTop() + getPaddingBottom();

		if (onDrawable != null && offDrawable != null) {
			dotSize = onDrawable.getIntrinsicHeight();
		} else {
			dotSize = size - p;
		}
		// Center the row of dots horizontally
		firstDotX = (w - count * (dotSize + space)) / 2 + space / 2;
		dotY = getPaddingTop();
	}

	public void setCount(int count) {
		// Negative counts become 1, a count of 0 is kept, and position is then pulled back to the
		// last index.
		if (count < 0) {
			count = 1;
		}
		this.count = count;
		if (position >= count) {
			position = count - 1;
		}
		int w = getWidth();
		int h = getHeight();
		onSizeChanged(w, h, w, h);
		invalidate();
	}

	public void setPosition(int position) {
		// Out-of-range positions are ignored, leaving the current highlight.
		if (position >= count || position < 0) {
			return;
		}
		this.position = position;
		invalidate();
	}

}
