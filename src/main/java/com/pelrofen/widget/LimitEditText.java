package com.pelrofen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that draws the remaining character count, maxLength minus current length, near its
 * bottom-right corner. Until setMax is called maxLength is -1, so the count shown is negative.
 */
public class LimitEditText extends EditText {
    Paint textPaint;
    int normalColor = Color.LTGRAY;
    int maxLines = -1;
    int maxLength = -1;

    // draw offset
    int bottomOffset = 10;
    int rightOffset = 10;
    int countSpacing = 5;
    // the padding the last init added, taken off again before init adds it anew
    int addedRight, addedBottom;

    public LimitEditText(Context context) {
        super(context);
        init();
    }

    public LimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        init();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            maxLines = 1;
        }
        init();
    }

    void init() {
        textPaint = new Paint();
        textPaint.setColor(Color.RED);
        textPaint.setStrokeWidth(1);
        
        float scale = getContext().getResources().getDisplayMetrics().density;
        // The counter text is 15dp, scaled by screen density.
        textPaint.setTextSize(15 * scale);
        textPaint.setAntiAlias(true);

        // A single line gets extra right padding so typed text stays clear of the count. Multiple
        // lines get extra bottom padding of half the counter's font height. Each call replaces
        // what the last call added, so the padding does not grow.
        if (maxLines == 1) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() - addedRight + 20, getPaddingBottom()
                    - addedBottom);
            addedRight = 20;
            addedBottom = 0;
        } else {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textH = metrics.bottom - metrics.top;
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() - addedRight, getPaddingBottom()
                    - addedBottom + (int) textH / 2);
            addedRight = 0;
            addedBottom = (int) textH / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the canvas states above this count are this draw's own; those below are the parent's
        int saveCount = canvas.getSaveCount();
        super.onDraw(canvas);
        Rect rect = new Rect();
        // The view's own visible area in canvas coordinates, which include the scroll.
        getDrawingRect(rect);
        float currentY = rect.bottom;
        float currentX = rect.right;
        
        int count = maxLength - getText().toString().length();
        float maxW = textPaint.measureText("" + count);

        // The count is right-aligned using its measured width. The baseline is lifted by the
        // font's bottom metric so descenders stay inside the view.
        float y = currentY - (textPaint.getFontMetrics().bottom + bottomOffset);
        float x = currentX - (maxW + rightOffset);


        if (canvas.getSaveCount() > saveCount) {
            try {
                canvas.restoreToCount(saveCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        textPaint.setColor(normalColor);
        canvas.drawText("" + count, x, y, textPaint);
    }

    /**
     * The limit is not enforced. Text may grow past it, and the count then goes negative and turns
     * red.
     */
    public void setMax(int max) {
        this.maxLength = max;
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int count = s.toString().length();
                // Over the limit draws red, and at or under it draws light gray. invalidate
                // redraws the count after every edit.
                if (count > maxLength) {
                    normalColor = Color.RED;
                } else {
                    normalColor = Color.LTGRAY;
                }
                invalidate();
            }
        });
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // A value of 1 selects the single-line padding branch in init.
        this.maxLines = maxLines;
        init();
    }


}
