package com.pelrofen.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.List;

/**
 * Reading and upgrading the settings of the old capture screen, and its preference group.
 */
public class CameraSettings {

    public static final String KEY_CAMERA_ID = "pref_camera_id_key";
    public static final String KEY_EXPOSURE = "pref_camera_exposure_key";
    public static final int CURRENT_VERSION = 1;
    public static final int CURRENT_LOCAL_VERSION = 1;

    private final Activity mContext;
    private final Camera.Parameters mParameters;
    private final int mCameraId;
    private final CameraFacingInfo[] mCameraInfo;

    public CameraSettings(Activity activity, Camera.Parameters parameters, int cameraId,
                          CameraFacingInfo[] cameraInfo) {
        mContext = activity;
        mParameters = parameters;
        mCameraId = cameraId;
        mCameraInfo = cameraInfo;
    }

    public PreferenceGroup getPreferenceGroup(int xmlResourceId) {
        PreferenceInflater inflater = new PreferenceInflater(mContext);
        return (PreferenceGroup) inflater.inflate(xmlResourceId);
    }

    /**
     * The stored camera id, or the default (back) camera when none is stored or it is unreadable.
     */
    public static int readPreferredCameraId(CameraPreferences preferences) {
        try {
            return Integer.parseInt(preferences.getString(KEY_CAMERA_ID,
                    Integer.toString(CameraUtil.getDefaultCameraId())));
        } catch (NumberFormatException e) {
            return CameraUtil.getDefaultCameraId();
        }
    }

    /** The stored exposure compensation, 0 when none is stored or it is unreadable. */
    public static int readExposure(CameraPreferences preferences) {
        try {
            return Integer.parseInt(preferences.getString(KEY_EXPOSURE, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void upgradeGlobalPreferences(SharedPreferences pref) {
        upgrade(pref, CameraSetting.KEY_VERSION, CURRENT_VERSION);
    }

    public static void upgradeLocalPreferences(SharedPreferences pref) {
        upgrade(pref, CameraSetting.KEY_LOCAL_VERSION, CURRENT_LOCAL_VERSION);
    }

    /**
     * A store of an older (or unreadable) version is cleared and marked with the current one.
     */
    private static void upgrade(SharedPreferences pref, String key, int current) {
        if (pref == null) {
            return;
        }
        int version;
        try {
            version = pref.getInt(key, 0);
        } catch (ClassCastException e) {
            version = 0;
        }
        if (version == current) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (version != 0) {
            editor.clear();
        }
        editor.putInt(key, current);
        editor.apply();
    }

    /**
     * With no stored picture size, the largest one the camera supports is set and stored.
     */
    public static void initialCameraPictureSize(Context context, Camera.Parameters parameters) {
        List<Camera.Size> supported = parameters.getSupportedPictureSizes();
        if (supported == null || supported.isEmpty()) {
            return;
        }
        Camera.Size size = CameraUtil.getMaxSize(supported);
        parameters.setPictureSize(size.width, size.height);
        CameraSetting.getPreference(context).edit()
                .putString(CameraSetting.KEY_PICTURE_SIZE, size.width + "x" + size.height).apply();
    }

    /**
     * Sets a stored "WIDTHxHEIGHT" picture size when the camera lists it. Returns whether it was
     * set.
     */
    public static boolean setCameraPictureSize(String candidate, List<Camera.Size> supported,
                                               Camera.Parameters parameters) {
        int index = candidate.indexOf('x');
        if (index == -1 || supported == null) {
            return false;
        }
        int width;
        int height;
        try {
            width = Integer.parseInt(candidate.substring(0, index));
            height = Integer.parseInt(candidate.substring(index + 1));
        } catch (NumberFormatException e) {
            return false;
        }
        for (Camera.Size size : supported) {
            if (size.width == width && size.height == height) {
                parameters.setPictureSize(width, height);
                return true;
            }
        }
        return false;
    }
}
