/*
 * Animates ten vertical blue streaks, one per column, that either rise from below the view or drop
 * from above it and fade as they move. onSizeChanged lays out the columns and starts a Timer that
 * runs updateTask every frameInterval milliseconds. Each tick spawns, advances or retires the star
 * in each slot and then calls postInvalidate, and onDraw paints each slot's star as a rounded
 * rectangle with a gradient. The timer is cancelled on detach and restarted on reattach if the
 * slots exist. Slots and star fields are written on the timer thread and read by onDraw on the UI
 * thread.
 */
package com.pelrofen.camcard.cytatia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.pelrofen.camcard.enterprise.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class StarsFlyView extends View {
    private int colorBlue = 0;
    private int colorBlueAlpha04 = 0;
    private int colorBlueAlpha02 = 0;
    private int colorBlueAlpha005 = 0;

    /**
     * Created in onSizeChanged, cancelled on detach and replaced on reattach. frameInterval is the
     * tick period in ms, so 20 gives about 50 ticks a second.
     */
    private Timer timer = null;
    private long frameInterval = 20;

    /**
     * Half the streak width and the corner radius of each rounded rectangle, in pixels.
     */
    private int starRadius = 0;

    /**
     * One StarSlot per column, rebuilt on each size change; it stays null until the first
     * onSizeChanged.
     */
    private ArrayList stars = null;
    private int height = 0;

    private Random random = null;

    public StarsFlyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    public StarsFlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public StarsFlyView(Context context) {
        super(context);
        initResources();
    }

    private void initResources() {
        Resources res = getResources();
        colorBlue = res.getColor(R.color.color_blue_ccs);
        colorBlueAlpha04 = res.getColor(R.color.color_blue_alpha_04_ccs);
        colorBlueAlpha02 = res.getColor(R.color.color_blue_alpha_02_ccs);
        colorBlueAlpha005 = res.getColor(R.color.color_blue_alpha_005_ccs);

        starRadius = res.getDimensionPixelSize(R.dimen.nearby_fly_star_radius);

        random = new Random(System.currentTimeMillis());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only after onSizeChanged has built the slots and a first timer. On the first
        // attach, onSizeChanged starts the timer instead.
        if(timer != null && stars != null) {
            timer.cancel();
            timer = new Timer();
            // a TimerTask can only be scheduled once, so wrap it for each new timer
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateTask.run();
                }
            }, 0, frameInterval);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for(int i = 0; i < stars.size(); i ++) {
            StarSlot slot = (StarSlot) stars.get(i);
            FlyingStar star = slot.star;
            // A slot whose first star has not been spawned is skipped. Retiring a star clears only
            // isHaveStar, so the finished star is still drawn until the next tick replaces it.
            if(star == null) {
                continue;
            }
            RectF rectF = new RectF(star.left, star.top, star.right, star.bottom);
            canvas.drawRoundRect(rectF, starRadius, starRadius, star.paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        stars = new ArrayList();
        // Splits the width into ten equal columns and centers a slot in each: for w = 1000, starX
        // is 100 and the centers are 50, 150, ... 950.
        int starX = w/10;
        for(int i = 0; i < 10; i ++) {
            int x = starX/2 + i*starX;
            StarSlot slot = new StarSlot(x);
            stars.add(slot);
        }

        // Any earlier timer is cancelled before a new one starts, so only one timer drives
        // updateTask.
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // a TimerTask can only be scheduled once, so wrap it for each new timer
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTask.run();
            }
        }, 0, frameInterval);
    }

    TimerTask updateTask = new TimerTask() {
        @Override
        public void run() {
            for(int i = 0; i < stars.size(); i ++) {
                StarSlot slot = (StarSlot) stars.get(i);
                if(!slot.isHaveStar) {
                    int x = slot.x;
                    // Streak length y falls in [height/5, 2*height/5) and duration runs from 1000
                    // to 1999 ms. random.nextInt(2) gives 0 (DIRECTION_UP) or 1 (downward).
                    int y = random.nextInt(height/5) + height/5;
                    int direction = random.nextInt(2);
                    long duration = (int)(Math.random()*1000) + 1000;
                    slot.star = new FlyingStar(x, y, direction, duration, height);
                    slot.isHaveStar = true;
                } else {
                    // A star with no frames left is retired here, and a new one is spawned in the
                    // same slot on the next tick.
                    if(slot.star.remainingFrames == 0) {
                        //  Star is already out of limit. Delete it.
                        slot.isHaveStar = false;
                    } else {
                        slot.star.update();
                    }
                }
            }
            // This runs on the Timer thread, so the redraw is requested with postInvalidate.
            postInvalidate();
        }
    };

    /**
     * A column position; star holds the last star spawned there, and isHaveStar says whether that
     * star is still moving.
     */
    class StarSlot {
        public boolean isHaveStar = false;
        public int x;
        public FlyingStar star;

        public StarSlot(int x) {
            this.x = x;
        }
    }

    class FlyingStar {
        private int direction = DIRECTION_UP;
        public volatile Paint paint;
        public float left ;
        public float top ;
        public float right ;
        public float bottom ;

        private int alpha = 255;
        private int alphaStep = 0;
        private int remainingFrames;
        private int moveStep = 0;

        public FlyingStar(int x, int y, int direction, long duration, int height) {
            left = x - starRadius;
            right = x + starRadius;

            Shader shader = null;
            // An upward star starts just below the bottom edge (top = height) and a downward one
            // just above the top (bottom = 0). Either way, the gradient puts the solid blue end at
            // the leading edge.
            if(direction == DIRECTION_UP) {
                top = height;
                bottom = height + y;
                shader = new LinearGradient(left, top, right, bottom, new int[]{colorBlue, colorBlueAlpha04, colorBlueAlpha02, colorBlueAlpha005},
                        null, Shader.TileMode.CLAMP);
            } else {
                top = - y;
                bottom = 0;
                shader = new LinearGradient(left, top, right, bottom, new int[]{colorBlueAlpha005, colorBlueAlpha02, colorBlueAlpha04, colorBlue},
                        null, Shader.TileMode.CLAMP);
            }
            paint = new Paint();
            paint.setShader(shader);
            paint.setAlpha(alpha);

            // duration is at least 1000, so remainingFrames is at least 50 and never zero.
            // Example: duration 1500 gives 75 frames and alphaStep = 255/75 = 3, so alpha ends at
            // 30. With height 500 and y 150, moveStep = 350/75*2 = 4*2 = 8, so the star travels
            // 600 px.
            remainingFrames = (int)(duration/frameInterval);
            alphaStep = alpha/remainingFrames;
            this.direction = direction;
            //  pixels moved per frame
            moveStep = (height - y)/remainingFrames*2;
        }

        public void update() {
            Shader shader = null;
            if(direction == DIRECTION_UP) {
                top -= moveStep;
                bottom -= moveStep;
                shader = new LinearGradient(left, top, right, bottom, new int[]{colorBlue, colorBlueAlpha04, colorBlueAlpha02, colorBlueAlpha005},
                        null, Shader.TileMode.CLAMP);
            } else {
                top += moveStep;
                bottom += moveStep;
                shader = new LinearGradient(left, top, right, bottom, new int[]{colorBlueAlpha005, colorBlueAlpha02, colorBlueAlpha04, colorBlue},
                        null, Shader.TileMode.CLAMP);
            }
            // A fresh Paint is built and assigned to the volatile field in one step, so onDraw
            // reads either the old paint or the finished new one.
            Paint newPaint = new Paint();
            newPaint.setShader(shader);

            alpha -= alphaStep;
            newPaint.setAlpha(alpha);
            paint = newPaint;

            remainingFrames--;
        }
    }

    /**
     * Only the upward value is named; any other direction value moves the star downward.
     */
    private static final int DIRECTION_UP = 0;
}
