/*
 * Static wrapper around one private SharedPreferences file named "sp_camera", opened through the
 * app-wide context from AppContextHolder. Each put/get pair stores one primitive type under a
 * caller-given key, and the constants are the keys used for it. Writes use commit, so they run
 * synchronously on the calling thread. Reads of a missing key return false or 0.
 */
package com.pelrofen.camera.multi;

import android.content.Context;
import android.content.SharedPreferences;

import app.context.AppContextHolder;

public class CameraSharedPreference {
    public static final String KEY_CLOSE_USER_EXPERIENCE = "KEY_CLOSE_USER_EXPERIENCE";

    // 提交用户体验
    public static final String KEY_SUBMIT_USER_EXPERIENCE = "KEY_SUBMIT_USER_EXPERIENCE";

    // 拍照动画
    public static final String KEY_TAKE_PIC_ANIMATION = "KEY_TAKE_PIC_ANIMATION";

    // 多张拍摄是否已经展示过提示
    public static final String KEY_GUIDE_MULTI_ONCE = "KEY_GUIDE_MULTI_ONCE";
    //设置多张拍摄开启时的次数
    public static final String KEY_MULTI_ONCE_COUNT = "KEY_MULTI_ONCE_COUNT";

    /**
     * Looked up on every call instead of being cached in a field; Android returns the same
     * instance for the same file name.
     */
    private static SharedPreferences getSharedPreference() {
        return AppContextHolder.getAppContext().getSharedPreferences("sp_camera", Context.MODE_PRIVATE);

    }

    public static void putBoolean(String key, boolean val) {
        // commit blocks until the value is written, and its success flag is ignored.
        getSharedPreference().edit().putBoolean(key, val).commit();
    }

    public static boolean getBoolean(String key) {
        // An absent key reads as false, so a flag such as KEY_GUIDE_MULTI_ONCE starts out unset.
        return getSharedPreference().getBoolean(key, false);
    }

    public static void putLong(String key, long val) {
        getSharedPreference().edit().putLong(key, val).commit();
    }

    public static long getLong(String key) {
        // An absent key reads as 0, the same default used by getInt.
        return getSharedPreference().getLong(key, 0);
    }

    public static void putInt(String key, int val) {
        getSharedPreference().edit().putInt(key, val).commit();
    }

    public static int getInt(String key) {
        return getSharedPreference().getInt(key, 0);
    }
}
