/*
 * A thread pool that takes waiting tasks in Priority order instead of arrival order. submit wraps
 * each PriorityRunnable in a comparable future task, and the PriorityBlockingQueue sorts those
 * tasks. As a result, IMMEDIATE work leaves the queue before MEDIUM and LOW work.
 */
package is.leap.android.core.networking;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    public PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                      long keepAliveTime, TimeUnit unit, ThreadFactory threadFactory) {
        // 100 is only the initial capacity of an unbounded queue, so the pool never grows past
        // corePoolSize.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new PriorityBlockingQueue<>(100), threadFactory);
    }

    @Override
    public Future<?> submit(Runnable task) {
        PriorityFutureTask futureTask = new PriorityFutureTask((PriorityRunnable) task);
        execute(futureTask);
        return futureTask;
    }

    private static final class PriorityFutureTask extends FutureTask<PriorityRunnable> implements Comparable<PriorityFutureTask> {
        private final PriorityRunnable task;

        public PriorityFutureTask(PriorityRunnable task) {
            super(task, null);
            this.task = task;
        }

        @Override
        public int compareTo(PriorityFutureTask another) {
            Priority confTaskPriority = task.getPriority();
            Priority myPriority = another.task.getPriority();
            // The order is reversed so higher ordinals come first: with this task LOW (0) and the
            // other IMMEDIATE (2), the result is 2 - 0 = 2, so LOW sorts after.
            return myPriority.ordinal() - confTaskPriority.ordinal();
        }
    }
}
