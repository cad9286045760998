/*
 * Draws its image clipped to a centred circle and strokes a ring on top, using the stroke colour
 * and width from XML attributes. The constructors put the view on a software layer so that path
 * clipping is available. onDraw re-checks acceleration on every draw. If the canvas is hardware
 * accelerated, it skips the clip and strokes a rectangle around the view's bounds instead of the
 * ring.
 */
package com.pelrofen.view;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;


public class CircleImageView extends ImageView {
    int strokeWidth = 2;
    Paint paint;
    Path path;
    boolean useSoftwareLayer = false;

    void initPaint(AttributeSet attrs) {
        // On a software layer the drawing canvas is not hardware accelerated, so onDraw normally
        // takes the circular clip branch.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.useSoftwareLayer = !this.isHardwareAccelerated();
        // With null attrs, as in the one-argument constructor, the defaults apply: blue and 3
        // pixels.
        TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.CircleImageView, 0, 0);
        int color = array.getColor(R.styleable.CircleImageView_strokeColor, Color.BLUE);
        this.strokeWidth = array.getDimensionPixelOffset(R.styleable.CircleImageView_width, 3);
        array.recycle();
        this.paint = new Paint();
        this.paint.setColor(color);
        this.paint.setStrokeWidth((float) this.strokeWidth);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.path = new Path();
    }

    public CircleImageView(Context context) {
        super(context);
        this.initPaint(null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaint(attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initPaint(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        this.useSoftwareLayer = !canvas.isHardwareAccelerated();
        // The radius is inset by half the stroke so the ring stays inside the view. Example: a
        // 100x80 view with width 3 gives 40 - 1 = 39, using integer division.
        int radius = Math.min(width, height) / 2 - this.strokeWidth / 2;
        canvas.save();
        if (this.useSoftwareLayer) {
            this.path.reset();
            this.path.addCircle((float) (width / 2), (float) (height / 2), (float) radius, Path.Direction.CW);
            // REPLACE makes the circle the only clip, discarding any earlier clip on the canvas.
            canvas.clipPath(this.path, Region.Op.REPLACE);
        }

        super.onDraw(canvas);
        // The canvas is restored before the ring is drawn so that the circle clip does not cut the
        // stroke.
        canvas.restore();
        if (this.useSoftwareLayer) {
            canvas.drawCircle((float) (width / 2), (float) (height / 2), (float) radius, this.paint);
        } else {
            canvas.drawRect(0.0F, 0.0F, (float) width, (float) height, this.paint);
        }

    }

    public void setColor(int color) {
        this.paint.setColor(color);
    }
}
