/*
 * Implemented by types that can supply an equivalent RxJava Observable.
 */
package rx.fuse;

import io.reactivex.Observable;

public interface FuseToObservable {
    Observable fuseToObservable();
}
