/*
 * Keeps a checked flag and paints the whole panel background a light blue colour when checked and
 * a transparent colour otherwise. Both colours are read from resources once in each constructor.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.pelrofen.camcard.enterprise.R;

public class CheckablePanel extends LinearLayout implements Checkable {
    boolean checked = false;
    /**
     * These hold resolved ARGB colours, not resource ids, because setChecked passes them straight
     * to setBackgroundColor.
     */
    private int checkedColor = 0;
    private int uncheckedColor = 0;

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        int color;
        if (checked) {
            color = this.checkedColor;
        } else {
            color = this.uncheckedColor;
        }

        this.setBackgroundColor(color);
    }

    @Override
    public void toggle() {
        // Toggling goes through setChecked, so the background follows the flag. Until the first
        // setChecked, the background is whatever the layout gave it.
        this.setChecked(this.checked ^ true);
    }

    private void initColors() {
        Resources resources = this.getResources();
        this.checkedColor = resources.getColor(R.color.color_blue_alpha_02);
        this.uncheckedColor = resources.getColor(com.pelrofen.camera.R.color.color_transparent);
    }

    public CheckablePanel(Context context) {
        super(context);
        this.initColors();
    }

    public CheckablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initColors();
    }

    public CheckablePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initColors();
    }
}
