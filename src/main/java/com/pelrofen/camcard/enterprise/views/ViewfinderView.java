/*
 * onDraw draws the scan frame from the view's current size, then schedules its own next frame.
 * lineTop carries the scan line's position from one draw to the next. Each draw moves it down by
 * SWEEP_STEP and wraps it back to the top once it leaves the frame.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The QR scanning window over the camera preview: the outside of a centred square is dimmed, the
 * square gets corner marks, and a scan line sweeps down through it over and over.
 */
public class ViewfinderView extends View {
    /**
     * About 50 redraws a second; at 6 px per step the line moves roughly 300 px per second.
     */
    private static final long ANIMATION_DELAY = 20L;
    private static final int SWEEP_STEP = 6;
    private final Paint maskPaint = new Paint();
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    /**
     * -1 lies above any frame, since frame.top is never negative, so the first draw starts the
     * line at the top.
     */
    private int lineTop = -1;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x60000000);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(0xFF1DA9FF);
        linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The square is 2/3 of the shorter side, centred.
        int side = Math.min(width, height) * 2 / 3;
        // Example: a 1080x1920 view gives side 720, left 180 and top 600.
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        frame.set(left, top, left + side, top + side);

        // Four rectangles cover everything except the frame: full-width bands above and below it,
        // and side strips level with it.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);

        // Each corner is two bars, len long and thick wide; for side 720 that is 72 by 12, since
        // 720/60 = 12 exceeds the minimum of 4.
        int len = side / 10;
        int thick = Math.max(4, side / 60);
        canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + thick, cornerPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + len, cornerPaint);
        canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + thick, cornerPaint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + len, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + len, frame.bottom, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - len, frame.left + thick, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - len, frame.bottom - thick, frame.right, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - thick, frame.bottom - len, frame.right, frame.bottom, cornerPaint);

        // Once the line has passed frame.bottom, it restarts at frame.top.
        if (lineTop < frame.top || lineTop > frame.bottom) {
            lineTop = frame.top;
        }
        canvas.drawLine(frame.left + thick, lineTop, frame.right - thick, lineTop, linePaint);
        lineTop += SWEEP_STEP;
        // Only the frame area is invalidated, because the mask and corners don't change between
        // frames.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
