/*
 * Compound button that inflates an icon view with a dot overlay and a caption. The caption shows
 * only when tip display is on and the tip text is non-empty. On long press, when enabled, it pops
 * a toast of the tip text near the button. The constructor seeds the tip text, visibility flag,
 * color, toast offsets and icon from styled attributes, and refreshTip re-applies the caption
 * state after each tip change. After disEnableTouch, touch events are swallowed before they reach
 * children.
 */
package com.pelrofen.view;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


public class ImageTextButton extends LinearLayout implements
		View.OnLongClickListener {
	private boolean showTip = false;
	private String tipText;
	/**
	 * Pixel gap subtracted from the button's screen y when the toast sits above it; the attribute
	 * constructor replaces it with the attribute value or 10.
	 */
	private int tipBottomOffset = 120;
	private int tipTopOffset = 60;
	private TextView textView;
	private ImageViewDot dot;
	private int textColor;
	private boolean hasTextColor;
	private boolean touchEnabled = true;
	private boolean toastEnabled = false;

	public ImageTextButton(Context context) {
		this(context, null);
	}

	public void setTipText(String text) {
		this.tipText = text;
		refreshTip();
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflation must come first so that textView and dot exist before the icon and refreshTip
		// use them.
		initView(context);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImageTextButton, 0, 0);

		tipText = a.getString(R.styleable.ImageTextButton_tipText);
		showTip = a.getBoolean(R.styleable.ImageTextButton_showTip, false);
		// When no color was given, refreshTip keeps the layout's own text color.
		hasTextColor = a.hasValue(R.styleable.ImageTextButton_itbTextColor);
		textColor = a.getColor(R.styleable.ImageTextButton_itbTextColor, -1);
		tipBottomOffset = a.getDimensionPixelSize(
				R.styleable.ImageTextButton_itbTipBottomOffset, 10);
		tipTopOffset = a.getDimensionPixelSize(R.styleable.ImageTextButton_itbTipTopOffset,
				10);
		int iconSrcId = a.getResourceId(R.styleable.ImageTextButton_tipIcon, 0);

		a.recycle();
		if (iconSrcId != 0) {
			dot.setImageResource(iconSrcId);
		}
		refreshTip();

		// The view is its own long-click listener, so a long press is always consumed, whether or
		// not a toast appears.
		setOnLongClickListener(this);

	}

	public void setTipText(int id) {
		this.tipText = getResources().getString(id);
		refreshTip();
	}

	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.util_view_image_text_button, this, true);
		textView = (TextView) this.findViewById(R.id.widget_textview);
		dot = (ImageViewDot) this.findViewById(R.id.widget_imageview);
	}

	private void refreshTip() {
		if (showTip && !TextUtils.isEmpty(tipText)) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(tipText);
			if (hasTextColor) {
				textView.setTextColor(textColor);
			}
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	public void disEnableTouch() {
		touchEnabled = false;
	}

	public void dismissDot() {
		dot.dismissDot();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When touch is disabled, children never see the event and false is returned. When it is
		// enabled, true is returned whatever the children did.
		if (touchEnabled) {
			super.dispatchTouchEvent(ev);
		}
		return touchEnabled;
	}

	public void enableToast(boolean enable) {
		toastEnabled = enable;
	}

	@Override
	public boolean onLongClick(View v) {
		if (toastEnabled) {
			// There is nothing to show, but the long press is still consumed.
			if (tipText == null || tipText.equals("")) {
				return true;
			}
			int[] location = new int[2];
			v.getLocationInWindow(location);
			// Only the screen position is used, since this call overwrites the window position in
			// the same array.
			v.getLocationOnScreen(location);
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);

			Toast toast = Toast.makeText(getContext(), tipText,
					Toast.LENGTH_SHORT);
			// Show the tip above the button in the lower half of the screen, below it otherwise
			if (location[1] > dm.heightPixels / 2) {

				// Example: on a 1920-pixel-high screen, a button at y 1200 is past 960, so the
				// toast's top goes to 1200 minus tipBottomOffset; at y 300 it goes to 300 plus
				// tipTopOffset.
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,
						location[1] - tipBottomOffset);
			} else {
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,
						location[1] + tipTopOffset);
			}
			toast.show();
		}
		return true;
	}

	public void setDotSelected(boolean selected) {
		dot.setSelected(selected);
	}

	public void setImageResource(int id_drawable) {
		dot.setImageResource(id_drawable);
	}

	/**
	 * This color is not stored in textColor, so when a styled color exists, a later refreshTip
	 * puts the styled color back.
	 */
	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void showDot(boolean show) {
		dot.showDot(show);
	}
}
