/*
 * Ends one project. For a project that is not embedded it first calls setLabel on the config store
 * with the deployment id. It then drops the discovery from the discovery list, clears the current
 * discovery, and clears the flow state held by FlowManager.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.repository.ConfigStore;

public class ContextDetectionProjectRemover {

    private final DiscoveryManager discoveryManager;
    private final FlowManager flowManager;
    private ConfigStore projectRepository;

    public ContextDetectionProjectRemover(DiscoveryManager discoveryManager, FlowManager flowManager, ConfigStore projectRepository) {
        this.discoveryManager = discoveryManager;
        this.flowManager = flowManager;
        this.projectRepository = projectRepository;
    }

    /**
     * The discovery is disabled before the flow is ended, so both managers drop the project's
     * state within this one call.
     */
    void removeProject(String deploymentId, int discoveryId) {
        if (!LeapCoreCache.isProjectEmbedded(deploymentId)) {
            projectRepository.setLabel(deploymentId);
        }
        discoveryManager.onDiscoveryPermanentlyDisabled(discoveryId);
        flowManager.onFlowEnded();
    }
}
