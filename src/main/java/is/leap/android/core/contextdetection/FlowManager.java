/*
 * Holds the flow currently being run: a LeapFlow built from the one passed in, together with two
 * id strings. It exposes the flow's stages, looked up by unique id, and its start stage. Setting a
 * null flow is ignored, so the previous flow stays in place. Ending or completing the flow clears
 * all three fields together, and completion first records the project as completed under the
 * stored unique id.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.FlowPage;
import is.leap.android.core.data.model.LeapFlow;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.Stage;

import java.util.ArrayList;
import java.util.List;

public class FlowManager {
    /**
     * A new LeapFlow built from the argument, so later changes to that argument object do not
     * replace this reference.
     */
    private LeapFlow flow;
    private String flowUniqueId;
    private String flowId;

    public Stage getStageByUniqueId(String uniqueId) {
        if (flow == null || uniqueId == null) {
            return null;
        }
        return flow.contextsById.get(uniqueId);
    }

    /**
     * Returns -1 with no flow, and getFlowProjectParam then looks up id -1.
     */
    public int getFlowContextId() {
        if (flow == null) {
            return -1;
        }
        return flow.flowId;
    }

    void updateFlow(LeapFlow flow) {
        setFlowModel(flow);
    }

    public void onFlowEnded() {
        clearFlowState();
    }

    /**
     * The second argument is stored as flowId and the third as flowUniqueId, which is the value
     * that onFlowCompleted records.
     */
    public void setFlow(LeapFlow flow, String originalFlowId, String flowId) {
        setFlowModel(flow);
        this.flowId = originalFlowId;
        this.flowUniqueId = flowId;
    }

    private void setFlowModel(LeapFlow flow) {
        if (flow == null) {
            return;
        }
        this.flow = new LeapFlow(flow);
        LeapLogger.contextManager("Current flow: "  + flow);
    }

    /**
     * Web pages come before native pages. Returns null when there is no flow, but an empty list
     * when the flow has neither kind of page.
     */
    public List<FlowPage> getStages() {
        if (flow == null) {
            return null;
        }
        List<FlowPage> pages = new ArrayList<>();
        if(flow.webPages != null) {
            pages.addAll(flow.webPages);
        }

        if(flow.pages != null) {
            pages.addAll(flow.pages);
        }
        return pages;
    }

    /**
     * Looks up the project parameters under the "flow_" key prefix, using the flow's id.
     */
    public ProjectParam getFlowProjectParam() {
        int flowProjectId = getFlowContextId();
        return LeapCoreCache.getProjectParamById(flowProjectId, "flow_");
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowUniqueId() {
        return flowUniqueId;
    }

    public Stage getStartStage() {
        if (flow == null) {
            return null;
        }

        return getStageByUniqueId(flow.firstStep);
    }

    /**
     * Completion is recorded before the state is cleared, because clearing sets flowUniqueId to
     * null.
     */
    public void onFlowCompleted() {
        LeapCoreCache.setProjectCompletion(flowUniqueId);
        clearFlowState();
    }

    /**
     * Only web pages count here. A flow that has only native pages returns false.
     */
    public boolean hasFlowStages() {
        if (flow == null) {
            return false;
        }

        return flow.webPages != null && !flow.webPages.isEmpty();
    }

    public void clearFlowState() {
        flow = null;
        flowUniqueId = null;
        flowId = null;
    }
}
