package com.pelrofen.camcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws a bitmap and, on top of it, an overlay bitmap that is clipped to the
 * upper part of the view.
 */
class AnimationImageView2 extends ImageView {
    /**
     * Pixel height, from the top of the view, of the part of the overlay that is drawn. 0 hides
     * the overlay.
     */
    private int clipHeight = 0;// pixels

    private Paint paint;
    private Bitmap bitmap;
    private Matrix matrix;

    private Bitmap overlayBitmap; // Overlay version, drawn with the same matrix
    // as the bitmap.
    private Rect clipRect; // used for setting the clipping region

    public AnimationImageView2(Context context) {
        super(context);
        initDrawing();
    }

    public AnimationImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawing();

    }
    public AnimationImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawing();

    }

    /**
     * A null bitmap is ignored and the previous bitmap stays.
     */
    final void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            this.bitmap = bitmap;
            updateMatrix();
            invalidate();
        }
    }

    /**
     * Scales the bitmap's longer side to the view's shorter side and centres it. Example: a
     * 400x600 view and an 800x400 bitmap give scale 400/800 = 0.5, so the bitmap is drawn 400x200
     * at offset (0, 200). Before layout the view size is 0, so onSizeChanged recomputes this.
     */
    private void updateMatrix() {
        if (bitmap != null) {
            float viewW = getWidth();
            float viewH = getHeight();
            float srcW = bitmap.getWidth();
            float srcH = bitmap.getHeight();
            float fWScale = viewW / srcW;
            float fHScale = viewH / srcH;
            matrix.reset();

            float minScale = Math.min(fWScale, fHScale);
            // scale the longer side of the bitmap to the shorter side of the view and center it
            float maxSW = Math.min(viewW, viewH);
            float maxSrcW = Math.max(srcW, srcH);
            float scale = maxSW / maxSrcW;
            matrix.postScale(scale, scale);
            matrix.postTranslate((viewW - srcW * scale) / 2.0f, (viewH - srcH * scale) / 2.0f);
        }
    }

    /**
     * Does not invalidate, so the change shows on the next draw.
     */
    final void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
    }

    /**
     * Clip the overlay image to a percentage of the view height.
     *
     * @param percent
     *            Clip percent.
     */
    final void setClipPercent(int percent) {
        float fPercent = percent;
        // 50 percent of a 600 px view gives 300. The value is not clamped, and a view that has not
        // been laid out yet gives 0.
        clipHeight = (int) ((fPercent * getHeight() / 100));
        this.invalidate();
    }

    private void initDrawing() {
        matrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        clipRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null)
            canvas.drawBitmap(bitmap, matrix, null);
        if (overlayBitmap != null) {
            clipRect.set(0, 0, getWidth(), clipHeight);
            // Saving and restoring keeps the clip from affecting anything drawn after the overlay.
            canvas.save();
            canvas.clipRect(clipRect);
            canvas.drawBitmap(overlayBitmap, matrix, null);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        CardUtils.log("SS", oldw + "," + oldh + "onSizeChasnge new " + w + ", " + h);
        // an overlay that was shown in full stays shown in full
        if (oldh > 0 && clipHeight == oldh && overlayBitmap != null)
            clipHeight = h;

        updateMatrix();
        invalidate();
    }
}
