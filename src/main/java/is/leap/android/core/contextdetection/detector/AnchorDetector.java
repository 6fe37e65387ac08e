/*
 * Watches a single anchor id and tells a listener when the View stored for that id in
 * LeapCoreCache.viewWrappers has become a different object from the one last seen. The first
 * sighting of an id is stored silently. Only the latest anchor is kept, and it is held weakly so
 * the detector does not keep the view alive.
 */
package is.leap.android.core.contextdetection.detector;

import android.view.View;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ViewRef;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class AnchorDetector {
    private final Map<String, WeakReference<View>> anchorViews;
    private final AnchorListener listener;

    void clearAnchors() {
        anchorViews.clear();
    }

    interface AnchorListener {
        void onAnchorViewChanged(View newAnchorView);
    }

    AnchorDetector(AnchorListener listener) {
        anchorViews = new HashMap<>();
        this.listener = listener;
    }

    /**
     * Returns quietly when the cache has no entry or the entry's view is gone. For example, after
     * seeing id "a", a call with "b" finds no stored entry and just remembers "b" without
     * notifying, replacing "a".
     */
    void detectAnchorChange(String anchorId) {
        ViewRef latestAnchorRef = LeapCoreCache.viewWrappers.get(anchorId);
        if (latestAnchorRef == null) return;

        View latestView = latestAnchorRef.getView();
        if (latestView == null) return;

        //If not exists, then create and return
        WeakReference<View> lastDetectedAnchorViewRef = anchorViews.get(anchorId);
        if (lastDetectedAnchorViewRef == null) {
            rememberAnchor(anchorId, latestView);
            return;
        }

        //Is the last detected view the latest?
        View lastDetectedAnchorView = lastDetectedAnchorViewRef.get();
        // If the earlier view was collected, the latest view is reported as a change and stored.
        if (lastDetectedAnchorView != null && latestView.equals(lastDetectedAnchorView)) return;

        LeapLogger.core("detectAnchorChange(): lastDetectedAnchorView: " + lastDetectedAnchorView);
        LeapLogger.core("detectAnchorChange(): latestView: " + latestView);

        listener.onAnchorViewChanged(latestView);
        rememberAnchor(anchorId, latestView);
    }

    private void rememberAnchor(String anchorId, View latestView) {
        // Clearing first keeps at most one entry, so switching to a new id forgets the old anchor.
        anchorViews.clear();
        anchorViews.put(anchorId, new WeakReference<>(latestView));
    }
}
