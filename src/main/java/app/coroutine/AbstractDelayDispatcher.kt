/*
 * Base for a main-thread coroutine dispatcher that also supports delays. delay and invokeOnTimeout
 * forward to Delay's default implementations. Subclasses supply scheduleResumeAfterDelay and an
 * immediate dispatcher of this same type.
 */
package app.coroutine

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

sealed class AbstractDelayDispatcher : MainCoroutineDispatcher(), Delay {
    @Deprecated(
        message = "Deprecated without replacement as an internal method never intended for public use",
        level = DeprecationLevel.ERROR
    )
    /**
     * The override settles the delay member inherited through Delay. The suppression permits
     * calling the error-level deprecated super method.
     */
    @Suppress("DEPRECATION_ERROR")
    override suspend fun delay(timeMillis: Long) {
        super<Delay>.delay(timeMillis)
    }

    abstract override val immediate: AbstractDelayDispatcher
    override fun invokeOnTimeout(
        timeMillis: Long,
        block: Runnable,
        context: CoroutineContext
    ): DisposableHandle {
        return super<Delay>.invokeOnTimeout(timeMillis, block, context)
    }

    abstract override fun scheduleResumeAfterDelay(
        timeMillis: Long,
        continuation: CancellableContinuation<Unit>
    )
}
