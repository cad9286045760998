package com.pelrofen.camera;

import android.hardware.Camera;

/**
 * Holds the one open camera of the old capture screen and the facing of each camera of the
 * device.
 */
public class CameraHolder {

    private static CameraHolder sHolder;

    private final CameraFacingInfo[] mInfo;
    private int mBackCameraId = -1;
    private int mFrontCameraId = -1;
    private Camera mCamera;

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    private CameraHolder() {
        int count = Camera.getNumberOfCameras();
        mInfo = new CameraFacingInfo[count];
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            mInfo[i] = new CameraFacingInfo();
            mInfo[i].facing = info.facing;
            mInfo[i].orientation = info.orientation;
            // the first camera of each facing is kept
            if (mBackCameraId == -1 && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mBackCameraId = i;
            }
            if (mFrontCameraId == -1 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = i;
            }
        }
    }

    public CameraFacingInfo[] getCameraInfo() {
        return mInfo;
    }

    /** -1 when the device has no back camera. */
    public int getBackCameraId() {
        return mBackCameraId;
    }

    /** -1 when the device has no front camera. */
    public int getFrontCameraId() {
        return mFrontCameraId;
    }

    /**
     * A camera still held from before is released first.
     */
    public synchronized Camera open(int cameraId) throws CameraHardwareException {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new CameraHardwareException(e);
        }
        if (mCamera == null) {
            throw new CameraHardwareException(null);
        }
        return mCamera;
    }

    public synchronized void release() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }
}
