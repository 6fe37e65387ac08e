/*
 * Converts Credentials to and from JSON with a new Gson on each call, routed through the New Relic
 * Gson instrumentation wrappers. In either direction, any exception is logged under the tag
 * "ContentValues" and the method returns null instead of throwing.
 */
package app.core;

import android.util.Log;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import model.Credentials;

@Instrumented
public class CredentialMapper {
    public static String toJson(Credentials info) {
        try {
            Gson gson = new Gson();
            return GsonInstrumentation.toJson(gson, info);
        } catch (Exception e) {
            Log.e("ContentValues", e.getMessage());
        }
        return null;
    }

    public static Credentials fromJson(String json) {
        try {
            Gson gson = new Gson();
            return GsonInstrumentation.fromJson(gson, json, Credentials.class);
        } catch (Exception e) {
            Log.e("ContentValues", e.getMessage());
        }
        return null;
    }
}
