/*
 * Callback invoked with a Camera once it has been opened.
 */
package com.pelrofen.camera;

import android.hardware.Camera;

public interface CameraStartListener {
    public void onCameraStart(Camera camera);
}
