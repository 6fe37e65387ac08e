/*
 * Reads and writes a single "stopEnabled" flag, defaulting to false when the key is missing or not
 * readable as a boolean; null input or a null instance maps to null.
 */
package is.leap.android.core.data.model.g0;

import org.json.JSONException;
import org.json.JSONObject;

public class IconOptions {
    static IconOptions fromJson(JSONObject optionsJson) {
        if (optionsJson == null) return null;

        boolean stopEnabled = optionsJson.optBoolean("stopEnabled", false);

        return new IconOptions(stopEnabled);
    }

    static JSONObject toJson(IconOptions iconOptions) throws JSONException {
        if (iconOptions == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("stopEnabled",iconOptions.stopEnabled);

        return jsonObject;
    }

    public final boolean stopEnabled;

    private IconOptions(boolean stopEnabled) {
        this.stopEnabled = stopEnabled;
    }
}
