package com.pelrofen.widget;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Smooth scroller that moves at a fixed speed per pixel, whatever the screen density, and stops
 * with the target item at the top of the list.
 */
public class FixedSpeedSmoothScroller extends LinearSmoothScroller {

    private static final float MILLISECONDS_PER_PIXEL = 0.1f;

    public FixedSpeedSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return MILLISECONDS_PER_PIXEL;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }
}
