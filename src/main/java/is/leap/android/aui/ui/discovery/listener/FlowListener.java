/*
 * Callbacks for each choice on a discovery: opting in, a sub-flow, auto-start, finishing, starting
 * a flow with its deep link and title, and opening the language choice.
 */
package is.leap.android.aui.ui.discovery.listener;

import is.leap.android.core.data.model.LeapFlowDiscovery;

/**
 * What the user chose on a discovery.
 */
public interface FlowListener {
    void onFlowOpted(int flowId);

    void startSubFlow(String projectId);

    void onAutoStart();

    void onDiscoveryFinished();

    void onFlowStarted(String projectId, String deepLink, String flowTitle);

    void onLanguageClicked(LeapFlowDiscovery discovery);
}
