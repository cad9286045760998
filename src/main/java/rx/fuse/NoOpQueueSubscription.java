/*
 * Base for fused subscriptions that never hold items. poll returns null, isEmpty is true, both
 * offers throw, and request and clear do nothing. Subclasses may override only cancel, dispose and
 * isDisposed.
 */
package rx.fuse;

import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.internal.fuseable.QueueSubscription;

public abstract class NoOpQueueSubscription implements QueueSubscription, QueueDisposable {

    @Override
    public final int requestFusion(int mode) {
        // Grants only the ASYNC bit (2) of the requested mode. For example, ANY (3) yields 2 and
        // SYNC (1) yields 0, meaning no fusion.
        return mode & 2;
    }

    @Override
    public final boolean offer(Object v) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final boolean offer(Object v1, Object v2) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final Object poll() {
        return null;
    }

    @Override
    public final boolean isEmpty() {
        return true;
    }

    @Override
    public final void clear() {

    }

    @Override
    public final void request(long n) {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isDisposed() {
        return false;
    }
}
