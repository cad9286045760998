/*
 * RecyclerView whose height is capped at a maximum read from an XML attribute or set through
 * changeMaxHeight. Measuring runs normally first, then the measured height is clamped, so the
 * width and content measurement are unaffected.
 */
package com.pelrofen.camcard.enterprise.views;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;


public class MaxHeightRecyclerView extends RecyclerView {
    //最大高度
    private int maxHeight = -1;
    public MaxHeightRecyclerView(@NonNull Context context) {
        super(context);
        initAttributes(null);
    }

    public MaxHeightRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public MaxHeightRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        try {
            // 0 是自定义属性中最大高度的下标
            maxHeight = typedArray.getDimensionPixelSize(0, -1);
        } finally {
            typedArray.recycle();
        }
    }

    // 动态设置最大高度
    public void changeMaxHeight(int maxHeight) {
        // Any value is accepted: -1 or less turns the cap off, and 0 collapses the view.
        // requestLayout makes the change take effect on the next layout.
        this.maxHeight = maxHeight;
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (maxHeight > -1) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            int measuredHeight = getMeasuredHeight();
            // Clamps only when a cap is set, e.g. content measuring 800 px with a 500 px cap gives
            // a height of 500 px while content under the cap keeps its own height.
            setMeasuredDimension(getMeasuredWidth(), Math.min(maxHeight, measuredHeight));
        }
    }
}
