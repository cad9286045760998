/*
 * Contract for one capture mode hosted by CameraActivity, which also receives preference-change
 * callbacks. The mode is initialised with the activity, a parent view and a start listener, then
 * follows the activity's resume and pause. It also handles orientation, focus points and preview
 * restarts, and picks picture and video sizes from a camera's size lists.
 */
package com.pelrofen.camera;

import android.hardware.Camera;
import android.view.ViewGroup;

import java.util.List;

public interface CameraModule extends CameraPreference.OnPreferenceChangedListener {
    public void init(CameraActivity activity, ViewGroup parent, CameraStartListener listener);

    public void onResumeAfterSuper();

    public void onPauseAfterSuper();

    public void onOrientationChanged(int orientation);

    public void setShutterBtnVisibility(boolean visibility);

    public boolean isShutterSoundClosedSupported();

    public void resumePreview(boolean beforeInit);

    public void setFocusPoint(int x, int y, int state);

    public Camera.Size getPreferedPictureSize(List<Camera.Size> sizes);

	public Camera.Size getPreferedVideoSize(List<Camera.Size> sizes, int extensionWidth, int extensionHeight);
}
