/*
 * Hands out plain threads named Worker-0, Worker-1 and so on, for the cached pool in
 * ThreadExecutor.
 */
package is.leap.android.core.networking;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private int threadCount = 0;

    public NamedThreadFactory() {

    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "Worker-" + (threadCount++));
    }
}
