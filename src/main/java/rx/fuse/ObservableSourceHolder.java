package rx.fuse;

import io.reactivex.ObservableSource;

/**
 * Gives access to the upstream source.
 */
public interface ObservableSourceHolder {
    /**
     * The return type fixes the source kind; this holder exposes an ObservableSource.
     */
    ObservableSource source();
}
