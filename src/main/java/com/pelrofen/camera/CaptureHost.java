package com.pelrofen.camera;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * What the old capture screen offers to the code that handles its pictures and preview frames.
 */
public interface CaptureHost {
    void resumePreview();

    void launchActivity(Intent intent, boolean finishSelf);

    void setResultAndFinish(Intent intent, int requestCode);

    Context getContext();

    void stopPreviewCallback();

    void runDelayed(long delayMillis);

    void addOverlayView(View view, ViewGroup.LayoutParams params);

    void removeView(View view);
}
