/*
 * A LinearLayout that shows its Checkable state through its background colour, with the checked
 * and unchecked colours read from resources once in every constructor.
 */
package com.pelrofen.camcard.main.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.pelrofen.camcard.R;

public class CheckablePanel extends LinearLayout implements Checkable {

    /**
     * Holds resolved colour values, not resource ids, and stays 0 until initColor runs in the
     * constructor.
     */
    private int checked_color = 0;
    private int unChecked_color = 0;
    boolean isChecked = false;

    public CheckablePanel(Context context) {
        super(context);
        initColor();
    }
    
    public CheckablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColor();
    }
    
    public CheckablePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColor();
    }
    
    private void initColor() {
        Resources res = getResources();
        checked_color = res.getColor(R.color.color_blue_alpha_02);
        unChecked_color = res.getColor(R.color.color_transparent);
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        // The background is repainted on every call, even when the state does not change, and
        // toggle goes through here too.
        setBackgroundColor(isChecked ? checked_color : unChecked_color);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }
}
