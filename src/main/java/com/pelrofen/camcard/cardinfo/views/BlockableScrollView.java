/*
 * A ScrollView that snaps a partly shown top band, the scroll range from 0 to mDefaultY, fully
 * open or fully closed once a drag or fling ends. onTouchEvent measures release velocity: a fast
 * release starts a fling and sets mIsFling, and onScrollChanged then watches that fling and calls
 * doBlockRebound when it settles or reaches an edge. A slow release calls doBlockRebound directly.
 * doBlockRebound picks the nearer band edge, and blockScrollTo animates there with a
 * BlockScrollRunnable that reposts itself each animation frame; a new blockScrollTo stops the
 * previous runnable first.
 */
package com.pelrofen.camcard.cardinfo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.internal.ViewCompat;

public class BlockableScrollView extends ScrollView {
    private ScrollChangeListener listener = null;
    /**
     * Height of the snapping band: scroll positions strictly between 0 and this value count as
     * partly shown and are snapped by doBlockRebound.
     */
    private int mDefaultY ;
    private VelocityTracker mVelocityTracker;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    /**
     * True while a fling started by onTouchEvent is running; cleared when onScrollChanged sees it
     * settle, or when a new gesture begins in onInterceptTouchEvent.
     */
    private boolean mIsFling = false;
    /**
     * The running snap animation, kept so the next blockScrollTo can stop it before starting
     * another.
     */
    private BlockScrollRunnable mCurrentBlockScrollRunnable = null;
    private Interpolator mScrollAnimationInterpolator;
    private static final String TAG="BlockableScrollView";
    public BlockableScrollView(Context context) {
        super(context);
        mDefaultY = 0;
        init(context);
    }

