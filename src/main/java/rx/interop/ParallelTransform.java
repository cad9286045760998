/*
 * Applies a mapper with a prefetch to every rail of a parallel source by wrapping each downstream
 * subscriber through ParallelOperators.subscribe. It then subscribes the source with the wrapped
 * array, and the rail count passes through unchanged.
 */
package rx.interop;

public final class ParallelTransform extends z8.a_2 {
    final i8.o_2 mapper;
    final int prefetch;
    final z8.a_2 source;

    public ParallelTransform(z8.a_2 parallelFlowable, i8.o_2 function, int prefetch) {
        this.source = parallelFlowable;
        this.mapper = function;
        this.prefetch = prefetch;
    }

    @Override
    public int parallelism() {
        return this.source.parallelism();
    }

    @Override
    public void subscribe(w9.c_2[] subscriberArr) {
        // Nothing is subscribed when a(subscriberArr) returns false.
        if (a(subscriberArr)) {
            int length = subscriberArr.length;
            w9.c_2[] subscriberArr2 = new w9.c_2[length];
            for (int i = 0; i < length; i++) {
                // Each wrapper keeps the same index, so rail i of the source feeds downstream
                // subscriber i.
                subscriberArr2[i] = ParallelOperators.subscribe(subscriberArr[i], this.mapper, this.prefetch);
            }
            this.source.subscribe(subscriberArr2);
        }
    }
}
