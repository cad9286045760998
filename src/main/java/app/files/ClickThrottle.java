package app.files;

import android.os.SystemClock;

/** Lets one click through per interval, so a double tap doesn't run an action twice. */
public class ClickThrottle {
    private static final long DEFAULT_INTERVAL = 500;
    private static final ClickThrottle INSTANCE = new ClickThrottle();

    private long lastClick = -1;

    public static ClickThrottle getInstance() {
        return INSTANCE;
    }

    public boolean isClick() {
        return isClick(DEFAULT_INTERVAL);
    }

    /** True when at least intervalMs have passed since the last click let through. */
    public synchronized boolean isClick(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick >= 0 && now - lastClick < intervalMs) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
