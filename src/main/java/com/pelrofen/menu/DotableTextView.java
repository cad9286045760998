/*
 * A TextView that can paint a small red dot near its right edge on top of its normal text,
 * switched on and off by setShowDot.
 */
package com.pelrofen.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class DotableTextView extends TextView{
    private Paint paint;
    private boolean showDot = false;
    public DotableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public DotableTextView(Context context) {
        super(context);
        initPaint();
    }

    public DotableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setColor(Color.RED);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showDot){
            // The dot is a circle with a 5-pixel radius, centred 10 pixels in from the right edge
            // and halfway down.
            canvas.drawCircle(getWidth()-10, getHeight()/2, 5, paint);
        }
    }

    /**
     * Does not invalidate the view, so the change shows only on the next redraw.
     */
    public void setShowDot(boolean show){
        showDot = show;
    }
}
