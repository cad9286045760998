/*
 * Passes layout passes from a view to one listener. The very first layout is always delivered, and
 * later ones only when the bounds changed. The first-time flag is cleared only while a listener is
 * set, so a listener attached late still receives the next layout.
 */
package com.pelrofen.camera;

import android.view.View;

public class LayoutChangeHelper implements LayoutChangeNotifier{
    private android.view.View mView;
    private boolean mFirstTimeLayout;

    private Listener mListener;

    public LayoutChangeHelper(View layout) {
        mView = layout;
        mFirstTimeLayout = true;
    }
 
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mListener != null) {
            if (mFirstTimeLayout || changed) {
                mFirstTimeLayout = false;
                mListener.onLayoutChange(mView, l, t, r, b);
            }
        }
    }

    @Override
    public void setOnLayoutChangeListener(Listener listener) {
        mListener = listener;
    }
}
