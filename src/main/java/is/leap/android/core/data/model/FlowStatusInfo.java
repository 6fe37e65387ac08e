/*
 * Reads a flow status record from JSON: an integer status (0 when absent), an updatedAt string and
 * an optional map of raw property values copied key by key.
 */
package is.leap.android.core.data.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowStatusInfo {
    public final Map<String, Object> properties;
    public final String updatedAt;
    public final int status;

    public FlowStatusInfo(Map<String, Object> properties, String updatedAt, int status) {
        this.properties = properties;
        this.updatedAt = updatedAt;
        this.status = status;
    }

    public static FlowStatusInfo build(JSONObject json) {
        if (json == null) return null;

        int status = json.optInt("status");
        JSONObject propObj = json.optJSONObject("properties");

        // properties stays null when the JSON has no "properties" object, so callers can tell
        // absent from empty. A JSONException on any key is swallowed and only that key is left
        // out.
        Map<String, Object> properties = null;
        if (propObj != null) {
            properties = new HashMap<>();
            for (Iterator<String> iter = propObj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                try {
                    properties.put(key, propObj.get(key));
                } catch (JSONException ignored) {
                }
            }
        }

        String updatedAt = json.optString("updatedAt");
        return new FlowStatusInfo(properties, updatedAt, status);
    }
}
