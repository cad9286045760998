package rx.fuse;

import reactive.Flowable;

/**
 * Lets an operator hand itself on as a Flowable through fuseToFlowable.
 */
public interface FuseToFlowable {
    Flowable fuseToFlowable();
}
