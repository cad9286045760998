/*
 * Shows a view the caller supplies in its own application panel window, centred and sized to its
 * content, until cancel removes it. The caller must assign view before calling show. mShown
 * records which view is currently added, so a repeated show of the same view adds nothing and a
 * new view replaces the old one.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A hint that stays on screen (unlike a Toast) until cancel is called. The caller sets view,
 * inflated from on_screen_hint.
 */
public class OnScreenHint {

    /**
     * Set directly by the caller; show throws while it is still null.
     */
    View view;
    private View mShown;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

    public OnScreenHint(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Together these flags make the hint neither focusable nor touchable, so key and touch
        // input go to the windows beneath it.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        mParams.gravity = Gravity.CENTER;
    }

    public void show() {
        if (view == null) {
            throw new RuntimeException("setView must have been called");
        }
        if (mShown == view) {
            return;
        }
        cancel();
        mWindowManager.addView(view, mParams);
        mShown = view;
    }

    public void cancel() {
        if (mShown != null) {
            // Only a view that still has a parent is passed to removeView, so the window manager
            // is never asked to drop a view it no longer holds.
            if (mShown.getParent() != null) {
                mWindowManager.removeView(mShown);
            }
            mShown = null;
        }
    }
}
