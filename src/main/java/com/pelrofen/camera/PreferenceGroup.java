/*
 * Keeps child preferences in the order addChild receives them, exposes them by index, and passes
 * reloadValue on to every child, so one call refreshes the whole tree.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * The settings of one screen, in the order of the XML.
 */
public class PreferenceGroup extends CameraPreference {

    private final ArrayList<CameraPreference> mList = new ArrayList<CameraPreference>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addChild(CameraPreference child) {
        mList.add(child);
    }

    public CameraPreference get(int index) {
        return mList.get(index);
    }

    public int size() {
        return mList.size();
    }

    @Override
    public void reloadValue() {
        // A child that is itself a group repeats this loop over its own children.
        for (CameraPreference pref : mList) {
            pref.reloadValue();
        }
    }
}
