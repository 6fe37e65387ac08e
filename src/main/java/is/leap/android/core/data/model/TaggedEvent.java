package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Model for Tagged Event.
 */
public class TaggedEvent {
    TaggedEvent(String identifier, String type, String condition, String action) {
    }


    /**
     * @param json Tagged Event params json
     * @return TaggedEvent, or null if json is null
     */
    public static TaggedEvent fromJson(final JSONObject json) {
        if (json == null) {
            return null;
        }
        // Missing fields become empty strings, and the JSON key "value" is used as the action.
        String identifier = json.optString("identifier");
        String condition = json.optString("condition");
        String type = json.optString("type");
        String action = json.optString("value");
        return new TaggedEvent(identifier, type, condition, action);
    }

}
