/*
 * A coroutine exception handler that, on Android versions before P, passes each uncaught coroutine
 * exception to the platform's uncaught-exception pre-handler, which it finds by reflection on
 * Thread. The Method lookup runs lazily on first use and is cached in a volatile field. The
 * instance itself marks "not looked up yet". On P and later the handler does nothing.
 */
package app.coroutine;

import android.os.Build;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds `this` until the reflective lookup has run, then the cached Method (or null).
    private volatile Object _preHandler;

    public PreHandlerExceptionHandler() {
        super(CoroutineExceptionHandler.Key);
        // `this` is the sentinel because null is a valid cached result, meaning no usable method
        // was found.
        _preHandler = this;
    }

    private final Method getPreHandler() {
        Object value = _preHandler;
        // Any value other than the sentinel, null included, is a finished lookup, so reflection
        // runs at most once per cached result.
        if (value != this) {
            return (Method) value;
        }
        Object obj = null;

        try {
            Method m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
            // Only a public static method is kept, so it can later be invoked with a null
            // receiver.
            obj = Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()) ? m : null;
        } catch (Throwable e) {
            obj = null;
        }

        // Two threads racing on the first call may both run the lookup; each stores a result from
        // the same lookup.
        _preHandler = obj;
        return (Method) obj;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Method method = this.getPreHandler();
            Object handlerObject;
            try {
                handlerObject = method != null ? method.invoke((Object) null) : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Kotlin's handleException declares no checked exceptions, so reflection failures
                // leave unchecked.
                throw new RuntimeException(e);
            }
            // A null method, a null result or a non-handler result all leave the exception
            // unforwarded.
            Thread.UncaughtExceptionHandler handler = handlerObject instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) handlerObject : null;
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exception);
            }
        }

    }
}
