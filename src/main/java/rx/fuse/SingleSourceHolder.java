package rx.fuse;

import io.reactivex.SingleSource;

/**
 * Gives access to the upstream source.
 */
public interface SingleSourceHolder {
    /**
     * The return type fixes the source kind; this holder exposes a SingleSource.
     */
    SingleSource source();
}
