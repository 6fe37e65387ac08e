/*
 * Connects an Instruction model to an InstructionDisplay, an AssistController and an
 * AudioController. startFlow or showInstruction records the flow type and sound key. It then
 * either plays the sound and shows the instruction directly, or hands the AssistInfo to the
 * controller, which calls back into this object through the listener interfaces it implements.
 * User events, web actions and dismissals first cancel any pending auto-dismiss, may release the
 * controller's views when the instruction allows it, and then go to the display. setInstruction
 * has to come before startFlow, because startFlow does nothing but store the sound key while the
 * instruction is null.
 */
package is.leap.android.aui.flow.assist;

import android.view.View;
import android.view.ViewGroup;

import is.leap.android.aui.Logger;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.assist.layout.callback.Refreshable;
import is.leap.android.aui.assist.layout.callback.WebActionListener;
import is.leap.android.aui.flow.callback.ActionListener;
import is.leap.android.aui.flow.callback.AssistActivityProvider;
import is.leap.android.aui.flow.callback.AssistSettings;
import is.leap.android.aui.flow.callback.InstructionDisplay;
import is.leap.android.aui.flow.audio.AudioCallback;
import is.leap.android.aui.flow.audio.AudioController;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.logging.AUILogger;
import is.leap.android.core.util.StringUtils;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class InstructionPresenter implements
        WebActionListener,
        AudioCallback,
        Refreshable,
        ActionListener,
        AssistSettings,
        AssistController.ViewProvider
{
    private Instruction instruction;
    private final InstructionDisplay display;
    private String flowType;
    private String soundKey;
    private final AssistController controller;
    private final AudioController audioPlayer;
    private final AssistSettings viewListener;
    private final AppExecutors executors;
    /**
     * One shared instance is scheduled by onDismiss, onShow and onPayload, so a single
     * removeCallbacks in cancelAutoDismiss cancels whichever is pending. The controller resets are
     * posted to the main thread, while the audio cancel and the display call run on the background
     * thread that fired the runnable.
     */
    private final Runnable autoDismissRunnable = new Runnable() {

        private void resetControllerState() {
            controller.resetSuppression();
            controller.resetSlideIndex();
        }
        @Override
        public void run() {
            executors.mainThread().post(() -> resetControllerState());
            audioPlayer.cancel();
            display.autoDismiss(flowType);
        }
    };

    @Override
    public int getActionCode() {
        // The controller's current slide index doubles as the action code.
        return controller.getSlideIndex();
    }

    @Override
    public View getPrimaryView() {
        // Null before setInstruction and after clearInstruction, so both view getters must
        // tolerate a missing instruction.
        return instruction == null ? null : instruction.getScrollView();
    }

    @Override
    public View getSecondaryView() {
        return instruction == null ? null : instruction.getAppBarLayoutView();
    }

    @Override
    public void onAudioStarted() {
        Logger.d("Audio started");
        display.onAudioStarted();
    }

    @Override
    public void onAudioStopped() {
    }

    /**
     * Silently does nothing for assist click-type instructions, for a null or empty sound map, and
     * for a key with no entry in the map.
     */
    private void playSound(String key) {
        if (instruction.isAssistClickType()) {
            return;
        }
        Map<String, SoundInfo> map = instruction.soundInfoMap;
        if (map == null || map.isEmpty()) {
            return;
        }
        SoundInfo info = map.get(key);
        if (info == null) {
            return;
        }
        audioPlayer.play(info, key);
    }

    @Override
    public void updateProgress(float progress) {
        if (viewListener != null) {
            viewListener.updateProgress(progress);
        }
    }

    private void cancelAutoDismiss() {
        executors.bgThread().removeCallbacks(autoDismissRunnable);
    }

    @Override
    public void onDismiss() {
        display.hide();
        // With a delay set, the instruction is only hidden here and the method returns before the
        // audio cancel; the scheduled runnable later cancels audio and calls display.autoDismiss
        // instead of display.dismiss.
        if (instruction != null && instruction.getAutoDismissDelay() > 0) {
            executors.bgThread().setDelay(instruction.getAutoDismissDelay()).executeDelayed(autoDismissRunnable);
            return;
        }
        audioPlayer.cancel();
        // Discovery flows stop at hiding and cancelling audio; their views are not released and
        // display.dismiss is never called.
        if ("discovery".equals(flowType)) {
            return;
        }
        if (instruction != null && instruction.dismissible) {
            controller.releaseViews();
            controller.clearState();
        }
        display.dismiss(flowType);
    }

    @Override
    public void onShow() {
        if (instruction == null) {
            return;
        }
        display.show(flowType, instruction);
        // A sound takes priority, so an instruction with a sound name never gets an auto-dismiss
        // scheduled here. The key used is the one stored by the last startFlow.
        if (StringUtils.isNotNullAndNotEmpty(instruction.soundName)) {
            playSound(soundKey);
        } else if (instruction.getAutoDismissDelay() > 0) {
            executors.bgThread().setDelay(instruction.getAutoDismissDelay()).executeDelayed(autoDismissRunnable);
        }
    }

    @Override
    public void onHide() {
        stopAudio();
        display.hide();
    }

    @Override
    public void onContentLoaded() {
    }

    @Override
    public void onClick(String eventName) {
        onEvent(eventName, null);
    }

    public void setPage(int position) {
        controller.onWebSlideChanged(position);
    }

    @Override
    public void onSubmit(String payload) {
        // In an assist flow, string submissions are dropped; onPayload has no such check.
        if ("assist".equals(flowType)) {
            return;
        }
        display.submit(payload);
    }

    @Override
    public void onPayload(JSONObject payload) {
        display.submit(payload);
        // A positive post-submit delay reuses the auto-dismiss runnable, so the instruction is
        // dismissed that many units after the payload is submitted.
        if (instruction.assistInfo != null && instruction.assistInfo.postSubmitDelay > 0) {
            //Schedule Timeout
            executors.bgThread().setDelay(instruction.assistInfo.postSubmitDelay).executeDelayed(autoDismissRunnable);
        }
    }

    @Override
    public void onEvent(String eventAction, String trackingId) {

        cancelAutoDismiss();

        // Outside discovery, an anchor click on an assist that is not dismissible on anchor click
        // returns early, leaving views, audio and the display untouched. A null instruction or
        // null assist info counts as dismissible.
        if (!"discovery".equals(flowType) && "anchorClick".equals(eventAction)) {
            boolean anchorNotDismissible = instruction != null
                    && instruction.assistInfo != null
                    && !instruction.assistInfo.isDismissibleOnAnchorClick();
            if (anchorNotDismissible) {
                return;
            }
            controller.resetSuppression();
        }

        // Views are released before the controller state is cleared; the same order is used in
        // onDismiss and onAction.
        if (instruction != null && instruction.dismissibleOnUserInput) {
            controller.releaseViews();
            controller.clearState();
        }
        stopAudio();
        display.handleEvent(flowType, instruction, eventAction);
    }

    @Override
    public void onAction(WebContentAction webContentAction) {
        cancelAutoDismiss();
        // The controller sees every action, including null; the null check only stops the display
        // handling that follows.
        controller.onWebContentAction(webContentAction);
        if (webContentAction == null) {
            return;
        }
        // An end-flow action outside assist flows resets the controller handlers and ends the
        // flow, skipping both the release step and handleWebAction.
        if (webContentAction.endFlow && !"assist".equals(flowType)) {
            controller.resetHandlers();
            display.endFlowWithAction(flowType, webContentAction);
            return;
        }
        if (instruction != null && instruction.dismissibleOnUserInput) {
            controller.releaseViews();
            controller.clearState();
        }
        display.handleWebAction(flowType, webContentAction);
    }

    @Override
    public void onLayoutReady(ViewGroup webContainer) {
        // Layout readiness is forwarded only for the "flow" type, and not for instructions that
        // isAssistNotDailogType selects.
        if (!"flow".equals(flowType)) {
            return;
        }
        if (Instruction.isAssistNotDailogType(instruction)) {
            return;
        }
        if (viewListener != null) {
            viewListener.onLayoutReady(webContainer);
        }
    }

    public void showInstruction(String flowKey, String soundKey) {
        if (instruction != null && instruction.assistInfo != null) {
            String assistType = instruction.assistInfo.type;
            AUILogger.logShowingDAP(assistType, "Showing " + assistType);
        }
        Logger.d("Showing Instruction: " + instruction);
        // Uses the icon setting held statically in DiscoveryCache and passes no view-name set.
        startFlow(flowKey, DiscoveryCache.iconSetting, soundKey, null);
    }

    public void showView(View view) {
        controller.updateAnchorView(view);
    }

    public void startFlow(String type, IconSetting iconSetting, String soundKey, Set<String> vcn) {
        // Stored before the null check, so a later onShow can play this key even when this call
        // returned early.
        this.soundKey = soundKey;
        if (instruction == null) {
            return;
        }
        flowType = type;
        controller.resetSuppression();
        cancelAutoDismiss();
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null) {
            playSound(soundKey);
            display.show(type, instruction);
        } else {
            // The controller must be initialised with the assist data before handleAssist asks it
            // about visibility or attaches views.
            controller.initAssist(assistInfo, assistInfo.contentFileUriMap, iconSetting, soundKey, vcn, instruction.shouldTrackTouchOnAUI());
            handleAssist(assistInfo);
        }
    }

    private void handleAssist(AssistInfo assistInfo) {
        if (assistInfo == null) {
            return;
        }

        // Order of precedence: an already visible action is refreshed with its arrow removed;
        // otherwise a web assist attaches a web view; otherwise the instruction's pointer view
        // becomes the anchor. If there is no pointer view, nothing happens.
        if (controller.isActionVisible()) {
            controller.destroyArrow();
            controller.refreshAction();
            return;
        }

        if (assistInfo.isWeb) {
            controller.attachWebView();
            return;
        }

        View pointerView = instruction.getPointerView();
        if (pointerView == null) {
            return;
        }
        controller.setAnchorView(pointerView);
    }

    @Override
    public void refresh() {
        cancelAutoDismiss();
        display.handleEvent(flowType, instruction, null);
    }

    public ViewGroup getContainer() {
        return controller.getWebContainer();
    }

    public void setInstruction(Instruction instruction) {
        // Comparison is by reference, so setting the same instance again does not restart audio,
        // but any change does, including to null.
        if (this.instruction != instruction) {
            startAudio();
        }
        this.instruction = instruction;
    }

    public boolean isShowing() {
        // Reports the controller's web-action state, not whether the display is visible.
        return controller.isWebAction();
    }

    public void clear() {
        // Nulls the instruction, cancels the timer and resets suppression before stopping the
        // controller's action.
        clearInstruction();
        controller.stopAction();
    }

    public void stopFlow() {
        cancelAutoDismiss();
        controller.resetHandlers();
    }

    public void restartAssist() {
        if (instruction == null) {
            return;
        }
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null) {
            return;
        }
        handleAssist(assistInfo);
    }

    public void clearInstruction() {
        instruction = null;
        cancelAutoDismiss();
        controller.resetSuppression();
    }

    public void startAudio() {
        audioPlayer.start();
    }

    public void stopAudio() {
        audioPlayer.stop();
    }

    public void restoreView() {
        controller.resetSlideIndex();
    }

    public Instruction getInstruction() {
        return instruction;
    }

    /**
     * The controller gets this object for five of its callback parameters, and the audio
     * controller reports back through AudioCallback, so both must be built after the other final
     * fields are set.
     */
    public InstructionPresenter(InstructionDisplay display,
                                AssistSettings settings,
                                AppExecutors executors,
                                AssistActivityProvider flowProvider) {
        this.display = display;
        this.viewListener = settings;
        this.executors = executors;
        this.controller = new AssistController(executors, this, this,
                this, this, flowProvider, this);
        this.audioPlayer = new AudioController(this);
    }
}
