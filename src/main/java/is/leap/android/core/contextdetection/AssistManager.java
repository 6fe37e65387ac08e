/*
 * Keeps the list of assists to check, tracks the one currently detected, and prunes the list as
 * assists are dismissed or reach their termination limits. Callers replace the list with
 * updateAssists, report detection through onAssistDetected, and report completion through
 * onInstructionComplete or onAssistActionComplete, which mark the id dismissed and drop it from
 * the list. Dismissed ids and session flags stay in memory, counters live in the config store, and
 * onLogout clears the in-memory state.
 */
package is.leap.android.core.contextdetection;

import android.util.SparseBooleanArray;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.TerminationFrequency;
import is.leap.android.core.data.repository.ConfigStore;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the Assists
 */
public class AssistManager {

    private static final String TAG = "a";
    /**
     * Assists to be checked
     */
    private List<Assist> assists;
    /**
     * Currently detected assist
     */
    private Assist currentAssist;

    /**
     * Ids whose session is already counted, so recordSession raises the stored session count at
     * most once per id until clearAssistState or onLogout.
     */
    private final SparseBooleanArray sessionCounted = new SparseBooleanArray();
    /**
     * Ids the user dismissed or completed; outside preview mode updateAssists filters them out,
     * and removeDismissedAssists prunes them from the current list.
     */
    private final SparseBooleanArray dismissedIds = new SparseBooleanArray();

    private final ProjectEndListener eventTracker;
    private final ConfigStore frequencyRepository;

    public AssistManager(ProjectEndListener eventTracker, ConfigStore frequencyRepository) {
        this.eventTracker = eventTracker;
        this.frequencyRepository = frequencyRepository;
    }

    /**
     * Walks backwards so removals keep the unvisited indices valid, and stops early once as many
     * assists are removed as there are dismissed ids. Only normal assists are removed, so a
     * dismissed id on another kind of assist stays in the list.
     */
    public void removeDismissedAssists() {
        int len = dismissedIds.size();
        if (len == 0) return;
        if (assists == null) return;

        for (int index = assists.size() - 1; index >= 0; index--) {
            Assist assist = assists.get(index);

            if (assist.isNormal()) {
                if (dismissedIds.get(assist.id)) {
                    assists.remove(assist);
                    len--;
                }
            }
            if (len == 0) return;
        }
    }

    /**
     * The new list is stored before pruning, so removeAssistFromList, which works on the stored
     * list, removes entries from the same list this method then walks.
     */
    public void updateAssists(List<Assist> newAssists) {
        // In preview mode, dismissed assists are not filtered out
        if (!LeapCoreCache.isPreviewModeON) {
            newAssists = filterDismissed(newAssists);
        }
        this.assists = newAssists;
        Assist.logAssists("Assists to be checked- ", newAssists);

        /*
         * If current assist is present in new segment, replace it with fresh object; otherwise clear it.
         */
        if (currentAssist != null) {
            // Swaps in the same-id object from the new list; if that id is absent, currentAssist
            // becomes null.
            currentAssist = findSameAssist(newAssists);
            if (currentAssist != null) {
                LeapLogger.contextManager("Assist found in new segment: " + currentAssist);
            }
        }

        // filterDismissed returns null for an empty input, so outside preview mode an empty
        // segment leaves the stored list null rather than empty.
        if (newAssists == null || newAssists.isEmpty()) {
            LeapLogger.contextManager("Assists to be checked after filtering - []");
            return;
        }

        // Walks backwards so removals keep the unvisited indices valid. Embedded assists are never
        // pruned here, and a limit of -1, or no termination frequency at all, means that limit is
        // not enforced.
        for (int index = newAssists.size() - 1; index >= 0; index--) {
            Assist assist = newAssists.get(index);
            if (isEmbeddedAssist(assist)) continue;

            int id = assist.id;
            int nSessionLimit = assist.terminationFrequency != null ? assist.terminationFrequency.session : -1;
            // If already dismissed by user, no need to check
            // If termination limit nOfSession not set
            if (!dismissedIds.get(id) && nSessionLimit != -1) {
                // With a session limit of 3 and a stored count of 3 the assist is removed; the
                // removal event and clearing of the store entry happen only when the store has an
                // entry for the deployment id.
                if (frequencyRepository.getRank(id) >= nSessionLimit) {
                    LeapLogger.contextManager("AssistTerminationFrequency: nSession limit reach : removing: " + assist);
                    ProjectParam projectParam = assist.projectParam;
                    String projectParamKey = projectParam.deploymentId;
                    if (frequencyRepository.hasEntry(projectParamKey)) {
                        eventTracker.onProjectRemovedWithReason(String.format("After %s sessions", nSessionLimit), projectParam);
                        frequencyRepository.removeSelection(projectParamKey);
                    }
                    removeAssistFromList(assist);
                    continue;
                }
            }

            int nDismissedByUserLimit = assist.terminationFrequency != null ? assist.terminationFrequency.dismissedByUser : -1;
            if (nDismissedByUserLimit == -1) continue;

            if (frequencyRepository.getOffset(id) >= nDismissedByUserLimit) {
                LeapLogger.contextManager("AssistTerminationFrequency: nDismissedByUser limit reach : removing: " + assist);
                removeAssistFromList(assist);
            }

        }
        Assist.logAssists("Assists to be checked after filtering- ", newAssists);
    }

