/*
 * Shows a confirm dialog whose title and description are kept in the fragment arguments, while
 * button texts, colors, description style and single-button mode are plain fields set through
 * setters. newInstance stores the two strings. The setters must run before the view is created,
 * because onViewCreated reads every value once to fill the inflated layout, and onStart then sizes
 * the window. The negative button only dismisses, the positive button hands the fragment to
 * OnPositiveClickListener, and showCommitAllowingStateLoss attaches the fragment under TAG.
 */
package com.pelrofen.widget;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camera.R;

import app.util2.ToastUtils;

public class AlertDialogFragment extends DialogFragment {
    public static final String TAG = "dialog_alert_fragment";
    private String title;
    private String description;
    private int titleTypefaceStyle = Typeface.NORMAL;
    /**
     * Holds a color resource ID, not an ARGB value; onViewCreated resolves it with
     * ContextCompat.getColor.
     */
    private int descriptionColor = R.color.color_212121;
    private int descriptionGravity = Gravity.CENTER;
    /**
     * Measured in sp, the unit TextView.setTextSize(float) uses.
     */
    private float descriptionSize = 18;
    private String negativeText;
    private String positiveText;
    private OnPositiveClickListener positiveListener;
    /**
     * Also a color resource ID, resolved the same way as descriptionColor.
     */
    private int positiveColor = com.pelrofen.camcard.enterprise.R.color.color_theme;
    /**
     * When true the negative button is hidden, leaving only the positive one.
     */
    private boolean single = false;

    /**
     * Only title and description go into the arguments, so they are the only values restored when
     * the system recreates the fragment; every setter value returns to its field default then.
     */
    public static AlertDialogFragment newInstance(String title, String description) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.pelrofen.camcard.enterprise.R.layout.dialog_alert_new_style_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // The width is the screen width less the pixel value ToastUtils.dp2px gives for
                // 48, which leaves a margin around the dialog; the height follows the content.
                params.width = DisplayUtils.getScreenWidth(getDialog().getContext()) - ToastUtils.dp2px(48.0F);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                // Clearing the window background leaves only the inflated layout's own background
                // visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Title and description are read here, so they come from the arguments each time the view
        // is built.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            description = getArguments().getString("description");
        }

        TextView tvTitle = view.findViewById(com.pelrofen.camcard.enterprise.R.id.tv_title);
        tvTitle.setText(title);
        // An empty or null title hides the title view entirely.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        // Keeps the layout's typeface and applies only the style, e.g. Typeface.BOLD.
        tvTitle.setTypeface(tvTitle.getTypeface(), titleTypefaceStyle);
        TextView tvDescription = view.findViewById(com.pelrofen.camcard.enterprise.R.id.tv_description);
        tvDescription.setText(description);
        // Without an attached activity the resource ID is not resolved and the layout's color
        // stays.
        if (getActivity() != null) {
            tvDescription.setTextColor(ContextCompat.getColor(getActivity(), descriptionColor));
        }
        tvDescription.setGravity(descriptionGravity);
        tvDescription.setTextSize(descriptionSize);
        Button negative = view.findViewById(com.pelrofen.camcard.enterprise.R.id.bt_negative);
        // An empty or null text keeps the button label from the layout.
        if (!TextUtils.isEmpty(negativeText)) {
            negative.setText(negativeText);
        }
        negative.setOnClickListener(v -> dismiss());
        Button positive = view.findViewById(com.pelrofen.camcard.enterprise.R.id.bt_positive);
        if (!TextUtils.isEmpty(positiveText)) {
            positive.setText(positiveText);
        }
        if (getActivity() != null) {
            positive.setTextColor(ContextCompat.getColor(getActivity(), positiveColor));
        }
        // The click does not dismiss; the listener must call dismiss on the fragment it receives
        // if the dialog should close.
        positive.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onPositive(AlertDialogFragment.this);
            }
        });
        if (single) {
            negative.setVisibility(View.GONE);
        }
    }

    /**
     * These setters only store values; nothing updates the views afterwards, so they take effect
     * only when called before onViewCreated.
     */
    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public void setDescriptionGravity(int descriptionGravity) {
        this.descriptionGravity = descriptionGravity;
    }

    public void setDescriptionSize(float descriptionSize) {
        this.descriptionSize = descriptionSize;

    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setOnNegativeClickListener(OnNegativeClickListener listener) {

    }

    public void setOnPositiveClickListener(OnPositiveClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setPositiveColor(int positiveColor) {
        this.positiveColor = positiveColor;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public void setTitleTypefaceStyle(int style) {
        this.titleTypefaceStyle = style;
    }

    /**
     * Adds the dialog under TAG and commits even after the host has saved its state, where
     * commit() would throw; a commit made then can be lost if the activity is restored.
     */
    public void showCommitAllowingStateLoss(@NonNull FragmentManager manager) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, TAG);
        transaction.commitAllowingStateLoss();
    }

    public interface OnNegativeClickListener {

    }

    public interface OnPositiveClickListener {
        void onPositive(AlertDialogFragment fragment);
    }
}
