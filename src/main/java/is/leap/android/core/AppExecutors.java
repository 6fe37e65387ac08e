/*
 * Creates three execution contexts once: a single-thread executor for disk work, a Handler on the
 * main looper, and a HandlerThread started in the constructor with a Handler on its looper. Both
 * handlers are wrapped in ThreadHandler, which adds a one-shot delay that setDelay sets and
 * executeDelayed consumes.
 */
package is.leap.android.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: the main thread for view work, one background thread for the detection loop
 * and analytics, and a disk executor for storage and config work.
 */
public class AppExecutors {

    private final ExecutorService diskIO;
    private final ThreadHandler mainThread;
    private final ThreadHandler bgThread;

    public AppExecutors() {
        // One thread, so disk tasks run one at a time in submission order.
        diskIO = Executors.newSingleThreadExecutor();
        mainThread = new ThreadHandler(new Handler(Looper.getMainLooper()));
        HandlerThread thread = new HandlerThread("leap_bg_thread");
        // The thread must start before getLooper, which waits for the new thread's looper and
        // returns null for a thread that isn't running.
        thread.start();
        bgThread = new ThreadHandler(new Handler(thread.getLooper()));
    }

    public Executor diskIO() {
        return diskIO;
    }

    public ThreadHandler mainThread() {
        return mainThread;
    }

    public ThreadHandler bgThread() {
        return bgThread;
    }

    public void stopMainRunnable(Runnable runnable) {
        // This removes only pending main-thread posts of this same Runnable instance; a run
        // already under way is not affected.
        mainThread.removeCallbacks(runnable);
    }

    /**
     * A thread's handler; setDelay sets the delay of the next executeDelayed only.
     */
    public static class ThreadHandler {
        private final Handler handler;
        /**
         * Guarded by the instance lock through the two synchronized methods.
         */
        private long delay;

        ThreadHandler(Handler handler) {
            this.handler = handler;
        }

        public void post(Runnable runnable) {
            handler.post(runnable);
        }

        public void postDelayed(Runnable runnable, long delayMillis) {
            handler.postDelayed(runnable, delayMillis);
        }

        public void removeCallbacks(Runnable runnable) {
            handler.removeCallbacks(runnable);
        }

        /**
         * Returns this so a call can chain, as in setDelay(500).executeDelayed(r).
         */
        public synchronized ThreadHandler setDelay(long delayMillis) {
            this.delay = delayMillis;
            return this;
        }

        public synchronized void executeDelayed(Runnable runnable) {
            handler.postDelayed(runnable, delay);
            // Resetting to 0 means a later executeDelayed without setDelay posts with no delay.
            delay = 0;
        }
    }
}
