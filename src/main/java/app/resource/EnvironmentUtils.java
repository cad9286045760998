/*
 * Static helpers that query the device environment: they copy text to the clipboard, check whether
 * the com.android.vending package is installed, and check for an active network that is available.
 * A missing system service or a failed clipboard or package lookup is reported as false, and
 * outcomes and errors go to the logger.
 */
package app.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.ClipboardManager;

import com.pelrofen.log4a.Logger;

public class EnvironmentUtils {

    /**
     * Returns true only when the clipboard service exists and setText completes; any exception
     * from setText is logged and gives false.
     */
    public static boolean copyStringToClipBoard(Context context, String strCopy) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            try {
                clipboard.setText(strCopy);

                return true;
            } catch (Exception e) {
                Logger.LOGE("EnviromentUtils", "go2CopyLink Exception ", e);
                return false;
            }

        } else {
            return false;
        }
    }

    public static boolean isGooglePlayStoreAvailable(Context context) {
        boolean isGooglePlayAvailable = false;

        if (context != null) {
            try {
                // The PackageInfoFlags overload exists from TIRAMISU on, and older releases take
                // plain int flags. Either call throws NameNotFoundException when the package is
                // absent, which skips the assignment of true below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.getPackageManager().getPackageInfo("com.android.vending", PackageManager.PackageInfoFlags.of(0L));
                } else {
                    context.getPackageManager().getPackageInfo("com.android.vending", 0);
                }
                isGooglePlayAvailable = true;
            } catch (PackageManager.NameNotFoundException e) {
                // Play Store is not installed
            } catch (RuntimeException e) {
                Logger.LOGE("EnviromentUtils", "RuntimeException", e);
            }
        }

        Logger.LOGD("EnviromentUtils", "isGooglePlayStoreAvailable = " + isGooglePlayAvailable);

        return isGooglePlayAvailable;
    }

    /**
     * Looks only at the active network. It returns false for a null context, a missing
     * ConnectivityManager or no active network, and otherwise returns NetworkInfo.isAvailable().
     * Logging happens only when an active network exists.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    boolean isAvailable = networkInfo.isAvailable();
                    Logger.LOGI("EnviromentUtils", "isNetworkAvailable = " + isAvailable);

                    return isAvailable;
                }
            }
        }

        return false;
    }
}
