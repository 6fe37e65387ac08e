/*
 * Tracks the discovery now being offered and turns user actions on the InstructionPresenter into
 * FlowListener calls and DiscoveryCache flag updates. setCurrentDiscovery stores a discovery,
 * while getAlignment, and onActivityPause for most discoveries, clear it. getContext then presents
 * it in one of three ways: starting its sub-flow, auto-starting a single flow, or showing its
 * instruction and start screen. An opt-in ends in finishFlow, which hides the discovery and
 * reports the flow as opted, or in the flow-menu path. An opt-out ends in dismissDiscovery
 * followed by onDiscoveryFinished.
 */
package is.leap.android.aui.ui.discovery;

import android.util.SparseBooleanArray;

import is.leap.android.aui.Logger;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.flow.assist.InstructionPresenter;
import is.leap.android.aui.ui.discovery.listener.FlowListener;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.logging.AUILogger;

public class DiscoveryManager {
    private final InstructionPresenter view;
    /**
     * Keyed by discovery id. getContext sets an entry, isFlowShown reads it, and getExtraProps
     * clears all entries.
     */
    private final SparseBooleanArray shownFlowIds = new SparseBooleanArray();
    private final FlowListener listener;
    private final AppExecutors.ThreadHandler mainThread;
    private LeapFlowDiscovery currentDiscovery;
    /**
     * Set by setPendingDiscovery and cleared when getContext starts a sub-flow.
     */
    private LeapFlowDiscovery pendingSubFlow;

    public DiscoveryManager(final FlowListener listener, final InstructionPresenter view,
                            final AppExecutors appExecutors) {
        this.listener = listener;
        this.mainThread = appExecutors.mainThread();
        this.view = view;
    }

