/*
 * A NoOpQueueSubscription whose cancel and dispose set a volatile flag, which isDisposed then
 * reports.
 */
package rx.fuse;

public final class CancelledFlag extends NoOpQueueSubscription {
    volatile boolean cancelled;
    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void dispose() {
        cancelled = true;
    }

    @Override
    public boolean isDisposed() {
        return cancelled;
    }
}
