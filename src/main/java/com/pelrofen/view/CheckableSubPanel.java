/*
 * Keeps a checked flag and mirrors it on two optional children found by id. A city TextView gets
 * one of two colours. A CheckBox is shown and checked when the panel is checked, and hidden and
 * unchecked otherwise. Each child is looked up on setChecked until it is found and is then cached,
 * so it must be in the layout before the call that should affect it.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;

public class CheckableSubPanel extends LinearLayout implements Checkable {
    boolean checked = false;
    CheckBox checkBox;
    TextView cityView;
    private Resources resources;
    /**
     * These hold colour resource ids, which are resolved through the cached Resources on every
     * setChecked.
     */
    private int checkedColor;
    private int uncheckedColor;


    public CheckableSubPanel(Context context) {
        super(context);
        this.checkedColor = R.color.color_blue;
        this.uncheckedColor = R.color.color_black2;
        this.resources = context.getResources();
    }

    public CheckableSubPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.checkedColor = R.color.color_blue;
        this.uncheckedColor = R.color.color_black2;
        this.resources = context.getResources();
    }

    public CheckableSubPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.checkedColor = R.color.color_blue;
        this.uncheckedColor = R.color.color_black2;
        this.resources = context.getResources();
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // A null result is retried on the next call, because the cache field is filled only once
        // the child is found.
        if (this.cityView == null) {
            this.cityView = (TextView)this.findViewById(R.id.tv_city);
        }

        if (this.checkBox == null) {
            this.checkBox = (CheckBox)this.findViewById(R.id.cb_checked);
        }

        // When a CheckBox is present it carries the state: it is shown and checked, or hidden with
        // GONE and unchecked, while the city text takes the matching colour.
        if (this.checkBox != null) {
            if (checked) {
                if (this.cityView != null) {
                    this.cityView.setTextColor(this.resources.getColor(this.checkedColor));
                }

                this.checkBox.setVisibility(View.VISIBLE);
            } else {
                TextView textView = this.cityView;
                if (textView != null) {
                    textView.setTextColor(this.resources.getColor(this.uncheckedColor));
                }

                this.checkBox.setVisibility(View.GONE);
            }

            this.checkBox.setChecked(this.checked);
        } else if (this.cityView != null) {
            TextView textView;
            if (checked) {
                textView = this.cityView;
                if (textView != null) {
                    textView.setTextColor(this.resources.getColor(this.checkedColor));
                    return;
                }
            } else if (this.cityView != null) {
                textView = this.cityView;
                if (textView != null) {
                    textView.setTextColor(this.resources.getColor(this.uncheckedColor));
                }
            }
        }

    }

    @Override
    public void toggle() {
        this.setChecked(this.checked ^ true);
    }
}
