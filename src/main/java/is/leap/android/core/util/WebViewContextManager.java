/*
 * Tracks LeapContexts anchored inside a WebView and passes touches reported from JavaScript back
 * to the ViewClickListener. registerContext injects a click-listener script for each new context,
 * carrying its id, and on first use attaches this object to the shared AnchorTouchHandler from
 * LeapCoreCache. onTouch maps the reported id back to a context. release detaches from the
 * handler, evaluates a script with id -1 for every registered key and then clears the contexts.
 */
package is.leap.android.core.util;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.contextdetection.detector.JSLoader;
import is.leap.android.core.contextdetection.detector.JSMaker;
import is.leap.android.core.contextdetection.webview.AnchorTouchHandler;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewReference;

import java.util.HashMap;
import java.util.Map;

public class WebViewContextManager implements AnchorTouchHandler.OnTouchListener {
    private final ViewClickListener clickListener;
    private AnchorTouchHandler contextDetector;
    private final Map<LeapContext, ViewReference> contextsByLeapContext;
    private final JSLoader jsLoader;

    /**
     * Linear scan of the keys by id; -1 stands for no context and returns null, as does an id that
     * is not registered.
     */
    private LeapContext findContextById(Map<LeapContext, ViewReference> contextsById, int id) {
        if (contextsById == null || contextsById.isEmpty() || id == -1) return null;
        for (Map.Entry<LeapContext, ViewReference> entry : contextsById.entrySet()) {
            if (entry.getKey().id == id) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onTouch(int id, boolean isEditable) {
        if (id == -1) return;

        final LeapContext leapContext = findContextById(contextsByLeapContext, id);

        if (clickListener != null) {
            // Called even when no registered context matches, in which case leapContext is null.
            clickListener.onViewClicked(leapContext, isEditable);
        }
    }

    private void evaluateJsForAll(WebView wv) {
        if (wv == null) return;
        if (contextsByLeapContext.size() == 0) return;
        for (Map.Entry<LeapContext, ViewReference> entry : contextsByLeapContext.entrySet()) {
            if (entry.getValue() == null) continue;
            // Uses id -1 and false, where registration used the context's id and true.
            String jsScript = JSMaker.buildClickListenerScript(entry.getValue().key, -1, false);
            jsLoader.evaluate(wv, jsScript);
        }
    }

    public void registerContext(LeapContext leapContext, ViewReference viewReference, WebView wv) {
        if (viewReference == null || leapContext == null || wv == null || viewReference.key == null) return;
        // The handler is taken from the cache only once; if it is still null, the next
        // registration tries again. Its editable flag comes from the first registered view.
        if (contextDetector == null) {
            AnchorTouchHandler handler = LeapCoreCache.jsEventInterface;
            if (handler != null) {
                contextDetector = handler;
                contextDetector.setListener(this, viewReference.enabled);
            }
        }

        // A context is injected only once; lookups rely on LeapContext's equals and hashCode.
        if (!contextsByLeapContext.containsKey(leapContext)) {
            int id = leapContext.id;
            contextsByLeapContext.put(leapContext, viewReference);
            String jsScript = JSMaker.buildClickListenerScript(viewReference.key, id, true);
            jsLoader.evaluate(wv, jsScript);
        }
    }

    public WebViewContextManager(ViewClickListener clickListener, AppExecutors appExecutors) {
        this.clickListener = clickListener;
        this.contextsByLeapContext = new HashMap<>();
        this.jsLoader = new JSLoader(null, appExecutors);
    }

    public void release(WebView wv) {
        if (contextDetector != null) {
            contextDetector.clearListener();
            contextDetector = null;
        }
        // Must run before the map is cleared, since it walks the registered contexts.
        evaluateJsForAll(wv);
        contextsByLeapContext.clear();
        jsLoader.clearListener();
    }
}
