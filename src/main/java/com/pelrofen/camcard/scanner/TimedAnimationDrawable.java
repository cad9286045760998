/*
 * Fires onDurationElapsed once the wrapped AnimationDrawable has run one pass of its frames. It
 * starts the wrapped drawable alongside this one and posts a delayed Runnable on a Handler; stop()
 * cancels that Runnable.
 */
package com.pelrofen.camcard.scanner;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public abstract class TimedAnimationDrawable extends AnimationDrawable {

	Handler handler;
	AnimationDrawable animation;
	Runnable pendingRunnable;
	
	public TimedAnimationDrawable(AnimationDrawable d) {
		this.animation = d;
		// The no-argument Handler binds to the looper of the constructing thread, so
		// onDurationElapsed runs on that thread.
		handler = new Handler();
	}
	
	abstract void onDurationElapsed();
	
	/**
	 * Sums the per-frame durations of the wrapped animation, e.g. frames of 100, 100 and 200 ms
	 * give 400; an animation with no frames gives 0.
	 */
	public int getTotalDuration_2() {
		int result = 0;
		for (int index = 0; index < animation.getNumberOfFrames(); index++) {
			result += animation.getDuration(index);
		}
		return result;
	}

	/**
	 * Replacing the animation does not cancel a pending Runnable; the next start() uses the new
	 * frames for its delay.
	 */
	public void setAnimationDrawable(AnimationDrawable d) {
		animation = d;
	}
	
	@Override
	public void start() {
		super.start();
		animation.start();
		// Cancels the earlier Runnable, so restarting reschedules the callback rather than firing
		// it twice.
		handler.removeCallbacks(pendingRunnable);
		pendingRunnable = new Runnable() {
			@Override
			public void run() {
				onDurationElapsed();
			}
		};
		handler.postDelayed(pendingRunnable, getTotalDuration_2());
	}

	@Override
	public void stop() {
		super.stop();
		animation.stop();
		handler.removeCallbacks(pendingRunnable);
	}
}
