/*
 * Draws black ruled lines across an EditText, like lined notepaper. onSizeChanged works out how
 * many lines fit in the view's height. onDraw draws that many evenly spaced lines while the text
 * has fewer lines than that; once the text fills or passes that count, it draws one line under
 * each line of text.
 */
package com.pelrofen.camcard.mycard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {
    // 行数
    private int mLineNum = 0;

    // 用于获得行高的Rect
    private Rect mRect = new Rect();

    // 画线用的Paint
    private Paint mPaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setColor(Color.BLACK);
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
    }

    public LinedEditText(Context context) {
        super(context);
        mPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 根据控件的高计算可以容纳的行数
        mLineNum = h / getLineHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lineCount = getLineCount();
        // 根据当前文字行数和编辑框高度决定画几条线
        if (lineCount < mLineNum) {
            int lineHeight = getLineHeight();
            int baseline = getLineBounds(0, mRect);
            for (int i = 0; i < mLineNum; i++) {
                canvas.drawLine(mRect.left, baseline + i * lineHeight, mRect.right, baseline + i * lineHeight, mPaint);
            }
        } else {
            for (int i = 0; i < lineCount; i++) {
                int baseline = getLineBounds(i, mRect);
                // Each line is drawn one pixel below that text line's own baseline, so the lines
                // follow wrapped text.
                canvas.drawLine(mRect.left, baseline + 1, mRect.right, baseline + 1, mPaint);
            }
        }
    }
}
