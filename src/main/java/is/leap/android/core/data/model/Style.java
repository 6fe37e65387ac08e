/*
 * Holds an assist's visual style, read from a "style" JSON object. build starts from a fresh
 * instance and copies each key over the field's default. Absent or non-numeric keys therefore keep
 * 0 for maxHeight and strokeWidth, 1 for alpha, and -1 for radius and elevation.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * An assist's look; -1 for the corner radius or elevation means the presenter's default.
 * Colours are strings for Color.parseColor, e.g. "#FFFFFF".
 */
public class Style {
    public float maxHeight;
    public float alpha = 1f;
    public float cornerRadius = -1;
    public float elevation = -1;
    public String bgColor;
    public String strokeColor;
    public int strokeWidth;

    static Style build(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        Style style = new Style();
        // Numbers arrive as doubles and are narrowed to float.
        style.maxHeight = (float) jsonObject.optDouble("maxHeight", style.maxHeight);
        style.alpha = (float) jsonObject.optDouble("alpha", style.alpha);
        style.cornerRadius = (float) jsonObject.optDouble("cornerRadius", style.cornerRadius);
        style.elevation = (float) jsonObject.optDouble("elevation", style.elevation);
        // Absent colours stay null rather than empty text, because of the explicit null fallback.
        style.bgColor = jsonObject.optString("bgColor", null);
        style.strokeColor = jsonObject.optString("strokeColor", null);
        style.strokeWidth = jsonObject.optInt("strokeWidth", style.strokeWidth);
        return style;
    }
}
