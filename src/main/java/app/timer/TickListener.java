/*
 * Receives remaining whole seconds alongside a separate millisecond long value.
 */
package app.timer;

public interface TickListener {
    void onTick(int remainingSeconds, long millis);
}
