/*
 * Callbacks a camera screen forwards to a handler: hide the control panel, receive a taken JPEG,
 * and receive raw preview frames.
 */
package com.pelrofen.camera;

public interface CameraAction {
    void setControlPanelGone();

    boolean onTaken(byte[] jpeg, int width, int height);

    void onPreviewFrame(byte[] data, int format, int size);
}
