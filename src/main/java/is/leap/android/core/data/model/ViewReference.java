/*
 * Refers to an element either by a weakly held View or by a string key, together with an enabled
 * flag.
 */
package is.leap.android.core.data.model;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewReference {

    /**
     * A weak reference, so holding this object does not keep the View from being
     * garbage-collected.
     */
    private WeakReference<View> viewRef;
    public String key;
    public boolean enabled;

    public ViewReference(View view, boolean enabled) {
        this.viewRef = new WeakReference<>(view);
        this.enabled = enabled;
    }

    /**
     * viewRef stays null with this constructor, so getView returns null.
     */
    public ViewReference(String key, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
    }

    /**
     * Returns null when the object was built from a key or when the View has already been
     * collected.
     */
    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