    /**
     * For an embedded assist the list is left alone and its project is disabled in the core cache
     * instead. Otherwise the loop stops right after the first removal, since going on with a
     * for-each over a list it just changed could throw.
     */
    private void removeAssistFromList(Assist assist) {
        if (assist == null) return;
        if (isEmbeddedAssist(assist)) {
            LeapCoreCache.disableProject(assist.projectParam);
            return;
        }
        if (assists == null || assists.isEmpty()) return;
        for (LeapContext leapContext : assists) {
            if (assist.id == leapContext.id) {
                assists.remove(assist);
                break;
            }
        }
    }

    /**
     * Builds a new list on each call, skipping assists whose locale differs from the client's and
     * those whose project is not enabled; the stored list is not changed, and a null stored list
     * gives an empty result.
     */
    public List<Assist> getEnabledAssists() {
        List<Assist> enabledAssists = new ArrayList<>();
        if (assists == null) return enabledAssists;

        for (Assist assist : assists) {
            // Ignore if locale code is not matching
            if (isLocaleMismatch(assist)) {
                LeapLogger.leapContext("Client locale code: " + LeapCoreCache.clientAppLocale + " and assist locale code not matching. Ignoring assist: " + assist);
                continue;
            }

            // Ignore if Project-Assist is not enabled
            if (!LeapCoreCache.isProjectEnabled(assist.id, "assist_")) {
                LeapLogger.leapContext("Project not enabled. Ignoring assist: " + assist);
                continue;
            }

            enabledAssists.add(assist);
        }
        return enabledAssists;
    }

    /**
     * Returns a new list and leaves the given one unchanged, or returns null when the input is
     * null or empty.
     */
    private List<Assist> filterDismissed(List<Assist> newAssists) {
        if (newAssists == null || newAssists.isEmpty()) return null;

        List<Assist> filteredAssists = new ArrayList<>();
        for (Assist assist : newAssists) {
            if (dismissedIds.get(assist.id)) {
                LeapLogger.contextManager(assist + " Already dismissed. Filtered");
                continue;
            }
            filteredAssists.add(assist);
        }
        return filteredAssists;
    }

    /**
     * Sets the stored counters for the id back to -1 and forgets its session and dismissal flags,
     * so the next detection counts a session again and a later updateAssists no longer filters it
     * as dismissed.
     */
    public void clearAssistState(int assistId) {
        frequencyRepository.setDepth(assistId, -1);
        frequencyRepository.setOffset(assistId, -1);
        sessionCounted.delete(assistId);
        dismissedIds.delete(assistId);
    }

    public void onLogout() {
        LeapLogger.contextManager("AssistManager: onLogout()");
        sessionCounted.clear();
        dismissedIds.clear();
        reset();
    }

    public void reset() {
        LeapLogger.core(TAG + " reset()");
        // Has to run before currentAssist is cleared, since it reads the current assist to know
        // which id to turn off.
        setCurrentAssistEnabled(false);
        currentAssist = null;
    }

    private Assist findSameAssist(List<Assist> newAssists) {
        if (newAssists == null) return null;
        for (Assist newAssist : newAssists) {
            if (currentAssist.id != newAssist.id) continue;
            return newAssist;
        }
        return null;
    }

    /**
     * Only assists with a sequence or an instruction sequence count as finished here, and unlike
     * onAssistActionComplete the user dismissal counter is not touched.
     */
    public void onInstructionComplete() {
        if (!hasSequenceOrInstruction(currentAssist)) {
            return;
        }
        dismissedIds.put(currentAssist.id, true);
        LeapLogger.contextManager("onInstructionComplete() : removeAssist() : " + currentAssist);
        removeAssistFromList(currentAssist);
        Assist.logAssists("Updated Assists- ", assists);
    }

