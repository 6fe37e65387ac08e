/*
 * A base task carrying a Priority that PriorityThreadPoolExecutor uses to order queued work; the
 * priority defaults to LOW, and run does nothing here.
 */
package is.leap.android.core.networking;

public class PriorityRunnable implements Runnable {
    private Priority priority;

    public PriorityRunnable() {
        this.priority = Priority.LOW;
    }

    public Priority getPriority() {
        return priority;
    }

    public PriorityRunnable(Priority priority) {
        this.priority = priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void run() {
    }
}
