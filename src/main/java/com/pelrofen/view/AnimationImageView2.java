/*
 * Draws a base bitmap scaled and centred in the view, and overlays a second bitmap through the
 * same matrix, clipped to a band from the top whose height follows a percent progress. setBitmap
 * stores the base and rebuilds the matrix. setBitmapNew only stores the overlay, so it shows on
 * the next redraw. setProcess requests that redraw after turning the percent into pixels of the
 * current height. onSizeChanged rebuilds the matrix and keeps a fully revealed overlay fully
 * revealed at the new height.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelrofen.camcard.CardUtils;

public class AnimationImageView2 extends ImageView {
    Bitmap bitmap;
    Bitmap newBitmap;
    /**
     * Pixel height of the overlay's visible band, measured from the top of the view; 0 hides the
     * overlay.
     */
    int progressHeight = 0;
    Paint paint;
    Matrix matrix;
    Rect clipRect;
    final String tag = "SS";

    public AnimationImageView2(Context context) {
        super(context);
        this.initPaint();
    }

    public AnimationImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaint();
    }

    public AnimationImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initPaint();
    }

    void initPaint() {
        this.matrix = new Matrix();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.BLUE);
        this.clipRect = new Rect();
    }

    // Scales the bitmap to fit the view and centers it
    void updateMatrix() {
        if (this.bitmap != null) {
            float viewWidth = (float)this.getWidth();
            float viewHeight = (float)this.getHeight();
            float bitmapWidth = (float)this.bitmap.getWidth();
            float bitmapHeight = (float)this.bitmap.getHeight();
            this.matrix.reset();
            // The bitmap's longer side is mapped onto the view's shorter side, so the whole bitmap
            // fits in either orientation. Example: a 200x100 bitmap in a 300x400 view gets 300/200
            // = 1.5, is drawn 300x150 and is offset by (0, 125).
            float scale = Math.min(viewWidth, viewHeight);
            float bitmapMax = Math.max(bitmapWidth, bitmapHeight);
            scale /= bitmapMax;
            this.matrix.postScale(scale, scale);
            this.matrix.postTranslate((viewWidth - bitmapWidth * scale) / 2.0F, (viewHeight - scale * bitmapHeight) / 2.0F);
        }
    }

    /**
     * Reads the vertical scale from matrix slot 4 (MSCALE_Y) and returns the drawn height, or 0
     * when no base bitmap is set.
     */
    public int getBitmapMatrixHeight() {
        if (this.bitmap != null && this.matrix != null) {
            float[] values = new float[9];
            this.matrix.getValues(values);
            return (int)((float)this.bitmap.getHeight() * values[4]);
        } else {
            return 0;
        }
    }

    /**
     * Same as the height getter, but uses slot 0 (MSCALE_X) and the bitmap width.
     */
    public int getBitmapMatrixWidth() {
        if (this.bitmap != null && this.matrix != null) {
            float[] values = new float[9];
            this.matrix.getValues(values);
            return (int)((float)this.bitmap.getWidth() * values[0]);
        } else {
            return 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, this.matrix, (Paint)null);
        }

        // The new bitmap is drawn over the old one up to the current progress height
        if (this.newBitmap != null) {
            // The clip spans the full view width, not just the bitmap, so the band's lower edge is
            // a straight line across the view.
            this.clipRect.set(0, 0, this.getWidth(), this.progressHeight);
            canvas.save();
            canvas.clipRect(this.clipRect);
            canvas.drawBitmap(this.newBitmap, this.matrix, (Paint)null);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        StringBuilder message = (new StringBuilder(String.valueOf(oldWidth))).append(",").append(oldHeight);
        message.append("onSizeChasnge new ").append(width).append(", ").append(height);
        CardUtils.debug("SS", message.toString());
        // The band is stretched to the new height only when it equalled the old full height, that
        // is when progress was 100 percent. A partial band keeps its pixel height and is not
        // rescaled.
        if (oldHeight > 0 && this.progressHeight == oldHeight && this.newBitmap != null) {
            this.progressHeight = height;
        }

        this.updateMatrix();
        this.invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored and the previous base image stays.
        if (bitmap != null) {
            this.bitmap = bitmap;
            this.updateMatrix();
            this.invalidate();
        }

    }

    public void setBitmapNew(Bitmap bitmap) {
        this.newBitmap = bitmap;
    }

    public void setProcess(int percent) {
        // Example: 50 percent of a 400 pixel view gives a 200 pixel band. Before layout getHeight
        // is 0, so the band is 0 and the overlay stays hidden.
        this.progressHeight = (int)((float)percent * (float)this.getHeight() / 100.0F);
        this.invalidate();
    }
}
