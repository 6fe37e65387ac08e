/*
 * Holds one integer opacityLimit read from JSON and written back under the same key, and null
 * input or a null instance gives null.
 */
package is.leap.android.core.data.model.g0;

import org.json.JSONException;
import org.json.JSONObject;

public class OpaqueViewFilter {
    static OpaqueViewFilter fromJson(JSONObject filterJson) {
        if (filterJson == null) {
            return null;
        }

        // Falls back to 240 when the key is absent or its value cannot be read as a number.
        int opacityLimit = filterJson.optInt("opacityLimit", 240);

        return new OpaqueViewFilter(opacityLimit);
    }

    static JSONObject toJson(OpaqueViewFilter opaqueViewFilter) throws JSONException {
        if (opaqueViewFilter == null) {
            return null;
        }

        JSONObject opaqueViewFilterJson = new JSONObject();
        opaqueViewFilterJson.put("opacityLimit", opaqueViewFilter.opacityLimit);

        return opaqueViewFilterJson;
    }

    public final int opacityLimit;

    private OpaqueViewFilter(int opacityLimit) {
        this.opacityLimit = opacityLimit;
    }
}
