/*
 * Shows one icon for an icon list preference. On each tap it moves the preference to its next
 * value, wrapping back to the first, then refreshes the icon and notifies the listener.
 * reloadPreference shows the large icon of the current value, or the single icon when the
 * preference has no large icons.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Steps through an IconListPreference's values, one per tap, showing each value's large icon.
 */
public class SwitchIndicatorButton extends RotateImageView implements View.OnClickListener {

    private final IconListPreference mPreference;
    private CameraPreference.OnPreferenceChangedListener mListener;

    public SwitchIndicatorButton(Context context, IconListPreference preference) {
        super(context);
        mPreference = preference;
        setScaleType(ImageView.ScaleType.CENTER);
        setClickable(true);
        setOnClickListener(this);
        reloadPreference();
    }

    public void setOnPreferenceChangedListener(CameraPreference.OnPreferenceChangedListener listener) {
        mListener = listener;
    }

    public String getPreferenceKey() {
        return mPreference.getKey();
    }

    @Override
    public void onClick(View v) {
        int index = mPreference.findIndexOfValue(mPreference.getValue());
        // Example: with three values and the current index at 2, (2 + 1) % 3 = 0 wraps to the
        // first value; an unknown value gives index -1 and moves to index 0.
        mPreference.setValueIndex((index + 1) % mPreference.getEntryValues().length);
        reloadPreference();
        if (mListener != null) {
            mListener.onSharedPreferenceChanged();
        }
    }

    public void reloadPreference() {
        int[] largeIconIds = mPreference.getLargeIconIds();
        if (largeIconIds == null) {
            setImageResource(mPreference.getSingleIcon());
            return;
        }
        int index = mPreference.findIndexOfValue(mPreference.getValue());
        // An index of -1 falls back to the first large icon.
        setImageResource(largeIconIds[Math.max(index, 0)]);
    }
}
