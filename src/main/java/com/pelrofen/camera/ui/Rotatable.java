package com.pelrofen.camera.ui;

/**
 * A view that turns with the device orientation (0, 90, 180, 270).
 */
public interface Rotatable {
    void setOrientation(int orientation);
}
