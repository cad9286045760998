package com.pelrofen.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of a settings popup; turned with the device orientation like the buttons.
 */
public class RotateLayout extends FrameLayout {

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        setRotation(-orientation);
    }
}
