package com.pelrofen.camera;

/**
 * What the old camera's FocusManager asks of its screen: focus, cancel focus, take the picture and
 * apply the focus and metering areas.
 */
public interface FocusListener {
    void autoFocus();

    void cancelAutoFocus();

    boolean capture();

    void setFocusParameters();
}
