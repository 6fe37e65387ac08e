/*
 * Runs a TimerListener callback after a delay, shortened by the time already spent downloading, on
 * a supplied AppExecutors.ThreadHandler. Callers set the delay and an optional download time, then
 * call start; stop clears both values and removes any pending task.
 */
package is.leap.android.aui.ui;

import is.leap.android.aui.Logger;
import is.leap.android.core.AppExecutors;

public class DelayTimer {

    public static class TimerTask implements Runnable {
        private final TimerListener listener;

        public TimerTask(TimerListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onElapsed();
            }
        }
    }

    public interface TimerListener {
        void onElapsed();
    }

    private final TimerListener listener;
    private TimerTask task;
    private final AppExecutors.ThreadHandler handler;

    private long downloadTime;
    private long delay;

    /**
     * Example: a delay of 3000 with a downloadTime of 1200 gives 1800, and a downloadTime of 3500
     * gives 0. A downloadTime of 0 counts as unset, so the full delay is used.
     */
    private long computeEffectiveDelay(long delay) {
        if (downloadTime == 0) {
            //don't consider download time
            return delay;
        } else {
            if (downloadTime >= delay) {
                return 0; //call immediately since we exceeded the delay
            } else {
                return delay - downloadTime;
            }
        }
    }

    private void cancelTask() {
        // Only the task from the latest start is removed; task is null before the first start.
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
        }
    }

    public long getDelay() {
        return delay;
    }

    public void start() {
        task = new TimerTask(listener);
        long effectiveDelay = computeEffectiveDelay(delay);

        Logger.d("Delay timer completed: Time taken to download : " + downloadTime + ". Effective delay: " + effectiveDelay);

        // A zero result calls the listener synchronously on the calling thread and returns before
        // reset, so the stored delay and download time stay in place.
        if (effectiveDelay <= 0 && listener != null) {
            listener.onElapsed();
            return;
        }
        handler.setDelay(effectiveDelay).executeDelayed(task);
        // Clears delay and downloadTime right after scheduling, so each start needs fresh setDelay
        // and setDownloadTime calls, and getDelay then returns 0.
        reset();
    }

    public void setDelay(long millis) {
        this.delay = millis;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public DelayTimer(TimerListener listener, AppExecutors.ThreadHandler threadHandler) {
        this.listener = listener;
        this.handler = threadHandler;
    }

    private void reset() {
        downloadTime = 0;
        delay = 0;
    }

    public void stop() {
        reset();
        cancelTask();
    }

}
