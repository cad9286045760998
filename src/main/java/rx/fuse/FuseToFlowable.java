/*
 * Implemented by types that can supply an equivalent RxJava Flowable.
 */
package rx.fuse;

import io.reactivex.Flowable;

public interface FuseToFlowable {
    Flowable fuseToFlowable();
}
