package scheduler.android;

import android.os.Handler;
import android.os.Looper;

import reactive.Scheduler;

import plugins.RxPlugins;

/**
 * Schedulers for executing actions on Android {@link Looper}s.
 */
public abstract class AndroidSchedulers {
    private final static Scheduler MAIN_THREAD = RxPlugins
            .initMainThreadScheduler(()-> MainThreadHolder.MAIN_SCHEDULER);

    /**
     * A {@link Scheduler} which executes actions on {@code looper}.
     *
     * @throws NullPointerException if {@code looper} is null
     * @see Handler#Handler(Looper)
     */
    public static Scheduler from(Looper looper) {
        return from(looper, true);
    }

    /**
     * A {@link Scheduler} which executes actions on {@code looper}.
     * <p>
     * {@code async} is passed on to the created scheduler.
     *
     * @throws NullPointerException if {@code looper} is null
     * @see Handler#Handler(Looper)
     */
    public static Scheduler from(Looper looper, boolean async) {
        // A null looper fails here with a named message before any Handler is built.
        if (looper == null) throw new NullPointerException("looper == null");
        return createHandlerScheduler(looper, async);
    }

    private static Scheduler createHandlerScheduler(Looper looper, boolean async) {
        final Handler handler = new Handler(looper);
        return new HandlerScheduler(handler, async);
    }

    /**
     * A {@link Scheduler} which executes actions on the Android UI thread.
     */
    public static Scheduler mainThread() {
        // Each call passes MAIN_THREAD through RxPlugins.onMainThreadScheduler and returns that
        // result, not the field itself.
        return RxPlugins.onMainThreadScheduler(MAIN_THREAD);
    }

    /**
     * The holder is initialized on first read of MAIN_SCHEDULER, so the main-looper Handler is
     * built only when the supplier given to initMainThreadScheduler runs.
     */
    private abstract static class MainThreadHolder {
        static final Scheduler MAIN_SCHEDULER = createHandlerScheduler(Looper.getMainLooper(), true);
    }
}
