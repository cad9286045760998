/*
 * Draws one horizontal dashed line across the full width of the view, centred vertically, with a
 * single grey dashed stroke paint set up once in the constructor.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelrofen.camcard.enterprise.R;

import app.util2.ToastUtils;

public class DashLineView extends View {

    private Paint paint = new Paint();
    private PathEffect pathEffect;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(context, R.color.color_cccccc));
        paint.setStrokeWidth(4);
        // 虚线长度   间隔大小
        float [] lineLengths = new float[]{ToastUtils.dp2px(4f), ToastUtils.dp2px(4f)};
        pathEffect = new DashPathEffect(lineLengths, 0);
        paint.setPathEffect(pathEffect);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);  //获取View在屏幕上的宽度
        int width = getWidth();
        int  centreY = getHeight()/2;
        canvas.drawLine(0,centreY, width, centreY,paint);
    }
}
