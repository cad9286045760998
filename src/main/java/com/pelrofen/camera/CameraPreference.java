/*
 * An abstract base for a camera settings entry. It reads its label from the CameraPreference
 * styleable attributes when constructed, and fetches the shared preferences store from
 * CameraSetting on first use.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public abstract class CameraPreference {

    private final String mTitle;
    private final Context mContext;
    private SharedPreferences mSharedPreferences;

    public CameraPreference(Context context, AttributeSet attrs) {
        mContext = context;
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.CameraPreference, 0, 0);
        mTitle = array.getString(R.styleable.CameraPreference_label);
        // A TypedArray must be recycled once read, so it is released right after the label is
        // taken.
        array.recycle();
    }

    public abstract void reloadValue();

    public SharedPreferences getSharedPreferences() {
		// The first call fetches the store; later calls reuse the cached instance.
		if (null == mSharedPreferences) {
			mSharedPreferences = CameraSetting.getPreference(mContext);
		}
        return mSharedPreferences;
    }

    public String getTitle() {
        return mTitle;
    }

    public interface OnPreferenceChangedListener {
        public void onSharedPreferenceChanged();
    }
}