    private void resetInstructionUi() {
        Logger.d("AUI onAssistActionTaken: Resetting instruction UI");
        // Posted to the main thread because clearing the instruction touches the view; a null view
        // is skipped.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                view.clearInstruction();
            }
        });
    }

    public boolean isIconEnabled() {
        final LeapFlowDiscovery flow = getCurrentDiscovery();
        if (flow == null) {
            return false;
        }
        return flow.enableIcon;
    }

    public void onActivityResume() {
        // On resume, the current discovery is muted locally and the discovery flag is raised again
        // if it was down.
        if (currentDiscovery != null) {
            DiscoveryCache.setMutedLocally(currentDiscovery.id, true);
        }
        if (!DiscoveryCache.inDiscovery) {
            DiscoveryCache.setInDiscovery(true);
        }
    }

    public void onActivityPause() {
        Logger.d("onActivityPause");
        if (DiscoveryCache.inDiscovery) {
            // A discovery that starts a sub-flow without discovery survives the pause, while any
            // other discovery is dropped; the instruction is then cleared through getTag.
            if (currentDiscovery != null && !currentDiscovery.isStartSubFlowWithoutDiscovery()) {
                currentDiscovery = null;
            }
        }
        getTag();
    }

    public void finishDiscovery() {
        if (currentDiscovery != null) {
            if (currentDiscovery.isStartSubFlowWithoutDiscovery()) {
                currentDiscovery.resetFlowMenuData();
            }

            // A discovery in a non-embedded project is muted through setMuted, and one in an
            // embedded project through setMutedLocally. currentDiscovery.projectParam must be
            // non-null here.
            if (!LeapCoreCache.isProjectEmbedded(currentDiscovery.projectParam.deploymentId)) {
                DiscoveryCache.setMuted(currentDiscovery.id, true);
            }
            else {
                DiscoveryCache.setMutedLocally(currentDiscovery.id, true);
            }
        }
        if (!DiscoveryCache.inDiscovery) {
            DiscoveryCache.setInDiscovery(true);
        }
    }

    public void dismissDiscovery() {
        if (currentDiscovery != null) {
            // Marks the discovery as disabled. The audio is then stopped and started again, and
            // view must be non-null on this path.
            DiscoveryCache.disabledFlowMap.put(currentDiscovery.id, true);
        }
        view.stopAudio();
        view.startAudio();
        DiscoveryCache.setInDiscovery(true);
    }

    public void getTag() {
        if (view != null) {
            view.clearInstruction();
        }
    }

    public LeapFlowDiscovery getCurrentDiscovery() {
        return currentDiscovery;
    }

    public LeapFlowDiscovery getPendingDiscovery() {
        return pendingSubFlow;
    }

    public void setCurrentDiscovery(final LeapFlowDiscovery leapFlowDiscovery) {
        // A null argument is ignored, so the current discovery can be cleared only through
        // getAlignment or onActivityPause.
        if (leapFlowDiscovery == null) {
            return;
        }
        Logger.d("DiscoveryManager: leapFlowDiscovery" + leapFlowDiscovery);
        this.currentDiscovery = leapFlowDiscovery;
    }

    public void getAlignment() {
        Logger.d("DiscoveryManager: resetCurrentDiscovery");
        this.currentDiscovery = null;
    }

    public void notifyFlowOpted(final int id) {
        Logger.d("Flow opted: " + id);
        if (listener != null) {
            listener.onFlowOpted(id);
        }
    }

    public void getExtraProps() {
        shownFlowIds.clear();
    }

    public void getContext() {
        Logger.d("DiscoveryManager: showDiscovery");
        final LeapFlowDiscovery discovery = currentDiscovery;
        if (discovery == null) {
            return;
        }

        if (discovery.isStartSubFlowWithoutDiscovery()) {
            // In this branch setHidden(false) records the discovery as not disabled before the
            // sub-flow starts, and then the pending sub-flow is dropped.
            setHidden(false);
            listener.startSubFlow(discovery.getSubFlowProjectId());
            pendingSubFlow = null;
            return;
        }

        if (!shownFlowIds.get(discovery.id)) {
            shownFlowIds.put(discovery.id, true);
        }

        // An auto-started discovery is finished at once, and its instruction and start screen are
        // never shown.
        if (tryAutoStart(discovery)) {
            listener.onAutoStart();
            return;
        }

        final Instruction instruction = discovery.instruction;
        if (instruction == null) {
            return;
        }
        view.setInstruction(instruction);
        // The IconSetting.createCopy result takes this discovery's enableIcon. If that result is
        // null, startFlow receives null.
        final IconSetting iconSetting = IconSetting.createCopy(DiscoveryCache.iconSetting);
        if (iconSetting != null) {
            iconSetting.setEnable(discovery.enableIcon);
        }
        AUILogger.logShowingDAP(discovery.name, "Showing Start Screen");
        view.startFlow("discovery", iconSetting, LeapCoreCache.getAudioLocale(), discovery.flowProjectIds);
    }

    private boolean tryAutoStart(final LeapFlowDiscovery discovery) {
        if (shouldAutoStart(discovery)) {
            AUILogger.logAutoStart(discovery);
            finishFlow(discovery.getSingleFlowId());
            return true;
        }
        return false;
    }

    public void handleAction(final Instruction instruction, final String labelName) {
        // An "anchorClick" label is ignored. "outsideAnchorClick" and "optOutClick" dismiss the
        // discovery, and any other label opts into the single flow, but only when both an
        // instruction and a current discovery exist.
        if ("anchorClick".equals(labelName)) {
            return;
        }

        if (applyLabel(labelName)) {
            dismissDiscovery();
            if (listener != null) {
                listener.onDiscoveryFinished();
            }
        }
        else if (instruction != null && currentDiscovery != null) {
            finishFlow(currentDiscovery.getSingleFlowId());
        }
    }

    private boolean applyLabel(final String labelName) {
        return "outsideAnchorClick".equals(labelName) || "optOutClick".equals(labelName);
    }

    private void finishFlow(final int id) {
        // setHidden(true) stops the audio, leaves discovery mode and records the discovery as
        // disabled, and then the listener learns the opted id.
        setHidden(true);
        notifyFlowOpted(id);
    }

    public void handleWebAction(final WebContentAction action) {
        // Nothing happens unless both the listener and the action are present. currentDiscovery is
        // logged even when it is null.
        if (listener != null && action != null) {
            AUILogger.logFlowMenuOptIn(currentDiscovery, action.flowTitle);
            Logger.d("Flow opted: " + action.projectId);
            listener.onFlowStarted(action.projectId, action.deepLink, action.flowTitle);
        }
    }

    public boolean isFlowShown(final int id) {
        return shownFlowIds.get(id);
    }

    public void setHidden(final boolean hidden) {
        view.stopAudio();
        DiscoveryCache.setInDiscovery(false);
        if (currentDiscovery != null) {
            // The hidden flag is stored as the disabled state of the current discovery id.
            DiscoveryCache.disabledFlowMap.put(currentDiscovery.id, hidden);
        }
    }

    public boolean onHeightChanged(final int heightDp) {
        final LeapContext leapContext = getCurrentDiscovery();
        // Returns false when there is no current discovery.
        return leapContext != null && leapContext.id == heightDp;
    }

    public void setPendingDiscovery(final LeapFlowDiscovery pendingSubFlow) {
        this.pendingSubFlow = pendingSubFlow;
    }

    public boolean hasFlowMenu() {
        return currentDiscovery != null && currentDiscovery.isFlowMenu();
    }

    public boolean shouldAutoStart(final LeapFlowDiscovery leapFlowDiscovery) {
        // A flow-menu discovery never auto-starts, even when autoStart is set.
        return leapFlowDiscovery != null && leapFlowDiscovery.autoStart && !leapFlowDiscovery.isFlowMenu();
    }

    private void startFlowMenu(final WebContentAction action) {
        setHidden(true);
        handleWebAction(action);
    }

    public void onAssistAction(final WebContentAction action) {
        if (action == null) {
            return;
        }
        // For every non-null action, the instruction UI is cleared before the branches run.
        resetInstructionUi();

        if (action.isLanguageButtonClicked()) {
            Logger.d("Discovery UI interacted: Language button clicked");
            // The current discovery is passed as it stands, null included.
            listener.onLanguageClicked(currentDiscovery);
        }
        else if (action.isOptIn) {
            if (currentDiscovery == null) {
                // An opt-in with no current discovery stops after the UI reset.
                return;
            }
            AUILogger.logOptIn(currentDiscovery);
            // A flow-menu discovery hides itself and starts the flow the action names; any other
            // discovery opts into its single flow id.
            if (currentDiscovery.isFlowMenu()) {
                startFlowMenu(action);
            }
            else {
                finishFlow(currentDiscovery.getSingleFlowId());
            }
        }
        else if (action.isDismissed) {
            AUILogger.logOptOut(currentDiscovery);
            dismissDiscovery();
            if (listener != null) {
                listener.onDiscoveryFinished();
            }
        }
    }
}
