/*
 * Keeps one setting's value in a field that is loaded lazily from the store returned by
 * getSharedPreferences. getValue reads the store once, and setValueIndex updates the field and
 * writes through. reloadValue makes the next getValue read the store again.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

/**
 * A camera setting with a list of entries and their stored values.
 */
public class ListPreference extends CameraPreference {

    private final String mKey;
    private final String mDefaultValue;
    private final CharSequence[] mEntries;
    private final CharSequence[] mEntryValues;
    private String mValue;
    private boolean mLoaded;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreference, 0, 0);
        mKey = a.getString(R.styleable.ListPreference_prefKey);
        mDefaultValue = a.getString(R.styleable.ListPreference_prefDefaultValue);
        mEntries = a.getTextArray(R.styleable.ListPreference_prefEntries);
        mEntryValues = a.getTextArray(R.styleable.ListPreference_prefEntryValues);
        a.recycle();
    }

    public String getKey() {
        return mKey;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    /**
     * Falls back to the prefDefaultValue attribute when the store has no entry for the key.
     */
    public String getValue() {
        if (!mLoaded) {
            mValue = getSharedPreferences().getString(mKey, mDefaultValue);
            mLoaded = true;
        }
        return mValue;
    }

    /**
     * The index must lie within the entry values; the chosen value is cached and saved under the
     * key with apply.
     */
    public void setValueIndex(int index) {
        mValue = mEntryValues[index].toString();
        mLoaded = true;
        getSharedPreferences().edit().putString(mKey, mValue).apply();
    }

    /**
     * Compares by string content and returns -1 when no entry value matches, including for null.
     */
    public int findIndexOfValue(String value) {
        for (int i = 0; i < mEntryValues.length; i++) {
            if (mEntryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void reloadValue() {
        mLoaded = false;
    }

    public void print() {
        Log.v("ListPreference", "key " + mKey + " value " + getValue());
    }
}
