/*
 * Picks a pixel text size after each layout that changes the view's bounds. It tries sizes from
 * the maximum down toward the minimum and takes the first at which the whole text, measured as one
 * line, is narrower than the width inside the padding. Every constructor reads the two bounds once
 * from XML attributes. The chosen size is applied with setTextSize and then passed to the optional
 * listener. The size is only recomputed when onLayout reports changed bounds.
 */
package com.pelrofen.view;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;


public class AdaptedSizeTextView extends TextView {
    /**
     * These are pixel bounds. If the maximum is not above the minimum, the loop below never runs
     * and the maximum is applied without being measured.
     */
    private int maxTextSize = 20;
    private int minTextSize = 12;
    private AdaptedSizeTextView.OnTextSizeChangeListener textSizeListener;

    public AdaptedSizeTextView(Context context) {
        super(context);
        this.readAttributes(context, (AttributeSet)null);
    }

    public AdaptedSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context, attrs);
    }

    public AdaptedSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readAttributes(context, attrs);
    }

    /**
     * With null attrs both bounds keep their field defaults of 20 and 12 pixels.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AdaptedSizeTextView);
            this.maxTextSize = array.getDimensionPixelSize(R.styleable.AdaptedSizeTextView_maxtextsize, 20);
            this.minTextSize = array.getDimensionPixelSize(R.styleable.AdaptedSizeTextView_mintextsize, 12);
            array.recycle();
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int availableWidth = right - left - this.getPaddingLeft() - this.getPaddingRight();
            // This is a fresh default TextPaint, so measurement ignores this view's own typeface
            // and paint settings.
            TextPaint paint = new TextPaint();
            String text = this.getText().toString();

            // Shrink the size step by step until the text fits the available width
            int size;
            // Example with 20 and 12: sizes 20, 19 and so on down to 13 are measured. If none
            // fits, the loop ends at 12, which is applied without measuring, so the text may still
            // be wider than the view.
            for(size = this.maxTextSize; size > this.minTextSize; --size) {
                paint.setTextSize((float)size);
                if (paint.measureText(text) < (float)availableWidth) {
                    break;
                }
            }

            // Pixel units match the sizes measured on the paint above.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)size);
            if (this.textSizeListener != null) {
                this.textSizeListener.onTextSizeChange(size);
            }
        }

    }

    public void setOnTextSizeChangeListener(AdaptedSizeTextView.OnTextSizeChangeListener listener) {
        this.textSizeListener = listener;
    }

    public interface OnTextSizeChangeListener {
        void onTextSizeChange(int size);
    }
}
