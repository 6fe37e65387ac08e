/*
 * Checks whether the active flow discovery's menu start screen is showing. It runs the base
 * detector on a one-item list and reports start detected or not detected to its FlowMenuListener.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ViewNode;

import java.util.ArrayList;
import java.util.List;

class FlowMenuDetector extends AbstractContextDetector implements AbstractContextDetector.ContextCallback {

    List<LeapContext> contexts = new ArrayList<>();

    @Override
    public void onNoContext() {
        listener.onFlowMenuStartNotDetected();
    }

    @Override
    public void onContextSelected(LeapContext context) {
        listener.onFlowMenuStartDetected();
    }

    interface FlowMenuListener {
        void onFlowMenuStartDetected();
        void onFlowMenuStartNotDetected();
    }

    FlowMenuListener listener;

    /**
     * A null flow runs no detection, so the listener gets no call at all that pass.
     */
    void detect(LeapFlowDiscovery flow, ViewNode root, boolean isNative, boolean isWeb, WebView webView) {

        if (flow == null) {
            return;
        }

        contexts.clear();
        contexts.add(flow);

        startDetection(contexts, root, isNative, isWeb, webView);
    }

    /**
     * Registers only the state callback; no click callback is set for the flow menu.
     */
    FlowMenuDetector(FlowMenuListener listener, AppExecutors appExecutors) {
        super(appExecutors, "Flow Menu");

        setStateCallback(this);

        this.listener = listener;
    }

    @Override
    boolean isEligible(LeapContext context) {
        return true;
    }

    @Override
    boolean isSequential() {
        return true;
    }
}