    public void onAssistActionComplete() {
        if (currentAssist == null) return;

        dismissedIds.put(currentAssist.id, true);
        recordUserDismiss(currentAssist);
        removeAssistFromList(currentAssist);
        LeapLogger.contextManager("onAssistActionComplete() Removing assist: " + currentAssist);
        Assist.logAssists("Updated Assists- ", assists);
    }

    /**
     * Embedded projects and assists without a dismiss limit are not counted. With a stored count
     * of 1 and a limit of 2, the count becomes 2 and is written back, and since 2 reaches the
     * limit a removal event is reported; the caller removes the assist itself.
     */
    private void recordUserDismiss(Assist assist) {
        if (LeapCoreCache.isProjectEmbedded(assist.projectParam.deploymentId)) return;

        TerminationFrequency terminationFrequency = assist.terminationFrequency;
        if (terminationFrequency == null) return;
        int nDismissedByUserLimit = terminationFrequency.dismissedByUser;

        if (nDismissedByUserLimit == -1) return;

        int assistId = assist.id;
        int nDismissByUserFrequency = frequencyRepository.getOffset(assistId);
        nDismissByUserFrequency++;
        frequencyRepository.setDepth(assistId, nDismissByUserFrequency);

        if (nDismissByUserFrequency >= nDismissedByUserLimit) {
            eventTracker.onProjectRemovedWithReason("At Assist dismiss by user", assist.projectParam);
        }
        LeapLogger.core("Incrementing nDismissByUserFreq for : " + assist + " to: " + nDismissByUserFrequency);
    }

    private boolean hasSequenceOrInstruction(Assist assist) {
        return assist != null && (assist.isSequence() || assist.hasInstructionSequence());
    }

    public String getCurrentAssistName() {
        return currentAssist != null ? currentAssist.name : null;
    }

    public Assist getCurrentAssist() {
        return currentAssist;
    }

    public ProjectParam getProjectParam() {
        Assist assist = getCurrentAssist();
        return (assist != null) ? assist.projectParam : null;
    }

    public void onAssistDetected(Assist assist) {
        if (assist == null) return;

        LeapLogger.contextManager("Assist detected: " + assist);
        recordSession(assist);

        currentAssist = assist;
    }

    /**
     * Raises the stored session count only the first time an id is seen, only when a session limit
     * is set, and never for embedded projects. The id is marked counted in every case, so later
     * calls for it do nothing until the flag is cleared.
     */
    public void recordSession(Assist assist) {
        TerminationFrequency freqSetting = assist.terminationFrequency;
        int nSessionLimit = freqSetting != null ? freqSetting.session : -1;
        if (nSessionLimit != -1) {
            boolean isSessionCounted = sessionCounted.get(assist.id);
            if (!isSessionCounted) {
                int frequency = frequencyRepository.getRank(assist.id);
                if (!LeapCoreCache.isProjectEmbedded(assist.projectParam.deploymentId)) {
                    frequency++;
                    frequencyRepository.setOffset(assist.id, frequency);
                    LeapLogger.contextManager("Updating nSession frequency for: " + assist + " to " + frequency);
                }
            }
        }
        sessionCounted.put(assist.id, true);
    }

    public boolean hasWebAssist() {
        List<Assist> enabledAssists = getEnabledAssists();
        if (enabledAssists != null && !enabledAssists.isEmpty()) {
            for (Assist assist : enabledAssists) {
                if (assist.hasWebIdentifiers) return true;
            }
        }
        return false;
    }

    /**
     * Clears goal verification in the core cache, then sets it for the current assist's id only;
     * with no current assist nothing is cleared.
     */
    public void setCurrentAssistEnabled(boolean enable) {
        Assist assist = getCurrentAssist();
        if (assist == null) return;
        LeapCoreCache.resetGoalVerified();
        LeapCoreCache.setGoalVerified(assist.id, "assist_", enable);
    }

    private static boolean isEmbeddedAssist(Assist assist) {
        if (assist == null) return false;
        return LeapCoreCache.isProjectEmbedded(assist.projectParam.deploymentId);
    }

    /**
     * Preview mode and an unset client locale both skip the check; otherwise the assist's locale
     * code must exactly equal the client's.
     */
    private boolean isLocaleMismatch(Assist assist) {
        if (LeapCoreCache.isPreviewModeON) return false;
        return StringUtils.isNotNullAndNotEmpty(LeapCoreCache.clientAppLocale) && !assist.localeCode.equals(LeapCoreCache.clientAppLocale);
    }

    public boolean isCurrentAssist(int id) {
        LeapContext context = getCurrentAssist();
        return (context != null) && (context.id == id);
    }
}
