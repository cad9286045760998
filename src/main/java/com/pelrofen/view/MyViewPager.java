/*
 * A ViewPager that adds up the absolute horizontal and vertical travel since ACTION_DOWN and takes
 * over the gesture from its children once horizontal travel is at least as large as vertical
 * travel.
 */
package com.pelrofen.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

class MyViewPager extends ViewPager{
	private static final String TAG = "MyViewPager";
	public MyViewPager(Context context) {
		super(context);
	}
	
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	float xDis;
	float yDis;
	float xLast;
	float yLast;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent mv) {

		int nopress = 0; // 1 - move x, 2 - move y
		switch(mv.getAction()) {
		case MotionEvent.ACTION_DOWN:
			nopress = 0;
			xDis = yDis = 0.0f;
			xLast = mv.getX();
			yLast = mv.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = mv.getX();
			float y = mv.getY();
			xDis += Math.abs(x - xLast);
			yDis += Math.abs(y - yLast);
			xLast = x;
			yLast = y;

		// Ties count as horizontal, so a move with no travel in either direction is intercepted.
		if(xDis < yDis) {
				nopress = 2;
			} else {
				nopress = 1;
			}
			break;
		}
		
		if(nopress == 1) {
			return true;
		}
		if(MotionEvent.ACTION_DOWN == mv.getAction()) {
			// The down event is also passed to the pager's own touch handling so that a later drag
			// starts from the correct point.
			super.onTouchEvent(mv);
		}
		return false;
	}
}
