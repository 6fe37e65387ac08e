/*
 * Holds the candidate discoveries for the current segment and the one currently shown, and applies
 * their termination limits using counters kept in LeapCoreCache. updateDiscoveries takes a new
 * list, re-binds the current discovery by id and removes entries that were ended, disabled, or
 * have reached their per-app, session, dismiss or all-flows-completed limit. The event methods
 * markDiscoveryShown, onDiscoveryDismissedByUser, onFlowCompleted and onEndFlow update those
 * counters and remove the discovery from the live list. When a limit makes the end permanent they
 * report it through ProjectEndListener. Preview mode skips the locale check and all limit
 * filtering.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectContext;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.SessionLimit;
import is.leap.android.core.data.model.ShowLimit;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.repository.ConfigStore;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscoveryManager {
    private final ProjectEndListener projectEndListener;
    private final ConfigStore projectRepository;
    /**
     * Ids ended with the End Flow option. updateDiscoveries drops these ids from every later list
     * until clearEndedDiscoveries or clearDiscoveryData removes them.
     */
    private final Set<Integer> endedDiscoveryIds;

    /**
     * The live list after filtering. updateDiscoveries stores the caller's list itself, so the
     * removals made here change that same list object.
     */
    private List<LeapFlowDiscovery> discoveries = new ArrayList<>();
    private LeapFlowDiscovery currentDiscovery = null;

    public LeapFlowDiscovery getCurrentDiscovery() {
        return currentDiscovery;
    }

    /**
     * Matches by id rather than by reference, so the current discovery is swapped for its entry in
     * a newly delivered list. It returns null when the id is no longer present.
     */
    private LeapFlowDiscovery findDiscoveryInList(List<LeapFlowDiscovery> discoveries) {
        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery.id == currentDiscovery.id) {
                return discovery;
            }
        }
        return null;
    }

    /**
     * Returns -1 when nothing is active, so isCurrentDiscovery(-1) is true exactly when there is
     * no current discovery.
     */
    public int getCurrentDiscoveryId() {
        if (currentDiscovery == null) {
            return -1;
        }
        return currentDiscovery.id;
    }

    /**
     * Filters a copy of the live list, which leaves the stored list untouched. A discovery passes
     * only if it fits the client locale and its project is enabled under the "discovery_" key
     * prefix.
     */
    public List<LeapFlowDiscovery> getValidDiscoveries() {
        List<LeapFlowDiscovery> discoveries = new ArrayList<>();
        for (LeapFlowDiscovery discovery : copyDiscoveries()) {
            if (isLocaleMismatch(discovery)) {
                LeapLogger.leapContext("Client locale code: " + LeapCoreCache.clientAppLocale + " not in discovery locale codes. Ignoring Discovery: " + discovery);
                continue;
            }
            if (!LeapCoreCache.isProjectEnabled(discovery.id, "discovery_")) {
                LeapLogger.leapContext("Project not enabled. Ignoring discovery: " + discovery);
                continue;
            }
            discoveries.add(discovery);
        }
        return discoveries;
    }

    /**
     * Removes only the first entry with the id and then stops, so the loop never continues over
     * the list it has just changed.
     */
    private void removeDiscoveryById(int discoveryId) {
        if (discoveries == null) {
            return;
        }
        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery.id == discoveryId) {
                discoveries.remove(discovery);
                break;
            }
        }
        LeapFlowDiscovery.logDiscoveries("Updated Discoveries- ", discoveries);
    }

    /**
     * Collects the media URLs of auto-start discoveries: every sound URL and, when the assist
     * content is not inline HTML, the HTML URL built from its base and path. The set removes
     * duplicates shared between discoveries.
     */
    public Set<String> getAutoStartUrls() {
        Set<String> urls = new HashSet<>();
        for (LeapFlowDiscovery discovery : copyDiscoveries()) {
            if (!discovery.autoStart) {
                continue;
            }

            Instruction instruction = discovery.instruction;
            if (instruction == null) {
                continue;
            }

            for (SoundInfo soundInfo : instruction.soundInfoMap.values()) {
                urls.add(soundInfo.fullUrl);
            }

            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo == null || assistInfo.isInlineHtml())
                continue;
            urls.add(AppUtils.getHtmlUrl(assistInfo.baseUrl, assistInfo.htmlUrl));
        }
        return urls;
    }

    /**
     * Callers iterate over this copy, so removals from the live list during that iteration cannot
     * disturb it. Null and empty lists both give a new empty list.
     */
    private List<LeapFlowDiscovery> copyDiscoveries() {
        if (discoveries == null || discoveries.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(discoveries);
    }

    /**
     * Resets the session, per-app and dismiss counters and forgets an End Flow for this id, so the
     * discovery can pass updateDiscoveries again.
     */
    public void clearDiscoveryData(int discoveryId) {
        LeapCoreCache.resetSessionCount(discoveryId);
        LeapCoreCache.resetPerAppCount(discoveryId);
        LeapCoreCache.resetDismissCount(discoveryId);
        endedDiscoveryIds.remove(discoveryId);
    }

    void updateDiscoveries(List<LeapFlowDiscovery> discoveries) {
        this.discoveries = discoveries;
        LeapFlowDiscovery.logDiscoveries("Discoveries to be checked- ", discoveries);

        // A current discovery that is missing from the new list becomes null here, before the list
        // is filtered.
        if (currentDiscovery != null) {
            currentDiscovery = findDiscoveryInList(discoveries);
            if (currentDiscovery != null) {
                LeapLogger.contextManager("Discovery found in new segment: " + currentDiscovery);
            }
        }

        if (discoveries == null || discoveries.isEmpty()) {
            LeapLogger.contextManager("Discoveries to be checked after filtering - []");
            return;
        }

        // In preview mode every delivered discovery is kept, whatever its limits or earlier ends.
        if (LeapCoreCache.isPreviewModeON) {
            LeapFlowDiscovery.logDiscoveries("Discoveries to be checked- ", discoveries);
            return;
        }

        // Iterate backwards so removals do not skip entries
        for (int i = discoveries.size() - 1; i >= 0; i--) {
            LeapFlowDiscovery discovery = discoveries.get(i);
            // Embedded projects are never filtered here. onEndFlow disables them in the cache
            // instead.
            if (isProjectEmbedded(discovery)) {
                continue;
            }

            if (endedDiscoveryIds.contains(discovery.id)) {
                LeapLogger.contextManager("Project end via End Flow Option. Removing project " + discovery);
                discoveries.remove(discovery);
                continue;
            }

            // Disabled state is looked up by deployment id, while the counters below are looked up
            // by discovery id.
            if (LeapCoreCache.isProjectDisabled(discovery.projectParam.deploymentId)) {
                LeapLogger.contextManager("Project disabled. Removing project " + discovery);
                discoveries.remove(discovery);
                continue;
            }

            // The same flowTerminationFrequency field is read both for the per-app limit and,
            // below, for the session-based limits. A value of -1 in any limit turns that check
            // off.
            ShowLimit frequency = discovery.flowTerminationFrequency;
            if(frequency != null) {
                int perApp = frequency.perApp;
                if (perApp != -1 && LeapCoreCache.isPerAppLimitReached(discovery.id, perApp)) {
                    LeapLogger.contextManager("FlowTerminationFrequency perApp matching. Removing discovery " + discovery);
                    discoveries.remove(discovery);
                    continue;
                }
            }

            SessionLimit sessionFrequency = discovery.flowTerminationFrequency;
            if(sessionFrequency != null) {
                int nSession = sessionFrequency.nSession;
                if (nSession != -1 && LeapCoreCache.isSessionLimitReached(discovery.id, nSession)) {
                    LeapLogger.contextManager("FlowTerminationFrequency nSession matching. Removing discovery " + discovery);
                    discoveries.remove(discovery);

                    // After a session-limit removal the project is reported as ended and its
                    // selection is removed only when it is not embedded and the store still has an
                    // entry for it. This keeps the report to a single time per stored entry.
                    ProjectParam projectParam = discovery.projectParam;
                    String deploymentId = projectParam.deploymentId;
                    if (LeapCoreCache.isProjectEmbedded(deploymentId) || !projectRepository.hasEntry(deploymentId)) {
                        continue;
                    }

                    projectEndListener.onProjectRemovedWithReason(String.format("After %s sessions", sessionFrequency.nSession), projectParam);
                    projectRepository.removeSelection(deploymentId);
                    continue;
                }

                // For example, with nDismissedByUser = 3 the discovery is removed once
                // LeapCoreCache reports that its dismiss count has reached that limit.
                int nDismissedByUser = sessionFrequency.nDismissedByUser;
                if (nDismissedByUser != -1 && LeapCoreCache.isDismissLimitReached(discovery.id, nDismissedByUser)) {
                    LeapLogger.contextManager("FlowTerminationFrequency nDismissedByUser matching. Removing discovery " + discovery);
                    discoveries.remove(discovery);
                    continue;
                }

                // Applies only when the limit asks to run until all flows are done, and the cache
                // reports every project in flowProjectIds as completed.
                if (sessionFrequency.untilAllFlowsAreCompleted && LeapCoreCache.isFlowMenuCompleted(discovery.flowProjectIds)) {
                    LeapLogger.contextManager("FlowTerminationFrequency AllFlowsAreCompleted. Removing discovery " + discovery);
                    discoveries.remove(discovery);
                    continue;
                }
            }
        }

        LeapFlowDiscovery.logDiscoveries("Discoveries to be checked after filtering- ", discoveries);
    }

    public void setCurrentDiscovery(LeapFlowDiscovery discovery) {
        LeapLogger.contextManager("Setting current discovery: " + discovery);
        currentDiscovery = discovery;
    }

    private static boolean isProjectEmbedded(LeapFlowDiscovery discovery) {
        if (discovery == null)
            return false;
        return LeapCoreCache.isProjectEmbedded(discovery.projectParam.deploymentId);
    }

    /**
     * Removes the discovery from the live list and clears it as current. It does not add the id to
     * endedDiscoveryIds.
     */
    public void onDiscoveryPermanentlyDisabled(int discoveryId) {
        LeapLogger.contextManager("Discovery permanently disabled: " + discoveryId);

        removeDiscoveryById(discoveryId);
        resetDiscovery();
    }

    /**
     * Records goal verification for the active discovery only. The cache's goal flags are reset
     * first, so at most the flag written here stays set.
     */
    public void updateDiscoveryState(boolean state) {
        LeapContext discovery = getActiveDiscovery();
        if (discovery == null) {
            return;
        }

        LeapCoreCache.resetGoalVerified();
        LeapCoreCache.setGoalVerified(discovery.id, "discovery_", state);
    }

    /**
     * Example: if the client locale is "hi" and the discovery lists only "en", this is a mismatch.
     * An empty or null client locale, or a null discovery, is never a mismatch.
     */
    public boolean isLocaleMismatch(LeapFlowDiscovery projectContext) {
        // Locale filtering does not apply in preview mode
        if (LeapCoreCache.isPreviewModeON) {
            return false;
        }

        boolean b = projectContext != null && StringUtils.isNotNullAndNotEmpty(LeapCoreCache.clientAppLocale)
                && !projectContext.localeCodes.contains(LeapCoreCache.clientAppLocale);
        return b;
    }

    /**
     * updateDiscoveryState has to run before currentDiscovery is cleared, because it reads the
     * active discovery to know which goal flag to write.
     */
    public void reset(boolean keepCurrentDiscovery) {
        LeapLogger.core("DiscoveryManager reset()");

        updateDiscoveryState(false);

        if (keepCurrentDiscovery) {
            return;
        }
        currentDiscovery = null;
    }

    public boolean isCurrentDiscovery(int discoveryId) {
        return getCurrentDiscoveryId() == discoveryId;
    }

    public LeapFlowDiscovery getActiveDiscovery() {
        return currentDiscovery;
    }

    /**
     * Returns null when no discovery is active.
     */
    public ProjectParam getCurrentProjectParam() {
        ProjectParam projectParam = null;

        ProjectContext activeDiscovery = getActiveDiscovery();
        if (activeDiscovery == null) {
            return projectParam;
        }

        projectParam = activeDiscovery.projectParam;
        return projectParam;
    }

    /**
     * The state is cleared before the current discovery, for the same ordering reason as in reset.
     */
    public void onNoDiscoveryDetected() {
        LeapLogger.contextManager("DiscoveryManager handleNoDiscoveryDetected()");
        updateDiscoveryState(false);
        currentDiscovery = null;
    }

    public void onDiscoveryStart() {
        markDiscoveryShown();
    }

    /**
     * onEndFlow runs first, so a discovery without an icon that is not a flow menu is already
     * removed from this session's list. An embedded discovery is disabled there and gets no
     * dismiss counting.
     */
    public void onDiscoveryDismissedByUser() {
        LeapFlowDiscovery discovery = getActiveDiscovery();
        if (discovery == null) {
            return;
        }

        onEndFlow();
        if (isProjectEmbedded(discovery)) {
            return;
        }

        LeapCoreCache.setDiscoveryDismissedByUserOnce(discovery.id);
        // When the per-app limit is already reached, the discovery is cleared and removed inside
        // checkPerAppFrequency, and the dismiss count is left unchanged.
        if (checkPerAppFrequency(discovery)) {
            return;
        }

        SessionLimit frequency = discovery.flowTerminationFrequency;
        if(frequency == null) {
            return;
        }

        if (frequency.nDismissedByUser == -1) {
            return;
        }

        // The dismiss count only grows when nDismissedByUser is set. The discovery leaves this
        // session's list on every dismiss; the project is reported as ended once the dismiss limit
        // is reached.
        LeapCoreCache.incrementDismissCount(discovery.id);
        removeDiscoveryById(discovery.id);
        if (LeapCoreCache.isDismissLimitReached(discovery.id, frequency.nDismissedByUser)) {
            projectEndListener.onProjectRemovedWithReason("At discovery dismiss by user", discovery.projectParam);
        }
    }

    /**
     * Counts a session toward nSession at most once per discovery id. The flowDiscovered entry
     * blocks further increments until it is cleared. No counting happens when the per-app limit is
     * already reached, when nSession is -1, or for embedded projects.
     */
    public void markDiscoveryShown() {
        LeapFlowDiscovery discovery = getActiveDiscovery();
        if (discovery == null) {
            return;
        }

        if (checkPerAppFrequency(discovery)) {
            return;
        }

        SessionLimit frequency = discovery.flowTerminationFrequency;
        if(frequency == null) {
            return;
        }

        if (frequency.nSession == -1) {
            return;
        }

        int discoveryId = discovery.id;
        if (LeapCoreCache.isFlowDiscovered(discoveryId)) {
            return;
        }

        if (isProjectEmbedded(discovery)) {
            return;
        }

        LeapCoreCache.incrementSessionCount(discoveryId);
        LeapCoreCache.flowDiscovered.put(discoveryId, true);
    }

    /**
     * The discovery is held in a local variable because resetDiscovery clears currentDiscovery
     * before the completion is recorded.
     */
    public void onFlowCompleted() {
        LeapFlowDiscovery discovery = getActiveDiscovery();
        if (discovery == null) {
            return;
        }
        onEndFlow();

        resetDiscovery();

        LeapLogger.contextManager("Setting flow completed for: " + discovery);
        LeapCoreCache.setFlowCompletedOnce(discovery.id);

        ShowLimit frequency = discovery.flowTerminationFrequency;
        if(frequency == null) {
            return;
        }

        // Example: with perApp = 2 each completion increments the per-app count. Once the cache
        // reports the limit reached, the reason reads "After 2 flow completion" and the discovery
        // is removed.
        int perApp = frequency.perApp;
        if (perApp == -1) {
            return;
        }

        if (isProjectEmbedded(discovery)) {
            return;
        }

        LeapCoreCache.incrementPerAppCount(discovery.id);

        if (!LeapCoreCache.isPerAppLimitReached(discovery.id, perApp)) {
            return;
        }

        LeapLogger.contextManager("FlowTerminationFrequency perApp matching. Removing discovery " + discovery);
        projectEndListener.onProjectRemovedWithReason(String.format("After %s flow completion", perApp), discovery.projectParam);
        removeDiscoveryById(discovery.id);
    }

    /**
     * Returns true only when a per-app limit other than -1 is set and already reached. In that
     * case it also clears the current discovery and removes it from the live list. Callers treat
     * true as "stop handling this event".
     */
    private boolean checkPerAppFrequency(LeapFlowDiscovery discovery) {
        if (discovery == null) {
            return false;
        }

        ShowLimit frequency = discovery.flowTerminationFrequency;
        if(frequency == null) {
            return false;
        }

        int perApp = frequency.perApp;
        if(perApp == -1) {
            return false;
        }

        if (LeapCoreCache.isPerAppLimitReached(discovery.id, perApp)) {
            LeapLogger.contextManager("FlowTerminationFrequency perApp matching. Removing discovery " + discovery);
            resetDiscovery();
            removeDiscoveryById(discovery.id);
            return true;
        }

        return false;
    }

    /**
     * Looks only at discoveries that pass the locale and enabled checks in getValidDiscoveries.
     */
    public boolean hasWebDiscovery() {
        List<LeapFlowDiscovery> discoveries = getValidDiscoveries();
        if (discoveries == null || discoveries.isEmpty()) {
            return false;
        }

        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery.hasWebIdentifiers) {
                return true;
            }
        }
        return false;
    }

    public boolean isFlowMenuActive() {
        LeapFlowDiscovery discovery = getActiveDiscovery();
        return discovery != null && discovery.isFlowMenu();
    }

    public boolean isStartSubFlowActive() {
        return currentDiscovery != null && currentDiscovery.isStartSubFlowWithoutDiscovery();
    }

    public void resetDiscovery() {
        reset(false);
    }

    /**
     * Also clears the current discovery, so detection starts again with nothing active and no
     * ended ids.
     */
    public void clearEndedDiscoveries() {
        endedDiscoveryIds.clear();
        resetDiscovery();
    }

    /**
     * Embedded projects are disabled by deployment id in the cache. Other discoveries are recorded
     * as ended and removed, unless they show an icon or are a flow menu, in which case they stay
     * in the list.
     */
    public void onEndFlow() {
        if (currentDiscovery == null) {
            return;
        }

        if (isProjectEmbedded(currentDiscovery)) {
            LeapCoreCache.disableProject(currentDiscovery.projectParam);
            LeapLogger.contextManager("onEndFlow() for embedProject: Discovery ended via End Flow Option. Disabling project: " + currentDiscovery.projectParam.deploymentId);
        } else if (!currentDiscovery.enableIcon && !currentDiscovery.isFlowMenu()) {
            int discoveryId = currentDiscovery.id;
            endedDiscoveryIds.add(discoveryId);
            removeDiscoveryById(discoveryId);
            LeapLogger.contextManager("onEndFlow(): Discovery ended via End Flow Option. Removing from current list: " + currentDiscovery);
        }
    }

    /**
     * Starts with no discoveries, no current discovery and an empty set of ended ids.
     */
    public DiscoveryManager(ProjectEndListener projectEndListener, ConfigStore projectRepository) {
        this.projectEndListener = projectEndListener;
        this.projectRepository = projectRepository;
        this.endedDiscoveryIds = new HashSet<>();
    }
}
