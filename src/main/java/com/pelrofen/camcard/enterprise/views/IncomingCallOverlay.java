/*
 * Shows a caller card in its own window at the top of the screen through WindowManager. show
 * inflates a new view and adds it, update rewrites the texts of the view already shown, and
 * dismiss removes it. A non-null view field is what marks the card as on screen.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.database.entity.InComingCall;

/**
 * The caller card shown over the phone's call screen while a call lasts: name, company and title
 * of the card found for the calling number. CallStateForegroundService shows, updates and
 * dismisses it.
 */
public class IncomingCallOverlay {

    private final Context context;
    private final WindowManager windowManager;
    private View view;

    public IncomingCallOverlay(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public boolean isShowing() {
        return view != null;
    }

    public void show(String phone, InComingCall call) {
        view = LayoutInflater.from(context).inflate(R.layout.view_incoming_call_overlay, null);
        view.findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
        bind(phone, call);
        // FLAG_NOT_FOCUSABLE leaves key input and focus with the call screen underneath.
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(view, params);
    }

    /**
     * Must follow show, because bind reads its text views from view.
     */
    public void update(String phone, InComingCall call) {
        bind(phone, call);
    }

    public void dismiss() {
        if (view != null) {
            // Clearing view makes isShowing false and turns a second dismiss into a no-op.
            windowManager.removeView(view);
            view = null;
        }
    }

    private void bind(String phone, InComingCall call) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(call.getName());
        ((TextView) view.findViewById(R.id.tv_company)).setText(call.getCompany());
        ((TextView) view.findViewById(R.id.tv_title)).setText(call.getTitle());
        ((TextView) view.findViewById(R.id.tv_phone)).setText(phone);
    }
}
