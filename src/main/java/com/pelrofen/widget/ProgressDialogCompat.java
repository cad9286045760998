/*
 * Shows a progress dialog whose setters work both before and after its views exist. Until onCreate
 * runs, progressBar is null and each setter stores its value in a pending field. onCreate inflates
 * a horizontal or a spinner layout according to progressStyle, then replays those stored values
 * into the views, so setProgressStyle has to be called before the dialog is first shown. In the
 * horizontal style a Handler refreshes the number and percent labels after each change, merging
 * requests into one queued message.
 */
package com.pelrofen.widget;

import com.pelrofen.camcard.enterprise.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resource.DrawableIds;

import java.text.NumberFormat;

public class ProgressDialogCompat extends Dialog {
	public static final int STYLE_HORIZONTAL = 1;
	public static final int STYLE_SPINNER = 0;
	private boolean indeterminateFlag;
	private int iconId;
	private Drawable indeterminateDrawable;
	private CharSequence pendingMessage;
	private CharSequence pendingTitle;
	private int pendingProgressIncrement;
	private int pendingSecondaryIncrement;
	private TextView progressNumberView;
	private String progressNumberFormat;
	private NumberFormat progressPercentFormat;
	private TextView progressPercentView;
	private int progressValue;
	private int maxValue;
	/**
	 * Set between onStart and onStop; setProgress reads this field, not Dialog.isShowing.
	 */
	private boolean isShowing;
	private int secondaryProgressValue;
	private Drawable progressDrawable;
	private Handler progressHandler;
	private int progressStyle = STYLE_SPINNER;
	private ProgressBar progressBar;
	private TextView messageView;
	private TextView titleView;
	private boolean needSelfDrawable;

	private int dialogHeight = 0;
	private int dialogWidth = 0;

	public ProgressDialogCompat(Context context) {
		super(context);
		initFormats();
		// Only this constructor loads the default indeterminate drawable, so a dialog made with a
		// theme keeps the bar's own indeterminate drawable.
		indeterminateDrawable = context.getResources().getDrawable(DrawableIds.progress_small);
	}

	public static ProgressDialogCompat show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static ProgressDialogCompat show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static ProgressDialogCompat show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static ProgressDialogCompat show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// These setters run before show, so each value lands in a pending field. show then
		// triggers onCreate, which applies them.
		ProgressDialogCompat dialog = new ProgressDialogCompat(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}

	public ProgressDialogCompat(Context context, int theme) {
		super(context, theme);
		initFormats();
	}

	@Override public void show() {
		super.show();
		if (getOwnerActivity() != null) {
			getOwnerActivity().isFinishing();
		}
	}

	private void initFormats() {
		// The digits are field widths, not argument indexes: progress 3 with max 10 prints "3/10",
		// and with max 5 it prints "3/ 5".
		this.progressNumberFormat = "%1d/%2d";
		this.progressPercentFormat = NumberFormat.getPercentInstance();
		this.progressPercentFormat.setMaximumFractionDigits(0);
	}

