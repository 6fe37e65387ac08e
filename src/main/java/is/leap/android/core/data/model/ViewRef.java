/*
 * Wraps an optional weak view reference with a keepAlive flag; getView returns null when no
 * reference was given or the view has been collected.
 */
package is.leap.android.core.data.model;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewRef {
    private final boolean keepAlive;
    private WeakReference<View> viewRef;

    public ViewRef(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }
    public ViewRef(boolean keepAlive, WeakReference<View> viewRef) {
        this.keepAlive = keepAlive;
        this.viewRef = viewRef;
    }

    public View getView() {
        if (viewRef == null) {
            return null;
        }
        return viewRef.get();
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }
}
