/*
 * A toggle whose checked changes are offered to a SwitchListener; when the listener returns false,
 * the toggle is put back to its previous state.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * The single/batch capture switch. A change the listener does not take is turned back.
 */
public class Switcher extends ToggleButton implements CompoundButton.OnCheckedChangeListener {

    private SwitchListener mListener;

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwitchListener(SwitchListener listener) {
        mListener = listener;
        setOnCheckedChangeListener(listener == null ? null : this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mListener != null && !mListener.onSwitchChanged(isChecked)) {
            // The callback is detached while the change is reverted, so setChecked does not call
            // onCheckedChanged again and ask the listener about the undo.
            setOnCheckedChangeListener(null);
            setChecked(!isChecked);
            setOnCheckedChangeListener(this);
        }
    }
}
