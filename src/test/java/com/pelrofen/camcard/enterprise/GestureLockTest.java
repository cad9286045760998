/*
 * Drives the gesture password screens under Robolectric by feeding touch events to their
 * GesturesLockView. draw turns cell numbers of the 3x3 grid into a down event, moves and an up
 * event, then waits out the view's one-second timer. The test opens the drawing screen through the
 * settings screen's click and draws a pattern twice to set it. It then has the lock screen check a
 * wrong pattern and the right one.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.views.GesturesLockView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gesture password: set from its settings screen, then asked for by the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class GestureLockTest {

    /** A finger drawn through the given cells of the 3x3 grid (100 dp apart, the first row 50 dp down). */
    private static void draw(GesturesLockView view, int... cells) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        float dp = view.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell n lies in column n % 3 and row n / 3, the middle column at the view's centre:
            // cell 5 gives x = half the width + 100 dp and y = 150 dp.
            float x = view.getWidth() / 2f + (cells[i] % 3 - 1) * 100 * dp;
            float y = (50 + cells[i] / 3 * 100) * dp;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Every event shares the time t, and each stroke ends with a single up event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // the drawing stays on screen for a second (a timer), the next step comes a second later
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aGestureIsSetThenUnlocksTheLockScreen() throws Exception {
        Activity action = Robolectric.buildActivity(GesturePasswordActionActivity.class).setup().get();
        action.findViewById(R.id.tv_open_local_gesture_password).performClick();
        // Under Robolectric the click only records the started intent, so the drawing screen is
        // built from that intent to get the same extras.
        Intent open = shadowOf(action).getNextStartedActivity();
        DrawGesturePasswordActivity drawing = Robolectric.buildActivity(DrawGesturePasswordActivity.class, open).setup().get();
        GesturesLockView view = drawing.findViewById(R.id.gesture_lock_view);

        // Three points are too few: the hint asks for at least four and the pattern is not taken.
        draw(view, 0, 1, 2);
        assertEquals(drawing.getString(R.string.ccb1_9_gesture_password_at_least_four_point),
                ((TextView) drawing.findViewById(R.id.tv_gesture_hint)).getText().toString());
        // The same four-point pattern is drawn twice, to enter and to confirm it, after which the
        // drawing screen finishes.
        draw(view, 0, 1, 2, 5);
        draw(view, 0, 1, 2, 5);
        assertTrue(drawing.isFinishing());

        GesturePasswordLockActivity lock = Robolectric.buildActivity(GesturePasswordLockActivity.class).setup().get();
        draw(lock.findViewById(R.id.gesture_lock_view), 0, 1, 2, 4);
        // A wrong pattern keeps the lock screen open; the pattern just set finishes it with
        // RESULT_OK.
        assertFalse(lock.isFinishing());
        draw(lock.findViewById(R.id.gesture_lock_view), 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
