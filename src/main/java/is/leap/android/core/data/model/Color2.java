/*
 * Holds one RGBA colour read from a JSON object with integer keys r, g, b and a. fromJson returns
 * null for a null object and throws JSONException when any channel is missing or not an integer.
 */
package is.leap.android.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for colors.
 */
public class Color2 {
    public final int red;
    public final int green;
    public final int blue;
    public final int alpha;

    public static Color2 fromJson(JSONObject jObject) throws JSONException {
        if (jObject == null) {
            return null;
        }
        int r = jObject.getInt("r");
        int g = jObject.getInt("g");
        int b = jObject.getInt("b");
        int a = jObject.getInt("a");
        return new Color2(r, g, b, a);
    }

    /**
     * Matches only when all four channels are equal; the argument must be non-null, since its
     * fields are read directly.
     */
    public boolean equalsColor(Color2 s) {
        return red == s.red && green == s.green && blue == s.blue && alpha == s.alpha;
    }

    public Color2(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
