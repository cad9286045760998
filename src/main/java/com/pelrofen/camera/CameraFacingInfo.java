package com.pelrofen.camera;

/**
 * Facing (0 back, 1 front) and sensor orientation in degrees of one camera.
 */
public class CameraFacingInfo {
    public int facing;
    public int orientation;
}
