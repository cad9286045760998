/*
 * Detects whether the screen has a display cutout and how tall it is, and switches an activity
 * between laying out into the cutout or away from it. On API 28 and above, getNotchParams reads
 * the cutout from the window insets and stores the results through SPUtils. isNotchScreenAtP reads
 * that flag back, so it reports true only after getNotchParams has run. Manufacturer-specific
 * checks use reflection on vendor classes, a system property or a package-manager feature, and the
 * reflective ones give a no-notch result when the class or method is absent.
 */
package com.pelrofen.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

public class NotchUtil {
    private static String TAG = "NotchUtil";

    /**
     * VIVO特性值 32:刘海屏
     */
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海
    public static final int VIVO_FILLET = 0x00000008;//是否有圆角

    public static final String SP_NOTCH_STATUS_BAR_HEIGHT = "NOTCH_STATUS_BAR_HEIGHT";
    public static final String SP_IS_NOTCH_IN_P = "IS_NOTCH_IN_P";
    public static final String SP_NOTCH_BOTTOM_BAR_HEIGHT = "SP_NOTCH_BOTTOM_BAR_HEIGHT";

    public static int NOTCH_HEIGHT_OPPO_PX = 80;//oppo刘海高度
    public static int NOTCH_HEIGHT_VIVO_DP = 27;//vivo刘海高度


    @TargetApi(Build.VERSION_CODES.P)
    public static void getNotchParams(final Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        // Posted so the code runs after the decor view is attached; before that
        // getRootWindowInsets can return null, and the resulting exception is caught and printed.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                    if (displayCutout != null) {
                        List<Rect> rects = displayCutout.getBoundingRects();
                        // A cutout with no bounding rects is stored as no notch; otherwise the
                        // flag and the top and bottom safe insets, in pixels, are stored.
                        if (rects == null || rects.size() == 0) {
                            SPUtils.put(SP_IS_NOTCH_IN_P, false);
                        } else {
                            SPUtils.put(SP_IS_NOTCH_IN_P, true);
                            SPUtils.put(SP_NOTCH_STATUS_BAR_HEIGHT, displayCutout.getSafeInsetTop());
                            SPUtils.put(SP_NOTCH_BOTTOM_BAR_HEIGHT, displayCutout.getSafeInsetBottom());
                            for (Rect rect : rects) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    public static int getNotchScreenHeight(Context context) {
        // Picks a height by the ROM name from RomUtils; names not listed fall back to the status
        // bar height.
        switch (RomUtils.getSystem()) {
            case "Xiaomi":
                return getStatusBarHeight(context);
            case "Huawei":
                // Takes the second element of the vendor size array, which stays 0 when the vendor
                // class is missing.
                return getNotchSizeAtHuawei(context)[1];
            case "vivo":
                return NOTCH_HEIGHT_OPPO_PX;
            case "OPPO":
                return CameraUtil.dip2px(context, NOTCH_HEIGHT_VIVO_DP);
            default:
                return getStatusBarHeight(context);
        }
    }

    public static boolean isNotchScreen3rd(Context context) {
        switch (RomUtils.getSystem()) {
            case "Xiaomi":
                return hasNotchAtXiaomi(context);
            case "Huawei":
                return hasNotchAtHuawei(context);
            case "vivo":
                return hasNotchAtVivo(context);
            case "OPPO":
                return hasNotchAtOPPO(context);
            default:
                return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static boolean isNotchScreenAtP(Activity activity) {
        // Only the stored flag decides the result, and it is false until getNotchParams has stored
        // a value.
        boolean isNotchScreen = (boolean) SPUtils.get(SP_IS_NOTCH_IN_P, false);
        return (isNotchScreen);

    }

    public static int[] getNotchSizeAtHuawei(Context context) {
        // Stays {0, 0} when the class or method cannot be loaded or invoked, because every
        // exception is swallowed.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // The method is static, so invoke ignores the Class object passed as the receiver.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            // Looks the platform dimension up by name; an id of 0 means it does not exist, and the
            // result stays 0.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean hasNotchAtHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Catches Throwable rather than Exception, so linkage errors while loading the class
            // also yield false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return ret;
    }

    public static boolean hasNotchAtXiaomi(Context context) {
        // A property value of 1 means a notch; a missing property reads as the default 0.
        return RomUtils.getSystemPropertyInt("ro.miui.notch", 0) == 1;
    }

    /**
     * 是否有刘海方法
     */
    public static boolean hasNotchAtOPPO(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The notch is signalled by a ROM-specific system feature name reported through the
        // package manager.
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean hasNotchAtVivo(Context context) {
        boolean isSupport = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            // Passes the notch feature bit (0x20) to the static feature query; any failure leaves
            // the result false.
            isSupport = (boolean) method.invoke(ftFeature, new Object[]{VIVO_NOTCH});
        } catch (Exception e) {
        }
        return isSupport;
    }

    public static void setFullScreenModel(Activity activity) {
        // Applies only when the manufacturer check finds no notch and the platform is API 28 or
        // above.
        if (!isNotchScreen3rd(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            // 延伸刘海区显示
            // Content is laid out under the status bar and the bar is hidden.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Short-edges mode lets the window extend into a cutout on the short screen edges.
            DisplayCutoutUtil.setCutoutMode(windowParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(windowParams);
        }
    }

    //取消全屏
    public static void setNotFullScreenModel(Activity activity) {
        if (!isNotchScreen3rd(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Never mode keeps the window's content out of the cutout area.
            DisplayCutoutUtil.setCutoutMode(windowParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
            window.setAttributes(windowParams);
        }
    }


}
