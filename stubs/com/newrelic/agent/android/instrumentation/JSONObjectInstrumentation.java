/*
 * Stand-in for the New Relic Android agent, which no registry here serves: its JSONObject wrapper
 * passes straight through.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

public final class JSONObjectInstrumentation {
    private JSONObjectInstrumentation() {
    }

    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
}
