/*
 * Connects the core's events to the on-screen guidance and sends the user's actions back to the
 * core. Config callbacks refresh the static DiscoveryCache and queue content downloads by
 * priority. Detected instructions wait on a delay timer before the presenter shows them, and the
 * floating icon follows the presenter's show, hide and end events. View state (hostRef,
 * webViewRef, the pending instruction) is written inside posts to the main thread. register must
 * run first, because it builds the single instance that the control receiver is bound to.
 */
package is.leap.android.aui;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.flow.assist.InstructionPresenter;
import is.leap.android.aui.flow.callback.AssistActivityProvider;
import is.leap.android.aui.flow.callback.AssistSettings;
import is.leap.android.aui.flow.callback.InstructionDisplay;
import is.leap.android.aui.layout.LayoutWatcher;
import is.leap.android.aui.ui.DelayTimer;
import is.leap.android.aui.ui.FloatingIconController;
import is.leap.android.aui.ui.LanguageOptionLauncher;
import is.leap.android.aui.ui.discovery.DiscoveryManager;
import is.leap.android.aui.ui.discovery.listener.FlowListener;
import is.leap.android.aui.ui.host.ViewHost;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.widget.listener.LocaleHandler;
import is.leap.android.aui.widget.views.DisableAssistantDialog;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.data.repository.FileRepository;
import is.leap.android.core.data.repository.FileRepositoryImpl;
import is.leap.android.core.data.repository.PriorityFileDownloadManager;
import is.leap.android.core.logging.AUILogger;
import is.leap.android.core.networking.Priority;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UI layer's side of the core: told of screens, configs and detected contexts, it downloads
 * the content, shows discoveries and instructions through its presenter, the floating icon, the
 * language and disable panels, and reports what the user does back to the core. The core calls it
 * from its own threads; the views are touched on the main thread only.
 */
