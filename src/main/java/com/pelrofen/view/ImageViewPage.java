/*
 * Pager that stops intercepting touches while a child image view reports through onOperating that
 * it is handling a gesture, so the child keeps the gesture instead of the pager turning pages.
 */
package com.pelrofen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ImageViewPage extends ViewPager implements CustomImageView.OperatingListener {
	public boolean childOperatingFlage;

	public ImageViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageViewPage(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		childOperatingFlage = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (childOperatingFlage) {
			return false;
		}
		// Exceptions from the pager's own handling are printed, and the event is reported as not
		// handled.
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onOperating(boolean flage) {
		childOperatingFlage = flage;

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
