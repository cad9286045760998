package rx.fuse;

import org.reactivestreams.Publisher;

/**
 * Gives access to the upstream source.
 */
public interface PublisherSourceHolder {
    /**
     * The return type fixes the source kind; this holder exposes a Publisher.
     */
    Publisher source();
}
