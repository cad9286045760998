/*
 * Arranges child views left to right and wraps them onto a new line when the next one, margins
 * included, would pass the inner width. onMeasure walks the children once to size the group and
 * sets the full flag when wrapping would need more than maxLineNum lines. onLayout then regroups
 * the children into lines from their measured sizes and places each line below the previous one,
 * with children centered vertically. The addView overrides keep a trailing AutoCompleteTextView
 * last and can cap the child count through maxTagNum.
 */
package com.pelrofen.camcard.ai.audio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    /**
     * Child count at which adding evicts a tag. At -1 the count never matches, so nothing is
     * evicted until setMaxTagNum is called.
     */
    private int maxTagNum = -1;

    /**
     * Per-line lists of children built by onLayout. lineHeights holds each line's height, margins
     * included, at the same index.
     */
    private List lineViews = null;
    private List lineHeights = null;
    /**
     * Set by onMeasure when wrapping needed more than maxLineNum lines, and read through isFull.
     */
    private boolean full = false;
    /**
     * Most lines onMeasure will count. Integer.MAX_VALUE leaves it unbounded.
     */
    private int maxLineNum = Integer.MAX_VALUE;

    public FlowLayout(Context context) {
        super(context);
        // Both constructors create the line lists, because onLayout clears and refills them on
        // every pass.
        initLists();
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLists();
    }

    @Override
    public void addView(View child) {
        // A new child goes just before a trailing AutoCompleteTextView. When the count already
        // equals maxTagNum, the tag at index maxTagNum - 2, just before that last child, is removed.
        // For example, with maxTagNum 5, the view at index 3 is removed and the new child takes
        // index 3, so the count stays 5.
        int childCount = getChildCount();
        if (childCount > 0) {
            View view = getChildAt(childCount - 1);
            if (view instanceof AutoCompleteTextView) {
                if (childCount == maxTagNum) {
                    super.removeViewAt(maxTagNum - 2);
                }
                super.addView(child, getChildCount() - 1);
            } else {
                super.addView(child);
            }
        } else {
            super.addView(child);
        }
    }

    /**
     * Applies the same placement and eviction rule as addView(View), passing params through to the
     * chosen slot.
     */
    @Override
    public void addView(View child, LayoutParams params) {
        int childCount = getChildCount();
        if (childCount > 0) {
            View view = getChildAt(childCount - 1);
            if (view instanceof AutoCompleteTextView) {
                if (childCount == maxTagNum) {
                    super.removeViewAt(maxTagNum - 2);
                }
                super.addView(child, getChildCount() - 1, params);
            } else {
                super.addView(child, params);
            }
        } else {
            super.addView(child, params);
        }
    }

    private void initLists() {
        lineViews = new ArrayList();
        lineHeights = new ArrayList();
    }

    /**
     * Moves the child at idx to the end of the tag run. Removing and re-adding routes it through
     * the overridden addView, so it lands just before a trailing AutoCompleteTextView, or last
     * otherwise. Removal lowers the count by one first, so re-adding never evicts. An out-of-range
     * idx does nothing.
     */
    public void changeBetweenViews(int idx) {
        if (idx < getChildCount() && idx > -1) {
            View child = getChildAt(idx);
            removeView(child);
            addView(child);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get MarginLayoutParams, so the margin checks in onMeasure and
        // onLayout apply to them.
        return new MarginLayoutParams(getContext(), attrs);
    }

    public boolean isFull() {
        return full;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            int mychildCount = getChildCount();
            if (mychildCount <= 0) {
                return;
            }
            int topPadding = getPaddingTop();
            int leftPadding = getPaddingLeft();
            int rightPadding = getPaddingRight();

            // The line grouping is rebuilt from scratch on each layout pass.
            lineViews.clear();
            lineHeights.clear();

            // realWidth is the inner width used to decide wrapping. width is the inner right edge
            // used to clamp a child's right side.
            int realWidth = getWidth() - leftPadding - rightPadding;
            int width = getWidth() - rightPadding;
            int lineWidthUsed = 0;
            int lineHeight = 0;
            List lineViewsTemp = new ArrayList();
            int cCount = mychildCount;
            for (int i = 0; i < cCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    int iChildWidth = child.getMeasuredWidth();
                    int iChildHeight = child.getMeasuredHeight();
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp != null && lp instanceof MarginLayoutParams) {
                        MarginLayoutParams lpMargin = (MarginLayoutParams) lp;
                        iChildWidth += lpMargin.leftMargin + lpMargin.rightMargin;
                        iChildHeight += lpMargin.topMargin + lpMargin.bottomMargin;
                    }
                    // Wraps when this child would pass realWidth. The finished line and its height
                    // are stored, and this child starts the next line.
                    if (lineWidthUsed + iChildWidth > realWidth) {
                        lineHeights.add(lineHeight);
                        lineViews.add(lineViewsTemp);
                        lineViewsTemp = new ArrayList();
                        lineWidthUsed = 0;
                        lineHeight = 0;
                    }
                    lineWidthUsed = lineWidthUsed + iChildWidth;
                    lineHeight = Math.max(iChildHeight, lineHeight);
                    lineViewsTemp.add(child);
                }
            }
            // The last line is never closed inside the loop, so it is stored here.
            lineHeights.add(lineHeight);
            lineViews.add(lineViewsTemp);

            int top = topPadding;

            int lineCount = lineViews.size();
            MarginLayoutParams lp = null;
            for (int i = 0; i < lineCount; i++) {
                // This local list shadows the field and holds only one line's children.
                List lineViews = (List) this.lineViews.get(i);
                int currentLineHeight = (Integer) lineHeights.get(i);
                int cCountLine = lineViews.size();
                int left = leftPadding;
                for (int j = 0; j < cCountLine; j++) {
                    View child = (View) lineViews.get(j);
                    if (child.getVisibility() != View.GONE) {
                        ViewGroup.LayoutParams childLp = child.getLayoutParams();
                        if (childLp != null && childLp instanceof MarginLayoutParams) {
                            lp = (MarginLayoutParams) childLp;
                            left += lp.leftMargin;
                        }
                        int cl = 0;
                        int ct = 0;
                        int cr = 0;
                        int cb = 0;
                        // Centers the child within its line. With a line height of 40 and a child
                        // height of 30, the child sits 5 below the line top. The line height
                        // includes vertical margins, but the child height here does not.
                        int alignHeight = (currentLineHeight - child.getMeasuredHeight()) / 2;
                        cl = left;
                        ct = alignHeight + top;
                        cr = cl + child.getMeasuredWidth();
                        // The right side is clipped to the inner right edge minus the right
                        // margin, so a child that is too wide is narrowed instead of reaching into
                        // the padding.
                        if (lp != null && cr > width - lp.rightMargin) {
                            cr = width - lp.rightMargin;
                        }
                        cb = ct + child.getMeasuredHeight();
                        child.layout(cl, ct, cr, cb);
                        if (lp == null) {
                            left = cr;
                        } else {
                            // The next child starts after this one's right margin.
                            left = cr + lp.rightMargin;
                        }
                    }
                }
                // The next line starts below the tallest child of this line.
                top += currentLineHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // full is reset on each pass, so it reflects only the latest measure.
        full = false;
        int childCount = getChildCount();
        int bottomPadding = getPaddingBottom();
        int topPadding = getPaddingTop();
        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int widthTotal = MeasureSpec.getSize(widthMeasureSpec) - leftPadding
                - rightPadding;
        int lineCount = 1;
        int widthLine = 0;
        int heightLine = 0;
        int widthFlowLayout = 0;
        int heightFlowLayout = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // measureChild accounts for this group's padding but not the child's margins. The
            // margins are added to the size below for line fitting.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            LayoutParams lp = child.getLayoutParams();
            if (child.getLayoutParams() != null && lp instanceof MarginLayoutParams) {
                MarginLayoutParams lpMargin = (MarginLayoutParams) lp;
                childWidth += lpMargin.leftMargin + lpMargin.rightMargin;
                childHeight += lpMargin.topMargin + lpMargin.bottomMargin;
            }
            // Example: with widthTotal 300 and children 120 wide, margins included, the third
            // child makes 360 and wraps. lineCount becomes 2, the widest line so far is 240, and
            // the first line's height is added to the total.
            if (widthLine + childWidth > widthTotal) {
                lineCount++;
                // Once wrapping would exceed maxLineNum, full is set and the loop stops. Later
                // children are not measured and add nothing to the size.
                if (lineCount > maxLineNum) {
                    full = true;
                    break;
                } else {
                    full = false;
                }

                widthFlowLayout = Math.max(widthFlowLayout, widthLine);
                heightFlowLayout += heightLine;
                widthLine = childWidth;
                heightLine = childHeight;
            } else {
                widthLine = widthLine + childWidth;
                heightLine = Math.max(childHeight, heightLine);
            }
        }
        // The last line's width and height are folded in only here, after the loop.
        widthFlowLayout = Math.max(widthFlowLayout, widthLine);
        int heightImp = heightFlowLayout + heightLine + topPadding + bottomPadding;
        widthFlowLayout = widthFlowLayout + leftPadding + rightPadding;

        // resolveSize returns the wanted size, capped by an AT_MOST limit, or the spec size under
        // EXACTLY.
        int widthMeasure = resolveSize(widthFlowLayout, widthMeasureSpec);
        int heightMeasure = resolveSize(heightImp, heightMeasureSpec);

        setMeasuredDimension(widthMeasure, heightMeasure);
    }

    /**
     * Read only by onMeasure, where it sets full and stops sizing. onLayout still places every
     * child.
     */
    public void setMaxLineNum(int maxLineNum) {
        this.maxLineNum = maxLineNum;
    }

    /**
     * Takes effect on the next add made while an AutoCompleteTextView is the last child.
     */
    public void setMaxTagNum(int tagNum) {
        maxTagNum = tagNum;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {

    }

    public interface OnTagClickListener {

    }

}
