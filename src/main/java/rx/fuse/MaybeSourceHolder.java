package rx.fuse;

import io.reactivex.MaybeSource;

/**
 * Gives access to the upstream source.
 */
public interface MaybeSourceHolder {
    /**
     * The return type fixes the source kind; this holder exposes a MaybeSource.
     */
    MaybeSource source();
}
