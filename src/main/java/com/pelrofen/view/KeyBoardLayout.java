/*
 * Relative layout that infers whether the soft keyboard is showing from changes in its own height
 * while it is being measured. Each change is reported to the one registered listener. When the
 * offered height differs from the last laid-out height by more than 100dp, the stored state flips
 * and onShown or onHidden fires.
 */
package com.pelrofen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelrofen.camcard.CardUtils;

public class KeyBoardLayout extends RelativeLayout {

	private boolean keyboardShown;

	/**
	 * Pixels per dp, used for the threshold: density 3 gives 300px.
	 */
	float density = getResources().getDisplayMetrics().density;

	public KeyBoardLayout(Context context) {
		super(context);
	}

	public KeyBoardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyBoardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// Height from the last layout. It is 0 on the first pass, which yields hasShown false and
		// so fires no callback.
		int actualHeight = getHeight();

		CardUtils.error("Edit", "onMeasure 11111 actualHeight-pee=" + (actualHeight - height));
		if (Math.abs(actualHeight - height) > density * 100) // 高度变化超过100dp说明键盘状态变化了
		{
			boolean hasShown = (actualHeight > height); // 键盘是否显示
			if (hasShown != keyboardShown) // 不等于上次状态就回调
			{
				keyboardShown = hasShown;
				if (softKeyboardListener != null) {
					if (hasShown) {
						softKeyboardListener.onShown();
					} else {
						softKeyboardListener.onHidden();
					}
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private OnSoftKeyboardListener softKeyboardListener;

	public final void setOnSoftKeyboardListener(OnSoftKeyboardListener l) {
		softKeyboardListener = l;
	}

	public interface OnSoftKeyboardListener {
		void onShown();

		void onHidden();
	}

}
