/*
 * Stand-in for WeChat's old Android SDK (com.tencent.mm.sdk), which can't be had here: the SDK's
 * log, written to android.util.Log at or above the level set.
 */
package com.tencent.mm.sdk.platformtools;

public final class Log {
    /** 0 verbose, 1 debug, 2 info, 3 warn, 4 error, 5 assert, 6 none. */
    private static int level = 6;

    private Log() {
    }

    public static void setLevel(int newLevel, boolean jni) {
        level = newLevel;
    }

    public static void d(String tag, String msg) {
        if (level <= 1) {
            android.util.Log.d(tag, msg);
        }
    }
}
