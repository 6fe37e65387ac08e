/*
 * Runs a detection loop on the background thread, about once a second, that works out which Leap
 * context matches the current activity's window. In discovery mode it matches the enabled assists
 * and valid discoveries; otherwise it checks the active flow's menu start screen, its page and its
 * stage. Each pass builds a view tree on the main thread, looks for a web view, and passes both to
 * detectors built in the constructor. Their callbacks, held in fields, update the manager objects
 * and report to the ContextListener. Stage and assist instructions go through
 * InstructionDispatcher callbacks, which forward an instruction only when it differs from the last
 * one sent. Several paths call the listener without a null check, so it needs to be set before
 * start or reset.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import is.leap.android.RootViewFinder;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.AssistManager;
import is.leap.android.core.contextdetection.DiscoveryManager;
import is.leap.android.core.contextdetection.FlowManager;
import is.leap.android.core.contextdetection.PageManager;
import is.leap.android.core.contextdetection.StageManager;
import is.leap.android.core.contextdetection.finder.ViewTreeBuilder;
import is.leap.android.core.contextdetection.finder.WebViewFinder;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.FlowPage;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.logging.LogBuffer;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.DownloadStatusHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class ContextDetector {

    /**
     * Resolves the root view seen by the last pass from windowRef; the loop compares it by
     * identity with the freshly found root to notice a new window.
     */
    private View getWindowView() {
        return AppUtils.getView(windowRef);
    }

    /**
     * Resolves the web view last reported to the listener; registerWebView compares against it so
     * onWebViewDetected fires once per new web view instance.
     */
    private WebView getWebView() {
        return AppUtils.getWebView(webViewRef);
    }

    /**
     * Last instruction forwarded by flowPointerListener; an equal instruction is not sent again
     * until this is cleared by a new window, a missing page or stage, or a reset.
     */
    private Instruction lastFlowInstruction = null;
    /**
     * Same role as lastFlowInstruction, for instructions forwarded by assistPointerListener.
     */
    private Instruction lastAssistInstruction = null;

    /**
     * Starts at -1, so the first pass always records the real rotation.
     */
    private int screenRotation = - 1;

    /**
     * Forgetting the last assist instruction lets the next equal one be sent to the listener
     * again.
     */
    private void clearAssistInstruction() {
        lastAssistInstruction = null;
    }

    private void notifyContextNotDetected() {
        if (listener != null) {
            listener.onLeapContextEvent("onLeapContextNotDetected");
        }
    }

    /**
     * A reset that is not a forced cancel, i.e. reset(false).
     */
    public void reset() {
        reset(false);
    }

    /**
     * Unlike reset, which resets discovery state only in discovery mode and with no sub-flow start
     * active, this also always calls resetDiscovery.
     */
    public void resetAll() {
        LeapLogger.core("ContextDetector resetAll()");
        reset();
        discoveryTracker.resetDiscovery();
    }

    public void clearFlowInstruction() {
        lastFlowInstruction = null;
    }

    public void resetPageDetection() {
        pageTracker.resetSeenStages();
    }

    /**
     * Clears the seen count for the current stage's uniqueID only; does nothing when no stage is
     * set.
     */
    public void updatePageForContext() {
        LeapContext st = stageTracker.getStage();
        if (st == null) return;
        pageTracker.clearStageSeenCount(st.uniqueID);
    }

    /**
     * Removing the pending loop stops further passes. Clearing both references makes the next
     * start treat the window and web view as new, which re-sends window and web view events. The
     * trackers themselves are not reset here.
     */
    public void stop() {
        LeapLogger.leapContext("ContextDetector stop()");
        if (detectionLoop != null) {
            backgroundThread.removeCallbacks(detectionLoop);
            detectionLoop = null;
        }
        windowRef = null;
        webViewRef = null;
        anchorDetector.clearAnchors();
        LeapCoreCache.discoveryState = null;
    }

    public void start(Activity activity) {
        startDetection(activity, false);
    }

    /**
     * The runnable for the running loop; it reposts itself at the end of each pass and is null
     * after stop.
     */
    private Runnable detectionLoop;

    /**
     * Each pass that carries on ends here, which is what makes the loop repeat roughly every 1000
     * ms.
     */
    private void scheduleNextLoop() {
        backgroundThread.setDelay(1000L)
                        .executeDelayed(detectionLoop);
    }

    /**
     * The stored rotation is updated on any change, but the listener hears of it only when
     * AppUtils treats the old and new rotations as opposite. The next comparison is therefore
     * always against the latest rotation.
     */
    private void checkOrientation(Activity activity) {
        int currentRotation = AppUtils.getScreenRotation(activity);

        if (screenRotation != currentRotation) {

            if (AppUtils.areOrientationsOpposite(screenRotation, currentRotation))
                listener.onOrientationChange(currentRotation);

            screenRotation = currentRotation;
        }
    }

    /**
     * Any pending loop is removed first so two loops never run together.
     */
    public void startDetection(Activity activity, boolean forceStart) {
        LeapLogger.leapContext("ContextDetector start");

        // The screen size is cached before the first pass because every pass gives
        // LeapCoreCache.screenWidth to the view tree builder.
        LeapCoreCache.setScreenWidth(AppUtils.getScreenSize(activity));

        if (detectionLoop != null) {
            backgroundThread.removeCallbacks(detectionLoop);
        }

        // The activity is held weakly because the loop reposts itself indefinitely. Once the
        // activity is collected, passes only reschedule.
        WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
        detectionLoop = new Runnable() {
            // Fires onPlatformInjectionChanged only on a true-to-false switch, so repeated passes
            // in the same state send no event.
            private void clearPlatformInjected() {
                if (platformInjected) {
                    listener.onLeapContextEvent("onPlatformInjectionChanged");
                    platformInjected = false;
                }
            }

            private void markPlatformInjected() {
                if (!platformInjected) {
                    listener.onLeapContextEvent("onPlatformInjectionChanged");
                    platformInjected = true;
                }
            }

            // platformInjected follows whether the last pass checked web contexts; each switch
            // sends exactly one onPlatformInjectionChanged.
            private void updateInjection(boolean detectPlatformInjectedViews) {
                if (detectPlatformInjectedViews) {
                    markPlatformInjected();
                } else {
                    clearPlatformInjected();
                }
            }

            // A null result is ignored, so a pass without a web view keeps the earlier
            // registration. The cache is updated by equals. The listener is told by an identity
            // check against webViewRef, so each new instance is reported once.
            private void registerWebView(WebView detectedWebView) {
                if (detectedWebView == null) {
                    return;
                }
                if (!detectedWebView.equals(LeapCoreCache.getWebView())) {
                    LeapCoreCache.setWebView(detectedWebView);
                }
                if (getWebView() != detectedWebView) {
                    listener.onWebViewDetected(detectedWebView);
                    webViewRef = new WeakReference<>(detectedWebView);
                }
            }

            // The injection state is updated before page detection starts, so listeners see the
            // event before any page callbacks this pass causes.
            private void detectPageAndUpdate(ViewNode root, boolean platformInjectedView, boolean checkWebStages) {
                updateInjection(checkWebStages);
                detectPage(root, platformInjectedView, checkWebStages);
            }

            private void detectDiscoveryAssist(ViewNode root, boolean platformInjectedView, boolean checkWebViews, List<Assist> assists, List<LeapFlowDiscovery> discoveries) {
                updateInjection(checkWebViews);
                discoveryAssistDetector.detect(assists, discoveries, root, platformInjectedView, checkWebViews, LeapCoreCache.getWebView());
            }

            // With no flow menu active, the menu detector is not run, and flowMenuListener gets no
            // call this pass.
            private void detectFlowMenu(ViewNode root, boolean platformInjectedView, boolean checkWebViews) {
                if (discoveryTracker.isFlowMenuActive()) {
                    flowMenuDetector.detect(discoveryTracker.getActiveDiscovery(), root, platformInjectedView, checkWebViews, LeapCoreCache.getWebView());
                }
            }

            // Passes the flow's stages and the current page id so the page detector can match
            // against the page already shown.
            private void detectPage(ViewNode root, boolean platformInjectedView, boolean checkWebViews) {
                pageDetector.detectPages(root, LeapCoreCache.getWebView(), platformInjectedView, checkWebViews, contextState.getStages(), pageTracker.getCurrentPageId());
            }

            @Override
            public void run() {
                LeapLogger.leapContext("ContextDetector: oneSecLoopRunnable: started");

                // Returns without rescheduling, so a disabled state ends the loop until
                // startDetection is called again.
                if (!LeapCoreCache.isLeapEnabled) return;

                LogBuffer.flush();

                // A collected activity or a missing root view skips the pass but keeps polling
                // every second.
                Activity activityInner = activityWeakReference.get();
                if (activityInner == null) {
                    scheduleNextLoop();
                    return;
                }

                View rootView = RootViewFinder.findRootView(activityInner);
                if (rootView == null) {
                    scheduleNextLoop();
                    return;
                }

                //Check orientation change
                checkOrientation(activityInner);

                // A new root view clears both last instructions, so instructions already shown are
                // sent again for the new window. With a null listener, windowRef is never updated.
                View currentRootView = getWindowView();
                if (listener != null && currentRootView != rootView) {
                    listener.onWindowDetected(rootView);
                    clearFlowInstruction();
                    clearAssistInstruction();
                    windowRef = new WeakReference<>(rootView);
                }

                // When a sub-flow auto start is pending and initialization is also flagged, both
                // flags are cleared and the pass goes on. Otherwise the pass is skipped and
                // retried a second later until initialization is flagged.
                if (LeapCoreCache.isAutoSubFlowStartCalled) {
                    if (LeapCoreCache.isInitializing) {
                        LeapCoreCache.isAutoSubFlowStartCalled = false;
                        LeapCoreCache.isInitializing = false;
                    } else {
                        backgroundThread.setDelay(1000L)
                                .executeDelayed(detectionLoop);
                        return;
                    }
                }

                // View wrappers and discovery state from the previous pass are dropped so
                // detectors start this pass from scratch.
                if (LeapCoreCache.viewWrappers != null) {
                    LeapCoreCache.viewWrappers.clear();
                }

                LeapCoreCache.discoveryState = null;

                // Discovery mode is decided by the listener each pass; with no listener the loop
                // takes the flow path.
                boolean isInDiscoveryAssist = listener != null && listener.isInDiscovery();

                // The no-project shortcut runs only when both lists are non-null and empty. It
                // skips building the view tree; a null list still goes on to full detection.
                List<Assist> enabledAssists = assistTracker.getEnabledAssists();
                List<LeapFlowDiscovery> nonDismissedDiscoveries = discoveryTracker.getValidDiscoveries();
                //Call only if we have to detect projects, but dont have anything
                if (isInDiscoveryAssist && enabledAssists != null && enabledAssists.isEmpty() && nonDismissedDiscoveries != null && nonDismissedDiscoveries.isEmpty()) {
                    LogBuffer.logFinderMessage("No Project to detect");
                    LeapLogger.leapContext("No Discovery/Assist to detect.");
                    discoveryListener.onNoProjectDetected();
                    scheduleNextLoop();
                    return;
                }

                // The views' places are read on the main thread, which lays them out and draws
                // them: read from here they mix with its own reads (a window keeps one buffer for
                // them), and views seem to cover siblings they do not overlap.
                FutureTask<ViewNode> tree = new FutureTask<>(() -> ViewTreeBuilder.buildViewTree(activityInner, rootView, LeapCoreCache.screenWidth));
                mainThread.post(tree);
                ViewNode root;
                try {
                    root = tree.get();
                } catch (Exception e) {
                    // A failure or interruption here leaves run() through the exception, so
                    // scheduleNextLoop is not reached.
                    throw new RuntimeException(e);
                }

                boolean webViewDetected = false;

                //RootView scanned for WebView
                WebView webView = WebViewFinder.findWebView(LeapCoreCache.appTag, activityInner, rootView, LeapCoreInternal.getResources(), LeapCoreCache.triggers);
                registerWebView(webView);

                webViewDetected = webView != null;

                //Discovery/Assist Detection
                if (isInDiscoveryAssist) {
                    LeapLogger.leapContext("Discovery/Assist detection mode");

                    // The raw result is kept for the native flag, while webViewDetected is
                    // narrowed. For example, a found web view with no web discovery and no web
                    // assist gives detectDiscoveryAssist(root, true, false, ...), so the page is
                    // not scanned.
                    boolean webViewFound = webViewDetected;

                    //if no web stage found, do not scan the website
                    webViewDetected &= discoveryTracker.hasWebDiscovery() || assistTracker.hasWebAssist();

                    detectDiscoveryAssist(root, webViewFound, webViewDetected, enabledAssists, nonDismissedDiscoveries);

                } else {
                    //Flow Discovery Started
                    LeapFlowDiscovery flow = discoveryTracker.getActiveDiscovery();
                    if (flow != null) {
                        LeapLogger.leapContext("Inside flow : " + flow.flowId);
                    }

                    // On a locale mismatch the listener is told, state and seen stages are
                    // cleared, and no menu or page detection runs this pass.
                    if (discoveryTracker.isLocaleMismatch(flow)) {
                        listener.onClientLocaleNotSupportedForFlow();
                        reset();
                        resetPageDetection();

                    } else {

                        detectFlowMenu(root, webViewDetected, webViewDetected);

                        // Web stages are checked only when the flow has web stages and a web view
                        // was found. The same value sets the platform injection state.
                        boolean checkWebStages = contextState.hasFlowStages() && webView != null;

                        detectPageAndUpdate(root, webViewDetected, checkWebStages);
                    }
                }
                scheduleNextLoop();
            }
        };
        // The first pass is posted without delay; later passes go through scheduleNextLoop.
        backgroundThread.post(detectionLoop);
    }

    public void setListener(UIContextContract.ContextListener listener) {
        this.listener = listener;
    }

    /**
     * Builds an instruction map for a single context on the background thread, then updates views
     * on the main thread. The stage detector handles Stage and the discovery/assist detector
     * handles Assist; other types get no update. Both callers reach here only when
     * isHighlightRequired returned true, which needs isWebDetected, so isSequential is true at
     * every call.
     */
    private void dispatchDetected(LeapContext context, boolean isSequential) {
        final List<LeapContext> contexts = new ArrayList<>();
        contexts.add(context);
        final Map instructionMap = ContextMatcher.mapInstructions(contexts, isSequential, true);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Stage) {
                    stageDetector.updateViews(instructionMap, isSequential);
                }
                if (context instanceof Assist) {
                    discoveryAssistDetector.updateViews(instructionMap, isSequential);
                }
            }
        });
    }

    /**
     * Clears instructions, assist, page and stage state, both references, both detectors and
     * anchors. Discovery state is reset only in discovery mode when no sub-flow start is active,
     * so a pending sub-flow start survives a reset.
     */
    public void reset(boolean forcefullyCanceled) {
        LeapLogger.leapContext("ContextDetector reset()");

        clearFlowInstruction();
        clearAssistInstruction();
        assistTracker.reset();

        pageTracker.resetPageManager();
        stageTracker.reset();

        windowRef = null;
        webViewRef = null;

        if (listener.isInDiscovery() && !discoveryTracker.isStartSubFlowActive()) {
            discoveryTracker.reset(forcefullyCanceled);
        }

        discoveryAssistDetector.reset();
        stageDetector.reset();

        anchorDetector.clearAnchors();
    }

    /**
     * The listener fields below are instance initializers, which run before this body, so the
     * detectors receive non-null callbacks. Two InstructionDispatchers are made so stage and
     * assist instructions reach separate callbacks with separate last-instruction checks.
     */
    public ContextDetector(AppExecutors executor, DiscoveryManager discoveryTracker, FlowManager contextState, PageManager pageTracker, StageManager stageManager, AssistManager assistManager, ScriptResultListener detector) {
        this.discoveryTracker = discoveryTracker;
        this.contextState = contextState;
        this.pageTracker = pageTracker;
        this.stageTracker = stageManager;
        this.assistTracker = assistManager;
        pageDetector = new PageContextDetector(pageListener, executor);
        stageDetector = new StageContextDetector(stageListener, executor, detector);
        flowPointerDetector = new InstructionDispatcher(flowPointerListener);
        flowMenuDetector = new FlowMenuDetector(flowMenuListener, executor);
        discoveryAssistDetector = new DiscoveryAssistDetector(discoveryListener, executor, detector);
        assistPointerDetector = new InstructionDispatcher(assistPointerListener);
        anchorDetector = new AnchorDetector(anchorListener);
        backgroundThread = executor.bgThread();
        mainThread = executor.mainThread();

    }

    private final DiscoveryManager discoveryTracker;
    private final FlowManager contextState;
    private final PageManager pageTracker;
    private final StageManager stageTracker;
    private final AssistManager assistTracker;
    private final PageContextDetector pageDetector;
    private final StageContextDetector stageDetector;
    private final InstructionDispatcher flowPointerDetector;
    private final FlowMenuDetector flowMenuDetector;
    private final DiscoveryAssistDetector discoveryAssistDetector;
    private final InstructionDispatcher assistPointerDetector;
    private final AnchorDetector anchorDetector;

    private final AppExecutors.ThreadHandler backgroundThread;
    private final AppExecutors.ThreadHandler mainThread;
    private UIContextContract.ContextListener listener;
    /**
     * The injection state last reported through onPlatformInjectionChanged; starts false.
     */
    private boolean platformInjected;
    private WeakReference<View> windowRef;
    private WeakReference<WebView> webViewRef;

    private final FlowMenuDetector.FlowMenuListener flowMenuListener = new FlowMenuDetector.FlowMenuListener() {
        @Override
        public void onFlowMenuStartDetected() {
            LeapLogger.leapContext("Flow menu start screen detected");
            if (listener != null) {
                listener.onLeapContextEvent("onFlowMenuStartScreenDetected");
            }
        }

        @Override
        public void onFlowMenuStartNotDetected() {
            LeapLogger.leapContext("Flow menu start screen not detected");
            if (listener != null) {
                listener.onLeapContextEvent("onFlowMenuStartScreenNotDetected");
            }
        }
    };

    /**
     * Forwards anchor changes straight to the listener, without a null check.
     */
    private final AnchorDetector.AnchorListener anchorListener = new AnchorDetector.AnchorListener() {
        @Override
        public void onAnchorViewChanged(View anchorView) {
            listener.onAnchorViewChanged(anchorView);
        }
    };

    private final DiscoveryAssistDetector.DiscoveryAssistListener discoveryListener = new DiscoveryAssistDetector.DiscoveryAssistListener() {
        @Override
        public void onNoProjectDetected() {
            LogBuffer.logFinderMessage("No Project detected");
            LeapLogger.leapContext("No Discovery or Assist detected");
            notifyContextNotDetected();
            clearAssistState();
            discoveryTracker.onNoDiscoveryDetected();
            anchorDetector.clearAnchors();
        }

        @Override
        public void onContextDetected(LeapContext context, ViewNode root, WebView webView) {
            if (context instanceof Assist) {
                handleAssist((Assist) context, root, webView);
            } else if (context instanceof LeapFlowDiscovery) {
                handleDiscovery((LeapFlowDiscovery) context);
            }
        }

        // Anchor tracking runs before the same-discovery check, so anchor changes are caught even
        // while the discovery is unchanged. A discovery with no instruction is logged but not made
        // current.
        private void handleDiscovery(LeapFlowDiscovery flow) {

            Instruction instruction = flow.instruction;
            if (instruction != null && instruction.isHighlightType()) {
                anchorDetector.detectAnchorChange(flow.instruction.assistInfo.identifier);
            }

            LogBuffer.logFinderMessage("Detected: " + flow.name);
            LeapLogger.leapContext("Detected Discovery: " + flow.name + ", id: " + flow.id);

            if (discoveryTracker.isCurrentDiscovery(flow.id)) {
                LeapLogger.leapContext("Same Flow Discovery Detected. Returning ");
                return;
            }

            if (flow.instruction == null) {
                return;
            }
            LeapCoreCache.selectSingleLanguage(flow.localeCodes);

            // A newly detected discovery displaces any assist: the listener hears
            // onAssistNotDetected and assist state is cleared before the discovery becomes
            // current.
            listener.onLeapContextEvent("onAssistNotDetected");
            clearAssistState();

            discoveryTracker.setCurrentDiscovery(flow);
            discoveryTracker.updateDiscoveryState(true);

            LeapCoreCache.disableEmbeddedProjects(flow.projectParam.deploymentId);

            if (listener != null) {
                listener.onLeapFlowDiscovery(flow);
            }
        }

        // As with discoveries, anchors are checked first. A newly detected assist clears discovery
        // state, and its instruction is dispatched with the assist's own locale and trigger delay.
        private void handleAssist(Assist assist, ViewNode root, WebView webView) {
            Instruction instruction = assist.instruction;
            if (instruction != null && instruction.isHighlightType()) {
                anchorDetector.detectAnchorChange(assist.instruction.assistInfo.identifier);
            }

            LogBuffer.logFinderMessage("Detected: " + assist.name);
            LeapLogger.leapContext("Detected Assist: " + assist.name + ",id: " + assist.id);

            if (assistTracker.isCurrentAssist(assist.id)) {
                LeapLogger.leapContext("Same Assist Detected. Returning ");
                return;
            }

            LeapCoreCache.selectLanguage(assist.localeCode);

            listener.onLeapContextEvent("onAssistDetected");

            assistTracker.onAssistDetected(assist);
            assistTracker.setCurrentAssistEnabled(true);
            discoveryTracker.onNoDiscoveryDetected();

            LeapCoreCache.disableEmbeddedProjects(assist.projectParam.deploymentId);

            assistPointerDetector.dispatchInstruction(assist, assist.uniqueID, root, assist.instruction, webView, assist.localeCode, assist.getTriggerDelay());
        }

        @Override
        public void onEventTriggered(String contextType) {
            if ("assist".equals(contextType)) {
                assistTracker.onAssistActionComplete();
            }
        }

        // Order matters: the last instruction is forgotten first, then dismissed assists are
        // removed before the tracker resets.
        private void clearAssistState() {
            clearAssistInstruction();
            assistTracker.removeDismissedAssists();
            assistTracker.reset();
        }
    };

    private final PageContextDetector.PageCallback pageListener = new PageContextDetector.PageCallback() {
        @Override
        public void onPageReady(ViewNode root, boolean isWeb, FlowPage page, WebView webView) {

            // A missing page clears the flow instruction, page and anchors, and tells the
            // listener. No stage detection runs.
            if (contextState == null) {
                return;
            }

            if (page == null) {
                LeapLogger.leapContext("Page Not Detected");
                notifyContextNotDetected();
                clearFlowInstruction();
                pageTracker.setPage((FlowPage) null);
                anchorDetector.clearAnchors();
                return;
            }

            LeapLogger.leapContext("Detected Page: " + page.name + ", id: " + page.id);

            // Stage state resets only when the page changes, so repeated passes on one page keep
            // the current stage.
            if (pageTracker.isNewPage(page)) {
                pageTracker.setPage(page);
                stageTracker.reset();
            }

            List<Stage> pageStages = pageTracker.getStageList();

            // An empty or missing stage list reports no context and skips onPageContext.
            if (pageStages == null || pageStages.isEmpty()) {
                notifyContextNotDetected();

            } else {

                boolean isSequential;
                WebView webviewForStageDetection;

                // Detection is sequential only for a web pass on a page with web stages. Both
                // branches use the cached web view.
                if (pageTracker.hasWebStages() && isWeb) {
                    isSequential = true;
                    webviewForStageDetection = LeapCoreCache.getWebView();
                } else {
                    isSequential = false;
                    webviewForStageDetection = LeapCoreCache.getWebView();
                }

                stageDetector.detectStages(root, isWeb, isSequential, pageStages, webviewForStageDetection);

                // The page is reported with a download map built for the current audio locale
                // after stage detection has been started.
                if (listener != null) {
                    listener.onPageContext(page.uniqueID, DownloadStatusHelper.buildDownloadMap(page, LeapCoreCache.getAudioLocale()));
                }
            }
        }
    };

    private final StageContextDetector.StageCallback stageListener = new StageContextDetector.StageCallback() {
        @Override
        public void onStageReady(ViewNode root, Stage stage, WebView webView) {
            if (stage == null) {
                LogBuffer.logFinderMessage("Step Not Detected");
                LeapLogger.leapContext("Stage Not Detected");
                clearFlowInstruction();
                notifyContextNotDetected();
                stageTracker.setStage(null);
                anchorDetector.clearAnchors();
                return;
            }

            LogBuffer.logFinderMessage("Detected: " + stage.name);
            LeapLogger.leapContext("Detected Stage: " + stage.name + ", id: " + stage.id);

            Instruction instruction = stage.instruction;
            if (instruction != null && instruction.isHighlightType()) {
                anchorDetector.detectAnchorChange(stage.instruction.assistInfo.identifier);
            }

            // The stage manager is updated only when the detected id differs. The instruction is
            // dispatched anyway, and flowPointerListener suppresses a repeat of the same
            // instruction.
            LeapContext st = stageTracker.getStage();
            if (st == null || st.id != stage.id) {
                stageTracker.setStage(stage);
                LeapLogger.leapContext("Same Stage Detected. Returning.");
            }

            dispatchStage(stage, root, stage.instruction, webView);
        }

        @Override
        public void onNoStage() {
            stageTracker.finishStage();
        }

        // Stage instructions use the cached audio locale, while assists pass their own locale
        // code.
        private void dispatchStage(Stage stage, ViewNode root, Instruction instruction, WebView webView) {
            if (instruction == null) {
                return;
            } else {
                flowPointerDetector.dispatchInstruction(stage, stage.uniqueID, root, instruction, webView, LeapCoreCache.getAudioLocale(), stage.getTriggerDelay());
            }
        }
    };

    /**
     * An instruction is forwarded only when it differs from the last one by equals. The last
     * instruction is recorded even when the listener is null, so an unchanged instruction is not
     * sent later either.
     */
    private final InstructionDispatcher.InstructionCallback assistPointerListener = new InstructionDispatcher.InstructionCallback() {
        @Override
        public void onInstructionReady(LeapContext context, String pageId, ViewNode root, Instruction instruction, WebView webView, boolean isWebDetected, String eventType, long triggerDelay) {
            LeapLogger.leapContext("assistPointerDetectorListener : ");

            if (lastAssistInstruction == null || !lastAssistInstruction.equals(instruction)) {

                if (listener != null) {
                    // Assist views are refreshed only when a listener is present, unlike the flow
                    // path, which refreshes before the listener check.
                    discoveryAssistDetector.refreshViews();

                    boolean shouldDispatch = isHighlightRequired(isWebDetected, instruction);

                    instruction.setTrackTouchOnAUI(shouldHighlightAnchor(instruction));

                    listener.onInstruction(pageId, instruction, "assist", eventType, triggerDelay);

                    if (shouldDispatch) {
                        dispatchDetected(context, isWebDetected);
                    }
                }
            }

            lastAssistInstruction = instruction;
        }
    };

    /**
     * Returns false for a null instruction or assistInfo, or for a type AppUtils does not treat as
     * always visible. For tracked types it returns true for an ImageView pointer. It also returns
     * true for a TOOLTIP without highlightAnchor whose anchor is clickable and dismisses on click.
     * Otherwise only FINGER_RIPPLE, BEACON and LABEL return true. For example, a tracked TOOLTIP
     * with highlightAnchor set and a non-ImageView pointer returns false.
     */
    private boolean shouldHighlightAnchor(Instruction instruction) {
        if (instruction == null) {
            return false;
        }

        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null) {
            return false;
        }
        String iconCode = assistInfo.type;

        boolean isTracked = AppUtils.isAlwaysVisibleType(iconCode, assistInfo.highlightAnchor);
        if (!isTracked) {
            return false;
        }

        View assistPointer = instruction.getPointerView();
        if (assistPointer instanceof ImageView) {
            return true;
        }

        boolean shouldNotHighlightFinger = "TOOLTIP".equals(iconCode) && !assistInfo.highlightAnchor;
        boolean isAnchorTapDismiss = assistInfo.anchorClickable && assistInfo.isDismissibleOnAnchorClick();

        if (shouldNotHighlightFinger && isAnchorTapDismiss) {
            return true;
        }

        boolean shouldHighlightFinger = "FINGER_RIPPLE".equals(iconCode) || "BEACON".equals(iconCode) || "LABEL".equals(iconCode);
        return shouldHighlightFinger;
    }

    /**
     * Returns isWebDetected only for tracked types, so an instruction found natively never causes
     * dispatchDetected.
     */
    private boolean isHighlightRequired(boolean isWebDetected, Instruction instruction) {
        if (instruction == null) return false;

        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null) return false;

        String iconCode = assistInfo.type;

        boolean isTracked = AppUtils.isAlwaysVisibleType(iconCode, assistInfo.highlightAnchor);
        if (!isTracked) return false;

        return isWebDetected;
    }

    private final InstructionDispatcher.InstructionCallback flowPointerListener = new InstructionDispatcher.InstructionCallback() {
        @Override
        public void onInstructionReady(LeapContext context, String pageId, ViewNode root, Instruction instruction, WebView webView, boolean isWebDetected, String eventType, long triggerDelay) {
            LeapLogger.leapContext("auiPointerDetectorListener : " + ("isWeb : " + isWebDetected));
            if (lastFlowInstruction == null || !lastFlowInstruction.equals(instruction)) {

                // Stage views are refreshed for every new instruction, even when no listener is
                // set.
                stageDetector.refreshViews();

                if (listener != null) {

                    boolean shouldDispatch = isHighlightRequired(isWebDetected, instruction);

                    instruction.setTrackTouchOnAUI(shouldHighlightAnchor(instruction));

                    listener.onInstruction(pageId, instruction, "flow", eventType, triggerDelay);

                    if (shouldDispatch) {
                        dispatchDetected(context, isWebDetected);
                    }
                }
            }
            lastFlowInstruction = instruction;
        }
    };

}
