/*
 * Camera error callback tied to an activity. On a server-died error it logs the code, then shows
 * the cannot-connect message and finishes that activity.
 */
package com.pelrofen.camera;

import android.app.Activity;
import android.hardware.Camera;

public class CameraErrorCallback implements Camera.ErrorCallback{
    private static final String TAG = "CameraErrorCallback";

    Activity activity;

    public CameraErrorCallback(Activity a) {
        activity = a;
    }

    public void onError(int error, Camera camera) {
        switch (error) {
        // Only the media server dying ends the activity; other codes are ignored.
        case Camera.CAMERA_ERROR_SERVER_DIED:
            CameraUtil.error(TAG, "code "+ error);
            CameraUtil.showErrorAndFinish(activity, R.string.cannot_connect_camera);
            break;
        }
    }
}
