/*
 * Stand-in for the pull-to-refresh view library's helper (com.handmark.pulltorefresh.library),
 * which can't be had here: runs an action on the view's next animation frame.
 */
package com.handmark.pulltorefresh.library.internal;

import android.view.View;

public class ViewCompat {
    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
