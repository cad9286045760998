/*
 * Turns a TextView by the negative of the device orientation, and skips the call when the
 * normalized angle has not changed.
 */
package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that turns its content with the device orientation (0, 90, 180, 270).
 */
public class RotateTextView extends TextView implements Rotatable {

    private int mOrientation;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOrientation(int orientation) {
        // Folds any int into 0..359 before comparing, so -90 becomes 270 and 450 becomes 90.
        orientation = ((orientation % 360) + 360) % 360;
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        setRotation(-orientation);
    }
}
