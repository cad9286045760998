package rx.fuse;

import reactive.FlowableSource;

/**
 * Gives access to the upstream source.
 */
public interface FlowableSourceHolder {
    /**
     * The return type fixes the source kind; this holder exposes a FlowableSource.
     */
    FlowableSource source();
}
