/*
 * Plays a wrapped AnimationDrawable alongside this one and calls onAnimationEnd once the wrapped
 * frames' total duration has elapsed. start posts a delayed runnable on a Handler tied to the
 * constructing thread's Looper, and stop cancels it.
 */
package com.pelrofen.camcard.scanner;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public abstract class MyAnimationDrawable extends AnimationDrawable {
	AnimationDrawable ad;
	Handler finishHandler = new Handler();
	Runnable finishRunnable;
	public MyAnimationDrawable(AnimationDrawable ad) {
		this.ad = ad;
	}
	public void setAnimationDrawable(AnimationDrawable ad) {
		this.ad = ad;
	}
	@Override
	public void start() {
		super.start();
		ad.start();
		// Cancelling the previous runnable first means that a restart before the old timer fires
		// yields only one onAnimationEnd.
		finishHandler.removeCallbacks(finishRunnable);
		finishRunnable = new Runnable() {

			@Override
			public void run() {
				onAnimationEnd();
			}
		};
		finishHandler.postDelayed(finishRunnable, getTotalDuration_2());
	}
	
	/**
	 * Sums the wrapped drawable's frame durations, not this drawable's. For example, three frames
	 * of 100 ms give a 300 ms delay before the end callback.
	 */
	public int getTotalDuration_2() {
    	int durationTime = 0;

    	for(int i = 0; i < ad.getNumberOfFrames(); i++) {
    	    durationTime += ad.getDuration(i);
    	}
    	
    	return durationTime;
    }
    
	abstract void onAnimationEnd();
	@Override
	public void stop() {
		super.stop();
		ad.stop();
		finishHandler.removeCallbacks(finishRunnable);
	}
}
