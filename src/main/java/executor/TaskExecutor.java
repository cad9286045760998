package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A pool of a fixed number of worker threads; tasks beyond that number wait in order.
 */
public class TaskExecutor {
    private final ExecutorService executor;

    public TaskExecutor(int threadCount) {
        executor = Executors.newFixedThreadPool(threadCount);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
