/*
 * Extends ScrollView with a resting offset, defaultY. After a touch or a fling ends, any scroll
 * offset strictly between 0 and defaultY is snapped to whichever of the two is nearer.
 * onTouchEvent feeds a VelocityTracker and on release either starts its own fling or snaps.
 * onScrollChanged watches such a fling until it slows or reaches an end, then snaps. Snapping goes
 * through blockScrollTo, which posts a ScrollRunnable that steps scrollTo once per animation frame
 * along a decelerating curve; starting a new one stops the previous one.
 */
package com.pelrofen.view;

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
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private Interpolator interpolator;
    private OnScrollChangeListener scrollListener = null;
    /**
     * The scroll offset the view rests at. With 0 no snapping happens, because no offset can be
     * both above 0 and below 0.
     */
    private int defaultY = 0;
    /**
     * Set when this view starts a fling on release. It is cleared on the next down touch, or when
     * onScrollChanged sees the fling settle.
     */
    private boolean flinging = false;
    private BlockableScrollView.ScrollRunnable scrollRunnable = null;

    // Snaps to the top or to the default position when resting between them
    private boolean snapToEdge() {
        int scrollY = this.getScrollY();
        if (scrollY > 0 && scrollY < this.defaultY) {
            // Example with defaultY 300: an offset of 120 is under 150 and goes to 0, while 150 or
            // more goes to 300. Both moves take 200 ms and start after a 200 ms delay.
            if (scrollY < this.defaultY / 2) {
                this.blockScrollTo(0, 200L, 200L, (ScrollEndCallback)null);
            } else {
                this.blockScrollTo(this.defaultY, 200L, 200L, (ScrollEndCallback)null);
            }

            // A true result tells the touch handler that a snap was scheduled, so it consumes the
            // event.
            return true;
        } else {
            return false;
        }
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    private void ensureVelocityTracker() {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }

    }

    private void releaseVelocityTracker() {
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }

    }

    public BlockableScrollView(Context context) {
        super(context);
        this.init(context);
    }

    public BlockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    public BlockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Any running animation is stopped first, so only one ScrollRunnable drives the view at a
     * time. When the view is already at targetY, nothing is posted.
     */
    public void blockScrollTo(int targetY, long duration, long delay, ScrollEndCallback callback) {
        if (this.scrollRunnable != null) {
            this.scrollRunnable.stop();
        }

        int scrollY = this.getScrollY();
        if (scrollY != targetY) {
            // The interpolator is created once and reused; each runnable copies the reference when
            // it is constructed.
            if (this.interpolator == null) {
                this.interpolator = new DecelerateInterpolator();
            }

            this.scrollRunnable = new BlockableScrollView.ScrollRunnable(scrollY, targetY, duration, callback);
            if (delay > 0L) {
                this.postDelayed(this.scrollRunnable, delay);
            } else {
                this.post(this.scrollRunnable);
            }
        }

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            this.scrollListener.onScrollChanged(l, t, oldl, oldt);
        }

        if (this.flinging) {
            // The fling counts as over when a step is under 2 pixels, when the offset reaches the
            // measured height, or when it is back at 0. Only then is the flag cleared and a single
            // snap attempted.
            if (Math.abs(t - oldt) < 2 || t >= this.getMeasuredHeight() || t == 0) {
                this.flinging = false;
                this.snapToEdge();
            }
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every gesture's down passes here, also one that lands on a clickable child, so a new
        // touch ends any earlier fling, and a fling that never moved the view cannot leave the flag set.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.flinging = false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down touch with edge flags set is not handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        } else {
            this.ensureVelocityTracker();
            this.velocityTracker.addMovement(event);
            boolean snapped;
            switch(event.getAction()) {
                // Units of 1000 give pixels per second, capped at the maximum fling velocity.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    VelocityTracker tracker = this.velocityTracker;
                    tracker.computeCurrentVelocity(1000, (float)this.maxFlingVelocity);
                    int velocityY = (int)tracker.getYVelocity();
                    // The tracker is recycled on every release, so ensureVelocityTracker obtains a
                    // fresh one for the next gesture.
                    this.releaseVelocityTracker();
                    // A fling is started only above the platform minimum speed and when there is a
                    // child to scroll. The velocity is negated because a finger moving up
                    // (negative velocity) must increase the scroll offset.
                    if (Math.abs(velocityY) > this.minFlingVelocity && this.getChildCount() > 0 && Math.abs(velocityY) > this.minFlingVelocity) {
                        this.flinging = true;
                        this.fling(-velocityY);
                        return true;
                    }

                    // A slow release snaps at once. If a fling is still marked, the snap is left
                    // to onScrollChanged for when the fling settles.
                    if (!this.flinging) {
                        snapped = this.snapToEdge();
                        if (snapped) {
                            return true;
                        }
                    }
            }

            // Any other action, and a release that neither flings nor snaps, falls through to
            // ScrollView's own handling, which also does the dragging.
            return super.onTouchEvent(event);
        }
    }

    public void setDefaultY(int defaultY) {
        if (this.defaultY != defaultY) {
            this.defaultY = defaultY;
            // The runnable reads defaultY only when it runs, so several quick calls each post a
            // scroll, but all of them land on the last value.
            this.post(new Runnable() {
                @Override
                public void run() {
                    BlockableScrollView.this.scrollTo(0, BlockableScrollView.this.defaultY);
                }
            });
        }
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.scrollListener = listener;
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public interface ScrollEndCallback {
    }

    /**
     * Animates from startY to targetY. The first run only records the start time; each later run
     * maps the elapsed time onto 0 to 1000, eases it, and scrolls there.
     */
    final class ScrollRunnable implements Runnable {
        private final Interpolator interpolator;
        private final int startY;
        private final long duration;
        private boolean running = true;
        private long startTime = -1L;
        private int lastY = -1;

        private final int targetY;

        public ScrollRunnable(int startY, int targetY, long duration, ScrollEndCallback callback) {
            this.startY = startY;
            this.targetY = targetY;
            this.interpolator = BlockableScrollView.this.interpolator;
            this.duration = duration;
        }

        @Override
        public void run() {
            if (this.startTime == -1L) {
                this.startTime = System.currentTimeMillis();
            } else {
                long duration = this.duration;
                long elapsed = System.currentTimeMillis() - this.startTime;
                // Example: with duration 200 and 50 ms elapsed, progress is 250. The decelerate
                // curve gives 1-(1-0.25)^2 = 0.4375, so going from 0 to 300 the offset is
                // round(-131.25) = -131 and lastY is 131.
                long progress = elapsed * 1000L / duration;
                progress = Math.max(Math.min(progress, 1000L), 0L);
                float fraction = this.interpolator.getInterpolation((float)progress / 1000.0F);
                long from = (long)this.startY;
                long to = (long)this.targetY;
                int offset = Math.round((float)(from - to) * fraction);
                this.lastY = this.startY - offset;
                BlockableScrollView.this.scrollTo(0, this.lastY);
            }

            // The runnable reposts itself every frame until the computed position equals targetY,
            // which is reached once progress hits 1000, or until stop clears running.
            if (this.running && this.targetY != this.lastY) {
                ViewCompat.postOnAnimation(BlockableScrollView.this, this);
            }

        }

        /**
         * Also drops any queued post of this runnable, including one still waiting out
         * blockScrollTo's delay.
         */
        public void stop() {
            this.running = false;
            BlockableScrollView.this.removeCallbacks(this);
        }
    }
}
