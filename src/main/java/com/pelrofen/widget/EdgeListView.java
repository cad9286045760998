/*
 * Draws the normal list and then overlays the ic_bg_group_list drawable, at half opacity, as a
 * strip 20 pixels wide down the right edge of the view.
 */
package com.pelrofen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.pelrofen.camcard.R;

public class EdgeListView extends ListView {

    Drawable mEdge;

    public EdgeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EdgeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EdgeListView(Context context) {
        super(context);
        init();
    }

    void init() {
        mEdge = getResources().getDrawable(R.drawable.ic_bg_group_list);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mEdge != null) {
            mEdge.setAlpha(128);
            // Bounds follow the current size on each draw; a view 480 pixels wide and 800 high
            // gets the rectangle from 460,0 to 480,800.
            mEdge.setBounds(getWidth() - 20, 0, getWidth(), getHeight());

            mEdge.draw(canvas);
        }
    }
}
