/*
 * Static wrapper over a private SharedPreferences file. init must be called before put or get,
 * since both read the field it sets. put chooses the typed setter from the value's class, and get
 * chooses the typed getter from the default's class.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Camera values kept across starts (the notch sizes), by key; the type follows the default.
 */
public class SPUtils {

    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("camera_sp", Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = sPreferences.edit();
        // Boolean, Integer, Long and Float keep their type; any other value, including null, is
        // stored as its String.valueOf text, so null becomes "null".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes asynchronously, so put returns before the file is written.
        editor.apply();
    }

    public static Object get(String key, Object defaultValue) {
        if (defaultValue instanceof Boolean) {
            return sPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sPreferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sPreferences.getFloat(key, (Float) defaultValue);
        }
        // Any other default must be a String or null, or this cast throws ClassCastException;
        // reading a key that was stored with a different type also throws.
        return sPreferences.getString(key, (String) defaultValue);
    }
}