public class AUIController implements UIContextContract.ContextListener, InstructionDisplay,
        AssistActivityProvider, AssistSettings, ViewHost, FlowListener, LocaleHandler,
        DelayTimer.TimerListener, LayoutWatcher.LayoutListener, DisableAssistantDialog.SettingsCallback,
        FloatingIconController.IconListener {

    /**
     * Set once by register; every later call returns early, so the receiver and all collaborators
     * are built only once for the class.
     */
    static AUIController instance;

    /**
     * The path back to the core. It is obtained last in the constructor, with this controller as
     * its argument, and every show, completion, action, survey and language event is reported
     * through it.
     */
    private final UIContextContract.UIListener uiListener;
    /**
     * Every callback that touches views posts through this handler, so those fields and
     * collaborators are used only from the main thread.
     */
    private final AppExecutors.ThreadHandler mainThread;
    private final InstructionPresenter presenter;
    private final DiscoveryManager discoveryManager;
    private final LanguageOptionLauncher languageLauncher;
    private final DelayTimer delayTimer;
    private final LayoutWatcher layoutWatcher;
    private final FloatingIconController iconController;
    /**
     * Downloads are queued by priority: layouts IMMEDIATE, other content files LOW and sounds
     * MEDIUM.
     */
    private final FileRepository fileRepository = new FileRepositoryImpl(new PriorityFileDownloadManager());

    /**
     * Held weakly so that a detected window or web view does not keep its activity alive after the
     * activity goes.
     */
    private WeakReference<View> hostRef;
    private WeakReference<WebView> webViewRef;
    /**
     * Only the latest instruction is kept. A second instruction that arrives before the delay
     * elapses replaces the first one and restarts the timer, so the first one is never shown.
     */
    private Instruction pendingInstruction;
    private String pendingType;

    /**
     * Registers the UI layer with the core (which must be initialised) and with the creator's
     * control broadcasts, once per process.
     */
    static void register(Application application) {
        // A repeated registration returns here, so no second receiver is registered.
        if (instance != null) return;
        instance = new AUIController();
        IntentFilter filter = new IntentFilter("is.leap.android.aui.AUIControlReceiver");
        AUIControlReceiver receiver = new AUIControlReceiver(instance.uiListener, instance);
        // The creator's broadcast is addressed to this app's package; the receiver is registered
        // here and not exported.
        if (Build.VERSION.SDK_INT < 33) {
            // RECEIVER_NOT_EXPORTED and the overload that takes flags exist from API 33. Earlier
            // releases take the two-argument form.
            application.registerReceiver(receiver, filter);
        } else {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private AUIController() {
        AppExecutors executors = LeapCoreInternal.getAppExecutors();
        mainThread = executors.mainThread();
        // The presenter gets this controller in three roles, and the discovery manager shares the
        // same presenter, so discovery steps and flow steps are shown by one presenter.
        presenter = new InstructionPresenter(this, this, executors, this);
        discoveryManager = new DiscoveryManager(this, presenter, executors);
        languageLauncher = new LanguageOptionLauncher(this, executors);
        delayTimer = new DelayTimer(this, mainThread);
        layoutWatcher = new LayoutWatcher(this, this);
        iconController = new FloatingIconController(executors, this);
        uiListener = LeapCoreInternal.Injector.getUIListener(this);
    }

    // region ContextListener

    /**
     * A new screen does not end the flow: the discovery manager's onActivityResume leaves it, as
     * the icon's stop does (onIconClicked).
     */
    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause() {
        // The timer is stopped before the presenter is cleared, so a delay still running cannot
        // show an instruction on the screen being left. The layout watcher is detached here, which
        // resetUiComponents does not do.
        mainThread.post(() -> {
            discoveryManager.onActivityPause();
            delayTimer.stop();
            presenter.stopFlow();
            presenter.clear();
            languageLauncher.hide();
            layoutWatcher.detach();
            iconController.hide();
        });
    }

    @Override
    public void onWebViewDetected(WebView webView) {
        // Written inside the post so that this field, like the other view fields, changes only on
        // the main thread.
        mainThread.post(() -> webViewRef = new WeakReference<>(webView));
    }

    @Override
    public void onWindowDetected(View view) {
        mainThread.post(() -> {
            // Each new window replaces the host. The screen is measured again, because the new
            // window may belong to an activity of a different size.
            hostRef = new WeakReference<>(view);
            measureScreen();
            layoutWatcher.attach();
        });
    }

    @Override
    public void onPageContext(String pageKey, Map<String, String> context) {
    }

    @Override
    public void onLeapContextEvent(String event) {
        // "onSuccess" has no break, so it falls into the reset cases and also stops the timer and
        // clears the presenter. Other events are ignored. finishDiscovery runs on the caller's
        // thread and is not posted.
        switch (event) {
            case "onSuccess":
                // The flow is done: back to discovery, the icon goes, and the rest is cleared as
                // below.
                discoveryManager.finishDiscovery();
                mainThread.post(iconController::hide);
            case "reset":
            case "configUpdate":
            case "onLeapContextNotDetected":
            case "onAssistNotDetected":
                mainThread.post(() -> {
                    delayTimer.stop();
                    presenter.clear();
                });
                break;
        }
    }

    @Override
    public void onInstruction(String pageKey, Instruction instruction, String type, String matchType, long triggerDelay) {
        mainThread.post(() -> {
            // For example, with a trigger delay of 1500, the instruction is shown 1500 after this
            // post runs, unless another instruction or a reset stops the timer first.
            pendingInstruction = instruction;
            pendingType = type;
            delayTimer.stop();
            delayTimer.setDelay(triggerDelay);
            delayTimer.start();
        });
    }

    @Override
    public void onElapsed() {
        // Read into a local so the null check and the call use the same value. The field is null
        // until the first instruction arrives.
        Instruction instruction = pendingInstruction;
        if (instruction == null) return;
        presenter.setInstruction(instruction);
        // The audio locale is read when the instruction is shown, not when it was queued, so a
        // language picked during the delay still applies.
        presenter.showInstruction(pendingType, LeapCoreCache.getAudioLocale());
    }

    @Override
    public void onOrientationChange(int orientation) {
        mainThread.post(this::measureScreen);
    }

    /**
     * The screen's size, which places the icon and sizes the sheets and drawers.
     */
    private void measureScreen() {
        // Without a current activity, the previous measurements stay as they were.
        Activity activity = getActivity();
        if (activity == null) return;
        DiscoveryCache.initialMaxX = ViewUtils.getDisplayWidth(activity);
        DiscoveryCache.initialMaxY = ViewUtils.getDisplayHeight(activity);
        // 450 dp becomes device pixels, for example 900 at a density of 2.0.
        DiscoveryCache.panelWidth = ViewUtils.dipToPixelsInt(activity, 450);
    }

    @Override
    public void downloadConfigSounds(Map<String, List<SoundInfo>> langSoundsMap) {
        // A null map, a null sound list and a sound without a URL are each skipped. Each remaining
        // sound is written to the file path the core gave it.
        if (langSoundsMap == null) return;
        for (List<SoundInfo> sounds : langSoundsMap.values()) {
            if (sounds == null) continue;
            for (SoundInfo sound : sounds) {
                if (sound.fullUrl != null) fileRepository.download(new File(sound.filePath), sound.fullUrl, Priority.MEDIUM);
            }
        }
    }

    /**
     * The content the config names, each file to the path the core chose for it: first the files
     * the config's contexts show, then the rest, and the sounds.
     */
    private void downloadContent(Map<String, List<SoundInfo>> langSoundsMap, Map<String, String> contentFilesMap, Map<String, String> langLayoutMap) {
        // Layouts are queued first and at the highest priority, so a context's own files come
        // before the bulk content.
        download(langLayoutMap, Priority.IMMEDIATE);
        download(contentFilesMap, Priority.LOW);
        downloadConfigSounds(langSoundsMap);
    }

    /**
     * Each key is the URL to fetch and each value is the local path to write it to. A null map
     * queues nothing.
     */
    private void download(Map<String, String> urlToPath, Priority priority) {
        if (urlToPath == null) return;
        for (Map.Entry<String, String> file : urlToPath.entrySet()) {
            fileRepository.download(new File(file.getValue()), file.getKey(), priority);
        }
    }

    @Override
    public void onConfigFetched(Map<String, List<SoundInfo>> langSoundsMap, Map<String, String> contentFilesMap, Map<String, String> langLayoutMap,
                                List<LeapLanguage> languages, Map<String, String> languageStringMap, Set<String> configKeys) {
        // Languages are loaded before refresh, so the refresh sees the new ones. The offline path
        // below only refreshes and leaves the languages alone.
        DiscoveryCache.init(languages, languageStringMap);
        DiscoveryCache.refresh();
        downloadContent(langSoundsMap, contentFilesMap, langLayoutMap);
    }

    @Override
    public void onOfflineConfigFetched(Map<String, List<SoundInfo>> langSoundsMap, Map<String, String> contentFilesMap, Map<String, String> langLayoutMap) {
        DiscoveryCache.refresh();
        downloadContent(langSoundsMap, contentFilesMap, langLayoutMap);
    }

    @Override
    public boolean isInDiscovery() {
        return DiscoveryCache.inDiscovery;
    }

    @Override
    public void onSubFlowAutoStart(LeapFlowDiscovery discovery) {
        // An automatic sub-flow start is handled exactly like a newly detected discovery.
        onLeapFlowDiscovery(discovery);
    }

    @Override
    public void onClientLocaleNotSupportedForFlow() {
    }

    @Override
    public void resetUiComponents() {
        // A lighter reset than onActivityPause: the flow is not stopped, the layout watcher stays
        // attached and the discovery manager is not told.
        mainThread.post(() -> {
            delayTimer.stop();
            presenter.clear();
            languageLauncher.hide();
            iconController.hide();
        });
    }

    @Override
    public void onAnchorViewChanged(View anchorView) {
        mainThread.post(() -> presenter.showView(anchorView));
    }

    @Override
    public void onLogout() {
        // The cache is cleared at once on the caller's thread, while the view reset runs later on
        // the main thread.
        DiscoveryCache.clearAll();
        resetUiComponents();
    }

    @Override
    public void onLeapFlowDiscovery(LeapFlowDiscovery discovery) {
        mainThread.post(() -> {
            // The icon setting is stored before the discovery is handed over, because show and
            // onLayoutReady later read it from the cache.
            DiscoveryCache.iconSetting = DiscoveryCache.getIconSetting(discovery.id);
            discoveryManager.setCurrentDiscovery(discovery);
            discoveryManager.getContext();
        });
    }

    @Override
    public void resetPastUserExpForProject(int discoveryId) {
        DiscoveryCache.removeFromMaps(discoveryId);
    }

    @Override
    public void onSetUserIdCalledByClient() {
        DiscoveryCache.clearAll();
        resetUiComponents();
    }

    // endregion

    // region InstructionDisplay

    @Override
    public void show(String flowType, Instruction instruction) {
        // The core hears of the step first. The icon is added only for "flow" steps, and only when
        // the current discovery enables it.
        uiListener.onInstructionVisible(flowType, instruction);
        if ("flow".equals(flowType) && discoveryManager.isIconEnabled()) {
            iconController.show(getActivity(), getHostView(), DiscoveryCache.iconSetting);
        }
    }

    @Override
    public void hide() {
        // Hiding a step only stops the icon's audio animation; the icon itself stays.
        iconController.stopAudioAnimation();
    }

    @Override
    public void dismiss(String flowType) {
        // Both a user dismissal and an automatic dismissal report the same completion to the core.
        uiListener.onInstructionComplete(flowType);
    }

    @Override
    public void autoDismiss(String flowType) {
        uiListener.onInstructionComplete(flowType);
    }

    @Override
    public void onAudioStarted() {
        mainThread.post(iconController::onAudioStarted);
    }

    @Override
    public void submit(String payload) {
        // A payload that is not JSON is only logged, and nothing reaches the core.
        try {
            submit(new JSONObject(payload));
        } catch (JSONException e) {
            Logger.d("Survey payload is not JSON: " + payload);
        }
    }

    @Override
    public void submit(JSONObject payload) {
        uiListener.onSurveyDataSubmitClicked(payload);
    }

    @Override
    public void handleEvent(String flowType, Instruction instruction, String eventAction) {
        // Discovery actions stay in this layer with the discovery manager. Flow actions go to the
        // core.
        if ("discovery".equals(flowType)) {
            discoveryManager.handleAction(instruction, eventAction);
            return;
        }
        uiListener.onAssistActionTaken(flowType, instruction, eventAction);
    }

    @Override
    public void handleWebAction(String flowType, WebContentAction action) {
        if ("discovery".equals(flowType)) {
            discoveryManager.onAssistAction(action);
            return;
        }
        // An external URL is checked before a deep link. Either way, and also when there is no
        // link, the action is reported to the core afterwards.
        if (action.isExternalRedirection()) {
            AUILogger.logExternalLink(action.externalUrl);
            openLink(action.externalUrl);
        } else if (action.isDeepLinkRedirection()) {
            AUILogger.logDeepLink(action.deepLink);
            openLink(action.deepLink);
        }
        uiListener.onActionTaken(flowType, action);
    }

    @Override
    public void endFlowWithAction(String flowType, WebContentAction action) {
        // The icon goes before the core ends the flow.
        iconController.hide();
        uiListener.onEndFlow(flowType, action);
    }

    private void openLink(String url) {
        Activity activity = getActivity();
        // Without an activity, or without an app that handles the URI, nothing opens and no
        // exception reaches the caller.
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.d("No app opens " + url);
        }
    }

    // endregion

    // region FlowListener

    @Override
    public void onFlowOpted(int flowId) {
        uiListener.onFlowStarted(flowId);
    }

    @Override
    public void startSubFlow(String projectId) {
        // Starting a sub-flow is reported as a selection from the menu, the same as onFlowStarted.
        uiListener.onFlowSelectedFromMenu(projectId);
    }

    @Override
    public void onAutoStart() {
        uiListener.onAutoFlowStart();
    }

    @Override
    public void onDiscoveryFinished() {
        uiListener.onDiscoveryOptOut();
    }

    @Override
    public void onFlowStarted(String projectId, String deepLink, String flowTitle) {
        uiListener.onFlowSelectedFromMenu(projectId);
        // The deep link is opened only after the core hears of the selection. A null or empty link
        // is skipped.
        if (deepLink != null && !deepLink.isEmpty()) openLink(deepLink);
    }

    @Override
    public void onLanguageClicked(LeapFlowDiscovery discovery) {
        mainThread.post(() -> {
            Activity activity = getActivity();
            // The panel lists only the languages whose locale codes the discovery names, and it
            // receives the current audio locale.
            if (activity == null || discovery == null || discovery.languageOption == null) return;
            languageLauncher.show(activity, discovery.enableIcon, discovery.languageOption,
                    DiscoveryCache.getLanguagesByLocales(discovery.localeCodes), LeapCoreCache.getAudioLocale());
        });
    }

    // endregion

    // region LocaleHandler, settings, icon, keyboard

    @Override
    public void onLocaleSelected(String localeCode) {
        // The choice is stored before the core is told, so getAudioLocale below already reflects
        // it.
        LeapCoreCache.setLanguageSelected(localeCode);
        LeapCoreCache.setLanguageSelected();
        AUILogger.logLangChanged(localeCode);
        uiListener.onLanguageSelected(localeCode, LeapCoreCache.getAudioLocale());
        // Choosing a language and skipping both report the same dismissal.
        uiListener.onAction("langOptionDismissed", "fromFlowMenu");
    }

    @Override
    public void onLanguageSelectionSkipped(String id) {
        uiListener.onAction("langOptionDismissed", "fromFlowMenu");
    }

    @Override
    public void saveSetting(String key, boolean value) {
        // Every setting is reported. Only "disableAssistantClickEvent" set to true, with a current
        // discovery, also disables that discovery and resets the UI.
        uiListener.onAction(key, value);
        LeapFlowDiscovery discovery = discoveryManager.getCurrentDiscovery();
        if ("disableAssistantClickEvent".equals(key) && value && discovery != null) {
            uiListener.onLeapDisabled(discovery.id);
            resetUiComponents();
        }
    }

    @Override
    public void onIconClicked() {
        // The click is ignored unless the current icon setting offers a stop button.
        if (!DiscoveryCache.shouldShowStopButton(DiscoveryCache.iconSetting)) return;
        // Out of the flow before the core detects again, as opting in leaves discovery first.
        discoveryManager.onActivityResume();
        uiListener.onFlowStopFromIcon();
        resetUiComponents();
    }

    @Override
    public void onIconDropped() {
        Activity activity = getActivity();
        // The dialog answers through saveSetting, because this controller is its settings
        // callback.
        if (activity != null) new DisableAssistantDialog(activity, this).show();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Any change in visibility, in either direction, restarts the assist.
        presenter.restartAssist();
    }

    /**
     * A flow's step in a dialog covers the screen: the icon goes on the dialog.
     */
    @Override
    public void onLayoutReady(ViewGroup webContainer) {
        // The same condition and icon setting as show, but the icon goes into the dialog's
        // container instead of the host.
        if (discoveryManager.isIconEnabled()) {
            iconController.show(getActivity(), webContainer, DiscoveryCache.iconSetting);
        }
    }

    /**
     * No presenter reports a progress.
     */
    @Override
    public void updateProgress(float progress) {
    }

    // endregion

    // region AssistActivityProvider, ViewHost

    @Override
    public Activity getActivity() {
        // The core tracks the current activity from process start, also before this layer exists.
        return LeapCoreInternal.getCurrentActivity();
    }

    @Override
    public View getHostView() {
        // The host is the window last reported by onWindowDetected.
        return ViewUtils.getView(hostRef);
    }

    @Override
    public View getRootView() {
        // The root view and the host view are the same view.
        return getHostView();
    }

    @Override
    public WebView getWebView() {
        return ViewUtils.getWebView(webViewRef);
    }

    @Override
    public Activity getKeyboardTarget() {
        // The keyboard is handled for the current activity.
        return getActivity();
    }

    // endregion
}
