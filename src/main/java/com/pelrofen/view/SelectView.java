/*
 * Shows a selection rectangle with a draggable handle at each corner and an optional blue border,
 * and lets the user move or resize it with one finger. onTouchEvent sends every single-pointer
 * event through touchBegine, which on ACTION_DOWN decides whether the touch hit an edge or corner
 * band (resize) or the inside of the rectangle (move). Later events of the gesture then go to
 * changeSize or movePosition. Both handlers snapshot mDrawingRect and restore it if the result
 * leaves mReachableRect, widen the accumulated dirty region, invalidate it and report to the
 * OnChangeListener. Bits in mFlags choose free corner resizing, edge dragging or aspect-locked
 * resizing.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcard.R;

public class SelectView extends View {

    /**
     * Bit flags that setFlags ORs into mFlags. FLAG_DEFAULT (0) means resizing by corners only,
     * with no locked ratio and no border.
     */
    public static final int FLAG_DEFAULT = 0;
    /**
     * When set, changeSize keeps the width/height ratio recorded at ACTION_DOWN.
     */
    public static final int FLAG_CHANGE_PROPORTIONABLY = 1;
    /**
     * When set, edge bands resize as well as corners.
     */
    public static final int FLAG_CHANGE_BY_FRAME = 1 << 1;
    /**
     * When set, onDraw strokes mDrawingRect with FRAME_PAINT before drawing the handles.
     */
    public static final int FLAG_DRAW_BORDER = 1 << 2;

    /** 变化开始 */
    public static final int STATE_BEGIN_CHANGE = 0;
    /** 变化中 */
    public static final int STATE_CHANGING = 1;
    /** 变化结束 */
    public static final int STATE_END_CHANGE = 2;
    private static final String TAG = "SelectView";
    /**
     * Normal handle look; initDrawableStateList restores it on ACTION_UP or ACTION_CANCEL.
     */
    private static final int[] ENABLE_STATELIST = new int[] {
        android.R.attr.state_enabled
    };
    /**
     * Applied to the one corner handle being dragged during a resize.
     */
    private static final int[] PRESS_STATELIST = new int[] {
        android.R.attr.state_pressed
    };
    /** 默认矩形宽度 200 */
    public static final int RECT_DEFAULT_WIDTH = 200;
    /** 默认矩形高度 100 */
    public static final int RECT_DEFAULT_HEIGHT = 100;
    /**
     * Static, so every instance shares this 2px blue stroke paint.
     */
    private static Paint FRAME_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    static{
        FRAME_PAINT.setColor(Color.BLUE);
        FRAME_PAINT.setStyle(Style.STROKE);
        FRAME_PAINT.setStrokeWidth(2.0f);
    }
    /** scale factor 缩放比 */
    protected float mScale = 1.0f;
    /**
     * After construction these hold half of the handle drawable's intrinsic size. They pad the
     * dirty region and widen the touch bands.
     */
    private int mPointWidth = 7;
    private int mPointHeight = 7;
    /**
     * The constructor adds the full handle size to these. With a 30px handle the minimum becomes 5
     * + 30 = 35.
     */
    private int mMinWidth = 5;
    private int mMinHeight = 5;
    /**
     * Lets onLayout centre a default rectangle on the first layout only.
     */
    private boolean isFirstInitDrawRect = true;
    /** 矩形范围 */
    protected RectF mDrawingRect = new RectF();
    /** 活动的范围 */
    protected RectF mReachableRect = new RectF();
    /**
     * Only ever grown with union. It starts empty, so the first union just copies the handle
     * bounds. Each invalidate therefore covers every area the handles have covered so far.
     */
    protected RectF mOldRect = new RectF();
    /**
     * Snapshot of mDrawingRect taken before each event, so the event can be undone.
     */
    private RectF mTempRect = new RectF();
    private Matrix mRotateMatrix = new Matrix();
    private Drawable mDrawableLeftTop;
    private Drawable mDrawableRightTop;
    private Drawable mDrawableLeftBottom;
    private Drawable mDrawableRightBottom;
    private OnChangeListener mOnChangeListener;
    /** 按下时命中的边，mChangeSize 为 true 时有效 */
    private boolean mHitLeft;
    private boolean mHitTop;
    private boolean mHitRight;
    private boolean mHitBottom;
    private boolean mChangeSize;
    /**
     * Width divided by height, taken at ACTION_DOWN. Proportional resizing uses it.
     */
    private float mProportion;
    /**
     * Set on a down inside the rectangle that hit no band. movePosition clears it on up or cancel.
     */
    private boolean mChangePosition;
    private int mFlags;
    /**
     * In move mode this is the last touch point. In resize mode it is the corner opposite the
     * touch, which acts as a fixed anchor.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Integer copies of mDrawingRect taken by touchBegine before each event is handled. Limit
     * checks and listener values therefore describe the rectangle as it was before the current
     * event changed it.
     */
    int centerX;
    int top;
    int bottom;
    int left;
    int right;
    private int state;
    private boolean DEBUG = false;

    /**
     * Each corner gets its own Drawable object from the same resource, so one handle can show its
     * pressed state alone. Bounds are set before the handle size is read.
     */
    public SelectView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mDrawableLeftTop = getResources().getDrawable(R.drawable.point);
        mDrawableRightTop = getResources().getDrawable(R.drawable.point);
        mDrawableLeftBottom = getResources().getDrawable(R.drawable.point);
        mDrawableRightBottom = getResources().getDrawable(R.drawable.point);
        initDrawableStateList();
        mPointWidth = mDrawableLeftTop.getIntrinsicWidth() / 2;
        mPointHeight = mDrawableLeftTop.getIntrinsicHeight() / 2;

        mMinWidth += mPointWidth * 2;
        mMinHeight += mPointHeight * 2;
    }

    /**
     * Bits can only be added here. resestFlag clears all of them at once.
     */
    public void setFlags(final int flag) {
        mFlags |= flag;
    }

    public void resestFlag() {
        mFlags = FLAG_DEFAULT;
    }

    /**
     * 设置 rect 最小宽度及高度值
     * @param mW
     * @param mH
     */
    public void setMinSize(final int mW, final int mH) {
        // Replaces the minimum outright; the handle size is not added as it is in the constructor.
        mMinHeight = mH;
        mMinWidth = mW;
    }

    /**
     * Puts every handle back in the enabled (unpressed) state, with bounds at the origin. onDraw
     * moves the canvas, not the bounds, to place them.
     */
    private void initDrawableStateList() {
        mDrawableLeftTop.setState(ENABLE_STATELIST);
        mDrawableLeftTop.setBounds(0, 0, mDrawableLeftTop.getIntrinsicWidth(),
                mDrawableLeftTop.getIntrinsicHeight());
        mDrawableRightTop.setState(ENABLE_STATELIST);
        mDrawableRightTop.setBounds(0, 0, mDrawableRightTop.getIntrinsicWidth(),
                mDrawableRightTop.getIntrinsicHeight());
        mDrawableLeftBottom.setState(ENABLE_STATELIST);
        mDrawableLeftBottom.setBounds(0, 0, mDrawableLeftBottom.getIntrinsicWidth(),
                mDrawableLeftBottom.getIntrinsicHeight());
        mDrawableRightBottom.setState(ENABLE_STATELIST);
        mDrawableRightBottom.setBounds(0, 0, mDrawableRightBottom.getIntrinsicWidth(),
                mDrawableRightBottom.getIntrinsicHeight());
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only on the first layout, so calling setDrawingRect before that layout is
        // overwritten. Sizes are used rather than positions, so the rectangle is in view-local
        // coordinates. Integer division happens before conversion to float. For a 1080x600 view
        // this gives left 440, top 250, right 640, bottom 350.
        if(isFirstInitDrawRect){
            isFirstInitDrawRect = false;
            final int cX = r - l;
            final int cY = b - t;
            final RectF rectF = new RectF((cX - RECT_DEFAULT_WIDTH) / 2, (cY - RECT_DEFAULT_HEIGHT) / 2,
                    (cX + RECT_DEFAULT_WIDTH) / 2, (cY + RECT_DEFAULT_HEIGHT) / 2);
            mDrawingRect.set(rectF);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setRotation(final float degrees, final float px, final float py) {
        mRotateMatrix.setRotate(degrees, px, py);
    }

    public void setOnChangeListener(final OnChangeListener onChangeListener) {
        mOnChangeListener = onChangeListener;
    }

    public void setScale(final float mScale) {
        this.mScale = mScale;
    }

    public float getScale() {
        return mScale;
    }

    public void setDrawingRect(final RectF drawingRect) {
        mDrawingRect.set(drawingRect);
    }

    public void getMyDrawingRect(final RectF drawingRect) {
        drawingRect.set(mDrawingRect);
    }

    /**
     * mReachableRect starts as an empty rectangle, and RectF.contains on an empty rectangle
     * returns false. Until this is called, every move or resize is undone.
     */
    public void setReachableRect(final RectF reachableRect) {
        mReachableRect.set(reachableRect);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // The border is drawn first, so the handles paint over it.
        if ((mFlags & FLAG_DRAW_BORDER) != 0) {
            canvas.drawRect(mDrawingRect, FRAME_PAINT);
        }
        canvas.save();
        // Centres the handle on the top-left corner, e.g. rect left 440, top 250 with a 30x30
        // handle gives a translation to (425, 235). The following relative translations step
        // clockwise: right by the width, down by the height, then back left.
        canvas.translate(mDrawingRect.left - mDrawableLeftTop.getIntrinsicWidth() / 2,
                mDrawingRect.top - mDrawableLeftTop.getIntrinsicHeight() / 2);
        mDrawableLeftTop.draw(canvas);
        canvas.translate(mDrawingRect.right - mDrawingRect.left, 0);
        mDrawableRightTop.draw(canvas);
        canvas.translate(0, mDrawingRect.bottom - mDrawingRect.top);
        mDrawableRightBottom.draw(canvas);
        canvas.translate(mDrawingRect.left - mDrawingRect.right, 0);
        mDrawableLeftBottom.draw(canvas);
        canvas.restore();

        canvas.save();

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final boolean result;
        // A second pointer is not consumed and is handed to the listener instead.
        if (event.getPointerCount() > 1) {
            if (mOnChangeListener != null) {
                mOnChangeListener.onChangeInValid(event);
            }
            result = false;
        } else {
            // Runs on every event, refreshing the integer snapshot; hit testing happens only on
            // ACTION_DOWN.
            touchBegine(event);
            // Resizing takes priority over moving. If a down hits neither, false is returned and
            // the platform stops sending the rest of that gesture to this view.
            if (mChangeSize) {
                result = changeSize(event);
            } else if (mChangePosition) {
                result = movePosition(event);
            } else {
                result = false;
            }
        }
        return result;
    }

    private void touchBegine(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        left = (int) mDrawingRect.left;
        right = (int) mDrawingRect.right;
        top = (int) mDrawingRect.top;
        bottom = (int) mDrawingRect.bottom;
        centerX = (int) mDrawingRect.centerX();

        // True when the rectangle is at most 5px above its minimum. The side bands then lose their
        // inner half, so a narrow rectangle is grabbed from outside its edges.
        final boolean flagW = mDrawingRect.width() <= mMinWidth + 5;
        final boolean flagH = mDrawingRect.height() <= mMinHeight + 5;

        // Touch slop is 20px plus half a handle. With a 15px half-handle and left = 440, the left
        // band spans x 405..475, or 405..440 when narrow, and y from top-35 to bottom+35.
        final int spaceX = 20 + mPointWidth;
        final int spaceY = 20 + mPointHeight;
        // Adds where the handles are before this event to the dirty region.
        mOldRect.union(mDrawingRect.left - mPointWidth, mDrawingRect.top - mPointHeight,
                mDrawingRect.right + mPointWidth, mDrawingRect.bottom + mPointHeight);
        // Default state; the handlers overwrite it when the action calls for that.
        state = STATE_BEGIN_CHANGE;
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            /** 排除左侧，如果图标宽度不够 */
            mHitLeft = (x > left - spaceX) && (x < left + (flagW ? 0 : spaceX)) && y > top - spaceY
                    && y < bottom + spaceY;
            /** 排除右侧 */
            mHitRight = (x > right - (flagW ? 0 : spaceX)) && (x < right + spaceX) && y > top - spaceY
                    && y < bottom + spaceY;
            /** 排除上边 */
            mHitTop = y > top - spaceY && y < top + (flagH ? 0 : spaceY) && x > left - spaceX
                    && x < right + spaceX;
            /** 排除下边 */
            mHitBottom = (y > bottom - (flagH ? 0 : spaceY)) && (y < bottom + spaceY)
                    && (x > left - spaceX) && (x < right + spaceX);

            // A corner is a hit on one vertical and one horizontal band together.
            mChangeSize = mHitLeft || mHitRight || mHitTop || mHitBottom;
            if (!mChangeSize && mDrawingRect.contains(x, y)) {
                mChangePosition = true;
            }
        }
    }

    private boolean movePosition(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        // On ACTION_DOWN nothing moves; only the last point is recorded.
        mTempRect.set(mDrawingRect);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                state = STATE_BEGIN_CHANGE;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                state = STATE_END_CHANGE;
                mChangePosition = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by the finger's change since the previous event, then stores the new point
                // as the reference.
                mDrawingRect.offset(x - mLastX, y - mLastY);

                mLastX = x;
                mLastY = y;
                state = STATE_CHANGING;
                break;
        }
        // 超出活动范围时还原
        if (!mReachableRect.contains(mDrawingRect)) {
            mDrawingRect.set(mTempRect);
        }

        mOldRect.union(mDrawingRect.left - mPointWidth, mDrawingRect.top - mPointHeight,
                mDrawingRect.right + mPointWidth, mDrawingRect.bottom + mPointHeight);

        invalidate(new Rect((int) mOldRect.left, (int) mOldRect.top, (int) mOldRect.right,
                (int) mOldRect.bottom));
        if (mOnChangeListener != null) {
            // Receives the bounds captured before this event's offset was applied.
            mOnChangeListener.onChange(left, top,
                    right - left, bottom - top, state);
        }
        return true;
    }

    private boolean changeSize(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        mTempRect.set(mDrawingRect);
        // withFrame enables edge bands; changeFreely is true when the ratio is not locked.
        final boolean withFrame = (mFlags & FLAG_CHANGE_BY_FRAME) != 0;
        final boolean changeFreely = (mFlags & FLAG_CHANGE_PROPORTIONABLY) == 0;
        int limitWidth = mMinWidth;
        int limitHeight = mMinHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                state = STATE_BEGIN_CHANGE;
                // 记录与按下点相对的角点
                mLastX = mDrawingRect.centerX();
                mLastY = mDrawingRect.centerY();
                final float mx = x - mLastX > 0 ? -1 : 1;
                final float my = y - mLastY > 0 ? -1 : 1;
                mLastX += mDrawingRect.width() / 2 * mx;
                mLastY += mDrawingRect.height() / 2 * my;
                mProportion = mDrawingRect.width() / mDrawingRect.height();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                state = STATE_END_CHANGE;
                // Clears the pressed look on every handle when the gesture ends.
                initDrawableStateList();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each hit side follows the finger on its own while the side length, measured
                // against the opposite side, stays above the minimum. With right = 640 and a
                // minimum of 35, the left side follows x only while x < 605.
                if (withFrame && changeFreely) {
                    /** 由边框拉动 */
                    if (mHitLeft && right - x > limitWidth) {
                        mDrawingRect.left = x;
                    }
                    if (mHitRight && x - left > limitWidth) {
                        mDrawingRect.right = x;
                    }
                    if (mHitTop && bottom - y > limitHeight) {
                        mDrawingRect.top = y;
                    }
                    if (mHitBottom && y - top > limitHeight) {
                        mDrawingRect.bottom = y;
                    }
                } else {
                    // Only corners resize in this mode; a plain edge hit does nothing. The first
                    // matching corner wins.
                    if (changeFreely) {
                        /** 由角点拉动 */
                        if (mHitLeft && mHitTop && right - x > limitWidth
                                && bottom - y > limitHeight) {
                            mDrawableLeftTop.setState(PRESS_STATELIST);
                            mDrawingRect.left = x;
                            mDrawingRect.top = y;
                        } else if (mHitLeft && mHitBottom && y - top > limitHeight
                                && right - x > limitWidth) {
                            mDrawableLeftBottom.setState(PRESS_STATELIST);
                            mDrawingRect.left = x;
                            mDrawingRect.bottom = y;
                        } else if (mHitRight && mHitTop && x - left > limitWidth
                                && bottom - y > limitHeight) {
                            mDrawableRightTop.setState(PRESS_STATELIST);
                            mDrawingRect.right = x;
                            mDrawingRect.top = y;
                        } else if (mHitRight && mHitBottom && y - top > limitHeight
                                && x - left > limitWidth) {
                            mDrawableRightBottom.setState(PRESS_STATELIST);
                            mDrawingRect.right = x;
                            mDrawingRect.bottom = y;
                        }
                    } else {
                        if (withFrame) {
                            // A finger level with the anchor on either axis would give a zero
                            // ratio or divide by zero. The event is skipped, and break leaves
                            // state at STATE_BEGIN_CHANGE.
                            if (mLastX == x || mLastY == y) {
                                break;
                            }
                            // Compares the finger's slope from the anchor with the locked ratio to
                            // choose the axis that follows the finger; the other axis is derived.
                            // Example: anchor (440, 350), ratio 2, finger at (700, 230) gives dx
                            // 260, dy -120 and proportion -2.17. So xv = 700 and yv = 350 + 130 *
                            // -1 = 220, giving 260x130, still 2:1.
                            final float proportion = (x - mLastX) / (y - mLastY);
                            // The ratio is positive, so this sign restores the direction of the
                            // derived axis.
                            final float mx2 = proportion < 0 ? -1 : 1;
                            float xv;
                            float yv;
                            if (Math.abs(proportion) > mProportion) {
                                xv = x;
                                yv = mLastY + (x - mLastX) / mProportion * mx2;
                            } else {
                                xv = mLastX + (y - mLastY) * mProportion * mx2;
                                yv = y;
                            }
                            // The pressed state is set even when the limit check below rejects the
                            // move.
                            if (mHitLeft && mHitTop) {
                                mDrawableLeftTop.setState(PRESS_STATELIST);
                                if (right - xv > limitWidth &&
                                        bottom - yv > limitHeight) {
                                    mDrawingRect.left = xv;
                                    mDrawingRect.top = yv;
                                }
                            } else if (mHitLeft && mHitBottom) {
                                mDrawableLeftBottom.setState(PRESS_STATELIST);
                                if (yv - top > limitHeight &&
                                        right - xv > limitWidth) {
                                    mDrawingRect.left = xv;
                                    mDrawingRect.bottom = yv;
                                }
                            } else if (mHitRight && mHitTop) {
                                mDrawableRightTop.setState(PRESS_STATELIST);
                                if (xv - left > limitWidth &&
                                        bottom - yv > limitHeight) {
                                    mDrawingRect.right = xv;
                                    mDrawingRect.top = yv;
                                }
                            } else if (mHitRight && mHitBottom) {
                                mDrawableRightBottom.setState(PRESS_STATELIST);
                                if (yv - top > limitHeight &&
                                        xv - left > limitWidth) {
                                    mDrawingRect.right = xv;
                                    mDrawingRect.bottom = yv;
                                }
                            } else {

                                // Edge hits in this mode move sides freely, as in edge mode, so
                                // the locked ratio is not kept.
                                limitWidth = mMinWidth;
                                limitHeight = mMinHeight;
                                if (mHitLeft && right - x > limitWidth) {
                                    mDrawingRect.left = x;
                                }
                                if (mHitRight && x - left > limitWidth) {
                                    mDrawingRect.right = x;
                                }
                                if (mHitTop && bottom - y > limitHeight) {
                                    mDrawingRect.top = y;
                                }
                                if (mHitBottom && y - top > limitHeight) {
                                    mDrawingRect.bottom = y;
                                }
                            }
                        } else {
                            // Scales one limit so the minimum keeps the locked ratio. With a 35x35
                            // minimum and ratio 2, limitWidth becomes 70, so resizing stops at
                            // 70x35.
                            if (limitWidth < limitHeight) {
                                limitHeight = (int) (limitWidth / mProportion);
                            } else {
                                limitWidth = (int) (limitHeight * mProportion);
                            }
                            if (mLastX == x || mLastY == y) {
                                break;
                            }
                            final float proportion = (x - mLastX) / (y - mLastY);
                            // Gives +1 or -1. Both deltas are non-zero here because of the check
                            // just above.
                            final float mx2 = proportion / Math.abs(proportion);
                            float xv;
                            float yv;
                            if (Math.abs(proportion) > mProportion) {
                                xv = x;
                                yv = mLastY + (x - mLastX) / mProportion * mx2;
                            } else {
                                xv = mLastX + (y - mLastY) * mProportion * mx2;
                                yv = y;
                            }
                            // Without FLAG_CHANGE_BY_FRAME only corners act; there is no branch
                            // for plain edge hits.
                            if (mHitLeft && mHitTop) {
                                mDrawableLeftTop.setState(PRESS_STATELIST);
                                if (right - xv > limitWidth &&
                                        bottom - yv > limitHeight) {
                                    mDrawingRect.left = xv;
                                    mDrawingRect.top = yv;
                                }
                            } else if (mHitLeft && mHitBottom) {
                                mDrawableLeftBottom.setState(PRESS_STATELIST);
                                if (yv - top > limitHeight &&
                                        right - xv > limitWidth) {
                                    mDrawingRect.left = xv;
                                    mDrawingRect.bottom = yv;
                                }
                            } else if (mHitRight && mHitTop) {
                                mDrawableRightTop.setState(PRESS_STATELIST);
                                if (xv - left > limitWidth &&
                                        bottom - yv > limitHeight) {
                                    mDrawingRect.right = xv;
                                    mDrawingRect.top = yv;
                                }
                            } else if (mHitRight && mHitBottom) {
                                mDrawableRightBottom.setState(PRESS_STATELIST);
                                if (yv - top > limitHeight &&
                                        xv - left > limitWidth) {
                                    mDrawingRect.right = xv;
                                    mDrawingRect.bottom = yv;
                                }
                            }
                        }
                    }
                }
                // Reached only when the move branch was not left early by a break.
                state = STATE_CHANGING;
                break;
        }
        // 超出活动范围时还原
        if (!mReachableRect.contains(mDrawingRect)) {
            mDrawingRect.set(mTempRect);
        }
        // Unlike movePosition, the listener is called before the dirty region is updated; the
        // values again come from the pre-event snapshot.
        if (mOnChangeListener != null) {
            mOnChangeListener.onChange(left, top,
                    right - left, bottom - top, state);
        }
        mOldRect.union(mDrawingRect.left - mPointWidth, mDrawingRect.top - mPointHeight,
                mDrawingRect.right + mPointWidth, mDrawingRect.bottom + mPointHeight);
        invalidate(new Rect((int) mOldRect.left, (int) mOldRect.top, (int) mOldRect.right,
                (int) mOldRect.bottom));
        return true;
    }

    public interface OnDeleteListener {
        void onDelete();
    }

    /**
     * onChange receives integer left, top, width and height plus one of the STATE_ constants.
     * onChangeInValid receives events that have more than one pointer.
     */
    public interface OnChangeListener {
        void onChange(int left, int top, int pWidth,
                int pHeight, int state);

        void onChangeInValid(MotionEvent event);
    }

}
