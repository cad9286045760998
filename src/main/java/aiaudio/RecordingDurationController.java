package aiaudio;

import android.os.Handler;
import android.os.Looper;

import app.timer.TickListener;

/**
 * RecordingDurationController
 *
 * Handles all recording timing logic with support for:
 * - Elapsed time tracking (excluding pause periods)
 * - Fixed interval callbacks to external listeners
 * - Time resets on start and stop
 */
public class RecordingDurationController {
    /**
     * One instance per process. The interval passed to the first getInstance call is kept, and
     * later arguments are ignored.
     */
    private static volatile RecordingDurationController instance;
    /**
     * Ticks run on the main thread, so onTick can touch UI directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Must be above zero, because each tick divides elapsed by it.
     */
    private final long intervalMillis;

    private long startTime = 0;
    private long pausedDuration = 0;
    private long pauseStartTime = 0;
    private boolean running = false;
    private TickListener tickListener;
    private long elapsed = 0;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;

            long currentTime = System.currentTimeMillis();
            elapsed = currentTime - startTime - pausedDuration;

            // Update count
            int count = (int)(elapsed / intervalMillis);

            // Notify external listener
            if (tickListener != null) {
                tickListener.onTick(count, elapsed);
            }

            // Calculate expected next trigger time
            long nextAlignedTick = startTime + pausedDuration + (count + 1) * intervalMillis;
            // The next tick is aligned to the interval grid rather than delayed by a fixed amount,
            // so lateness does not accumulate. With a 1 000 ms interval, a tick at 1 030 ms
            // elapsed has count 1 and schedules the next at 2 000, 970 ms later.
            long delay = Math.max(0, nextAlignedTick - System.currentTimeMillis());

            handler.postDelayed(this, delay);
        }
    };

    public static RecordingDurationController getInstance(long intervalMillis) {
        if (instance == null) {
            synchronized (RecordingDurationController.class) {
                if (instance == null) {
                    instance = new RecordingDurationController(intervalMillis);
                }
            }
        }
        return instance;
    }

    public static RecordingDurationController getInstance() {
        if (instance == null) {
            throw new IllegalStateException("RecordingDurationController not initialized. Call getInstance(intervalMillis) first.");
        }
        return instance;
    }

    private RecordingDurationController(long interval) {
        this.intervalMillis = interval;
    }

    /**
     * Gets the current elapsed time (excluding pauses)
     * @return Elapsed time in milliseconds
     */
    public long getElapsed() {
        // Value from the last tick, not recomputed here; it keeps that value after stop.
        return elapsed;
    }

    /**
     * Gets the total elapsed recording time (excluding paused time)
     * @return Elapsed time in milliseconds
     */
    public long getElapsedRecordingTime() {
        // Returns 0 after stop, which clears startTime.
        if (startTime == 0) return 0;

        long currentTime = System.currentTimeMillis();
        return currentTime - startTime - pausedDuration;
    }

    /**
     * Checks if the controller is running
     * @return true if running, false otherwise
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Pauses timing without resetting
     */
    public void pause() {
        if (!running) return;

        pauseStartTime = System.currentTimeMillis();
        running = false;
        // Removing the pending tick keeps a paused controller from firing.
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Resumes timing from paused state
     */
    public void resume() {
        if (running) return;
        // A pauseStartTime of 0 means no pause was recorded, so nothing is added.
        if (pauseStartTime > 0) {
            pausedDuration += (System.currentTimeMillis() - pauseStartTime);
            pauseStartTime = 0;
        }

        running = true;
        // post runs a tick at once, aligning to a grid shifted by the paused time.
        handler.post(tickRunnable);
    }

    /**
     * Sets a listener for receiving tick callbacks
     * @param listener The TickListener to receive updates
     */
    public void setTickListener(TickListener listener) {
        this.tickListener = listener;
    }

    /**
     * Starts or restarts the controller
     * Resets all timing variables and starts new timing
     */
    public void start() {
        startTime = System.currentTimeMillis();
        pausedDuration = 0;
        pauseStartTime = 0;
        running = true;

        // The first tick runs right away with count 0.
        handler.removeCallbacks(tickRunnable);
        handler.post(tickRunnable);
    }

    /**
     * Stops the controller and resets all timing
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tickRunnable);
        startTime = 0;
        pausedDuration = 0;
        pauseStartTime = 0;
    }
}