	private void scheduleProgressUpdate() {
		// Skips sending while message 0 is already queued, so several changes before the handler
		// runs give one label refresh. In the spinner style, and before onCreate has made the
		// handler, nothing is sent.
		if (this.progressStyle == STYLE_HORIZONTAL && this.progressHandler != null && !this.progressHandler.hasMessages(0)) {
			this.progressHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Before onCreate these getters report the stored values; getProgress then leaves out pending
	 * increments.
	 */
	public int getMax() {
		if (this.progressBar != null) {
			return this.progressBar.getMax();
		}
		return this.maxValue;
	}

	public int getProgress() {
		if (this.progressBar != null) {
			return this.progressBar.getProgress();
		}
		return this.progressValue;
	}

	public int getSecondaryProgress() {
		if (this.progressBar != null) {
			return this.progressBar.getSecondaryProgress();
		}
		return this.secondaryProgressValue;
	}

	public void incrementProgressBy(int diff) {
		if (this.progressBar != null) {
			this.progressBar.incrementProgressBy(diff);
			scheduleProgressUpdate();
			return;
		}
		// Increments made before onCreate add up here and are replayed once, and only if the sum
		// is positive.
		this.pendingProgressIncrement += diff;
	}

	public void incrementSecondaryProgressBy(int diff) {
		if (this.progressBar != null) {
			this.progressBar.incrementSecondaryProgressBy(diff);
			scheduleProgressUpdate();
			return;
		}
		this.pendingSecondaryIncrement += diff;
	}

	public boolean isIndeterminate() {
		if (this.progressBar != null) {
			return this.progressBar.isIndeterminate();
		}
		return this.indeterminateFlag;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No title; it has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (this.progressStyle == STYLE_HORIZONTAL) {
			// new Handler() binds to the looper of the thread running onCreate, so label updates
			// run on that thread.
			this.progressHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					int progress = ProgressDialogCompat.this.progressBar.getProgress();
					int max = ProgressDialogCompat.this.progressBar.getMax();
					if (ProgressDialogCompat.this.progressNumberFormat != null) {
						String format = ProgressDialogCompat.this.progressNumberFormat;
						ProgressDialogCompat.this.progressNumberView.setText(String.format(format, new Object[] {
								Integer.valueOf(progress),
								Integer.valueOf(max)
						}));
					} else {
						ProgressDialogCompat.this.progressNumberView.setText("");
					}
					if (ProgressDialogCompat.this.progressPercentFormat != null) {
						// Example: progress 37 of 50 gives 0.74, shown as a bold "74%" with no
						// fraction digits. With max 0 the double division gives NaN or infinity
						// instead of throwing.
						SpannableString tmp = new SpannableString(ProgressDialogCompat.this.progressPercentFormat.format((double) progress / (double) max));
						// The whole percent text is bold.
						tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						ProgressDialogCompat.this.progressPercentView.setText(tmp);
						return;
					}
					ProgressDialogCompat.this.progressPercentView.setText("");
				}
			};
			View view = inflater.inflate(R.layout.alert_dialog_progress, (ViewGroup) null);
			this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
			this.progressNumberView = (TextView) view.findViewById(R.id.progress_number);
			this.progressPercentView = (TextView) view.findViewById(R.id.progress_percent);
			this.titleView = (TextView) view.findViewById(R.id.dialog_title_tv);
			// Only the horizontal layout gets a title view, so an icon set before creation is
			// applied here and not in the spinner style.
			if (this.iconId != 0) {
				this.titleView.setCompoundDrawablesWithIntrinsicBounds(this.iconId, 0, 0, 0);
			}
			setContentView(view);
		} else {
			View view = inflater.inflate(R.layout.progress_dialog, (ViewGroup) null);
			this.progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
			this.progressBar.setVisibility(View.VISIBLE);
			this.messageView = (TextView) view.findViewById(R.id.message);
			setContentView(view);
		}
		// Max is replayed before progress because ProgressBar clamps progress to its current max.
		// Stored values of zero or below are not replayed.
		if (this.maxValue > 0) {
			setMax(this.maxValue);
		}
		if (this.progressValue > 0) {
			// Writes to the bar directly, because setProgress would only store the value again:
			// isShowing is set in onStart, which runs after onCreate.
			this.progressBar.setProgress(this.progressValue);
		}
		if (this.secondaryProgressValue > 0) {
			setSecondaryProgress(this.secondaryProgressValue);
		}
		if (this.pendingProgressIncrement > 0) {
			incrementProgressBy(this.pendingProgressIncrement);
		}
		if (this.pendingSecondaryIncrement > 0) {
			incrementSecondaryProgressBy(this.pendingSecondaryIncrement);
		}
		if (this.progressDrawable != null) {
			setProgressDrawable(this.progressDrawable);
		}
		if (this.indeterminateDrawable != null) {
			setIndeterminateDrawable(this.indeterminateDrawable);
		}
		// In the horizontal style setMessage and setTitle both write titleView, so the title,
		// replayed after the message, is what stays visible.
		if (this.pendingMessage != null) {
			setMessage(this.pendingMessage);
		}
		if (this.pendingTitle != null) {
			setTitle(this.pendingTitle);
		}
		// A size set before creation is applied only when its height is non-zero, with the same
		// margins that setProgressWidhtAndHeight uses.
		if (this.dialogHeight != 0 && this.progressBar != null) {
			ViewGroup.MarginLayoutParams progressLayoutParams = new LinearLayout.LayoutParams(this.dialogWidth, this.dialogHeight);
			int margin = getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_margin2);
			progressLayoutParams.setMargins(margin, margin, margin, margin);
			this.progressBar.setLayoutParams(progressLayoutParams);
		}
		// The indeterminate state and a first label refresh come last, after the bar has its max
		// and progress.
		setIndeterminate(this.indeterminateFlag);
		scheduleProgressUpdate();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.isShowing = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.isShowing = false;
	}

	public void setBackPressListener(BackPressListener lis) {
	}

	public void setIndeterminate(boolean indeterminate) {
		if (this.progressBar != null) {
			this.progressBar.setIndeterminate(indeterminate);
		} else {
			this.indeterminateFlag = indeterminate;
		}
	}

	public void setIndeterminateDrawable(Drawable d) {
		if (this.progressBar != null) {
			this.progressBar.setIndeterminateDrawable(d);
		} else {
			this.indeterminateDrawable = d;
		}
	}

	public void setMax(int max) {
		if (this.progressBar != null) {
			this.progressBar.setMax(max);
			scheduleProgressUpdate();
			return;
		}
		this.maxValue = max;
	}

	public void setMessage(CharSequence message) {
		if (this.progressBar != null) {
			if (this.progressStyle == STYLE_HORIZONTAL) {
				// The horizontal style has no message view, so the message goes into the title
				// view.
				this.titleView.setText(message);
			} else {
				this.messageView.setText(message);
				this.messageView.setVisibility(View.VISIBLE);
			}
		} else {
			this.pendingMessage = message;
		}
	}

	public void setProgress(int value) {
		// While the dialog is not between onStart and onStop the value is only stored. onCreate is
		// the one place that reads it back, and only when it is positive.
		if (this.isShowing) {
			if (this.progressBar != null) {
				// Exceptions from the bar are printed and dropped, and a label refresh is still
				// scheduled.
				try {
					this.progressBar.setProgress(value);
				} catch (Exception e) {
					e.printStackTrace();
				}
				scheduleProgressUpdate();
				return;
			}
			return;
		}
		this.progressValue = value;
	}

	public void setProgressDrawable(Drawable d) {
		if (this.progressBar != null) {
			this.progressBar.setProgressDrawable(d);
		} else {
			this.progressDrawable = d;
		}
	}

	/**
	 * A null format blanks the number label on the next refresh, just as a null percent format
	 * blanks the percent label.
	 */
	public void setProgressNumberFormat(String format) {
		this.progressNumberFormat = format;
		scheduleProgressUpdate();
	}

	public void setProgressPercentFormat(NumberFormat format) {
		this.progressPercentFormat = format;
		scheduleProgressUpdate();
	}

	/** The icon beside the title, which the horizontal style shows. */
	public void setIcon(int resId) {
		this.iconId = resId;
		if (this.titleView != null) {
			this.titleView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		}
	}

	public void setProgressStyle(int style) {
		this.progressStyle = style;
	}

	public void setProgressWidhtAndHeight(int width, int height) {
		if (this.progressBar != null) {
			ViewGroup.MarginLayoutParams progressLayoutParams = new LinearLayout.LayoutParams(width, height);
			int margin = getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_margin2);
			progressLayoutParams.setMargins(margin, margin, margin, margin);
			this.progressBar.setLayoutParams(progressLayoutParams);
			return;
		}
		this.dialogHeight = height;
		this.dialogWidth = width;
	}

	public void setSecondaryProgress(int secondaryProgress) {
		if (this.progressBar != null) {
			this.progressBar.setSecondaryProgress(secondaryProgress);
			scheduleProgressUpdate();
			return;
		}
		this.secondaryProgressValue = secondaryProgress;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Once the views exist, the spinner style ignores titles, since its window was created
		// without a title feature.
		if (this.progressBar != null) {
			if (this.progressStyle == STYLE_HORIZONTAL) {
				this.titleView.setText(title);
				return;
			}
			return;
		}
		this.pendingTitle = title;
	}

	public void setmNeedSelfDrawable(boolean mNeedSelfDrawable) {
		this.needSelfDrawable = mNeedSelfDrawable;
	}

	public interface BackPressListener {
	}
}
