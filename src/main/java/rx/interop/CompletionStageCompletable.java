/*
 * Adapts a CompletionStage into a completion-only reactive source. Each subscription creates a
 * fresh slot and an observer that holds both the downstream and that slot. The observer is handed
 * downstream as its disposable, and the slot is registered with the stage through whenComplete.
 * Disposal clears the slot, and accept forwards an error or a completion signal.
 */
package rx.interop;

import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;

public final class CompletionStageCompletable extends e8.a_2 {
    final CompletionStage stage;

    public CompletionStageCompletable(CompletionStage<Object> completionStage) {
        this.stage = completionStage;
    }

    @Override
    protected void subscribeActual(e8.d_2 observer) {
        IdRes.DisposableSlot disposableSlot = new IdRes.DisposableSlot();
        WhenCompleteObserver whenCompleteObserver = new WhenCompleteObserver(observer, disposableSlot);
        // The slot must hold the observer before onSubscribe runs, because an empty slot means
        // disposed. Without this step, isDisposed would report true straight away.
        disposableSlot.lazySet(whenCompleteObserver);
        observer.onSubscribe(whenCompleteObserver);
        this.stage.whenComplete(disposableSlot);
    }

    static final class WhenCompleteObserver implements f8.e_2, BiConsumer<Object, Throwable> {
        final e8.d_2 downstream;
        final IdRes.DisposableSlot ref;

        @Override
        public boolean isDisposed() {
            return this.ref.get() == null;
        }

        /**
         * A non-null throwable goes to onError. Otherwise the result value is dropped and only
         * onComplete is signalled, even when that value is null.
         */
        @Override
        public void accept(Object obj, Throwable th) {
            if (th != null) {
                this.downstream.onError(th);
            } else {
                this.downstream.onComplete();
            }
        }

        @Override
        public void dispose() {
            this.ref.set(null);
        }

        WhenCompleteObserver(e8.d_2 observer, IdRes.DisposableSlot disposableSlot) {
            this.downstream = observer;
            this.ref = disposableSlot;
        }
    }
}
