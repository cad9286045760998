package com.pelrofen.camera;

/**
 * The camera is disabled on this device (by a device policy).
 */
public class CameraDisabledException extends Exception {
}
