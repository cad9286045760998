/*
 * Builds a row of indicator buttons from up to three key lists, in list order, for keys the
 * preference group holds as icon list preferences. Buttons and their keys sit in two parallel
 * lists, so a key's index finds its button. Listener, orientation, enabled state, reloads and
 * overridden values are passed on to every button. A tap closes any open popup and shows the
 * tapped button's pop view in a new focusable popup below it, registered with the shared
 * PopupManager.
 */
package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelrofen.camera.CameraPreference;
import com.pelrofen.camera.IconListPreference;
import com.pelrofen.camera.IndicatorButton;
import com.pelrofen.camera.IndicatorListener;
import com.pelrofen.camera.PopupManager;
import com.pelrofen.camera.PreferenceGroup;

import java.util.ArrayList;

/**
 * The bar of setting indicators of the old capture screen: one IndicatorButton for each named key
 * that the preference group holds as an IconListPreference. Tapping a button opens its list in a
 * popup.
 */
public class IndicatorControlContainer extends LinearLayout implements Rotatable, View.OnClickListener {

    private PreferenceGroup mPreferenceGroup;
    private IndicatorListener mListener;
    private PopupWindow mPopup;
    /**
     * Parallel to mKeys: the button at index i shows the preference for the key at index i.
     */
    private final ArrayList<IndicatorButton> mButtons = new ArrayList<IndicatorButton>();
    private final ArrayList<String> mKeys = new ArrayList<String>();

    public IndicatorControlContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Everything is rebuilt from scratch, since the old views, buttons and keys are dropped first,
     * so calling this again never duplicates buttons.
     */
    public void initialize(Context context, PreferenceGroup group, boolean zoomSupported,
                           String[] firstKeys, String[] secondKeys, String[] otherKeys) {
        mPreferenceGroup = group;
        removeAllViews();
        mButtons.clear();
        mKeys.clear();
        addButtons(context, firstKeys);
        addButtons(context, secondKeys);
        addButtons(context, otherKeys);
    }

    private void addButtons(Context context, String[] keys) {
        // A null key list is skipped, and with no group no button can be made.
        if (keys == null || mPreferenceGroup == null) {
            return;
        }
        for (String key : keys) {
            IconListPreference pref = findPreference(key);
            // A key that is absent from the group, or bound to another kind of preference, gets no
            // button and no entry in mKeys.
            if (pref == null) {
                continue;
            }
            IndicatorButton button = new IndicatorButton(context, pref);
            button.setOnClickListener(this);
            // A listener set before initialize is given to each new button here; one set later
            // reaches the buttons through setListener.
            if (mListener != null) {
                button.setOnPreferenceChangedListener(mListener);
            }
            addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mButtons.add(button);
            mKeys.add(key);
        }
    }

    private IconListPreference findPreference(String key) {
        for (int i = 0; i < mPreferenceGroup.size(); i++) {
            CameraPreference pref = mPreferenceGroup.get(i);
            // Only the group's direct children are searched, and the first match wins.
            if (pref instanceof IconListPreference && key.equals(((IconListPreference) pref).getKey())) {
                return (IconListPreference) pref;
            }
        }
        return null;
    }

    public void setListener(IndicatorListener listener) {
        mListener = listener;
        for (IndicatorButton button : mButtons) {
            button.setOnPreferenceChangedListener(listener);
        }
    }

    /**
     * Pairs of key and value; a null value shows the stored setting again.
     */
    public void overrideSettings(String... keyValues) {
        // Example: ("k1", "v1", "k2") handles only the first pair; a trailing key with no value is
        // ignored.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            int index = mKeys.indexOf(keyValues[i]);
            // A key that has no button is skipped.
            if (index != -1) {
                mButtons.get(index).overrideSettings(keyValues[i + 1]);
            }
        }
    }

    public void reloadPreferences() {
        // The group reloads first, so each button's reloadPreference runs after the stored values
        // are refreshed.
        if (mPreferenceGroup != null) {
            mPreferenceGroup.reloadValue();
        }
        for (IndicatorButton button : mButtons) {
            button.reloadPreference();
        }
    }

    /**
     * Returns true when a popup was open and is now dismissed.
     */
    public boolean dismissSettingPopup() {
        // Only a popup opened by this container and still showing counts; it is closed through
        // PopupManager, which also clears its own reference.
        if (mPopup != null && mPopup.isShowing()) {
            PopupManager.getInstance().dismissPopup();
            mPopup = null;
            return true;
        }
        return false;
    }

    @Override
    public void setOrientation(int orientation) {
        // Only the buttons are turned; the container keeps its own rotation.
        for (IndicatorButton button : mButtons) {
            button.setOrientation(orientation);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (IndicatorButton button : mButtons) {
            button.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        // At most one popup is open at a time: any earlier one is closed before the new one is
        // built.
        dismissSettingPopup();
        View popView = ((IndicatorButton) v).getPopView();
        // A view can have only one parent, so the pop view is detached from any earlier parent
        // before the new popup takes it.
        if (popView.getParent() != null) {
            ((ViewGroup) popView.getParent()).removeView(popView);
        }
        // The last argument makes the popup focusable.
        mPopup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Registered with PopupManager before it is shown, so PopupManager can dismiss it.
        PopupManager.getInstance().setPopup(mPopup);
        mPopup.showAsDropDown(v);
    }
}
