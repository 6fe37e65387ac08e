/*
 * Snapshot of one Android view for matching: a random uuid, an index, a view id, child uuids,
 * bounds and state fields filled in by setters after construction. The view itself is held through
 * a WeakReference, so getView returns null once the view has been garbage-collected.
 */
package is.leap.android.core.data.model;

import android.graphics.Rect;
import android.view.View;

import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViewNode {
    public final String uuid;
    private List<String> childIds;
    /**
     * Weak so that the node does not keep a detached view in memory.
     */
    private final WeakReference<View> viewRef;
    private boolean checked;
    public final int index;
    private final String viewId;
    public Rect bounds;
    public Rect visibleRect;
    private boolean enabled;
    private boolean focused;
    private String tag;
    private String contentDesc;
    private boolean androidId;
    private String shortId;
    private String text;
    public List<String> getChildIds() {
        return childIds;
    }
    public String getTag() {
        return tag;
    }
    public String getContentDesc() {
        return contentDesc;
    }
    public String getViewId() {
        return viewId;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    public void setContentDesc(String contentDesc) {
        this.contentDesc = contentDesc;
    }
    /**
     * "android:id/content" gives androidId true and shortId "content"; "com.app:id/button" gives
     * false and "button"; null, or a value without "id/", gives shortId "".
     */
    public void setResourceId(String resourceId) {
        this.androidId = resourceId != null && resourceId.startsWith("android:id");
        this.shortId = resourceId != null && resourceId.contains("id/") ? resourceId.split("id/")[1] : "";
    }
    public void setText(String text) {
        this.text = text;
    }
    public void setChildIds(List<String> childIds) {
        this.childIds = childIds;
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public ViewNode(View view, String viewId, int index) {
        this.viewRef = new WeakReference<>(view);
        this.viewId = viewId;
        this.index = index;
        this.childIds = null;
        // A fresh random uuid per construction, so two nodes built for the same view get different
        // ids.
        uuid = StringUtils.getRandomUUID();
    }
    public String getShortId() {
        return shortId;
    }
    public String getText() {
        return text;
    }
    public View getView() {
        return viewRef.get();
    }
    public boolean isFocused() {
        return focused;
    }
    /**
     * A null list and an empty one both count as having no children.
     */
    public boolean hasNoChildren() {
        return childIds==null || childIds.isEmpty();
    }
    public boolean isAndroidId() {
        return androidId;
    }
    public boolean isChecked() {
        return checked;
    }
    public boolean isEnabled() {
        return enabled;
    }
}
