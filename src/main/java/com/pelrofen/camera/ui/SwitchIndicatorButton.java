/*
 * Shows a switch preference as a tappable icon that steps through the preference's entry values,
 * one per click, and displays the large icon of the current value. The constructor logs each entry
 * value, makes the view its own click listener, then calls reloadPreference to match the index and
 * icon to the stored value. A click advances the index, stores it, notifies the listener, and
 * reloads. No popup is used.
 */
package com.pelrofen.camera.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.camera.SwitchPreference;

public class SwitchIndicatorButton extends IndicatorButtonInterface implements View.OnClickListener {

    private SwitchPreference mPreference;
    private IndicatorButton.Listener mListener;
    private int mCurrentValueIndex = 0;
    private int mValueSize = 0;
    
    public SwitchIndicatorButton(Context context, SwitchPreference preference) {
        super(context);
        this.mPreference = preference;
        mValueSize = preference.getEntryValues().length;
        CharSequence[] entryValues = preference.getEntryValues();
        for (CharSequence val:entryValues) {
            Log.e("", preference.getKey()+"\t"+val);
        }
        this.setScaleType(ImageView.ScaleType.CENTER);
        this.setClickable(true);
        this.setOnClickListener(this);
        // Initialize the UI.
        reloadPreference();
    }

    /**
     * Must be set before the first click, because onClick calls the listener without a null check.
     */
    public void setSettingChangedListener(IndicatorButton.Listener listener) {
        mListener = listener;
    }

    @Override
    public AbstractSettingPopup getPopupWindow() {
        // Returns null because this button switches values in place and has no popup.
        return null;
    }

    @Override
    public void onClick(View v) {
        // Wraps to the first value after the last one: with 3 values, index 2 becomes (2+1)%3 = 0.
        mCurrentValueIndex = (mCurrentValueIndex+1)%mValueSize;
        mPreference.setValueIndex(mCurrentValueIndex);
        mListener.onSettingChanged();
        reloadPreference();
    }

    @Override
    protected void initializePopup() {

    }

    @Override
    public boolean dismissPopup() {
        return false;
    }

    @Override
    public void overrideSettings(String... keyvalues) {

    }

    @Override
    public void reloadPreference() {
        int[] largeIconIds = mPreference.getLargeIconIds();
        String colorEffectStr = mPreference.getValue();
        // The index is taken from the stored value rather than kept from the click, so the icon
        // always matches the value the preference holds.
        mCurrentValueIndex = mPreference.findIndexOfValue(colorEffectStr);
        Log.e("", "reloadPreference "+colorEffectStr+"\t"+mCurrentValueIndex);
        this.setImageResource(largeIconIds[mCurrentValueIndex]);
    }

}
