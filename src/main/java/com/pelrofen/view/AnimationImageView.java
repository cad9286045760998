/*
 * Shows a base image through ImageView and, on top of it, reveals a second bitmap from its top
 * edge down to a height given as a percentage of the view's height, giving a filling-progress
 * effect. setBitmap sets the base image, setBitmapNew the overlay, and setProcess stores the
 * revealed height and redraws, which onDraw then reads.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimationImageView extends ImageView {

    Matrix mMatrix;
    Rect mRect;
    Bitmap bitmap;
    /**
     * Pixel rows of the overlay to reveal, set only by setProcess; it starts at 0, so no overlay
     * shows until progress is set.
     */
    int height = 0;

    Paint paint;
    Bitmap bitmap_new;

    //处理不赋予layout的情况
    public AnimationImageView(Context context) {
        super(context);
        init();
    }


    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        mMatrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff00ff00);
    }

    public void setBitmap(Bitmap b) {
        if (b != null) {
            bitmap = b;
            setImageBitmap(b);
        }
    }

    public void setBitmapNew(Bitmap b) {
        bitmap_new = b;
    }

    public void setProcess(int p) {

        // Example: a view 400 pixels tall with p = 25 gives 400 * 25 / 100.0f = 100 rows. Before
        // layout getHeight() is 0, so the result is 0.
        height = (int) (getHeight() * p / 100.0f);
        invalidate();
    }

    public void test() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after super.onDraw so the overlay sits above the base image.
        if (bitmap_new != null) {
            // draw the top part of the new bitmap, centered, up to the current progress height
            int left = (getWidth() - bitmap_new.getWidth()) / 2;
            int top = (getHeight() - bitmap_new.getHeight()) / 2;
            // The source and destination rectangles have the same width and height, so the overlay
            // is copied without scaling, centred in the view and cut off below the progress
            // height.
            Rect dst = new Rect(left, top, left + bitmap_new.getWidth(),
                    top + height);
            Rect src = new Rect(0, 0, bitmap_new.getWidth(), height);
            canvas.drawBitmap(bitmap_new, src, dst, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
