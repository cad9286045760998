/*
 * Rotatable icon button bound to one IconListPreference. Its image is the large icon for the
 * current value, or for an override value when one is set. getPopView builds a popup list of the
 * preference's entries once and caches it. Tapping a row stores that entry, closes the popup
 * through PopupManager, refreshes the icon and notifies the registered listener.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IndicatorButton extends RotateImageView implements android.view.View.OnClickListener {

    /**
     * When non-null, reloadPreference shows this value's icon instead of the stored value's.
     */
    String mOverrideValue;
    CameraPreference.OnPreferenceChangedListener mOnPreferenceChangedListener;
    private View mPopView;
    private IconListPreference mPreference;

    /**
     * Leaves mPreference null, so getPopView and reloadPreference need a preference-backed
     * instance.
     */
    public IndicatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorButton(Context context, IconListPreference pref) {
        super(context);
        mPreference = pref;
        reloadPreference();
    }

    /**
     * Built on the first call only; later calls return the same view, so entries changed
     * afterwards are not reflected. getIconIds must supply at least as many icons as there are
     * entries.
     */
    public View getPopView() {
        if (mPopView == null) {
            View popView = (RotateLayout) RotateLayout.inflate(getContext(),
                    R.layout.list_pref_setting, null);
            LinearLayout panel = (LinearLayout) popView.findViewById(R.id.content_panel);
            TextView tv_title = (TextView) panel.findViewById(R.id.tv_title);
            tv_title.setText(mPreference.getTitle());
            View detail = null;
            int count = 0;
            CharSequence[] entries = mPreference.getEntries();
            for (CharSequence c : entries) {
                detail = LinearLayout.inflate(getContext(), R.layout.list_pref_settings_item, null);
                ((TextView) detail.findViewById(R.id.tv_label)).setText(c);
                ((ImageView) detail.findViewById(R.id.iv_icon))
                        .setImageResource(mPreference.getIconIds()[count]);
                panel.addView(detail);
                // The row's position is its tag; onClick reads it back as the index to store.
                detail.setTag(count++);
                detail.setOnClickListener(this);
            }
            mPopView = popView;
        }
        return mPopView;
    }

    /**
     * Only rows built by getPopView are registered, and each carries an Integer tag.
     */
    @Override
    public void onClick(View v) {
        int i = (Integer) v.getTag();
        mPreference.setValueIndex(i);
        PopupManager.getInstance().dismissPopup();
        reloadPreference();
        if (mOnPreferenceChangedListener != null) {
            mOnPreferenceChangedListener.onSharedPreferenceChanged();
        }
    }

    /**
     * When the preference has large icons, this picks the one at the override value's index, or
     * the stored value's index when there is no override. An override absent from the entries
     * dumps the preference through print and leaves the icon unchanged. Without large icons the
     * single icon is shown.
     */
    public void reloadPreference() {
        int[] largeIcons = mPreference.getLargeIconIds();
        if (largeIcons != null) {
            int index;
            if (mOverrideValue == null) {
                index = mPreference.findIndexOfValue(mPreference.getValue());
            } else {
                index = mPreference.findIndexOfValue(mOverrideValue);
                if (index == -1) {
                    mPreference.print();
                    return;
                }
            }
            Log.e("", "index " + index);
            setImageResource(largeIcons[index]);
        } else {
            setImageResource(mPreference.getSingleIcon());
        }
    }

    public void setOnPreferenceChangedListener(CameraPreference.OnPreferenceChangedListener listener) {
        mOnPreferenceChangedListener = listener;
    }

    public void setPreference(IconListPreference preference) {
    }

    /**
     * Shows value instead of the stored setting; null shows the stored setting again.
     */
    public void overrideSettings(String value) {
        mOverrideValue = value;
        reloadPreference();
    }
}
