package com.pelrofen.camera;

/**
 * Events of the indicator bar: a setting changed, or "restore defaults" was chosen.
 */
public interface IndicatorListener extends CameraPreference.OnPreferenceChangedListener {
    void onRestorePreferencesClicked();
}
