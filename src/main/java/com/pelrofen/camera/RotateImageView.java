/*
 * Rotates its content opposite to a device orientation given in degrees. The angle is normalised
 * to 0-359, the turn can be animated over 200 ms, and nothing happens when the orientation is
 * unchanged.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that turns its content with the device orientation (0, 90, 180, 270).
 */
public class RotateImageView extends ImageView {

    private int mOrientation;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation, boolean animation) {
        // Example: -90 becomes ((-90 % 360) + 360) % 360 = 270, so negative input lands in range.
        orientation = ((orientation % 360) + 360) % 360;
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        if (animation) {
            animate().rotation(-orientation).setDuration(200).start();
        } else {
            setRotation(-orientation);
        }
    }

    public void setOrientation(int orientation) {
        setOrientation(orientation, true);
    }
}
