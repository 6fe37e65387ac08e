/*
 * Drives an assist on a web page through JSLoader. attachScript holds the web view weakly along
 * with the script and tag, runs the script once, and registers a scroll listener that reruns it on
 * every scroll. Results come back through onValueReceived. A performed click refreshes the event
 * tracker; any other result is read as element bounds, built with the web view's window position,
 * and passed to the bounds listener. reset unregisters the listener and forgets the web view. Each
 * attachScript calls reset first, so only one page is tracked at a time.
 */
package is.leap.android.aui.flow.assist;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import is.leap.android.aui.Logger;
import is.leap.android.aui.assist.layout.callback.BoundsListener;
import is.leap.android.aui.assist.layout.callback.Refreshable;
import is.leap.android.aui.flow.callback.AssistActivityProvider;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.contextdetection.detector.JSLoader;
import is.leap.android.core.contextdetection.detector.JSMaker;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Runs an assist's script on an element of the app's web page: a click, or the element's bounds,
 * asked again whenever the page scrolls and handed to the listener in host coordinates.
 */
public class WebAssistHandler implements JSLoader.JSListener {

    private final Refreshable eventTracker;
    private final BoundsListener listener;
    private final AssistActivityProvider activityProvider;
    private final JSLoader jsLoader;
    /**
     * Null after reset. A non-null reference can still yield no view once the web view is gone.
     */
    private WeakReference<WebView> webViewRef;
    /**
     * The script and tag from the last attach, rerun on each scroll.
     */
    private String script;
    private String tag;

    /**
     * A single listener instance, so reset can remove it by identity.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            WebView webView = ViewUtils.getWebView(webViewRef);
            if (webView != null) runScript(webView, script, tag);
        }
    };

    public WebAssistHandler(AppExecutors executors, Refreshable eventTracker, BoundsListener listener,
                            AssistActivityProvider activityProvider) {
        this.eventTracker = eventTracker;
        this.listener = listener;
        this.activityProvider = activityProvider;
        this.jsLoader = new JSLoader(this, executors);
    }

    public static String buildScript(String identifier, String assistType) {
        return JSMaker.getScript(identifier, getScriptType(assistType));
    }

    public static String getScriptType(String assistType) {
        // Only "CLICK" selects the click script. Any other type, null included, asks for bounds.
        return "CLICK".equals(assistType) ? "javascript:click" : "javascript:getAssistBounds";
    }

    /**
     * Runs the script now and again on each scroll of the web view, until reset.
     */
    public void attachScript(WebView webView, String script, String tag) {
        // The previous page's listener is removed first, so an earlier page stops rerunning its
        // script.
        reset();
        this.webViewRef = new WeakReference<>(webView);
        this.script = script;
        this.tag = tag;
        webView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        runScript(webView, script, tag);
    }

    public void runScript(WebView webView, String script, String tag) {
        jsLoader.loadScript(webView, script, tag, false);
    }

    public void updateWebPosition(View host, View anchor, Rect location) {
        // Delegates to AssistRects with the current activity and the bounds listener.
        AssistRects.reportAssistBounds(activityProvider.getActivity(), host, anchor, location, listener);
    }

    public void reset() {
        WebView webView = ViewUtils.getWebView(webViewRef);
        // Removing a listener from an observer that is no longer alive throws, so removal is
        // skipped in that case.
        if (webView != null && webView.getViewTreeObserver().isAlive()) {
            webView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        webViewRef = null;
    }

    @Override
    public void onValueReceived(JSONObject result) {
        WebView webView = ViewUtils.getWebView(webViewRef);
        // Results that arrive after reset, or after the web view is gone, are dropped.
        if (result == null || webView == null) return;
        // A click result stops here: the tracker refreshes and no bounds are reported.
        if (result.optBoolean("click_performed")) {
            eventTracker.refresh();
            return;
        }
        int[] location = new int[2];
        // The web view's window position goes to AssistRects together with the result to build the
        // reported rect.
        webView.getLocationInWindow(location);
        Rect rect = AssistRects.getRectFromJson(result, location);
        Logger.d("Web assist bounds: " + rect);
        listener.onBoundsSettled(rect);
    }
}
