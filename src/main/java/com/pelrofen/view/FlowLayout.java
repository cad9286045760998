/*
 * Measures each non-gone child to exactly one cell and takes its own height from the number of
 * rows needed; its width is always the size in the parent's spec. Layout then puts the n-th
 * visible child at column n % cols and row n / cols, starting at the top-left padding. Both passes
 * call columns(), so they agree on the grid.
 */
package com.pelrofen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in cells of one size (setCellWidth, setCellHeight), going on
 * to the next row when a row is full. Gone children take no cell.
 */
public class FlowLayout extends ViewGroup {

    private int mCellWidth;
    private int mCellHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCellWidth(int width) {
        mCellWidth = width;
        requestLayout();
    }

    public void setCellHeight(int height) {
        mCellHeight = height;
        requestLayout();
    }

    private int columns(int width) {
        int usable = width - getPaddingLeft() - getPaddingRight();
        // Returns at least one column, so the divisions by cols never divide by zero; for example,
        // usable 250 with cell 100 gives 2 columns, and the 50 left over stays empty.
        if (mCellWidth <= 0 || usable < mCellWidth) {
            return 1;
        }
        return usable / mCellWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellSpecW = MeasureSpec.makeMeasureSpec(Math.max(mCellWidth, 0), MeasureSpec.EXACTLY);
        int cellSpecH = MeasureSpec.makeMeasureSpec(Math.max(mCellHeight, 0), MeasureSpec.EXACTLY);
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(cellSpecW, cellSpecH);
                visible++;
            }
        }
        int cols = columns(width);
        // Rounds up: 5 visible children in 2 columns need (5 + 1) / 2 = 3 rows, and no visible
        // children give 0 rows.
        int rows = (visible + cols - 1) / cols;
        int height = getPaddingTop() + getPaddingBottom() + rows * mCellHeight;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cols = columns(r - l);
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int left = getPaddingLeft() + (index % cols) * mCellWidth;
            int top = getPaddingTop() + (index / cols) * mCellHeight;
            // Cells sit edge to edge with no spacing, and child margins are not applied.
            child.layout(left, top, left + mCellWidth, top + mCellHeight);
            index++;
        }
    }
}
