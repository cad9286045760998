package com.pelrofen.camera;

/**
 * A long press of the shutter button, reported only while long press is enabled on the button.
 */
public interface ShutterLongPressListener {
    void onShutterButtonLongPressed();
}
