/*
 * Stand-in for the New Relic Android agent's interactions, which no registry here serves: an
 * interaction is timed from its start to its end, and the time is logged under its name.
 */
package com.newrelic.agent.android;

import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NewRelic {
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();
    private static volatile String current;

    private NewRelic() {
    }

    /** Starts an interaction and returns its id. */
    public static String startInteraction(String name) {
        String id = UUID.randomUUID().toString();
        NAMES.put(id, name);
        STARTS.put(id, System.nanoTime());
        current = id;
        return id;
    }

    /** Renames the interaction started last. */
    public static void setInteractionName(String name) {
        String id = current;
        if (id != null) {
            NAMES.put(id, name);
        }
    }

    public static void endInteraction(String id) {
        Long start = id == null ? null : STARTS.remove(id);
        if (start != null) {
            Log.d("NewRelic", NAMES.remove(id) + ": " + (System.nanoTime() - start) / 1_000_000 + " ms");
        }
    }
}