    public BlockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDefaultY = 0;
        init(context);
    }

    public BlockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultY = 0;
        init(context);
    }

    /**
     * The fling thresholds come from the system configuration in density-scaled pixels per second,
     * so the fling decision in onTouchEvent behaves the same on every screen density.
     */
    private void init(Context context){
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

    }

    /**
     * The tracker is obtained lazily on the first event of a gesture and recycled on up or cancel,
     * so each gesture measures only its own movement.
     */
    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }


    public interface ScrollChangeListener
    {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
    /**
     * The listener is told of every change first; only after that is the running fling checked for
     * its end.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if(listener != null)
            listener.onScrollChanged(l, t, oldl, oldt);

        if (mIsFling) {

            // The fling counts as finished when one step moves less than 2 px, or the view reaches
            // the top or the measured height. For example, oldt 150 and t 151 differ by 1, so the
            // band is snapped.
            if ( (Math.abs(t - oldt) < 2) || (t >= getMeasuredHeight()) || (t == 0)) {
                mIsFling = false;
                doBlockRebound();
            }

        }
    }

    public void setOnScrollChangeListener( ScrollChangeListener listener )
    {
        this.listener = listener ;
    }

    /**
     * The scroll is posted rather than done at once, so it runs after the pending layout; setting
     * the same value again does not re-scroll.
     */
    public void setDefaultY(int y) {
        if (mDefaultY != y) {
            mDefaultY = y;
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(0, mDefaultY);
                }
            });
        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new gesture ends any earlier fling, also one that never moved the view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mIsFling = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean ret = true;
        final int action = ev.getAction();
        // A down that starts on a screen edge is refused, so the rest of that gesture is not
        // delivered here.
        if (action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }

        initVelocityTrackerIfNotExists();
        // Every event, including the down, is fed to the tracker so the release velocity covers
        // the whole gesture.
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                VelocityTracker velocityTracker = mVelocityTracker;
                // Units of 1000 give pixels per second, capped at the maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

                int initialVelocity = (int) velocityTracker.getYVelocity();

                // The tracker is recycled before the decision below, since both branches end the
                // gesture.
                recycleVelocityTracker();

                if ((Math.abs(initialVelocity) > mMinimumVelocity)
                        && (getChildCount() > 0)) {

                    // The finger's velocity is negated because fling takes a scroll velocity: an
                    // upward swipe (negative) scrolls the content down. Returning without calling
                    // super keeps ScrollView from handling this release itself.
                    if ((Math.abs(initialVelocity) > mMinimumVelocity)) {
                        mIsFling = true;
                        fling(-initialVelocity);
                        return ret;
                    }
                } else if (mIsFling) {
                    break;
                }

                // If a snap was scheduled, the release is consumed here; otherwise it falls
                // through to ScrollView.
                if (doBlockRebound())
                    return ret;
            }
        }
        ret = super.onTouchEvent(ev);

        return ret;

    }


    /**
     * Returns true only when an animation was scheduled. Example with mDefaultY 300: a position of
     * 120 is below 150 and snaps to 0, while 200 snaps to 300; positions of 0, 300 or beyond are
     * left alone.
     */
    private boolean doBlockRebound() {
        boolean ret = false;

        int pV = getScrollY();
        if ((0 < pV) && (pV < mDefaultY)) {
            if (pV < mDefaultY / 2) {
                blockScrollTo(0, 200, 200, null);
                ret = true;
            } else {
                blockScrollTo(mDefaultY, 200, 200, null);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Notified by {@link BlockableScrollView#blockScrollTo(int, long, long, OnBlockScrollFinishedListener)}
     * when its scrolling has finished.
     */
    public interface OnBlockScrollFinishedListener {

        /**
         * Called when scrolling of your ScrollView has been finished.
         */
        public void onBlockScrollFinished();
    }
    /**
     * Any running animation is stopped even when y equals the current position, in which case
     * nothing new is scheduled. A positive delay posts the runnable delayed; otherwise it runs on
     * the next message-loop pass.
     */
    public void blockScrollTo(int y, long duration, long delayMillis, OnBlockScrollFinishedListener onBlockScrollFinishedListener) {
        if (mCurrentBlockScrollRunnable != null) {
            mCurrentBlockScrollRunnable.stop();
        }

        final int oldY = getScrollY();
        if (oldY != y) {

            // The interpolator is created once and read by each BlockScrollRunnable when it is
            // constructed.
            if (mScrollAnimationInterpolator == null) {
                // Default interpolator is a Decelerate Interpolator
                mScrollAnimationInterpolator = new DecelerateInterpolator();
            }

            mCurrentBlockScrollRunnable = new BlockScrollRunnable(oldY, y, duration, onBlockScrollFinishedListener);

            if (delayMillis > 0) {
                this.postDelayed(mCurrentBlockScrollRunnable, delayMillis);
            } else {
                post(mCurrentBlockScrollRunnable);
            }
        }
    }
    /**
     * Moves the view from mScrollFromY toward mScrollToY once per animation frame, rescheduling
     * itself until the target is reached or stop is called.
     */
    final class BlockScrollRunnable implements Runnable {

        private final long mDuration;
        private final int mScrollToY;
        private final int mScrollFromY;
        private final Interpolator mInterpolator;
        private OnBlockScrollFinishedListener mListener;
        private boolean mContinueRunning = true;
        /**
         * -1 marks "not started": the first run only records the time and does not scroll.
         */
        private long mStartTime = -1;
        /**
         * Starts at -1 so the first run, which does not scroll, still reposts itself.
         */
        private int mCurrentY = -1;

        public BlockScrollRunnable(int fromY, int toY, long duration, OnBlockScrollFinishedListener listener) {
            mScrollFromY = fromY;
            mScrollToY = toY;
            mInterpolator = mScrollAnimationInterpolator;
            mDuration = duration;
            mListener = listener;
        }

        @Override
        public void run() {

            /**
             * Only set mStartTime if this is the first time we're starting,
             * else actually calculate the Y delta
             */
            if (mStartTime == -1) {
                mStartTime = System.currentTimeMillis();
            } else {
                /**
                 * We do do all calculations in long to reduce software float
                 * calculations. We use 1000 as it gives us good accuracy and
                 * small rounding errors
                 */
                long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime)) / mDuration;
                // Elapsed time is scaled to 0..1000 and clamped. With a 200 ms duration, 50 ms
                // elapsed gives 250, so the interpolator gets 0.25, and anything past 200 ms stays
                // at 1000.
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                // deltaY is the share of the distance already covered, subtracted from the start.
                // From 120 to 0, an interpolation of 0.5 gives deltaY 60 and y 60, and 1.0 lands
                // exactly on 0, which ends the loop.
                final int deltaY = Math.round((mScrollFromY - mScrollToY)
                        * mInterpolator.getInterpolation(normalizedTime / 1000f));
                mCurrentY = mScrollFromY - deltaY;
                scrollTo(0, mCurrentY);
            }

            // If we're not at the target Y, keep going...
            if (mContinueRunning && mScrollToY != mCurrentY) {
                ViewCompat.postOnAnimation(BlockableScrollView.this, this);
            } else if (mListener != null) {
                mListener.onBlockScrollFinished();
            }
        }

        /**
         * Clearing the flag ends the loop at its next check, and removing callbacks drops a run
         * that is already posted.
         */
        public void stop() {
            mContinueRunning = false;
            removeCallbacks(this);
        }
    }
}
