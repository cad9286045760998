package app.time;

/**
 * A TimeSource backed by System.currentTimeMillis, shared through one lazily created instance.
 */
public class SystemTimeSource implements TimeSource {

    private static SystemTimeSource sSystemTimeSource;

    private SystemTimeSource() {
    }

    public static SystemTimeSource getInstance() {
        if (sSystemTimeSource == null) {
            sSystemTimeSource = new SystemTimeSource();
        }
        return sSystemTimeSource;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
