/*
 * When buildDrawer was called before onPostCreate, moves the decor view's first child into a plain
 * DrawerLayout and adds left and right drawer views inflated from layout ids, with optional fixed
 * widths. Drawer margins depend on whether the status bar and navigation bar heights match, both
 * read from internal dimens by reflection. wrapDialog sizes the window by orientation and is
 * re-run after configuration changes once used.
 */
package com.pelrofen.actionbar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;

public class DrawerParentActivity extends AppCompatActivity {
    private DrawerLayout mDrawer;

    /**
     * -1 means no drawer on that side; if both stay -1, onPostCreate changes nothing.
     */
    private int mLeftDrawerLayoutId = -1;
    private int mRightDrawerLayoutId = -1;

    /**
     * Positive values set fixed drawer widths in pixels; otherwise drawers keep WRAP_CONTENT.
     */
    private int mLeftWidth = -1;
    private int mRightWidth = -1;

    boolean needWrapDialog = false;

    /**
     * 获取虚拟按键的高度
     *
     * @return
     */
    private int getNavigationBarHeight() {
        int statusH = -1;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c
                        .getField("navigation_bar_height_landscape");
                int id = Integer.parseInt(field.get(obj).toString());
                statusH = getResources().getDimensionPixelSize(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (statusH == -1) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("navigation_bar_height");
                int id = Integer.parseInt(field.get(obj).toString());
                statusH = getResources().getDimensionPixelSize(id);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusH;
    }

    /**
     * 获取状态栏高度
     *
     * @return
     */
    private int getStatusBarHeight() {
        int statusH = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int id = Integer.parseInt(field.get(obj).toString());
            statusH = getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusH;
    }

    /**
     * leftSlideViewId means left slide view layout id, rightSlideViewId means right slide view layout id
     *
     * @param leftSlideViewId
     * @param rightSlideViewId
     * @return
     */
    public DrawerLayout buildDrawer(int leftSlideViewId, int rightSlideViewId) {
        // Only records ids and creates the DrawerLayout; reparenting happens in onPostCreate, so
        // this must be called before it.
        mLeftDrawerLayoutId = leftSlideViewId;
        mRightDrawerLayoutId = rightSlideViewId;
        mDrawer = new DrawerLayout(this);
        return mDrawer;
    }

    /**
     * Re-wraps the dialog window after a configuration change if it was wrapped before.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (needWrapDialog) {
            wrapDialog(getWindow());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mLeftDrawerLayoutId == -1 && mRightDrawerLayoutId == -1) {
            return;
        }
        // get the root view of the activity (has no title bar)
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        // get the inner view of the root view
        ViewGroup inner = (ViewGroup) root.getChildAt(0);
        // remove from the root
        root.removeView(inner);
        ViewGroup drawer = mDrawer;
        int statusBar = getStatusBarHeight();
        // True when the heights are equal; the drawers then get no top margin, otherwise they
        // start below the status bar, e.g. 63 vs 126 px gives topMargin 63.
        boolean toolbarNavigation = statusBar == getNavigationBarHeight();

        // Content goes in before the drawers, which are added right first, then left.
        drawer.addView(inner);
        if (mRightDrawerLayoutId != -1) {
            DrawerLayout.LayoutParams p = new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (toolbarNavigation) {
                p.topMargin = 0;
            } else {
                p.topMargin = statusBar;
            }

            View slideView = View.inflate(this, mRightDrawerLayoutId, null);

            p.gravity = Gravity.RIGHT;
            // With a fixed right width the bottom margin offsets the top one, e.g. top 63 gives
            // bottom -63; without it bottomMargin stays 0.
            if (mRightWidth > 0) {
                p.width = mRightWidth;
                p.bottomMargin = -p.topMargin;
            }
            slideView.setLayoutParams(p);
            drawer.addView(slideView);
        }
        if (mLeftDrawerLayoutId != -1) {
            DrawerLayout.LayoutParams p = new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The left drawer gets bottomMargin -statusBar whenever the heights differ, whether or
            // not a width is set.
            if (toolbarNavigation) {
                p.topMargin = 0;
            } else {
                p.topMargin = statusBar;
                p.bottomMargin = -statusBar;
            }
            View slideView = View.inflate(this, mLeftDrawerLayoutId, null);
            p.gravity = Gravity.LEFT;
            if (mLeftWidth > 0) {
                p.width = mLeftWidth;
            }
            slideView.setLayoutParams(p);
            drawer.addView(slideView);

        }
        root.addView(drawer);
    }

    /**
     * Must be called before onPostCreate to take effect.
     */
    public void setLeftWidth(int leftWidth) {
        mLeftWidth = leftWidth;
    }

    public void setRightWidth(int rightWidth) {
        mRightWidth = rightWidth;
    }

    /**
     * Wrap dialog according to orientation
     *
     * @param window
     */
    public void wrapDialog(Window window) {
        // Landscape gives half the display width, portrait the full width, and any other
        // orientation leaves width -1; height is always -1, the value of MATCH_PARENT.
        needWrapDialog = true;
        final int orientation = this.getResources().getConfiguration().orientation;
        int winWidth = -1;
        int height = -1;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = -1;
            winWidth = window.getWindowManager().getDefaultDisplay().getWidth() / 2;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            winWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = winWidth;
        lp.alpha = 1.0f; // 设置本身透明度
        lp.dimAmount = 0.5f; // 设置黑暗度
        lp.height = height;
        window.setAttributes(lp);
    }
}
