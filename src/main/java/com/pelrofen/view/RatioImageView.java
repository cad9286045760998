/*
 * Image view whose height follows from its measured width and a ratio read from the first
 * attribute of its styleable, 1.8 by default.
 */
package com.pelrofen.view;

import com.pelrofen.camcard.enterprise.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;


/**
 * A view which tries to maintain given width-to-height ratio.
 */
public class RatioImageView extends ImageView {
	private float ratio = 1.8f; // width-to-height ratio

	public RatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs);
	}

	@TargetApi(21)
	public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RatioImageView, 0, 0);
		ratio = a.getFloat(0, 1.8f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
				- getPaddingRight();
		// Example: a 370-pixel width with 5 pixels of padding on each side gives 360, and 360 /
		// 1.8 + 0.5 rounds down to a 200-pixel exact height. Padding is not added back to the
		// height.
		width = (int) (width / ratio + 0.5f);
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
	}

}
