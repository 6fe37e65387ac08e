/*
 * Moves x-jiny headers between HTTP responses, stored JSON and outgoing requests. toJsonHeaders
 * keeps the first value of each x-jiny response header as a JSON object. buildDeploymentHeaders
 * combines deployment ids, the project parameters saved for them in LeapSharedPref, and a JSON
 * object of that shape into request headers.
 */
package is.leap.android.core.networking;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.model.ProjectParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class NetworkHeaders {

    /**
     * Returns only the first value, or null when the header is absent or has no values; the map
     * itself must not be null.
     */
    public static String getFirstHeaderValue(Map<String, List<String>> headers, String headerName) {
        List<String> values = headers.get(headerName);

        if (values != null && values.size() >= 1) {
            return values.get(0);
        } else {
            return null;
        }
    }

    /**
     * Every id goes into x-jiny-deployment-ids, and a timestamp is copied for each id whose config
     * id can be found; an empty id list gives an empty map.
     */
    public static Map<String, String> buildDeploymentHeaders(List<String> deploymentIds, JSONObject configResponseHeaders) {
        JSONArray deployedIds = new JSONArray();
        JSONObject lastUpdatedAt = new JSONObject();
        Map<String, String> headers = new HashMap<>();

        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
        for (String deploymentId : deploymentIds) {
            deployedIds.put(deploymentId);

            JSONObject deploymentProjectParam = leapSharedPref.getDeploymentProjectParam(deploymentId);
            if (deploymentProjectParam != null && configResponseHeaders != null) {
                try {
                    String configId = ProjectParam.getConfigIDFromDeploymentProjectParamJSON(deploymentProjectParam);
                    if (configId != null) {
                        // The stored header is a JSON object written as a string and keyed by
                        // config id; if the header or the key is missing, the exception is
                        // swallowed and only this deployment's timestamp is skipped.
                        JSONObject lastUpdatedAtHeader = new JSONObject(configResponseHeaders.getString("x-jiny-last-updated-at"));
                        lastUpdatedAt.put(configId, lastUpdatedAtHeader.getString(configId));
                    }
                } catch (JSONException ignored) {}
            }

            headers.put("x-jiny-deployment-ids", JSONArrayInstrumentation.toString(deployedIds));
            // x-jiny-last-updated-at is sent only once at least one timestamp was found.
            if (lastUpdatedAt.keys().hasNext()) {
                headers.put("x-jiny-last-updated-at", JSONObjectInstrumentation.toString(lastUpdatedAt));
            }
        }

        return headers;
    }

    public static JSONObject toJsonHeaders(Map<String, List<String>> headers) {
        JSONObject jsonHeaders = null;

        // A null or empty map gives null, while a map with no x-jiny names gives an empty object;
        // the prefix check is case-sensitive.
        if (headers != null && !headers.isEmpty()) {
            jsonHeaders = new JSONObject();

            for (String headerName : headers.keySet()) {
                if (headerName.startsWith("x-jiny")) {
                    String headerVal = getFirstHeaderValue(headers, headerName);

                    try {
                        jsonHeaders.put(headerName, headerVal);
                    } catch (JSONException ignored) {}
                }
            }
        }
        return jsonHeaders;
    }
}
