package app.time;

/**
 * A source of the current time, so callers can be given another clock.
 */
public interface TimeSource {
    long currentTimeMillis();
}
