/*
 * Holds a trigger frequency type read from JSON. Null JSON gives null, and a missing "type"
 * defaults to "EVERY_SESSION".
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class TriggerFrequency {
    public final String type;

    private TriggerFrequency(String type) {
        this.type = type;
    }


    public static TriggerFrequency build(JSONObject json) {
        if (json == null) return null;
        String type = json.optString("type", "EVERY_SESSION");
        return new TriggerFrequency(type);

    }

}
