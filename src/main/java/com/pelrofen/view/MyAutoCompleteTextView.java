/*
 * Auto-complete field that, once attached to a window, treats any non-empty adapter as enough to
 * filter. It opens the suggestion list as soon as it is attached, unless the first attribute of
 * its styleable turns that off.
 */
package com.pelrofen.view;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;


public class MyAutoCompleteTextView extends AutoCompleteTextView {
	private boolean autoShow = true;

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MyAutoCompleteTextView, 0, 0);
		autoShow = a.getBoolean(0, true);
		a.recycle();
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MyAutoCompleteTextView, defStyle, 0);
		autoShow = a.getBoolean(0, true);
		a.recycle();
	}

	/**
	 * autoShow keeps its default of true here.
	 */
	public MyAutoCompleteTextView(Context context) {
		super(context);
	}

	/**
	 * Set in onAttachedToWindow; before that, filtering follows the base text-length rule.
	 */
	boolean attachedToWindow = false;

	@Override
	public boolean enoughToFilter() {
		if (attachedToWindow) {
			if (this.getAdapter().getCount() > 0) {
				return true;
			}
			return super.enoughToFilter();
		} else {
			return super.enoughToFilter();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		if (enoughToFilter() && autoShow) {
			showDropDown();
		}
	}

}
