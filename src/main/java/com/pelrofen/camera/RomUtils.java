package com.pelrofen.camera;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Tells which maker's system the app runs on, and reads system properties, for the notch checks
 * in NotchUtil.
 */
public class RomUtils {

    /**
     * "Xiaomi", "Huawei", "vivo" or "OPPO" when Build.MANUFACTURER names one of them (in any
     * case); otherwise Build.MANUFACTURER as it is.
     */
    public static String getSystem() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            return "Xiaomi";
        } else if ("huawei".equalsIgnoreCase(manufacturer)) {
            return "Huawei";
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            return "vivo";
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            return "OPPO";
        }
        return manufacturer;
    }

    /**
     * An int system property read through android.os.SystemProperties, or def when it is missing
     * or cannot be read.
     */
    public static int getSystemPropertyInt(String key, int def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method getInt = c.getMethod("getInt", String.class, int.class);
            return (Integer) getInt.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
