package com.pelrofen.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of the old capture screen: a global store, the one the setting indicators write
 * (CameraSetting.getPreference), and a local store for the camera chosen with setLocalId. Reads
 * look in the local store first; writes go to the global store.
 */
public class CameraPreferences {

    private final SharedPreferences mGlobal;
    private SharedPreferences mLocal;

    public CameraPreferences(Context context) {
        mGlobal = CameraSetting.getPreference(context);
    }

    public void setLocalId(Context context, int cameraId) {
        mLocal = context.getSharedPreferences("camera_preferences_" + cameraId, Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobal() {
        return mGlobal;
    }

    public SharedPreferences getLocal() {
        return mLocal;
    }

    public String getString(String key, String defValue) {
        if (mLocal != null && mLocal.contains(key)) {
            return mLocal.getString(key, defValue);
        }
        return mGlobal.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        if (mLocal != null && mLocal.contains(key)) {
            return mLocal.getBoolean(key, defValue);
        }
        return mGlobal.getBoolean(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return mGlobal.edit();
    }
}
