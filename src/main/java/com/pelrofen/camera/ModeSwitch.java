/*
 * A two-position switch shows a left icon, a right icon and a small tinted dot that slides under
 * the selected side; checked means the right side. init reads the tint and icons from attributes
 * and tints the icons so the selected one takes the tint. It also posts the dot's creation until
 * after layout, when icon positions are known. onTouchEvent steps from idle to down to dragging:
 * it drags the dot, settles it on release by fling speed or position, or toggles on a tap on the
 * other icon. toggleChecked is the shared end point for selection, the listener and dot movement.
 */
package com.pelrofen.camera;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.DrawableUtils;
import androidx.appcompat.widget.ViewUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

public class ModeSwitch extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "ModeSwitch";

    ImageView mIVLeft, mIVRight, mIVDot;
    FrameLayout mViewContainDot;

    int mTintColor;

    public ModeSwitch(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ModeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ModeSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Attributes come from the XML tag and the default style; the tint defaults to 0, which is
        // fully transparent, and both icons are null for a switch built in code.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ModeSwitch, defStyleAttr, 0);
        mTintColor = a.getColor(R.styleable.ModeSwitch_colorTint, 0);
        mDrawableLeft = a.getDrawable(R.styleable.ModeSwitch_drawableLeft);
        mDrawableRight = a.getDrawable(R.styleable.ModeSwitch_drawableRight);
        a.recycle();

        // Inflates the icon layout straight into this LinearLayout, so the returned view is this
        // switch itself.
        View view = View.inflate(context, R.layout.switch_layout, this);

        mIVLeft = view.findViewById(R.id.aci_left);
        mIVRight = view.findViewById(R.id.aci_right);
        mViewContainDot = view.findViewById(R.id.ll_dot);

        // Selected icons take mTintColor; unselected icons and the empty fallback state take -1,
        // which as an ARGB int is opaque white.
        ColorStateList list = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{-android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{
                        mTintColor,
                        -1,
                        -1
                }
        );

        Drawable drawableLeft = tintDrawable(mDrawableLeft, list);
        Drawable drawableRight = tintDrawable(mDrawableRight, list);

        mIVLeft.setImageDrawable(drawableLeft);
        mIVRight.setImageDrawable(drawableRight);

        // The field default of isChecked is true, so the right icon starts selected.
        mIVLeft.setSelected(!isChecked);
        mIVRight.setSelected(isChecked);

        // Deferred until after the first layout pass, because icon X positions and widths are
        // still zero before then; a setChecked call made earlier only changes isChecked, and this
        // runnable places everything from that value.
        mViewContainDot.post(new Runnable() {
            @Override
            public void run() {
                float d = getContext().getResources().getDisplayMetrics().density;

                ImageView dot = new ImageView(context);
                GradientDrawable rectDrawable = new GradientDrawable();
                rectDrawable.setShape(GradientDrawable.OVAL);
                rectDrawable.setColor(mTintColor);
                // An 8 dp oval; for example at density 3 the dot is 24 px square.
                rectDrawable.setSize((int) (8 * d), (int)(8 * d));
                dot.setImageDrawable(rectDrawable);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mIVDot = dot;
                mViewContainDot.addView(dot, lp);
                // measure(0, 0) passes UNSPECIFIED specs, so the dot reports its intrinsic size
                // right away instead of waiting for another layout pass.
                dot.measure(0, 0);
                // Centers the dot under each icon: with the left icon at x 0, width 48 and a 24 px
                // dot, mDotLeftX is 0 + 24 - 12 = 12.
                mDotLeftX = mIVLeft.getX() + mIVLeft.getWidth()/2 - mIVDot.getMeasuredWidth()/2;
                mDotRightX = mIVRight.getX() + mIVRight.getWidth()/2 - mIVDot.getMeasuredWidth()/2;

                dot.setX(isChecked ? mDotRightX : mDotLeftX);
                // Keeps the drag fraction in step with where the dot was placed, 1 for right and 0
                // for left.
                mThumbPosition = isChecked ? 1 : 0;

                mIVLeft.setSelected(!isChecked);
                mIVRight.setSelected(isChecked);
            }
        });

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The slop is how far a finger may move before a press becomes a drag; the minimum fling
        // velocity decides in stopDrag whether release speed or dot position picks the side.
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * The dot's X at each end, set on the dot within its container; both stay 0 until the posted
     * runnable in init has run.
     */
    float mDotLeftX, mDotRightX;

    /**
     * Tests a point against the right icon's hit rectangle, which getHitRect fills from the icon's
     * bounds in its parent.
     */
    private boolean isInRightRec(float x, float y) {
        Rect rect = new Rect();
        rect.left = mIVRight.getLeft();
        mIVRight.getHitRect(rect);
        return rect.contains((int) x, (int) y);
    }

    private boolean isInLeftRec(float x, float y) {
        Rect rect = new Rect();
        mIVLeft.getHitRect(rect);
        return rect.contains((int) x, (int) y);
    }

    OnSwitchChangeListener onSwitchChangeListener;

    /**
     * True means the right side is selected; the icon selection, the dot and mThumbPosition are
     * all derived from it.
     */
    boolean isChecked = true;
    Drawable mDrawableLeft, mDrawableRight;

    private static final int THUMB_ANIMATION_DURATION = 250;

    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;

    /**
     * Holds one of the TOUCH_MODE values: down on ACTION_DOWN, dragging once the slop is exceeded,
     * and idle again after a drag ends or on the fall-through path of a release or cancel.
     */
    private int mTouchMode;

    /**
     * Created once with the view; every touch event is fed into it, and it is cleared when a
     * release or cancel reaches the fall-through path.
     */
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
    private int mMinFlingVelocity;

    private int mSwitchLeft;
    private int mSwitchRight;
    private int mSwitchBottom;
    private int mSwitchTop;

    private float mTouchX;
    private float mTouchY;
    /**
     * Dot position as a fraction, 0 at the left end and 1 at the right; dragging adds to it and
     * setThumbPosition maps it back to pixels.
     */
    private float mThumbPosition;


    private int mTouchSlop;


    private final Rect mTempRect = new Rect();

    /**
     * Animator used for animating thumb position.
     */
    ObjectAnimator mPositionAnimator;

    /**
     * Apply a tint list to a wrapped version of the drawable.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        // Display the returned drawable, because the tint list is set on the wrapper. A switch
        // made in code has no icons, and its null drawable is passed through.
        if (drawable == null) {
            return null;
        }
        // Wrapping lets DrawableCompat apply the tint list across platform levels; the unwrapped
        // drawables stay in mDrawableLeft and mDrawableRight for the optical bounds read in
        // getThumbScrollRange.
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, tint);

        return wrappedDrawable;
    }

    /**
     * Animate the dot to the side that matches the given checked state.
     */
    private void animateThumbToCheckedState(boolean newCheckedState) {
        // Any running animation is stopped first, so two animators never drive the dot's X at
        // once.
        if (mPositionAnimator != null) {
            mPositionAnimator.cancel();
            mPositionAnimator = null;
        }
        // Before the dot exists there is nothing to move; the runnable posted in init places it
        // from isChecked.
        if (mIVDot == null) {
            return;
        }
        // Only the end value is given, so the animator starts from the dot's current X, which may
        // be mid-drag.
        mPositionAnimator = ObjectAnimator.ofFloat(
                mIVDot, "X", newCheckedState ? mDotRightX : mDotLeftX);
        mPositionAnimator.setDuration(THUMB_ANIMATION_DURATION);
        mPositionAnimator.setInterpolator(new AccelerateInterpolator());
        mPositionAnimator.start();
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from views carrying the icon ids; the listener hears the clicked side on
        // every click, even when that side was already selected.
        int id = v.getId();
        if (id == R.id.aci_left) {
            if (!mIVLeft.isSelected()) {
                mIVLeft.setSelected(true);
                mIVRight.setSelected(false);
                // Until the dot exists, the click only changes the icon selection and returns
                // before isChecked or the listener are touched.
                if (mIVDot == null) {
                    return;
                }
                if (mPositionAnimator != null) {
                    mPositionAnimator.cancel();
                }
                // Animates from the dot's current X to the left end.
                mPositionAnimator = ObjectAnimator.ofFloat(
                        mIVDot, "X", mIVDot.getX(), mDotLeftX);
                mPositionAnimator.setInterpolator(new AccelerateInterpolator());
                mPositionAnimator.setDuration(THUMB_ANIMATION_DURATION);
                mPositionAnimator.start();
                isChecked = false;
            }
            if (onSwitchChangeListener != null) {
                onSwitchChangeListener.onSwitchChanged(false);
            }
        } else if (id == R.id.aci_right) {
            if (mIVLeft.isSelected()) {
                mIVLeft.setSelected(false);
                mIVRight.setSelected(true);

                if (mIVDot == null) {
                    return;
                }
                if (mPositionAnimator != null) {
                    mPositionAnimator.cancel();
                }
                mPositionAnimator = ObjectAnimator.ofFloat(
                        mIVDot, "X", mIVDot.getX(), mDotRightX);
                mPositionAnimator.setInterpolator(new AccelerateInterpolator());
                mPositionAnimator.setDuration(THUMB_ANIMATION_DURATION);
                mPositionAnimator.start();
                isChecked = true;
            }
            if (onSwitchChangeListener != null) {
                onSwitchChangeListener.onSwitchChanged(true);
            }
        }

    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
        this.onSwitchChangeListener = listener;
    }

    /**
     * Before the dot exists only the field changes, and the runnable posted in init positions
     * everything from it; afterwards toggleChecked also notifies the listener and moves the dot.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (mIVDot != null)
            toggleChecked(checked);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean checked);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mSwitchLeft = l;
        mSwitchBottom = b;
        mSwitchRight = r;
        mSwitchTop = t;

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes into the velocity tracker, including ones passed on to the superclass,
        // so stopDrag can measure the release speed.
        mVelocityTracker.addMovement(ev);

        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                // Returning true claims the gesture so later move and up events reach this view; a
                // disabled switch falls through to the superclass.
                if (isEnabled()) {
                    mTouchMode = TOUCH_MODE_DOWN;
                    mTouchX = x;
                    mTouchY = y;
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (mTouchMode) {
                    case TOUCH_MODE_IDLE:
                        // Didn't target the thumb, treat normally.
                        break;

                    case TOUCH_MODE_DOWN: {
                        final float x = ev.getX();
                        final float y = ev.getY();
                        // Movement past the slop on either axis turns the press into a drag; the
                        // start point is reset so the drag delta counts from here, not from the
                        // press.
                        if (Math.abs(x - mTouchX) > mTouchSlop
                                || Math.abs(y - mTouchY) > mTouchSlop) {
                            mTouchMode = TOUCH_MODE_DRAGGING;
                            // Keeps a scrolling parent from taking over the gesture while the dot
                            // is dragged.
                            getParent().requestDisallowInterceptTouchEvent(true);
                            mTouchX = x;
                            mTouchY = y;
                            return true;
                        }
                        break;
                    }

                    case TOUCH_MODE_DRAGGING: {
                        final float x = ev.getX();
                        // Turns the finger delta into a fraction of the range between the icons:
                        // with a range of 100 px and the finger 30 px to the right, dPos is 0.3,
                        // so a dot at 0 moves to 0.3.
                        final int thumbScrollRange = getThumbScrollRange();
                        final float thumbScrollOffset = x - mTouchX;
                        float dPos;
                        if (thumbScrollRange != 0) {
                            dPos = thumbScrollOffset / thumbScrollRange;
                        } else {
                            // If the thumb scroll range is empty, just set the
                            // position to the edge.
                            dPos = thumbScrollOffset > 0 ? 1 : -1;
                        }
                        // In right-to-left layouts the sign of the delta is flipped before it is
                        // added.
                        if (ViewUtils.isLayoutRtl(this)) {
                            dPos = -dPos;
                        }
                        // The result is clamped to 0..1, and mTouchX only advances when the
                        // position actually changed; after overshooting an end, the finger must
                        // come back to where that end was reached before the dot moves again.
                        final float newThumbPos = constrain(mThumbPosition + dPos, 0, 1);
                        if (newThumbPos != mThumbPosition) {
                            mTouchX = x;
                            setThumbPosition(newThumbPos);
                        }
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A drag ends through stopDrag, which settles the dot and sends a cancel to the
                // superclass; the super call afterwards lets it update its pressed state.
                if (mTouchMode == TOUCH_MODE_DRAGGING) {
                    stopDrag(ev);
                    // Allow super class to handle pressed state, etc.
                    super.onTouchEvent(ev);
                    return true;
                } else if (mTouchMode == TOUCH_MODE_DOWN) {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    // A tap toggles only when press and release both land on the unselected icon:
                    // checked with both points in the left icon turns unchecked, and the reverse
                    // holds for the right icon; a tap on the selected side changes nothing but is
                    // still consumed.
                    if (isEnabled() && action == MotionEvent.ACTION_UP) {
                        if (isChecked() && isInLeftRec(mTouchX, mTouchY) && isInLeftRec(x, y)) {
                            toggleChecked(false);
                        } else if (!isChecked() && isInRightRec(mTouchX, mTouchY) && isInRightRec(x, y)) {
                            toggleChecked(true);
                        }
                        return true;
                    }
                }
                // Reached for cancels, disabled taps and idle gestures; resets the mode and
                // discards the collected velocity.
                mTouchMode = TOUCH_MODE_IDLE;
                mVelocityTracker.clear();
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void cancelSuperTouch(MotionEvent ev) {
        // A copy of the event with its action set to cancel lets the superclass drop its pressed
        // state without seeing a click; the copy is recycled because obtain takes it from a pool.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Called from onTouchEvent to end a drag operation.
     *
     * @param ev Event that triggered the end of drag mode - ACTION_UP or ACTION_CANCEL
     */
    private void stopDrag(MotionEvent ev) {
        mTouchMode = TOUCH_MODE_IDLE;
        // Commit the change if the event is up and not canceled and the switch
        // has not been disabled during the drag.
        final boolean commitChange =
                ev.getAction() == MotionEvent.ACTION_UP && isEnabled();
        final boolean newState;
        if (commitChange) {
            // Velocity is in pixels per second (unit 1000). A release faster than the minimum
            // fling velocity picks the side by direction, reversed in RTL; otherwise the dot
            // position decides, so a slow release at 0.6 selects the right side.
            mVelocityTracker.computeCurrentVelocity(1000);
            final float xvel = mVelocityTracker.getXVelocity();
            if (Math.abs(xvel) > mMinFlingVelocity) {
                final boolean isLayoutRtl = ViewUtils.isLayoutRtl(this);
                newState = isLayoutRtl ? xvel < 0 : xvel > 0;
            } else {
                newState = getTargetCheckedState();
            }
        } else {
            newState = isChecked();
        }
        // The click sound plays only when the side changes, but toggleChecked runs in both cases
        // so the dot always snaps to an end.
        if (newState != isChecked()) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        toggleChecked(newState);
        cancelSuperTouch(ev);
    }

    /**
     * @return true if the thumb is past the middle of its range
     */
    private boolean getTargetCheckedState() {
        // A position of exactly 0.5 counts as the left side.
        return mThumbPosition > 0.5f;
    }

    /**
     * Sets the checked state, notifies the listener and moves the thumb,
     * animated when the view is attached, laid out and shown.
     *
     * @param checked The new checked state
     */
    private void toggleChecked(boolean checked) {
        // Runs for every caller, so the listener is notified even when the state did not change.
        isChecked = checked;
        mIVLeft.setSelected(!isChecked);
        mIVRight.setSelected(isChecked);
        if (onSwitchChangeListener != null) {
            onSwitchChangeListener.onSwitchChanged(isChecked);
        }
        // The dot animates only when the view is attached to a window, laid out and shown;
        // otherwise its position is set directly.
        if (getWindowToken() != null && ViewCompat.isLaidOut(this) && isShown()) {
            mThumbPosition = isChecked ? 1 : 0;
            animateThumbToCheckedState(isChecked);
        } else {
            // The running animator is replaced by a new one toward the checked side, and
            // setThumbPosition then places the dot at that end at once.
            cancelPositionAnimator();
            setThumbPosition(isChecked ? 1 : 0);
        }
    }


    /**
     * Cancel the animation that drives the thumb position, and move the thumb
     * to its position based on the current "checked" state.
     */
    private void cancelPositionAnimator() {
        if (mPositionAnimator != null) {
            mPositionAnimator.cancel();
            mPositionAnimator = null;
        }
        if (mIVDot == null) {
            return;
        }
        // The target comes from isChecked(), so callers must update isChecked before calling this.
        mPositionAnimator = ObjectAnimator.ofFloat(
                mIVDot, "X", isChecked() ? mDotRightX : mDotLeftX);
        mPositionAnimator.setDuration(THUMB_ANIMATION_DURATION);
        mPositionAnimator.setInterpolator(new AccelerateInterpolator());
        mPositionAnimator.start();
    }

    /**
     * Moves the dot between its left and right positions.
     *
     * @param position The thumb position, 0 for left and 1 for right
     */
    private void setThumbPosition(float position) {
        mThumbPosition = position;
        if (mIVDot == null) {
            return;
        }
        // Linear interpolation between the two ends: with ends at 12 and 112, position 0.3 gives
        // 0.3 * 100 + 12 = 42.
        mIVDot.setX(position * (mDotRightX - mDotLeftX) + mDotLeftX);
        invalidate();
    }

    /**
     * Constrains a value to the specified bounds.
     *
     * @param amount the value to constrain
     * @param low    the lower bound (inclusive) of the range
     * @param high   the upper bound (inclusive) of the range
     * @return the value, if it's within the given bounds, otherwise one of the
     * bounds
     */
    private static float constrain(float amount, float low, float high) {
        return amount < low ? low : (amount > high ? high : amount);
    }


    /**
     * @return the distance in pixels between the left and right icons' outer edges
     */
    private int getThumbScrollRange() {
        // The optical insets of the unwrapped drawables widen the range on each side, and a
        // missing drawable contributes zero; with the left icon at x 0, the right at x 100 and
        // zero insets the range is 100 px.
        Rect padding = mDrawableLeft != null ? DrawableUtils.getOpticalBounds(mDrawableLeft) : DrawableUtils.INSETS_NONE;
        Rect paddingRight = mDrawableRight != null ? DrawableUtils.getOpticalBounds(mDrawableRight) : DrawableUtils.INSETS_NONE;
        return (int) (mIVRight.getX() + paddingRight.right - (mIVLeft.getX() + padding.left));
    }
}
