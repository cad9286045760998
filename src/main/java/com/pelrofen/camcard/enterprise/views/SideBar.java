package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcard.enterprise.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Vertical index bar that draws a list of strings, one per row, in a column split into letterCount
 * equal rows, with the block centered vertically. refreshLetters fills letterList, which onDraw
 * reads, and the view hides itself while the list is empty. Touch events from down to up or cancel
 * are consumed and routed to onTouchMove and onTouchUp.
 */
public class SideBar extends View {
    private String[] letters; //要显示的字母
    private ArrayList letterList;
    int startIndex;
    float viewHeight, baseOffset;
    private float itemHeight;
    /**
     * Number of rows the height is split into; fewer strings still use rows of this height,
     * centered.
     */
    int letterCount = 28;
    boolean dragging = false;
    private Context context;
    private int colorRes;
    private Paint paint; //画笔
    private float textSize;

    public interface OnLetterSelectListener {
    }

    public interface OnLetterTouchListener {
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.SideBar);
        // Entries are read by index: 1 gives the text size in pixels, default 10, and 0 the color
        // resource.
        textSize = typedArray.getDimension(1, 10);
        colorRes = typedArray.getResourceId(0, R.color.color_5F5F5F);
        this.context = context;
        initPaint();
    }

    private void initPaint() {
        letters = null;
        letterList = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(colorRes));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
    }

    private void onTouchUp(MotionEvent event) {
    }

    private void onTouchMove(MotionEvent event) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division, so an odd width rounds the center down; the paint's centered alignment
        // makes this the horizontal middle of each string.
        final float halfWidth = getWidth() / 2;
        viewHeight = getHeight();
        itemHeight = viewHeight / letterCount;
        if (letterList != null) {
            if (letterList.size() > 0) {
                // Example: height 560 gives rows of 20; 10 strings leave 18 spare rows, so
                // startIndex is 9, baseOffset 180, and string i has its baseline at 180 + 20 × (i
                // + 1). More than 28 strings make startIndex negative, so the block starts above
                // the top.
                startIndex = (letterCount - letterList.size()) / 2;
                baseOffset = startIndex * itemHeight;
                setVisibility(View.VISIBLE);
                for (int i = letterList.size() - 1; i > -1; i--) {
                    canvas.drawText((String) letterList.get(i), halfWidth, baseOffset + itemHeight * (i + 1), paint);
                }
                return;
            }
        }
        setVisibility(View.GONE);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for the down event keeps the gesture's later move, up and cancel events
        // coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchMove(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);
                return true;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Stores the strings in letters and in letterList, which onDraw reads, and shows the view when
     * there are any, hiding it otherwise.
     */
    public void refreshLetters(String[] strings) {
        letters = strings;
        int length = 0;
        letterList.clear();
        if (strings != null) {
            length = strings.length;
            Collections.addAll(letterList, strings);
        }
        // Visibility is set here as well as in onDraw, because a GONE view is not drawn and could
        // not make itself visible again.
        setVisibility(length > 0 ? View.VISIBLE : View.GONE);
        requestLayout();
    }

    public void setLetterSelectListener(OnLetterSelectListener
                                                onLetterSelectListener, OnLetterTouchListener touchListener) {
    }
}
