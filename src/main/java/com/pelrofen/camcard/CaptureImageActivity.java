/*
 * Runs a camera screen that hosts a single CaptureImageFragment in the extra content panel and
 * makes it the inherited camera action. The settings button runs the parent's handling first, then
 * lets the fragment show its options anchored on the clicked view.
 */
package com.pelrofen.camcard;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.pelrofen.camcard.enterprise.fragments.CaptureImageFragment;
import com.pelrofen.camera.CameraActivity;
import com.pelrofen.camera.R;

public class CaptureImageActivity extends CameraActivity {
    CaptureImageFragment captureFragment;
    private int pendingIndex = 0;
    private boolean isSaved = false;

    @Override
    public void onClickSetting(View v) {
        super.onClickSetting(v);
        if (captureFragment != null) {
            captureFragment.showMoreOptions(v);
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // A new fragment is created and committed on every onCreate, including recreation of the
        // activity.
        captureFragment = CaptureImageFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.extra_content_panel, captureFragment).commit();
        mCameraAction = captureFragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
