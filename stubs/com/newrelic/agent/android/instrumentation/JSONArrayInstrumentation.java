/*
 * Stand-in for the New Relic Android agent, which no registry here serves: its JSONArray wrapper
 * passes straight through.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;

public final class JSONArrayInstrumentation {
    private JSONArrayInstrumentation() {
    }

    public static String toString(JSONArray jsonArray) {
        return jsonArray.toString();
    }
}
