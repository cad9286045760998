package com.pelrofen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. While editable, holding a row for the
 * long-press time picks it up; the row then follows the finger, and lifting the finger reports
 * the row's old and new positions (counted without header rows) to the DropListener, which
 * reorders the data. Dropping outside the rows puts the row at the nearest end.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private boolean mEditable = false;
    private final int mTouchSlop;

    /** The list position picked up, or INVALID_POSITION while no row is dragged. */
    private int mDragPos = INVALID_POSITION;
    private View mDragView;
    private int mDownX;
    private int mDownY;
    private int mPendingPos = INVALID_POSITION;

    private final Runnable mStartDrag = new Runnable() {
        @Override
        public void run() {
            startDrag(mPendingPos);
        }
    };

    public TouchInterceptor(Context context) {
        this(context, null);
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        if (!editable) {
            cancelPendingDrag();
            stopDrag();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mEditable && mDropListener != null) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) ev.getX();
                mDownY = (int) ev.getY();
                int pos = pointToPosition(mDownX, mDownY);
                if (isDataRow(pos)) {
                    mPendingPos = pos;
                    postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs((int) ev.getY() - mDownY) > mTouchSlop
                        || Math.abs((int) ev.getX() - mDownX) > mTouchSlop) {
                    cancelPendingDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelPendingDrag();
                break;
            }
            if (mDragPos != INVALID_POSITION) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPos == INVALID_POSITION) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE
                    && (Math.abs((int) ev.getY() - mDownY) > mTouchSlop
                    || Math.abs((int) ev.getX() - mDownX) > mTouchSlop)) {
                cancelPendingDrag();
            } else if (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                cancelPendingDrag();
            }
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (mDragView != null) {
                mDragView.setTranslationY(y - mDownY);
            }
            break;
        case MotionEvent.ACTION_UP:
            int from = mDragPos;
            int to = dropPosition(y);
            stopDrag();
            cancelListTouch(ev);
            if (to != INVALID_POSITION) {
                int headers = getHeaderViewsCount();
                mDropListener.drop(from - headers, to - headers);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            stopDrag();
            cancelListTouch(ev);
            break;
        }
        return true;
    }

    /** Ends the list's own handling of the gesture, so the held row is not also clicked. */
    private void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private boolean isDataRow(int pos) {
        return pos != INVALID_POSITION && pos >= getHeaderViewsCount()
                && pos < getCount() - getFooterViewsCount();
    }

    private void startDrag(int pos) {
        View row = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        mDragPos = pos;
        mDragView = row;
        row.setPressed(false);
        row.setAlpha(0.7f);
        // The raised row is drawn over the others while it moves, and the parent stops taking the
        // gesture.
        row.setTranslationZ(8f);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    private void stopDrag() {
        if (mDragView != null) {
            mDragView.setTranslationY(0);
            mDragView.setTranslationZ(0);
            mDragView.setAlpha(1f);
            mDragView = null;
        }
        mDragPos = INVALID_POSITION;
        invalidate();
    }

    private void cancelPendingDrag() {
        removeCallbacks(mStartDrag);
        mPendingPos = INVALID_POSITION;
    }

    /**
     * The row whose place is under y (the held row's own place counts, as rows keep their places
     * while one is held); above the first data row gives the first, below the last gives the last.
     */
    private int dropPosition(int y) {
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        if (last < first) {
            return INVALID_POSITION;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom() + getDividerHeight()) {
                int pos = getFirstVisiblePosition() + i;
                return Math.max(first, Math.min(last, pos));
            }
        }
        if (getChildCount() > 0 && y < getChildAt(0).getTop()) {
            return first;
        }
        return last;
    }
}
