/*
 * Holds an opacity limit read from the "opacityLimit" key, falling back to 240 when the key is
 * absent or not convertible to an int; null input gives null.
 */
package is.leap.android.creator.model.config;

import org.json.JSONObject;

public class OpacityConfig {
    public final int opacityLimit;

    public OpacityConfig(int opacityLimit) {
        this.opacityLimit = opacityLimit;
    }

    public static OpacityConfig fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        int opacityLimit = jsonObject.optInt("opacityLimit", 240);
        return new OpacityConfig(opacityLimit);
    }
}
