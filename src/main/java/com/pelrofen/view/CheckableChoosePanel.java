/*
 * Tracks a checked flag. On each setChecked it applies the check or uncheck background resource
 * and sets the text colour of a child TextView, darker when checked and gray when not. Every
 * constructor sets default values for both resource ids. The setters replace them, and the new ids
 * take effect at the next setChecked.
 */
package com.pelrofen.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrofen.camera.R;

public class CheckableChoosePanel extends LinearLayout implements CheckableResource {
    boolean checked = false;
    private int checkRes;
    private int uncheckRes;

    @Override
    public int getCheckRes() {
        return this.checkRes;
    }

    @Override
    public int getUncheckRes() {
        return this.uncheckRes;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    public void setCheckeRes(int checkRes) {
        this.checkRes = checkRes;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        int resId;
        if (checked) {
            resId = this.getCheckRes();
        } else {
            resId = this.getUncheckRes();
        }

        // setBackgroundResource also accepts colour resources, so the defaults give a transparent
        // or gray background.
        this.setBackgroundResource(resId);
        // The child with id tv_province must be in this layout whenever setChecked runs; it is
        // looked up again on every call.
        TextView provinceView = (TextView)this.findViewById(com.pelrofen.camcard.enterprise.R.id.tv_province);
        Resources resources = this.getResources();
        resId = com.pelrofen.camcard.enterprise.R.color.color_gray2;
        if (this.checked) {
            resId = com.pelrofen.camcard.enterprise.R.color.color_black2;
        }

        provinceView.setTextColor(resources.getColor(resId));
    }

    public void setUncheckRes(int uncheckRes) {
        this.uncheckRes = uncheckRes;
    }

    @Override
    public void toggle() {
        // XOR with true inverts the flag, and setChecked then reapplies the background and text
        // colour.
        this.setChecked(this.checked ^ true);
    }

    public CheckableChoosePanel(Context context) {
        super(context);
        this.checkRes = R.color.color_transparent;
        this.uncheckRes = R.color.color_gray;
    }

    public CheckableChoosePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.checkRes = R.color.color_transparent;
        this.uncheckRes = R.color.color_gray;
    }

    public CheckableChoosePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.checkRes = R.color.color_transparent;
        this.uncheckRes = R.color.color_gray;
    }
}
