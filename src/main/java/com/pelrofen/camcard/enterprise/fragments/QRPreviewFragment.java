/*
 * Decodes QR codes from camera preview frames and passes each decoded string to the host activity,
 * finishing the activity when the host accepts it. The host must be both a CameraActivity, for
 * resuming the preview, and a BcrCaptureActivity, for mode switching and code handling. Arguments
 * read in onCreate decide whether codes go to checkScanner or handlerQRLink and whether the
 * my-code and scan-card controls are shown. The preview is resumed when the fragment's activity is
 * created and again after any frame that does not end the activity.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.files.EventTracker;

import com.pelrofen.camcard.BcrCaptureActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.views.ViewfinderView;
import com.pelrofen.camcard.qrexchange.QRExchangeActivity;
import com.pelrofen.camera.CameraAction;
import com.pelrofen.camera.CameraActivity;
import com.pelrofen.camera.PreviewFrameLayout;
import com.pelrofen.nativelib.QREngine;

public class QRPreviewFragment extends Fragment implements CameraAction, View.OnClickListener {

    ViewfinderView viewfinderView;
    View myCodeButton;
    private Bundle mArguments;
    private boolean jumpToScanner = false;
    private boolean showQrAction = false;
    private TextView scanCardText;

    public static QRPreviewFragment newInstance() {
        QRPreviewFragment fragment = new QRPreviewFragment();
        return fragment;
    }

    @Override
    public void setControlPanelGone() {
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (getActivity() != null) {
            ((CameraActivity) getActivity()).getCameraModule().resumePreview(true);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_show_mycode) {
            EventTracker.trackEvent(getActivity(), "BcrCaptureActivity", "click_my_qr", "", 0, 6007);
            startActivity(new Intent(getActivity(), QRExchangeActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Arguments must be supplied by the caller; newInstance sets none, so getArguments would
        // return null here.
        mArguments = getArguments();
        jumpToScanner = mArguments.getBoolean("jump_to_scanner", false);
        showQrAction = mArguments.getBoolean("EXTRA_SHOW_QR_ACTION", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_qr_preview, group, false);
        scanCardText = view.findViewById(R.id.tv_scan_card);
        viewfinderView = view.findViewById(R.id.animation_view);
        myCodeButton = view.findViewById(R.id.btn_show_mycode);
        myCodeButton.setOnClickListener(this);
        // The "show_switch" argument controls whether the scan-card text appears; tapping it calls
        // switchMode(false) on the host.
        scanCardText.setVisibility(mArguments.getBoolean("show_switch", false) ? View.VISIBLE : View.GONE);
        scanCardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BcrCaptureActivity)getActivity()).switchMode(false);
            }
        });
        if (showQrAction) {
            EventTracker.trackEvent(getActivity(), "BcrCaptureActivity", "show_my_qr", "", 0, 6008);
            myCodeButton.setVisibility(View.VISIBLE);
        } else {
            myCodeButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean onTaken(final byte[] data, final int width, final int height) {
        return true;
    }

    /**
     * Cleared after the first frame whose viewfinder parent is a PreviewFrameLayout, so the aspect
     * ratio is set only once.
     */
    boolean aspectRatioPending = true;

    @Override
    public void onPreviewFrame(final byte[] data, final int w, final int h) {
        if (aspectRatioPending && viewfinderView != null) {
            ViewParent parent = viewfinderView.getParent();
            if (parent instanceof PreviewFrameLayout) {
                ((PreviewFrameLayout)parent).setAspectRatio((double) w / h);
                aspectRatioPending = false;
            }
        }

        // A null result means no code was found in this frame.
        String uuid = QREngine.decode(data, w, h);
        // in scanner mode a rejected code does not resume the preview
        boolean resume = false;
        if (uuid != null) {
            Log.d("QRPreviewFragment", "QREngine " + uuid);
            // Scanner mode hands the code to checkScanner; otherwise handlerQRLink gets it, and a
            // true result from either finishes the activity and returns without resuming the
            // preview.
            if (jumpToScanner) {
                if (getActivity() != null && ((BcrCaptureActivity) getActivity()).checkScanner(uuid, true)) {
                    getActivity().finish();
                    return;
                }
            } else {
                if (getActivity() != null && ((BcrCaptureActivity) getActivity()).handlerQRLink(uuid, true)) {
                    getActivity().finish();
                    return;
                }
                resume = true;
            }
        } else {
            resume = true;
        }
        // The null check covers frames that arrive after the fragment is detached from its
        // activity.
        if (getActivity() != null && resume) {
            ((CameraActivity) getActivity()).getCameraModule().resumePreview(true);
        }
    }
}
