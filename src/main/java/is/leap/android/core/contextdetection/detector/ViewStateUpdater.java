/*
 * Attaches click tracking to the views resolved for pending contexts and later removes it. With
 * shouldCache set, a reference that has no native view is registered with the WebView manager, and
 * every other reference is tracked on its native view. resetViews undoes both kinds of tracking
 * for the given WebView. Both helpers report clicks to the same ViewClickListener, which the
 * detector supplies as itself.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewReference;
import is.leap.android.core.util.AccessibilityClickTracker;
import is.leap.android.core.util.WebViewContextManager;

import java.util.Map;

/**
 * Attaches click tracking to the resolved views, natively or through the WebView,
 * and resets it again.
 */

public class ViewStateUpdater {

    private final AccessibilityClickTracker contextRenderer;

    private final WebViewContextManager webRenderer;

    void updateContextViews(Map<LeapContext, ViewReference> map, boolean shouldCache, WebView view) {
        // A null or empty map does nothing.
        if (map == null || map.isEmpty()) return;
        for (Map.Entry<LeapContext, ViewReference> entry : map.entrySet()) {
            LeapContext context = entry.getKey();
            ViewReference model = entry.getValue();
            if (shouldCache && model.getView() == null) {
                webRenderer.registerContext(context, model, view);
            } else {
                contextRenderer.attachClickTracking(context, model);
            }
        }
    }

    void resetViews(WebView view) {
        contextRenderer.restoreDelegates();
        webRenderer.release(view);
    }

    ViewStateUpdater(ViewClickListener listener, AppExecutors executors) {
        this.contextRenderer = new AccessibilityClickTracker(listener);
        this.webRenderer = new WebViewContextManager(listener, executors);
    }
}
