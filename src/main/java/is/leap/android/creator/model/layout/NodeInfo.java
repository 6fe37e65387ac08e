/*
 * Mutable snapshot of one view node and its children, serialized recursively into the JSON tree
 * that ScreenLayoutPayload sends as its layout. Callers fill the public fields directly; toJson
 * reads them, maps them to mostly snake_case keys and recurses into children depth-first, so the
 * output nests the same way as the list. Because putOpt ignores null values, unset strings and a
 * null drawingOrder leave their keys out, while primitive fields are always written.
 */
package is.leap.android.creator.model.layout;

import android.graphics.Rect;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeInfo {
    public String id;
    public String resPkgName;
    public String uuid;
    public String tag;
    public String contentDesc;
    public String accessLabel;
    /**
     * Carries a colour, not a rectangle: toJson writes left, top, right and bottom as the r, g, b
     * and a channels.
     */
    public Rect backgroundColor;
    public String text;
    public String packageName;
    public String className;
    public boolean isFocusable;
    public boolean isFocused;
    public boolean isScrollable;
    public boolean isSelected;
    public boolean isEnabled;
    public boolean isActivated;
    public boolean isScrollContainer;
    public boolean isChecked;
    public boolean isClickable;
    public boolean isLongClickable;
    public int nodeIndex;
    public int locationYOnScreen;
    public int locationXOnScreen;
    /**
     * Boxed so it can be null, in which case the "drawingOrder" key is omitted from the JSON.
     */
    public Integer drawingOrder;
    public float zOrder;
    public List<NodeInfo> children;
    /**
     * Kept separate from clickableBounds; each is serialized only when non-null.
     */
    public Rect bounds; // rect(left, top, right, bottom)
    public Rect clickableBounds; // rect(left, top, right, bottom)
    public String scrollContainerId;
    public String tint;
    public String hint;
    public boolean isWebview;
    public String webChildren;
    public boolean isHorizontalScrollView;
    public boolean isRecyclerView;
    public boolean isLeapReactNativeScreen;
    public boolean isClipped;
    public boolean isImportant;
    public boolean isEditText;
    public float alpha;
    public int importantForAccessibility;
    public String importantForAccessibilityStr;

    public JSONObject toJson() throws JSONException {
        JSONObject nodeInfoJson = new JSONObject();
        nodeInfoJson.putOpt("id", id);
        nodeInfoJson.putOpt("resPkgName", resPkgName);
        nodeInfoJson.putOpt("uuid", uuid);
        nodeInfoJson.putOpt("tag", tag);
        nodeInfoJson.putOpt("content_desc", contentDesc);
        nodeInfoJson.putOpt("access_label", accessLabel);
        // bg_color is always present; with no colour set it is an empty object rather than a
        // missing key.
        JSONObject backgroundColorJson = new JSONObject();
        if (backgroundColor != null) {
            backgroundColorJson.putOpt("r", backgroundColor.left);
            backgroundColorJson.putOpt("g", backgroundColor.top);
            backgroundColorJson.putOpt("b", backgroundColor.right);
            backgroundColorJson.putOpt("a", backgroundColor.bottom);
        }
        nodeInfoJson.putOpt("bg_color", backgroundColorJson);

        nodeInfoJson.putOpt("text", text);
        nodeInfoJson.putOpt("package", packageName);
        nodeInfoJson.putOpt("class", className);
        nodeInfoJson.putOpt("is_selected", isSelected);
        nodeInfoJson.putOpt("is_focused", isFocused);
        nodeInfoJson.putOpt("is_focusable", isFocusable);
        nodeInfoJson.putOpt("is_enabled", isEnabled);
        nodeInfoJson.putOpt("is_activated", isActivated);
        nodeInfoJson.putOpt("is_scroll_container", isScrollContainer);
        nodeInfoJson.putOpt("is_checked", isChecked);
        nodeInfoJson.putOpt("is_clickable", isClickable);
        nodeInfoJson.putOpt("is_long_clickable", isLongClickable);
        nodeInfoJson.putOpt("node_index", nodeIndex);
        nodeInfoJson.putOpt("location_y_on_screen", locationYOnScreen);
        nodeInfoJson.putOpt("location_x_on_screen", locationXOnScreen);
        nodeInfoJson.putOpt("alpha", alpha);
        nodeInfoJson.putOpt("scrollcontainer_id", scrollContainerId);
        nodeInfoJson.putOpt("is_horizontal_scrollview", isHorizontalScrollView);
        nodeInfoJson.putOpt("drawingOrder", drawingOrder);

        // children is always written as an array, empty when the list is null or empty, so readers
        // need not check for its absence.
        JSONArray childrenJsonArray = new JSONArray();

        if (children != null && children.size() != 0) {
            for (int i = 0; i < children.size(); i++) {
                // Each child serializes its own subtree, so recursion depth equals tree depth, and
                // a JSONException from any descendant aborts this whole call.
                childrenJsonArray.put(children.get(i).toJson());
            }
        }
        nodeInfoJson.putOpt("children", childrenJsonArray);
        // Unlike bg_color, the bounds and clickable_bounds keys are left out entirely when their
        // Rect is null.
        JSONObject boundsJson = new JSONObject();
        if (bounds != null) {
            boundsJson.putOpt("left", bounds.left);
            boundsJson.putOpt("top", bounds.top);
            boundsJson.putOpt("right", bounds.right);
            boundsJson.putOpt("bottom", bounds.bottom);
            nodeInfoJson.putOpt("bounds", boundsJson);
        }
        JSONObject clickableBoundsJson = new JSONObject();
        if (clickableBounds != null) {
            clickableBoundsJson.putOpt("left", clickableBounds.left);
            clickableBoundsJson.putOpt("top", clickableBounds.top);
            clickableBoundsJson.putOpt("right", clickableBounds.right);
            clickableBoundsJson.putOpt("bottom", clickableBounds.bottom);
            nodeInfoJson.putOpt("clickable_bounds", clickableBoundsJson);
        }

        nodeInfoJson.putOpt("tint", tint);
        nodeInfoJson.putOpt("hint", hint);
        nodeInfoJson.putOpt("is_webview", isWebview);
        nodeInfoJson.putOpt("web_children", webChildren);
        // zOrder is sent under the short key "z".
        nodeInfoJson.putOpt("z", zOrder);
        nodeInfoJson.putOpt("is_recyclerview", isRecyclerView);
        nodeInfoJson.putOpt("is_leap_react_native_screen", isLeapReactNativeScreen);
        nodeInfoJson.putOpt("is_edit_text", isEditText);
        // Both the numeric and the string form of the accessibility importance are sent; nothing
        // here checks that they agree.
        nodeInfoJson.putOpt("importantForAccessibility", importantForAccessibility);
        nodeInfoJson.putOpt("importantForAccessibilityStr", importantForAccessibilityStr);

        return nodeInfoJson;
    }
}
