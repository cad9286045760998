/*
 * Locks an activity to landscape on tablets and portrait on phones, based on the
 * R.bool.config_is_tablet resource.
 */
package com.pelrofen.actionbar;

import com.pelrofen.camcard.enterprise.R;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;


public class OrientationUtils {
    /**
     * 1: is tablets
     * 0: is phone
     * -1: unknown
     */
    private static int tabletFlag = -1;

    /**
     * The answer is cached in the static flag on the first call, so later contexts with other
     * configurations get the same result.
     */
    public static boolean isTabletDevice(Context context) {
        if (tabletFlag == -1) {
            if (context.getResources().getBoolean(R.bool.config_is_tablet)) {
                tabletFlag = 1;
            } else {
                tabletFlag = 0;
            }
        }
        return tabletFlag == 1;
    }

    public static void setOrientation(Activity activity) {
        activity.setRequestedOrientation(isTabletDevice(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
