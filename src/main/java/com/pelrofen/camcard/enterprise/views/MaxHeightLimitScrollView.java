/*
 * ScrollView whose height is capped at a maximum taken from an XML attribute or set in code; a
 * value of -1 means no cap.
 */
package com.pelrofen.camcard.enterprise.views;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;


public class MaxHeightLimitScrollView extends ScrollView {
    //最大高度
    private int maxHeight = -1;
    public MaxHeightLimitScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MaxHeightLimitScrollView);
            // 0 是自定义属性中最大高度的下标
            maxHeight = typedArray.getDimensionPixelSize(0, -1);
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int realHeightMeasureSpec = heightMeasureSpec;

        // maxHeight > -1 不是默认值时 则将realHeightMeasureSpec 重定义
        if (maxHeight > -1){
            // Replaces the parent's height constraint with an at-most constraint of maxHeight, so
            // the view grows with its content up to that height.
            realHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, realHeightMeasureSpec);
    }

    // 动态设置最大高度
    public void setMaxHeight(int maxHeight) {
        // Zero or negative values turn the cap off; the new value applies at the next measure
        // pass, since no layout is requested here.
        if (maxHeight > 0) {
            this.maxHeight = maxHeight;
        } else {
            this.maxHeight = -1;
        }
    }
}
