/*
 * Matches enabled assists and valid discoveries together against the current view tree, as one
 * sorted batch checked in sequence. It turns the base detector's selection, no-match and click
 * callbacks into DiscoveryAssistListener calls. A web click is also reported to the
 * ScriptResultListener.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.logging.LogBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiscoveryAssistDetector extends AbstractContextDetector implements AbstractContextDetector.ContextCallback, AbstractContextDetector.ClickCallback {

    /**
     * Reused on every detect call and cleared first, so it holds only this pass's candidates.
     */
    List<LeapContext> contexts = new ArrayList<>();

    @Override
    public void onNoContext() {
        listener.onNoProjectDetected();
    }

    @Override
    public void onContextSelected(LeapContext context) {
        listener.onContextDetected(context, target, getWebView());
    }

    /**
     * A click reported from the web sends the context type to the script listener and the event
     * callback. A native click is handled like a fresh detection of that context.
     */
    @Override
    public void onContextClicked(LeapContext selected, boolean isWebCall) {
        if (isWebCall) {
            detector.onResult(selected.getContextType());
            listener.onEventTriggered(selected.getContextType());
        } else {
            listener.onContextDetected(selected, target, getWebView());
        }
    }

    interface DiscoveryAssistListener {
        void onContextDetected(LeapContext context, ViewNode root, WebView webView);
        void onEventTriggered(String contextType);
        void onNoProjectDetected();
    }

    DiscoveryAssistListener listener;
    private final ScriptResultListener detector;

    /**
     * Null lists are skipped. Sorting uses LeapContext's natural ordering, which sets the order of
     * the sequential match.
     */
    void detect(List<Assist> assistList, List<LeapFlowDiscovery> flowList, ViewNode root, boolean isNative, boolean isWeb, WebView webView) {
        contexts.clear();

        if (assistList != null) {
            contexts.addAll(assistList);
        }

        if (flowList != null) {
            contexts.addAll(flowList);
        }

        Collections.sort(contexts);

        LogBuffer.logDetectedContexts(contexts, false);

        startDetection(contexts, root, isNative, isWeb, webView);
    }

    /**
     * Registers itself as both the state and click callback of the base detector.
     */
    DiscoveryAssistDetector(DiscoveryAssistListener listener, AppExecutors appExecutors, ScriptResultListener detector) {
        super(appExecutors, "Discovery/Assist");

        setStateCallback(this);
        setClickListener(this);

        this.listener = listener;
        this.detector = detector;
    }

    /**
     * Every candidate is eligible, and matching is always sequential.
     */
    @Override
    boolean isEligible(LeapContext context) {
        return true;
    }

    @Override
    boolean isSequential() {
        return true;
    }
}
