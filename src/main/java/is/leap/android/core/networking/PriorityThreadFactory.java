/*
 * Creates threads that set their own Android scheduling priority before they run their task.
 */
package is.leap.android.core.networking;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {

    private final int priority;

    private void runWithPriority(Runnable r) {
        try {
            // setThreadPriority without a thread id acts on the calling thread, so it has to run
            // inside the new thread; if it throws, the task still runs at the default priority.
            Process.setThreadPriority(priority);
        } catch (Throwable t) {
            // Just eat it and run as-is
        }
        r.run();
    }

    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        Runnable wrapped = new Runnable() {
            @Override
            public void run() {
                runWithPriority(r);
            }
        };
        return new Thread(wrapped);
    }
}
