package com.pelrofen.camera.multicard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelrofen.camera.multi.PointUtils;
import com.pelrofen.camera.multi.Size;

/**
 * Overlay on the multi-card preview that outlines the cards found in the latest frame. Borders
 * come in frame coordinates and are turned and scaled onto this view when drawn.
 */
public class TopView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float[] lines = null;
    private Size picSize;

    public TopView(Context context) {
        this(context, null);
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#1DA9FF"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** The size of the captured picture the next borders belong to. */
    public void setPicSize(Size picSize) {
        this.picSize = picSize;
    }

    public Size getPicSize() {
        return picSize;
    }

    /**
     * Outlines regions (8 ints per card) found in a width x height frame that is shown turned by
     * rotation degrees.
     */
    public void draw(int[] regions, int width, int height, int rotation) {
        if (regions == null || regions.length < 8 || getWidth() == 0 || getHeight() == 0) {
            clearLine();
            return;
        }
        lines = PointUtils.coverPoints(regions, width, height, rotation, getWidth(), getHeight());
        invalidate();
    }

    /** Removes the outlines. */
    public void clearLine() {
        lines = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] points = lines;
        if (points == null) {
            return;
        }
        for (int b = 0; b + 8 <= points.length; b += 8) {
            path.reset();
            path.moveTo(points[b], points[b + 1]);
            path.lineTo(points[b + 2], points[b + 3]);
            path.lineTo(points[b + 4], points[b + 5]);
            path.lineTo(points[b + 6], points[b + 7]);
            path.close();
            canvas.drawPath(path, linePaint);
        }
    }
}
