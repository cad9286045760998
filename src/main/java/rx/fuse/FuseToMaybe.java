/*
 * Implemented by types that can supply an equivalent RxJava Maybe.
 */
package rx.fuse;

import io.reactivex.Maybe;

public interface FuseToMaybe {
    Maybe fuseToMaybe();
}
