/*
 * Static SDK-level checks that compare Build.VERSION.SDK_INT with platform version codes, plus the
 * name of the storage read permission; no state is kept.
 */
package app.files;

import android.Manifest;
import android.os.Build;

public class AndroidVersion {
    public static boolean isGteAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isGteAndroidS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isGteAndroidTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isLtAndroidQ() {
        return !isGteAndroidQ();
    }
    public static boolean isLtAndroidS() {
        return !isGteAndroidS();
    }
    /**
     * Gives the same permission on every SDK level, with no version check.
     */
    public static String getReadStoragePermission() {
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}
