/*
 * Reads an assist's placement, look and dismiss rules from JSON into a holder with final fields,
 * and turns an alignment label into an Android Gravity value. build fills a missing "alignment"
 * with the centre constant. It hands the "style" and "dismissAction" objects to their own
 * builders, which get null when the key is absent or not an object. getAlignment is static and
 * takes any label, so a presenter can pass the alignment field straight to it.
 */
package is.leap.android.core.data.model;

import android.view.Gravity;

import is.leap.android.core.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where an assist sits on screen ("alignment"), how it looks ("style") and what dismisses it
 * ("dismissAction"), from an assist's "layoutInfo".
 */
public class LayoutInfo {
    public final String alignment;
    public final Style style;
    public final DismissAction dismissAction;

    public LayoutInfo(String alignment, Style style, DismissAction dismissAction) {
        this.alignment = alignment;
        this.style = style;
        this.dismissAction = dismissAction;
    }

    public static LayoutInfo build(JSONObject jsonObject) throws JSONException {
        // A null object gives a null LayoutInfo rather than one full of defaults, so callers must
        // check for null.
        if (jsonObject == null) return null;
        return new LayoutInfo(jsonObject.optString("alignment", Constants.Alignment.CENTER),
                Style.build(jsonObject.optJSONObject("style")),
                DismissAction.build(jsonObject.optJSONObject("dismissAction")));
    }

    /**
     * The gravity for an alignment label; an unknown or null label centres.
     */
    public static int getAlignment(String label) {
        if (label == null) return Gravity.CENTER;
        switch (label) {
            case Constants.Alignment.TOP:
            case Constants.Alignment.TOP_CENTER:
                // Edge labels centre along their edge: TOP and TOP_CENTER both pin to the top and
                // centre horizontally.
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case Constants.Alignment.BOTTOM:
            case Constants.Alignment.BOTTOM_CENTER:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // LEFT and RIGHT are absolute sides, while START and END below follow the layout
            // direction and swap sides in right-to-left locales.
            case Constants.Alignment.LEFT:
            case Constants.Alignment.LEFT_CENTER:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case Constants.Alignment.RIGHT:
            case Constants.Alignment.RIGHT_CENTER:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case Constants.Alignment.START:
                return Gravity.START | Gravity.CENTER_VERTICAL;
            case Constants.Alignment.END:
                return Gravity.END | Gravity.CENTER_VERTICAL;
            case Constants.Alignment.TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;
            case Constants.Alignment.TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            case Constants.Alignment.BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case Constants.Alignment.BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            // VERTICAL sets only vertical centring and leaves the horizontal gravity unset.
            case Constants.Alignment.VERTICAL:
                return Gravity.CENTER_VERTICAL;
            default:
                return Gravity.CENTER;
        }
    }
}
