/*
 * Connects the camera settings UI to the "camera_preferences" store. init inflates
 * photo_preferences into a row of SwitchIndicatorButtons, and onCameraStart then shows either the
 * torch or the flash button depending on what the opened camera supports. The static getters and
 * setters read and write focus, flash, torch and shutter-sound values. They share a
 * SharedPreferences handle that only the constructor assigns, so a CameraSetting must be
 * constructed before any of them is called.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraSetting implements CameraStartListener {
    public final static String KEY_FOCUS_MODE = "pref_camera_focusmode_key";
    public final static String KEY_FLASH_MODE = "pref_camera_flashmode_key";
    public final static String KEY_PICTURE_SIZE = "pref_camera_picturesize_key";
    public final static String KEY_SHUTTER_SOUND = "pref_camera_shutter_sound_key";
	public final static String KEY_TORCH_MODE = "pref_camera_torchmode_key";
    public final static String KEY_LOCAL_VERSION = "pref_local_version_key";
    public final static String KEY_VERSION = "pref_version_key";

    public static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences("camera_preferences", Context.MODE_PRIVATE);
    }

    private static final String TAG = "CameraSetting";
    /**
     * Filled by init from the photo_preferences XML.
     */
    PreferenceGroup mPreferenceGroup;
    Context mContext;
    /**
     * Static and reassigned by every constructor, so the most recently built CameraSetting's
     * context is the one used by all the static accessors.
     */
    static SharedPreferences mSharedPreferences;
    CameraModule mCameraModule;

    /**
     * Buttons registered by init, shared by every instance and kept until clearView; calling init
     * again without clearView adds a second set.
     */
    static ArrayList<RotateImageView> mViews = new ArrayList<RotateImageView>();
    /**
     * In-memory flag only, never persisted; while true it makes getFlashMode report torch whatever
     * flash mode is stored.
     */
    static boolean mTorchMode = false;

    /**
     * Changes only the in-memory flag; the stored KEY_TORCH_MODE value is left as it is.
     */
    public static void setTorchMode(boolean enable) {
        mTorchMode = enable;
    }

    /**
     * Persists the torch preference; any value other than torch or off raises a RuntimeException
     * before anything is written.
     */
    public static void setTorchMode(String torchMode) {
        if (!(TextUtils.equals(
                Parameters.FLASH_MODE_TORCH, torchMode) || TextUtils.equals(
                Parameters.FLASH_MODE_OFF, torchMode))) {
            throw new RuntimeException("torchMode can only be torch or off!");
        }
        mSharedPreferences.edit().putString(KEY_TORCH_MODE, torchMode).commit();
    }

    public CameraSetting(Context context, CameraModule cameraModule) {
        mContext = context;
        mCameraModule = cameraModule;
        mSharedPreferences = context.getSharedPreferences("camera_preferences", Context.MODE_PRIVATE);
    }

    public static void clearView() {
        if (mViews != null) {
            mViews.clear();
        }
    }

    /**
     * Example: with mTorchMode false and nothing stored under KEY_FLASH_MODE, this returns
     * FLASH_MODE_AUTO; with mTorchMode true it returns FLASH_MODE_TORCH.
     */
    public static String getFlashMode() {
        return mTorchMode ? Parameters.FLASH_MODE_TORCH : mSharedPreferences.getString(KEY_FLASH_MODE,
                Parameters.FLASH_MODE_AUTO);
    }

    public static String getFocusMode() {
        return mSharedPreferences.getString(KEY_FOCUS_MODE, Parameters.FOCUS_MODE_AUTO);
    }

	public static String getTorchMode() {
        return mSharedPreferences.getString(KEY_TORCH_MODE, Parameters.FLASH_MODE_OFF);
    }

    public static boolean isOpenShutterSound() {
        return mSharedPreferences.getBoolean(KEY_SHUTTER_SOUND, true);
    }

    public static void setFocusMode(String focusMode) {
        mSharedPreferences.edit().putString(KEY_FOCUS_MODE, focusMode).commit();
    }

    /**
     * Rotates every button registered by init, so the indicator row follows the device
     * orientation.
     */
    public static void setOrientation(int orientation, boolean animation) {
        for (RotateImageView v : mViews) {
            v.setOrientation(orientation, animation);
        }
    }

    public static void setShutterSount(boolean enable) {
        mSharedPreferences.edit().putBoolean(KEY_SHUTTER_SOUND, enable).commit();
    }

    /**
     * Returns early when the stored torch mode already matches, which skips an unneeded
     * synchronous commit.
     */
    public static void setTorchModePreference(boolean value) {
        String torchMode = value ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;
        if (torchMode.equals(getTorchMode())) {
            return;
        }
        mSharedPreferences.edit().putString(KEY_TORCH_MODE, torchMode).commit();
    }

    /**
     * Linear scan using equals; a null list or a null s gives false.
     */
    public static boolean supported(List<String> list, String s) {
        if (list != null && s != null) {
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String s1 = iterator.next();
                if (s.equals(s1)) {
                    return true;
                }
            }
        }
        return false;
    }

    public PreferenceGroup getPreferenceGroup(int xmlResourceId) {
        PreferenceInflater inflater = new PreferenceInflater(mContext);
        // The XML root must inflate to a PreferenceGroup, otherwise the cast throws
        // ClassCastException.
        return (PreferenceGroup) inflater.inflate(xmlResourceId);
    }

    /**
     * Each IconListPreference in the group becomes a SwitchIndicatorButton with 8dp side margins.
     * Its changes are reported to the camera module, and it is recorded in mViews so that
     * orientation and onCameraStart can reach it. Preferences of other types are skipped.
     */
    public void init(LinearLayout parent) {
        Context context = parent.getContext();
        mPreferenceGroup = getPreferenceGroup(R.xml.photo_preferences);
        int size = mPreferenceGroup.size();
        for (int i = 0; i < size; i++) {
            CameraPreference pref = mPreferenceGroup.get(i);
            int margin = CameraUtil.dip2px(context, 8);
            if (pref instanceof IconListPreference) {
                SwitchIndicatorButton button = new SwitchIndicatorButton(
                        context, (IconListPreference) pref);
                button.setOnPreferenceChangedListener(mCameraModule);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = margin;
                lp.leftMargin = margin;
                parent.addView(button, lp);
                mViews.add(button);
            }
        }
        // Starts with the torch flag cleared, so getFlashMode reads the stored flash mode.
        setTorchMode(false);
    }

    /**
     * The torch and flash buttons are mutually exclusive. When the camera lists FLASH_MODE_TORCH,
     * only the torch button is visible; otherwise only the flash button is. Buttons with other
     * keys keep their visibility.
     */
    @Override
    public void onCameraStart(Camera camera) {

        List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
        // No supported-modes list at all is treated the same as a camera without torch.
        if (supportedFlashModes == null) {
            for (RotateImageView v : mViews) {
                if (v instanceof SwitchIndicatorButton) {
                    SwitchIndicatorButton button = (SwitchIndicatorButton) v;
                    if (TextUtils.equals(button.getPreferenceKey(), KEY_TORCH_MODE)) {
                        v.setVisibility(View.GONE);
                    } else if (TextUtils.equals(button.getPreferenceKey(), KEY_FLASH_MODE)) {

                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
            return;
        }
        boolean hasTorchMode = false;
        for (String s : supportedFlashModes) {
            if (s.equals(Parameters.FLASH_MODE_TORCH)) {
                hasTorchMode = true;
                break;
            }
        }
        if (hasTorchMode) {
            for (RotateImageView v : mViews) {
                if (v instanceof SwitchIndicatorButton) {
                    SwitchIndicatorButton button = (SwitchIndicatorButton) v;
                    if (TextUtils.equals(button.getPreferenceKey(), KEY_TORCH_MODE)) {
                        v.setVisibility(View.VISIBLE);
                    } else if (TextUtils.equals(button.getPreferenceKey(), KEY_FLASH_MODE)) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            for (RotateImageView v : mViews) {
                if (v instanceof SwitchIndicatorButton) {
                    SwitchIndicatorButton button = (SwitchIndicatorButton) v;
                    if (TextUtils.equals(button.getPreferenceKey(), KEY_TORCH_MODE)) {
                        v.setVisibility(View.GONE);
                    } else if (TextUtils.equals(button.getPreferenceKey(), KEY_FLASH_MODE)) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
