/*
 * Controls how an activity window draws under the system bars and how the navigation bar is
 * colored, based on a BarStyle and an Axis. enableEdgeToEdge either sets system UI flags or
 * installs an insets listener on the decor view. That listener pads the decor view by the bar and
 * keyboard insets and records the status bar's top inset in the static statusHeight.
 * getStatusBarHeight reuses that cached value and, while it is still 0, fills it from the root
 * insets or the platform resource. getBarColor maps a BarStyle to a color that setNavigationBar
 * applies to both the navigation bar and the decor view background.
 */
package com.pelrofen.actionbar.manager;

import com.pelrofen.camcard.enterprise.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;


public class EdgeToEdgeManager {
    /**
     * 主要是沉浸式底部水平导航栏，三键导航栏或者虚拟按键的样式
     */
    public enum BarStyle {
        WHITE, WHITE_FAFAFA, BLACK, TRANSPARENT, GRAY, GRAY_EFEFF4, GRAY_F2F2F2,BLUE_ACTION_BAR
    }

    public enum Axis {
        DEFAULT, // 默认效果 调整底
        NONE,// 无边距调整
        TOP, // 调整顶和底
        FULL_SCREEN // 沉浸到状态栏
    }
    /**
     * Shared by both insets listeners and getStatusBarHeight; 0 means not yet known, so a measured
     * 0 is looked up again on every getStatusBarHeight call.
     */
    public static int statusHeight;


    /**
     * 开启 Edge To Edge
     * @param window 当前Window
     * @param isAdjustImeHeight 软键盘高度调整
     */
    public static void enableEdgeToEdge(Window window, final Axis axis, final boolean isAdjustImeHeight) {
        // NONE leaves the window untouched; FULL_SCREEN only sets flags that hide the bars and
        // installs no listener, so statusHeight is never updated on that path.
        if (axis == Axis.NONE) {
            return;
        }
        if (axis == Axis.FULL_SCREEN) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            return;
        }

