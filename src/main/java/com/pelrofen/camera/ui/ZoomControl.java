/*
 * Wraps a SeekBar as the zoom bar. Camera code sets its range and position through setZoomMax and
 * setZoomIndex, and only moves the user makes by hand reach the registered zoom listener, as the
 * new index.
 */
package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The zoom bar: index 0 to the camera's max zoom.
 */
public class ZoomControl extends SeekBar implements Rotatable, SeekBar.OnSeekBarChangeListener {

    public interface OnZoomChangeListener {
        void onZoomValueChanged(int index);
    }

    private OnZoomChangeListener mListener;
    private boolean mSmoothZoomSupported;

    public ZoomControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is its own seek listener, so onProgressChanged below sees every change to the
        // progress.
        setOnSeekBarChangeListener(this);
    }

    public void setZoomMax(int zoomMax) {
        setMax(zoomMax);
    }

    public void setZoomIndex(int index) {
        setProgress(index);
    }

    public void setSmoothZoomSupported(boolean smoothZoomSupported) {
        mSmoothZoomSupported = smoothZoomSupported;
    }

    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setOrientation(int orientation) {
        // Unlike RotateTextView, the angle is not normalized and the rotation is set again on
        // every call.
        setRotation(-orientation);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code, such as setZoomIndex, arrives with fromUser false and is not
        // passed back to the listener.
        if (fromUser && mListener != null) {
            mListener.onZoomValueChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
