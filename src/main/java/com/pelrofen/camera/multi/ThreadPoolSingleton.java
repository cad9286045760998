/*
 * Hands each task to one shared cached thread pool, which creates threads as needed and reuses
 * idle ones; executeTask returns without waiting for the task.
 */
package com.pelrofen.camera.multi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared pool for background work. */
public class ThreadPoolSingleton {
    private static final ThreadPoolSingleton INSTANCE = new ThreadPoolSingleton();

    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static ThreadPoolSingleton getInstance() {
        return INSTANCE;
    }

    public void executeTask(Runnable task) {
        pool.execute(task);
    }
}
