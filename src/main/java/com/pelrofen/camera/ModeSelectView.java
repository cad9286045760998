/*
 * A horizontal strip of single-line text items, one per camera mode, that keeps the selected item
 * centred and shifts or shrinks the others by their distance from it. setModes builds the
 * children, and scrollLeft, scrollRight and taps on an item choose a new index. startTraAnimation
 * slides every child toward the new centre. When the selected child's animation ends, the listener
 * clears the animations and requests a layout so onLayout repositions the children for real. It
 * then recolours the items and reports the selected mode through CallBack. mAnimationRunning,
 * AnimationRunningCount and mRequstLayout let a second move arriving mid-animation be queued or
 * dropped.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.pelrofen.log4a.Logger;

public class ModeSelectView extends LinearLayout {

    private static final String TAG = "ModeSelectView";

    /**
     * Shrink factor per index of distance from the selection: an item two places away is drawn at
     * scaleX 1 - 2 * 0.0001 = 0.9998, and layout offsets use the same factor.
     */
    public static final float ItemScale = 0.0001f;
    /**
     * ARGB values: the unselected colour is white with alpha 0xA0, and the selected colour is
     * opaque white.
     */
    private final int UN_SELECT_COLOR = 0xA0FFFFFF;
    private final int SELECT_COLOR = 0xFFffffff;
    /**
     * 选中的项目index
     */
    private int mCurrentItem = 2;

    private CallBack callBack;
    /**
     * Direction of the queued move; onAnimationEnd uses it to rebuild the previous index as
     * currentItemCopy + 1 when true and currentItemCopy - 1 when false.
     */
    boolean scroolToRight = false;

    /**
     * Target index of the one move queued while an animation runs.
     */
    private int currentItemCopy;
    private List<View> views = new ArrayList<View>();
    /**
     * Duration in milliseconds of every TranslateAnimation.
     */
    private int AnimitionDurationTime = 300;
    /**
     * Number of queued moves; the scroll methods only queue when it is 0, so it stays at 0 or 1.
     */
    private int AnimationRunningCount = 0;
    private boolean mAnimationRunning = false;
    /**
     * Set when an animation ends and cleared by onLayout; while true, scrollLeft and scrollRight
     * do nothing so a move never starts from animated positions that have not been laid out yet.
     */
    private boolean mRequstLayout = false;

    public ModeSelectView(Context context) {
        this(context, null);
    }

    public ModeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * 根据mCurrentItem 更新item字体颜色
     */
    private void updateTextColor() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView childAt = (TextView) getChildAt(i);
            if (i == mCurrentItem) {
                childAt.setTextColor(SELECT_COLOR);
            } else {
                childAt.setTextColor(UN_SELECT_COLOR);
            }
        }

        if (callBack != null) {
            Logger.LOGD(TAG, "updateTextColor -- callBack");
            // views and the children are filled together in setModes, so the same index gives the
            // selected child, whose tag holds its CameraMode.
            CameraMode id = (CameraMode) views.get(mCurrentItem).getTag();
            callBack.call(id);
        }
    }


    /**
     * Replaces the default child drawing so each child's scale is refreshed from mCurrentItem on
     * every frame.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            updateChildItem(canvas, i);
        }
    }

    public CallBack getCallBack() {
        return callBack;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // getChildAt returns null when mCurrentItem is past the last child, for example before
        // setModes has added three items while the index is still 2, and then the default layout
        // is kept.
        View childAt = getChildAt(mCurrentItem);
        if (childAt == null) {
            return;
        }
        int left = childAt.getLeft();
        int width = childAt.getWidth();
        int ParentWidth = getWidth();
        int marginL = 0;

        // Shift that puts the selected child's centre at the parent's centre: a 1080 wide parent
        // with the child at left 300 and width 120 gives 540 - 300 - 60 = 180.
        marginL = ParentWidth / 2 - left - width / 2;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childAt1 = getChildAt(i);
            if (i == mCurrentItem) {
                childAt1.layout(childAt1.getLeft() + marginL, childAt1.getTop(), childAt1.getRight()
                        + marginL, childAt1.getBottom());
            } else {
                // Each non-selected child also moves toward the centre by half its own shrink plus
                // the full shrink of every child between it and the selection, so the gaps that
                // scaling opens are closed.
                int toScaleWidth = Math.abs(i - mCurrentItem);
                float scale = ItemScale * toScaleWidth;
                int scaleWidth = (int) ((childAt1.getWidth() * scale) / 2);
                int offset = scaleWidth;
                if (i < mCurrentItem) {
                    for (int j = i + 1; j < mCurrentItem; j++) {
                        int count1 = Math.abs(j - mCurrentItem);
                        int sw = (int) ((getChildAt(j).getWidth() * count1 * ItemScale));
                        offset = offset + sw;
                    }
                } else {
                    for (int j = i - 1; j > mCurrentItem; j--) {
                        int count1 = Math.abs(j - mCurrentItem);
                        int sw = (int) ((getChildAt(j).getWidth() * count1 * ItemScale));
                        offset = offset + sw;
                    }
                    // Children right of the selection move left, so their accumulated offset is
                    // negated.
                    offset = -offset;
                }
                childAt1.layout(childAt1.getLeft() + marginL + offset, childAt1.getTop(), childAt1.getRight()
                        + marginL + offset, childAt1.getBottom());
            }

        }

        mRequstLayout = false;
    }

    /**
     * Moves the selection one index higher. During an animation it only records the move, and it
     * ignores the call while at the last item or while the post-animation layout is pending.
     */
    public void scrollLeft() {
        if (mRequstLayout) {
            return;
        }
        if (mCurrentItem < getChildCount() - 1) {
            if (mAnimationRunning) {
                if (AnimationRunningCount < 1) {
                    currentItemCopy = mCurrentItem + 1;
                    scroolToRight = false;
                    AnimationRunningCount++;
                }
            } else {
                // mCurrentItem is updated before animating, so dispatchDraw already scales around
                // the new selection while the children slide.
                int inCurrentItemCopy = mCurrentItem;
                int outCurrentItem = mCurrentItem + 1;
                mCurrentItem = outCurrentItem;
                startTraAnimation(outCurrentItem, inCurrentItemCopy);
            }
        }
    }

    /**
     * Mirror of scrollLeft that moves the selection one index lower, stopping at index 0.
     */
    public void scrollRight() {
        if (mRequstLayout) {
            return;
        }
        if (mCurrentItem > 0) {
            if (mAnimationRunning) {
                if (AnimationRunningCount < 1) {
                    currentItemCopy = mCurrentItem - 1;
                    AnimationRunningCount++;
                    scroolToRight = true;
                }
            } else {
                int inCurrentItemCopy = mCurrentItem;
                mCurrentItem = inCurrentItemCopy - 1;
                startTraAnimation(mCurrentItem, inCurrentItemCopy);
            }
        }
    }


    /**
     * Tap handler set by setModes; unlike the scroll methods it does not check mRequstLayout.
     */
    public void scroolSelect(View view) {
        // indexOf gives -1 for a view that is not in views.
        int inCurrentItem = views.indexOf(view);
        int inCurrentItemCopy = mCurrentItem;
        if (mAnimationRunning) {
            if (AnimationRunningCount < 1) {
                currentItemCopy = inCurrentItem;
                AnimationRunningCount++;
                scroolToRight = false;
            }
        } else {
            mCurrentItem = inCurrentItem;
            startTraAnimation(mCurrentItem, inCurrentItemCopy);
        }
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Appends one centred, padded TextView per mode and keeps existing children; a null or empty
     * list adds nothing.
     */
    public void setModes(List<Mode> modes) {

        if (modes != null && modes.size() > 0) {
            for (Mode m : modes) {
                TextView textView = new TextView(getContext());
                textView.setText(m.getText());
                textView.setTextColor(SELECT_COLOR);
                textView.setLines(1);
                textView.setTag(m.getId());
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setGravity(Gravity.CENTER);
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scroolSelect(view);
                    }
                });
                LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textView.setPadding(20, 10, 20, 10);
                addView(textView, layoutParams);
                views.add(textView);
            }
        }
    }

    /**
     * Sets the selection without animation or a range check; colours and the callback update now,
     * and positions follow at the next layout pass.
     */
    public void setSelect(int index) {
        this.mCurrentItem = index;
        updateTextColor();
    }

    /**
     * item is the new selection and oldItemCopy the previous one, whose order gives the direction
     * of the per-child corrections. Every child gets a TranslateAnimation, but only the one at
     * item carries the listener that finishes the move.
     */
    public void startTraAnimation(int item, int oldItemCopy) {
        Logger.LOGD(TAG, "startTraAnimation item = " + item);
        View childAt0 = getChildAt(item);
        int screenWidth = childAt0.getWidth();
        int count = getChildCount();
        int marginL = 0;
        int ParentWidth = getWidth();
        // Measured from the child's current laid-out position, which is why a move cannot start
        // until the previous layout has run.
        marginL = ParentWidth / 2 - childAt0.getLeft() - screenWidth / 2;

        int scaleWidth = (int) (screenWidth * ItemScale);

        for (int i = 0; i < count; i++) {
            int width = scaleWidth / 2;
            Logger.LOGD(TAG, " i = " + i + " delta before = " + width);
            // Children left of the target sum half their own shrink and the full shrink of the
            // children from themselves up to the target, subtracting when moving toward a lower
            // index and adding otherwise.
            if (i < item) {
                width = -width;
                for (int j = i; j < item; j++) {
                    int delta = 0;
                    if (i == j) {
                        delta = (int) ((getChildAt(j).getWidth() * ItemScale) / 2.0f);
                    } else {
                        delta = (int) ((getChildAt(j).getWidth() * ItemScale));
                    }

                    if (item < oldItemCopy) {
                        width = width - delta;
                    } else {
                        width = width + delta;
                    }
                }
            } else if (i > item) {
                // Children right of the target sum the full shrink of the children between the
                // target and themselves, plus half of their own.
                for (int j = item + 1; j <= i; j++) {
                    int delta = 0;
                    if (j == i) {
                        delta = (int) ((getChildAt(j).getWidth() * ItemScale) / 2.0f);
                    } else {
                        delta = (int) ((getChildAt(j).getWidth() * ItemScale));
                    }

                    if (item < oldItemCopy) {
                        width = width - delta;
                    } else {
                        width = width + delta;
                    }
                }
            } else {
                width = 0;
            }
            Logger.LOGD(TAG, "delta = " + width);
            int offX = marginL + width;
            TranslateAnimation translateAnimation = new TranslateAnimation(0, offX, 0, 0);
            translateAnimation.setDuration(AnimitionDurationTime);
            // Keeps each child at its end position until onAnimationEnd clears the animations and
            // the new layout takes over.
            translateAnimation.setFillAfter(true);
            if (i == item) {
                translateAnimation.setAnimationListener(new myAnimationListener());
            }
            // Set as soon as the animations are started, so a scroll call made before
            // onAnimationStart is already queued.
            mAnimationRunning = true;
            getChildAt(i).startAnimation(translateAnimation);
        }

    }

    /**
     * Scales the child horizontally by its distance from mCurrentItem and draws it; the selected
     * child gets scale 1.
     */
    public void updateChildItem(Canvas canvas, int i) {
        View childAt = getChildAt(i);
        int scaleCount = Math.abs(i - mCurrentItem);
        float scale = 1 - ItemScale * scaleCount;
        ((TextView) childAt).setScaleX(scale);
        drawChild(canvas, childAt, getDrawingTime());
    }


    public interface CallBack {
        public void call(CameraMode cameraMode);
    }


    /**
     * Pairs a CameraMode with the label shown for it; setModes stores the id as the view's tag.
     */
    public static class Mode {

        private CameraMode id;
        private String text;

        public Mode() {
        }

        public Mode(CameraMode id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Mode mode = (Mode) o;
            // Modes are equal when their ids are the same reference, regardless of text.
            return id == mode.id;
        }

        public CameraMode getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        @Override
        public int hashCode() {
            // Hashes id.getValue(), so a Mode with a null id throws here.
            return Objects.hash(id.getValue());
        }

        public void setId(CameraMode id) {
            this.id = id;
        }

        public void setText(String text) {
            this.text = text;
        }
    }


    //移动监听器
    class myAnimationListener implements Animation.AnimationListener {
        /**
         * Runs only for the selected child's animation, once per move.
         */
        public void onAnimationEnd(Animation animation) {
            Logger.LOGD(TAG, "onAnimationEnd ");
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = getChildAt(i);
                // Removes the fill-after translations so the children return to their laid-out
                // positions before the new layout.
                childAt.clearAnimation();
            }
            // Blocks further scrolls until onLayout has applied the new positions.
            mRequstLayout = true;
            requestLayout();
            mAnimationRunning = false;
            if (AnimationRunningCount > 0) {
                // The queued move is posted rather than started here so it begins after this
                // callback returns and the requested layout can be scheduled first.
                post(new Runnable() {
                    public void run() {
                        AnimationRunningCount--;
                        mCurrentItem = currentItemCopy;
                        // Because setModes is not involved here, scroolSelect's queued move is
                        // replayed with the previous index taken as currentItemCopy - 1.
                        startTraAnimation(currentItemCopy, scroolToRight ? currentItemCopy + 1 : currentItemCopy - 1);
                        updateTextColor();
                    }
                });
            } else {
                updateTextColor();
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            Logger.LOGD(TAG, "onAnimationStart ");
            // Also set in startTraAnimation; this keeps the flag true once the animation actually
            // begins.
            mAnimationRunning = true;
        }
    }
}
