/*
 * Sets how a window's layout treats the display cutout by writing the given mode into its layout
 * parameters.
 */
package com.pelrofen.camera;

import android.view.WindowManager;

/**
 * @Desc 设置刘海屏模式
 */
public abstract class DisplayCutoutUtil {

    /**
     * 设置刘海模式
     */
    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
