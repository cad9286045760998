/*
 * A rotating capture button that reports two things to one listener. A change in its pressed state
 * becomes a focus callback, and a click becomes a click callback, but only while the button is
 * enabled. drawableStateChanged compares the pressed state with the last one reported, so each
 * press and each release is reported once. Long presses can also be reported, to a separate
 * listener.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The capture button. Pressing it reports focus (half press), releasing it over the button
 * reports the click that takes the picture.
 */
public class ShutterButton extends RotateImageView {

    public interface OnShutterButtonListener {
        void onShutterButtonFocus(boolean pressed);

        void onShutterButtonClick();
    }

    public interface OnShutterButtonActionListener {
    }

    private OnShutterButtonListener mListener;
    private OnShutterButtonActionListener mActionListener;
    /**
     * The last pressed state passed to onShutterButtonFocus; a drawable-state change that leaves
     * pressed as it was reports nothing.
     */
    private boolean mOldPressed;

    public ShutterButton(Context context) {
        super(context);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    public void setOnShutterButtonActionListener(OnShutterButtonActionListener listener) {
        mActionListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        if (pressed != mOldPressed) {
            mOldPressed = pressed;
            if (mListener != null) {
                mListener.onShutterButtonFocus(pressed);
            }
        }
    }

    @Override
    public boolean performClick() {
        // Normal click handling runs first, and its result is returned as is, whatever the
        // listener does.
        boolean result = super.performClick();
        if (mListener != null && isEnabled()) {
            mListener.onShutterButtonClick();
        }
        return result;
    }

    private ShutterLongPressListener mLongPressListener;

    public void setOnShutterButtonLongPressListener(ShutterLongPressListener listener) {
        mLongPressListener = listener;
    }

    /**
     * While enabled, a long press is reported to the long-press listener.
     */
    public void setLongPressEnabled(boolean enabled) {
        setOnLongClickListener(enabled ? new OnLongClickListener() {
            @Override
            public boolean onLongClick(android.view.View v) {
                // When no long-press listener is set, false leaves the long press unconsumed.
                if (mLongPressListener != null) {
                    mLongPressListener.onShutterButtonLongPressed();
                    return true;
                }
                return false;
            }
        } : null);
        // Disabling also clears the long-click listener above, so the button then takes no long
        // presses at all.
        setLongClickable(enabled);
    }
}
