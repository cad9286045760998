package com.pelrofen.camera;

import android.app.Activity;

/**
 * Lives from the first (or a resumed) preview until onPause of the old capture screen, which
 * releases it.
 */
public class CaptureOverlay {

    private Activity mActivity;

    public CaptureOverlay(Activity activity) {
        mActivity = activity;
    }

    public void release() {
        mActivity = null;
    }
}
