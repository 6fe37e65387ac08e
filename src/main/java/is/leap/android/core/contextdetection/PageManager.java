/*
 * Decides which stages are candidates for detection on the current page. In a static flow (isBusy)
 * it follows the flow's graph: the stage being shown, otherwise the first stage, otherwise the
 * next steps of the last dismissed stage, all fetched from FlowStageProvider. Otherwise it uses
 * the page's stages, leaving out those whose per-flow show limit is reached. StageManager reports
 * stage events through the StageCallbacks methods, and these update the seen counts, dismissed
 * flags and the current and last stage that the candidate selection reads.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.FlowPage;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageManager implements StageManager.StageCallbacks {
    /**
     * Unique ids of stages finished during a static flow. In that mode canDismiss excludes them
     * from later pages.
     */
    private final Map<String, Boolean> stageDismissed;
    /**
     * Number of times each stage unique id was added, compared against frequency.perFlow outside
     * static flows.
     */
    private final Map<String, Integer> stageSeenCounts;
    private final FlowStageProvider flowDelegate;

    private FlowPage currentPage;
    private List<Stage> stages;
    private Stage currentStage;
    private Stage lastStage;

    public PageManager(FlowStageProvider flowDelegate) {
        stageSeenCounts = new HashMap<>();
        stageDismissed = new HashMap<>();
        stages = new ArrayList<>();
        this.flowDelegate = flowDelegate;
    }

    /**
     * An unseen stage gives -1, so it never reaches a per-flow limit of 0 or more before it has
     * been shown.
     */
    private int getStageSeenCount(String key) {
        Integer count = stageSeenCounts.get(key);
        return count == null ? -1 : count;
    }

    public void resetSeenStages() {
        stageSeenCounts.clear();
        stageDismissed.clear();
    }

    public int getCurrentPageId() {
        if (currentPage == null) {
            return -1;
        }
        return currentPage.id;
    }

    public String getCurrentPageName() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.name;
    }

    /**
     * In static-flow mode it builds a new list each call, so the page's own stage list is not
     * affected.
     */
    public List<Stage> getStageList() {
        if (!isBusy()) {
            return stages;
        }

        List<Stage> stages = new ArrayList<>();

        if (currentStage != null) {
            LeapLogger.leapContext("getStageList: current stage present. Detecting only : " + currentStage);
            stages.add(currentStage);
            return stages;
        }

        if (lastStage == null) {
            Stage first = flowDelegate.getFirstStage();
            if (first == null) {
                return stages;
            }
            LeapLogger.leapContext("getStageList: No last stage. Detecting first step.");
            stages.add(first);
            return stages;
        }

        // A list of next steps takes priority over a single next id. Ids that resolve to no stage
        // are skipped, and a last stage with no transition gives an empty list.
        Transition transition = lastStage.transition;
        if (transition != null) {
            List<String> nextSteps = transition.nextSteps;
            if(nextSteps != null) {
                LeapLogger.leapContext("getStageList: Next steps uniqueIds : " + nextSteps);
                for(String nextStepUniqueId : nextSteps) {
                    Stage stage = flowDelegate.getStageByUniqueId(nextStepUniqueId);
                    if(stage != null) {
                        stages.add(stage);
                    }
                }
            } else {
                Stage nextStage = flowDelegate.getStageByUniqueId(transition.next);
                if (nextStage != null) {
                    stages.add(nextStage);
                }
            }
        }

        LeapLogger.leapContext("getStageList: Detecting Next steps : " + stages);
        return stages;
    }

    public void clearStageState() {
        clearCurrentStage();
        clearLastStage();
    }

    public boolean hasWebStages() {
        List<Stage> stages = getStageList();
        if (stages == null) {
            return false;
        }

        for (Stage stage : stages) {
            if (stage.hasWebIdentifiers) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the counts and dismissed flags first, then the stage pointers, then the page. After
     * this, the next setPage rebuilds the candidate list from scratch.
     */
    public void resetAll() {
        resetSeenStages();
        clearStageState();
        resetPageManager();
    }

    public void resetPageManager() {
        LeapLogger.contextManager("PageManager reset()");
        clearPage();
    }

    public void clearCurrentStage() {
        currentStage = null;
    }

    public void clearLastStage() {
        lastStage = null;
    }

    public void clearPage() {
        this.stages = new ArrayList<>();
        currentPage = null;
    }

    @Override
    public boolean isBusy() {
        return flowDelegate.isStaticFlow();
    }

    public void clearStageSeenCount(String uniqueId) {
        stageSeenCounts.remove(uniqueId);
    }

    @Override
    public void clearAll() {
        LeapLogger.contextManager("Success stage detected");
        flowDelegate.onSuccessStageDetected();
    }

    /**
     * Any page counts as new when no page is current.
     */
    public boolean isNewPage(FlowPage newPage) {
        return currentPage == null || currentPage.id != newPage.id;
    }

    /**
     * A page with the same id as the current one is ignored, so its candidate list is not rebuilt
     * and stages hidden since then stay out. A null page clears currentPage but keeps the existing
     * stage list.
     */
    public void setPage(FlowPage page) {
        if (isSamePage(page, currentPage)) {
            LeapLogger.contextManager("Same page detected. Returning");
            return;
        }
        currentPage = page;

        LeapLogger.contextManager("Page detected: " + page);
        if (page == null) {
            return;
        }

        List<Stage> availableStages = new ArrayList<>();
        List<Stage> stages = page.stages;
        if (stages == null || stages.isEmpty()) {
            this.stages = availableStages;
            return;
        }

        // Stages are filtered once here, when the page is set. Limits reached later only affect
        // the list through onStageHidden or the next setPage.
        for (Stage stage : stages) {
            if (!canDismiss(stage)) {
                availableStages.add(stage);
            }
        }
        this.stages = availableStages;
    }

    /**
     * The current stage is tracked only in static flows, where getStageList then offers that stage
     * alone.
     */
    @Override
    public void onStageShown(Stage stage) {
        if (!isBusy()) {
            return;
        }
        currentStage = stage;
    }

    @Override
    public void onStageFinished(Stage stage) {
        if (!isBusy() || stage == null) {
            return;
        }
        String uniqueID = stage.uniqueID;
        LeapLogger.contextManager("Marking: " + uniqueID + " as dismissed");
        stageDismissed.put(uniqueID, true);
    }

    /**
     * Recorded in every mode. In a static flow, getStageList reads this stage's transition to pick
     * the next candidates.
     */
    @Override
    public void onStageDismissed(Stage stage) {
        lastStage = stage;
    }

    @Override
    public void onStageAdded(Stage stage) {
        if (stage == null) {
            return;
        }
        incrementSeenCount(stage.uniqueID);
    }

    /**
     * Looks for a stage with the same id in the candidate list, then removes the hidden stage
     * object from it and stops after the first match.
     */
    @Override
    public void onStageHidden(Stage stage) {
        if (stage == null) {
            return;
        }
        if (this.stages == null || this.stages.isEmpty()) {
            return;
        }
        for (Stage flowStage : this.stages) {
            if (stage.id == flowStage.id) {
                this.stages.remove(stage);
                return;
            }
        }
    }

    /**
     * Example outside a static flow: with perFlow = 1, after one onStageAdded the seen count is 1.
     * Since 1 >= 1, the stage is left out on the next setPage. A null frequency or a perFlow of -1
     * never excludes a stage.
     */
    @Override
    public boolean canDismiss(Stage stage) {
        if (isBusy()) {
            Boolean dismissed = stageDismissed.get(stage.uniqueID);
            boolean b = dismissed != null && dismissed;
            if (b) {
                LeapLogger.contextManager("Stage already dismissed in static flow. Removing stage: " +stage);
            }
            return b;
        } else {
            boolean b = stage.frequency != null && stage.frequency.perFlow != -1
                    && getStageSeenCount(stage.uniqueID) >= stage.frequency.perFlow;
            if (b) {
                LeapLogger.contextManager("Seen count more than once in a flow. Removing stage: " +stage);
            }
            return b;
        }
    }

    private void incrementSeenCount(String uniqueId) {
        Integer seenCount = stageSeenCounts.get(uniqueId);
        if (seenCount == null) {
            seenCount = 0;
        }

        int newSeenCount = seenCount + 1;
        stageSeenCounts.put(uniqueId, newSeenCount);
    }

    private boolean isSamePage(FlowPage newPage, FlowPage currentPage) {
        return currentPage != null && newPage != null && currentPage.id == newPage.id;
    }
}
