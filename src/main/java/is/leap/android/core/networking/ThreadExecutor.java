/*
 * Lazily builds one shared set of executors for background work. execute runs tasks on a cached
 * pool whose thread count is unbounded. executeOnPool orders tasks by Priority on a pool of
 * foreground-priority threads. executeInQueue submits to an executor the caller picks, such as the
 * config or user-profile executor that the getters return.
 */
package is.leap.android.core.networking;

import android.os.Process;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadExecutor {
    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * For example, with 4 cores the priority pool keeps 8 threads and allows up to 12.
     */
    public static final int MAXIMUM_POOL_SIZE = NUMBER_OF_CORES * 3;
    public static final int CORE_POOL_SIZE = NUMBER_OF_CORES * 2;
    public static final int SINGLE_QUEUE_CORE_POOL_SIZE = 1;
    public static final long KEEP_ALIVE_TIME = 60L;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ThreadExecutor instance;
    private final ExecutorService priorityPool;
    private final ExecutorService cachedPool;
    private final ExecutorService configQueueExecutor;
    private final ExecutorService userProfileQueueExecutor;

    private ThreadExecutor() {
        ThreadFactory priorityThreadFactory = new PriorityThreadFactory(Process.THREAD_PRIORITY_FOREGROUND);
        priorityPool = new PriorityThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, priorityThreadFactory);
        cachedPool = Executors.newCachedThreadPool(new NamedThreadFactory());

        BlockingQueue<Runnable> configQueue = new ArrayBlockingQueue<>(20);
        // One core thread works through up to 20 waiting tasks. More threads, up to 20 in all,
        // start only when the queue is full, and past that point submit throws
        // RejectedExecutionException.
        configQueueExecutor = new ThreadPoolExecutor(SINGLE_QUEUE_CORE_POOL_SIZE, 20, KEEP_ALIVE_TIME, TimeUnit.SECONDS, configQueue);

        BlockingQueue<Runnable> userProfileQueue = new ArrayBlockingQueue<>(20);
        // Uses the same limits as the config executor, but profile tasks and config tasks do not
        // share a queue.
        userProfileQueueExecutor = new ThreadPoolExecutor(SINGLE_QUEUE_CORE_POOL_SIZE, 20, KEEP_ALIVE_TIME, TimeUnit.SECONDS, userProfileQueue);
    }

    public static ThreadExecutor getInstance() {
        if (instance == null) {
            synchronized (ThreadExecutor.class) {
                if (instance == null) {
                    instance = new ThreadExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(final Runnable runnable) {
        cachedPool.submit(runnable);
    }

    public void executeInQueue(final ExecutorService executorService, final Runnable runnable) {
        executorService.submit(runnable);
    }

    /**
     * The task must be a PriorityRunnable, because PriorityThreadPoolExecutor.submit casts it to
     * one.
     */
    public void executeOnPool(final Runnable runnable) {
        priorityPool.submit(runnable);
    }

    public ExecutorService getConfigQueueExecutorService() {
        return configQueueExecutor;
    }

    public ExecutorService getUserProfileQueueExecutorService() {
        return userProfileQueueExecutor;
    }
}