        // On API 35 and above the decor view itself is padded; the listener returns the insets
        // unchanged so child views still receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), new OnApplyWindowInsetsListener() {
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsetsCompat) {
                    Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets imeInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
                    statusHeight = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars()).top;

                    // Bottom padding switches to the keyboard inset only while the keyboard is
                    // visible and isAdjustImeHeight is set; for example, a 48 px bar inset and a
                    // 900 px IME inset give 900.
                    int bottomPadding = insets.bottom;
                    if (windowInsetsCompat.isVisible(WindowInsetsCompat.Type.ime()) && isAdjustImeHeight) {
                        bottomPadding = imeInsets.bottom;
                    }
                    // Only TOP pads the top edge, which keeps content below the status bar;
                    // DEFAULT leaves the top at 0, so content draws under it.
                    if (axis == Axis.TOP) {
                        view.setPadding(insets.left, insets.top, insets.right, bottomPadding);
                    } else {
                        view.setPadding(insets.left, 0, insets.right, bottomPadding);
                    }
                    return windowInsetsCompat;
                }
            });
            // 三星设备特殊处理
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                window.setDecorFitsSystemWindows(false);
            }
        } else {
            // Below API 35 the status bar is made transparent first; TOP stops here, so none of
            // the layout flags or the listener below are applied.
            window.setStatusBarColor(Color.TRANSPARENT);
            if (axis == Axis.TOP) {
                return;
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // These flags let content lay out under the status bar, and the background flag added
            // next is what lets the window draw its bar colors, including the transparent one set
            // above.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Without isAdjustImeHeight no listener is installed on this path, so statusHeight is
            // not set here and the decor view gets no bottom padding.
            if (isAdjustImeHeight) {
                ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), new OnApplyWindowInsetsListener() {
                    @NonNull
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsetsCompat) {
                        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                        Insets imeInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
                        statusHeight = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                        int bottomPadding = insets.bottom;
                        if (windowInsetsCompat.isVisible(WindowInsetsCompat.Type.ime())) {
                            bottomPadding = imeInsets.bottom;
                        }
                        // Only the bottom is padded here; left, right and top stay 0, unlike in
                        // the API 35 listener.
                        view.setPadding(0, 0, 0, bottomPadding);
                        return windowInsetsCompat;
                    }
                });
            }
        }
    }


    /**
     * GRAY maps to plain white, the same as WHITE; the final return runs only if no case matches.
     */
    public static int getBarColor(Context context, BarStyle barStyle) {
        switch (barStyle) {
            case WHITE:
                return Color.WHITE;
            case BLACK:
                return Color.BLACK;
            case TRANSPARENT:
                return Color.TRANSPARENT;
            case GRAY:
                return Color.WHITE;
            case GRAY_EFEFF4:
                return ContextCompat.getColor(context, R.color.color_efeff4);
            case GRAY_F2F2F2:
                return ContextCompat.getColor(context, R.color.color_f2f2f2);
            case WHITE_FAFAFA:
                return ContextCompat.getColor(context, R.color.color_fafafa);
            case BLUE_ACTION_BAR:
                return ContextCompat.getColor(context, R.color.color_actionbar_ccs);
        }
        return Color.WHITE;
    }

    public static int getStatusBarHeight(Window window) {
        // A nonzero cached value, which may have been set by an insets listener, is returned
        // without being read again.
        if (statusHeight == 0) {
            //获取方式1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Root insets are null until the decor view is attached, which yields 0 and falls
                // through to the resource lookup.
                statusHeight = getStatusHeightFromWindow(window);
                if (statusHeight != 0) {
                    return statusHeight;
                }
            }
            //获取方式2
            statusHeight = getStatusHeightFromResource(window.getContext());
        }
        return statusHeight;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static int getStatusHeightFromWindow(Window window) {
        WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
        if (windowInsets != null) {
            // Takes the top of the combined system bars inset rather than the status bars type
            // alone.
            return windowInsets.getInsets(WindowInsets.Type.systemBars()).top;
        }
        return 0;
    }

    @SuppressLint("InternalInsetResource")
    public static int getStatusHeightFromResource(Context context) {
        if (context != null) {
            Resources resources = context.getResources();
            // Looks up the platform's status_bar_height dimension by name; an id of 0 means it was
            // not found, and the method returns 0.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * lightStatusBars = true， 黑色图标浅色背景；lightStatusBars = false， 白色图标深色背景；
     */
    public static void setAppearanceLightStatusBars(Window window, BarStyle barStyle) {
        if (window != null) {
            // Only WHITE, GRAY, GRAY_F2F2F2 and GRAY_EFEFF4 request dark icons; every other style,
            // including WHITE_FAFAFA, gets light icons.
            boolean lightStatusBars = barStyle == BarStyle.WHITE || barStyle == BarStyle.GRAY || barStyle == BarStyle.GRAY_F2F2F2 || barStyle == BarStyle.GRAY_EFEFF4;
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(lightStatusBars);
        }
    }


    /**
     * 初始化 底部导航栏 背景色，底部图标颜色
     * lightNavigationBars = true， 深色图标浅色背景 ； lightNavigationBars = false, 浅色图标深色背景；
     */
    public static void setNavigationBar(Window window, BarStyle barStyle) {
        if (window != null) {
            window.setNavigationBarColor(getBarColor(window.getContext(), barStyle));
            //设置底部Bar的样式，如果背景色亮色用黑色字，背景色深色用白色字
            boolean lightNavigationBars = barStyle == BarStyle.WHITE || barStyle == BarStyle.GRAY || barStyle == BarStyle.WHITE_FAFAFA || barStyle == BarStyle.GRAY_F2F2F2 || barStyle == BarStyle.GRAY_EFEFF4;
            // The set of light styles here also includes WHITE_FAFAFA, unlike in
            // setAppearanceLightStatusBars.
            WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(window, window.getDecorView());
            windowInsetsControllerCompat.setAppearanceLightNavigationBars(lightNavigationBars);
            // The decor view background gets the same color, so any padding an insets listener
            // adds to the decor view shows that color.
            window.getDecorView().setBackgroundColor(getBarColor(window.getContext(), barStyle));
        }
    }
}
