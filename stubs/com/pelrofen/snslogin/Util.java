/*
 * Stand-in for the sign-in library's log helper (com.pelrofen.snslogin.Util), which isn't in the
 * tree: debug and error lines go to the platform log under the caller's tag.
 */
package com.pelrofen.snslogin;

import android.util.Log;

public class Util {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }
}
