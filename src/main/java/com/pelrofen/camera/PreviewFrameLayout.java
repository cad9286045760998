/*
 * Shrinks the space the parent offers to the largest box of the set aspect ratio that fits inside
 * it. The box's long side runs along the longer offered side, and children are measured with that
 * exact size. Until a positive ratio is set, or when either offered size is zero, it measures as a
 * plain FrameLayout.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Lays out the camera preview at the preview's aspect ratio (the longer side over the shorter),
 * inside the space it is given.
 */
public class PreviewFrameLayout extends FrameLayout {

    private double mAspectRatio;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0) {
            throw new IllegalArgumentException();
        }
        // A new layout pass is requested only when the ratio actually changes.
        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        if (mAspectRatio > 0 && width > 0 && height > 0) {
            boolean portrait = height > width;
            int longSide = portrait ? height : width;
            int shortSide = portrait ? width : height;
            // Example: ratio 4/3 with 1080x1920 offered is portrait; 1920 is more than 1080 times
            // 1.333, which is 1440, so the long side becomes 1440 and the result is 1080x1440.
            if (longSide > shortSide * mAspectRatio) {
                longSide = (int) (shortSide * mAspectRatio);
            } else {
                shortSide = (int) (longSide / mAspectRatio);
            }
            width = portrait ? shortSide : longSide;
            height = portrait ? longSide : shortSide;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
