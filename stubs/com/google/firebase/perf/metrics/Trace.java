/*
 * Stand-in for Firebase Performance Monitoring's trace, which no registry here serves: measures
 * the time from start() to the first stop() and logs it under the trace's name.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private final String name;
    private long startNanos = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        // A second start() restarts timing here; Firebase ignores it.
        startNanos = System.nanoTime();
    }

    public void stop() {
        if (startNanos >= 0) {
            Log.d("FirebasePerf", name + ": " + (System.nanoTime() - startNanos) / 1_000_000 + " ms");
            startNanos = -1;
        }
    }
}
