/*
 * Two dismissal flags read from a JSON object, each false unless the object sets it.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Whether a click on the anchor or outside the assist dismisses it.
 */
public class DismissAction {
    public boolean onAnchorClick;
    public boolean outsideClick;

    static DismissAction build(JSONObject jsonObject) {
        DismissAction dismissAction = new DismissAction();
        // A null object gives both flags false.
        if (jsonObject == null) return dismissAction;
        // optBoolean returns false for a missing key or an unconvertible value, and accepts the
        // strings "true" and "false".
        dismissAction.onAnchorClick = jsonObject.optBoolean("onAnchorClick");
        dismissAction.outsideClick = jsonObject.optBoolean("outsideClick");
        return dismissAction;
    }
}
