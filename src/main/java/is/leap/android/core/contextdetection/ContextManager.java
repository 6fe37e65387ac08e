/*
 * Coordinates the SDK's runtime state and sits between the UI layer, activity lifecycle, config
 * loading, context detection and analytics. The constructor wires one instance into a
 * DiscoveryManager, FlowManager, PageManager, StageManager, AssistManager and ContextDetector, and
 * passes itself to several of them as a callback. Config work runs as a chain:
 * onProjectPropsUpdated starts a fetch with this object as the callback, then onProjectLoaded or
 * onLoadStarted marks the config loaded, feeds assists and discoveries, notifies the UI listener
 * and starts detection on the current activity. Shared state lives in LeapCoreCache static fields,
 * chiefly isConfigLoaded, isPreviewModeON and isLeapEnabled, which most lifecycle callbacks check
 * before doing anything. Several callbacks use contextListener without a null check, so
 * setContextListener is expected to run before lifecycle, logout and config callbacks arrive.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;
import android.graphics.Point;
import android.widget.Toast;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.ConfigFetcher;
import is.leap.android.core.ConfigManager;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.analytics.EventTracker;
import is.leap.android.core.analytics.AnalyticsEventSender;
import is.leap.android.core.analytics.crash.CrashHandler;
import is.leap.android.core.contextdetection.detector.ContextDetector;
import is.leap.android.core.contextdetection.detector.ScriptResultListener;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Dependency;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlow;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewRef;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.data.model.g0.FilterOptions;
import is.leap.android.core.data.repository.SegmentationRepository;
import is.leap.android.core.data.repository.CoreDataRepository;
import is.leap.android.core.data.repository.ConfigStore;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.MatchingApiKeySender;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ten listener interfaces so that one instance can be handed as the callback to
 * collaborators: the managers, the detector, CrashHandler and the config fetcher all receive
 * `this`.
 */
public class ContextManager implements UIContextContract.UIListener,
        ContextDetectionListener,
        FlowStageProvider,
        CrashHandler.CrashReporter,
        ScriptResultListener,
        CoreDataRepository.StateListener,
        CoreDataRepository.ProjectListener,
        CoreDataRepository.OfflineConfigListener,
        ProjectEndListener,
        CoreDataRepository.ActionCallback {

  private final ContextDetectionProjectRemover optOutHandler;
  private final ContextDetector contextDetector;
  /**
   * Built on top of the PageManager, so stage tracking works against the same page state that
   * stateTracker holds.
   */
  private final StageManager activityTracker;
  private final PageManager stateTracker;
  private final AppExecutors executors;
  private final ConfigFetcher configLoader;
  private final FlowManager flowSession;
  /**
   * Holds the current discovery and its ProjectParam; most analytics calls below read their
   * project param from here.
   */
  private final DiscoveryManager projectSession;
  private final AssistManager assistManager;
  private final EventTracker eventSender;

  /**
   * Holds a wall-clock millisecond timestamp after onActivityResume, then elapsed whole seconds
   * after onActivityPaused until the next resume overwrites it; -1 before any resume.
   */
  private long resumeTimeMillis = -1;

  /**
   * Set true when a props update starts a config fetch and cleared by onNoDiscoveryDetected; while
   * true, each pause also saves the pause time.
   */
  private boolean configPending = false;

  private final CoreDataRepository repository;
  private UIContextContract.ContextListener contextListener;
  /**
   * Starts true and is only set false by a key mismatch in verifyApiKeyFromCreator; onLoadStarted
   * does nothing while it is false.
   */
  private boolean apiKeyValid = true;

  public ContextManager(AppExecutors executors, CoreDataRepository repository, SegmentationRepository configRepository,
                        ConfigStore stateRepository) {
    // Construction order matters: the discovery, flow, page and stage managers must exist before
    // the ContextDetector and the project remover, which receive them as arguments.
    this.executors = executors;
    this.repository = repository;
    projectSession = new DiscoveryManager(this, stateRepository);
    flowSession = new FlowManager();
    stateTracker = new PageManager(this);
    activityTracker = new StageManager(stateTracker);
    assistManager = new AssistManager(this, stateRepository);
    eventSender = new AnalyticsEventSender(executors.bgThread());
    contextDetector = new ContextDetector(executors, projectSession, flowSession, stateTracker, activityTracker, assistManager, this);
    optOutHandler = new ContextDetectionProjectRemover(projectSession, flowSession, stateRepository);
    // The CrashHandler receives this object as its reporter, so crashes arrive at sendReport; the
    // instance is not stored here.
    new CrashHandler(this);
    configLoader = new ConfigManager(configRepository, repository);
  }

  @Override
  public boolean isStaticFlow() {
    // The param source depends on the mode: while the flow menu is active, the flow session's
    // param is used; otherwise the current discovery's param is used.
    ProjectParam projParam;
    if (projectSession.isFlowMenuActive()) {
      projParam = flowSession.getFlowProjectParam();
    } else {
      projParam = projectSession.getCurrentProjectParam();
    }
    // A null param gives false, so no project means no static flow.
    return projParam != null && "STATIC_FLOW".equals(projParam.projectType);
  }

  @Override
  public Stage getStageByUniqueId(String uniqueId) {
    // Stage lookup by id only serves static flows; for any other project type this returns null.
    if (!isStaticFlow()) return null;
    return flowSession.getStageByUniqueId(uniqueId);
  }

  @Override
  public Stage getFirstStage() {
    // Like getStageByUniqueId, this returns null unless the active project is a static flow.
    if (!isStaticFlow()) return null;
    return flowSession.getStartStage();
  }

  @Override
  public void onSuccessStageDetected() {
    LeapLogger.leapContext("ContextManager onFlowCompleted");
    // The listener is told before any state is cleared, so it still sees the completed flow.
    if (contextListener != null) {
      contextListener.onLeapContextEvent("onSuccess");
    }

    ProjectParam projParam = projectSession.getCurrentProjectParam();

    // The flow unique id and flow id are read before flowSession.onFlowCompleted runs, so the
    // event carries the ids of the flow that just finished.
    String currFlowUniqueId = flowSession.getFlowUniqueId();
    String page = null;
    String context = null;
    String flowId = null;
    // In flow-menu mode, the menu project's id, name and deployment version become flowId, context
    // and page, and projParam is swapped for the sub-flow's own param, which is looked up by the
    // flow unique id. Outside that mode, all three stay null. The same mapping recurs in
    // logFlowEvent, logFlowActionEvent and onInstructionVisible.
    if (projectSession.isFlowMenuActive()) {
      flowId = projParam.projectId;
      context = projParam.projectName;
      page = projParam.deploymentVersion;
      projParam = LeapCoreCache.getProjectParam(currFlowUniqueId);
    }
    eventSender.trackFlowEvent(flowId, context, page, projParam, LeapCoreCache.getAudioLocale(), flowSession.getFlowId(), currFlowUniqueId);

    // Discovery completion runs before the detector refresh; flow and stage state are cleared only
    // after the refresh.
    projectSession.onFlowCompleted();
    refreshContext();
    flowSession.onFlowCompleted();
    stateTracker.clearStageState();
  }

  @Override
  public void onFlowSelectedFromMenu(String projectId) {
    LeapFlowDiscovery currDiscovery = projectSession.getActiveDiscovery();
    // Without an active discovery there is no sub-flow alias to start, so the call is ignored.
    if (currDiscovery == null) {
      return;
    }
    // The discovery's sub-flow alias serves as the unique id for the two-argument overload, which
    // swaps in the selected flow.
    String uniqueId = currDiscovery.getSubFlowAlias();
    LeapLogger.leapContext("Starting Sub Flow called by client : " + uniqueId + " : with Project ID: " + projectId);
    eventSender.trackEndEvent(projectSession.getCurrentProjectParam(), LeapCoreCache.getAudioLocale());
    onFlowSelectedFromMenu(projectId, uniqueId);
    // The initializing flag is raised before detection restarts on the current activity with the
    // new flow.
    LeapCoreCache.isInitializing = true;
    handleActivity(LeapCoreInternal.getCurrentActivity());
  }

  private Set<String> getContextKeys() {
    return projectSession.getAutoStartUrls();
  }

  /**
   * Resets detector and page detection state but does not stop the detector; callers that need it
   * stopped call stop() first.
   */
  private void refreshContext() {
    contextDetector.reset();
    contextDetector.resetPageDetection();
  }

  /**
   * Reports an element action such as "close" or "anchor_click", attaching the current page name
   * and stage name to the event.
   */
  private void logFlowEvent(ProjectParam projParam, String elementAction) {
    String currFlowUniqueId = flowSession.getFlowUniqueId();
    String flowId = null;
    String context = null;
    String page = null;
    if (projectSession.isFlowMenuActive()) {
      flowId = projParam.projectId;
      context = projParam.projectName;
      page = projParam.deploymentVersion;
      projParam = LeapCoreCache.getProjectParam(currFlowUniqueId);
    }
    eventSender.sendElementActionMeta(flowId,
                                      context,
                                      page,
                                      projParam,
                                      stateTracker.getCurrentPageName(),
                                      activityTracker.getStageName(),
                                      LeapCoreCache.getAudioLocale(),
                                      flowSession.getFlowId(),
                                      currFlowUniqueId,
                                      elementAction);

  }


  private void logFlowInstructionEvent(String flowId, String context, String page, ProjectParam projParam, Instruction instruction, String flowDeploymentId, String flowUniqueId) {
    // Events without an instruction are dropped, because the event needs the instruction's
    // uniqueId.
    if (instruction == null) return;
    eventSender.sendElementSeenEvent(flowId, context, page, projParam, LeapCoreCache.getAudioLocale(), stateTracker.getCurrentPageName(), activityTracker.getStageName(), instruction.uniqueId, flowDeploymentId, flowUniqueId);
  }

  /**
   * Reports the web content action payload for flow instructions, using the same flow-menu param
   * mapping as onSuccessStageDetected.
   */
  private void logFlowActionEvent(ProjectParam projParam, WebContentAction webContentAction) {
    String currFlowUniqueId = flowSession.getFlowUniqueId();
    String flowId = null;
    String context = null;
    String page = null;
    if (projectSession.isFlowMenuActive()) {
      flowId = projParam.projectId;
      context = projParam.projectName;
      page = projParam.deploymentVersion;
      projParam = LeapCoreCache.getProjectParam(currFlowUniqueId);
    }
    eventSender.sendElementActionPayload(flowId,
                                         context,
                                         page,
                                         projParam,
                                         stateTracker.getCurrentPageName(),
                                         activityTracker.getStageName(),
                                         LeapCoreCache.getAudioLocale(),
                                         flowSession.getFlowId(),
                                         currFlowUniqueId,
                                         webContentAction);
  }

  public void setContextListener(UIContextContract.ContextListener contextListener) {
    this.contextListener = contextListener;
    // The same listener is shared with the detector, so both send UI events to one place.
    contextDetector.setListener(contextListener);
  }

  @Override
  public void onFlowStopFromIcon() {
    // The discovery is ended before the event is built, so the project param reported is the one
    // read after onEndFlow.
    projectSession.onEndFlow();
    LeapLogger.leapContext("ContextManager onFlowStopFromIcon");

    eventSender.trackStartEventWithIds(
        projectSession.getCurrentProjectParam(),
        LeapCoreCache.getAudioLocale(),
        stateTracker.getCurrentPageName(),
        activityTracker.getStageName()
    );

    refreshContext();
  }

  @Override
  public void onEndFlow(String instructionType, WebContentAction webContentAction) {
    projectSession.onEndFlow();
    LeapLogger.leapContext("ContextManager onEndFlowFromAUI");
    eventSender.trackWebContentActionEvent(projectSession.getCurrentProjectParam(), LeapCoreCache.getAudioLocale(), stateTracker.getCurrentPageName(), activityTracker.getStageName(), webContentAction);
    // Forwards the same type and action to onActionTaken, so a dismissed "flow" action also
    // finishes the current stage and a "discovery" one marks the discovery shown.
    onActionTaken(instructionType, webContentAction);
    refreshContext();
  }

  @Override
  public void onAutoFlowStart() {
    projectSession.onDiscoveryStart();
    eventSender.trackEndEvent(projectSession.getCurrentProjectParam(), LeapCoreCache.getAudioLocale());
  }

  @Override
  public void onDiscoveryOptOut() {
    eventSender.trackPageView(projectSession.getCurrentProjectParam(), LeapCoreCache.getAudioLocale());
    projectSession.onDiscoveryDismissedByUser();
    eventSender.flush();
  }

  @Override
  public void onStateChanged(boolean isDorLanguageSettingChanged) {
    // Detection is stopped and both download-status maps are cleared on every state change,
    // whatever the flag.
    contextDetector.stop();
    LeapCoreCache.fileDownloadStatusMap.clear();
    LeapCoreCache.contextAliasDownloadStatus.clear();
    // For a language-setting change, the method returns here, leaving the detector stopped with no
    // "configUpdate" event and no refresh.
    if (isDorLanguageSettingChanged) {
      return;
    }
    if (contextListener != null) {
      contextListener.onLeapContextEvent("configUpdate");
    }
    refreshContext();
  }

  @Override
  public void onRetry() {
    contextDetector.stop();
    LeapCoreCache.fileDownloadStatusMap.clear();
    LeapCoreCache.contextAliasDownloadStatus.clear();
    if (contextListener != null) {
      contextListener.onLeapContextEvent("configUpdate");
    }
    refreshContext();
  }

  @Override
  public void enableLogsFromCreator(boolean shouldEnable) {
    LeapCoreCache.isDevLogging = shouldEnable;
  }

  @Override
  public void onComplete() {
    LeapLogger.config("ContextManager onSelfHostedConfigFetched");
    onLoadStarted();
  }

  @Override
  public void onUserEvent(String contactType, String contact, String eventId) {
    eventSender.trackEventName(eventId);
    LeapLogger.analytics("Flushing cached events after SDK is initialised");
    eventSender.trackNamedEvent(contactType, contact);
  }

  private void handleSubFlowAutoStart(ProjectProps projectProps) {
    // Acts only when the props ask for a client-called sub-flow start; null props are ignored.
    if (projectProps !=null && projectProps.startSubFlowProjectCalledByClient()) {
      final String superFlowProjectId = projectProps.getProjectID();
      LeapCoreCache.isAutoSubFlowStartCalled = true;
      // The discovery is found through the resolved discovery index of the super-flow project id.
      LeapFlowDiscovery currDiscovery = LeapCoreCache.getFlowDiscovery(LeapCoreCache.getResolvedDiscoveryId(superFlowProjectId));
      Dependency subFlow = LeapCoreCache.getFlowProject(projectProps.getSubFlowProjectID());
      // The sub-flow dependency and the single language are applied only when the discovery
      // exists; setCurrentDiscovery still runs and can receive null.
      if (currDiscovery != null) {
        currDiscovery.setDependency(subFlow);
        LeapCoreCache.selectSingleLanguage(currDiscovery.localeCodes);
      }
      projectSession.setCurrentDiscovery(currDiscovery);
      // contextListener is used without a null check here.
      contextListener.onSubFlowAutoStart(currDiscovery);
    }
  }

  private void handleProjectReset(ProjectProps projectProps) {
    // Runs only for props that request a project reset; null props are skipped.
    if (projectProps !=null && projectProps.isResetProject()) {
      final String projectId = projectProps.getProjectID();
      final int index = LeapCoreCache.getResolvedDiscoveryId(projectId);
      // An index of -1 means the project has no discovery mapping. The discovery and assist
      // indices are resolved separately, so a reset may clear discovery state, assist state, both
      // or neither.
      if (index != -1) {
        contextListener.resetPastUserExpForProject(index);
        projectSession.clearDiscoveryData(index);
      }
      final int assistIndex = LeapCoreCache.getResolvedAssistId(projectId);
      if (assistIndex != -1) {
        assistManager.clearAssistState(assistIndex);
      }
    }
  }

  @Override
  public void onOrientationChange(int newOrientation) {
    LeapLogger.core("onOrientationChange");
    Activity app = LeapCoreInternal.getCurrentActivity();
    // Rotation is ignored when there is no current activity or no config has loaded yet.
    if (app == null) return;
    if (!LeapCoreCache.isConfigLoaded) {
      return;
    }

    contextDetector.stop();
    // Cached view references belong to the old layout, so they are dropped before re-detection.
    Map<String, ViewRef> viewVectors = LeapCoreCache.viewWrappers;
    if (viewVectors != null) viewVectors.clear();

    /**
     * Reset UI components when device is rotated
     */
    contextListener.resetUiComponents();
    Point screenWidthLimit = AppUtils.getScreenSize(app);
    LeapCoreCache.setScreenWidth(screenWidthLimit);
    // Re-detection is posted to the main thread, so it runs after the current work and after the
    // screen size above is updated.
    executors.mainThread().post(() -> notifyOrientationChange(newOrientation));
  }

  private void startActivityDetection(Activity activity) {
    // Always passes true as the second detection argument when an activity is created.
    contextDetector.startDetection(activity, true);
  }

  private void notifyOrientationChange(int newOrientation) {
    if (contextListener != null) {
      contextListener.onOrientationChange(newOrientation);
    }
    // The detector is reset before re-attaching; when the activity has gone by the time this
    // posted task runs, the method stops after the reset.
    contextDetector.reset();
    Activity newActivity = LeapCoreInternal.getCurrentActivity();
    if (newActivity == null) return;
    handleActivity(newActivity);
  }

  private void handleActivityResume(Activity app) {
    // The listener hears of the resume even when no config is loaded; only attaching detection
    // waits for the config.
    if (contextListener != null) {
      contextListener.onActivityResume(app);
    }
    //Nothing to attach until the config is loaded.
    if (!LeapCoreCache.isConfigLoaded) {
      return;
    }
    contextDetector.reset();
    handleActivity(app);
  }

  @Override
  public void onActivityCreated(Activity activity) {
    executors.mainThread().post(() -> startActivityDetection(activity));
  }

  @Override
  public void onActivityResume(Activity activity) {
    // Screen size and the resume timestamp are captured synchronously; only the detection work is
    // posted to the main thread.
    Point screenSize = AppUtils.getScreenSize(activity);
    LeapCoreCache.setScreenWidth(screenSize);
    resumeTimeMillis = System.currentTimeMillis();
    LeapLogger.core("ContextManager onActivityResume");
    executors.mainThread().post(() -> handleActivityResume(activity));
  }

  @Override
  public void onActivityPaused(Activity activity) {
    long currentTimeMillis = System.currentTimeMillis();
    // Turns the stored resume timestamp into whole seconds spent, e.g. resume at 10000 ms and
    // pause at 25500 ms gives 15500 / 1000 = 15, since integer division drops the remainder.
    resumeTimeMillis = (currentTimeMillis - resumeTimeMillis) / 1000;

    LeapCoreCache.addTimeSpentOnApp(resumeTimeMillis);
    // The pause time is saved only while a config fetch started by onProjectPropsUpdated is
    // pending.
    if (configPending) {
      LeapCoreCache.saveLastSessionOnPauseTime();
    }

    if (!LeapCoreCache.isConfigLoaded) {
      /** If no config has been loaded, it means App has the SDK but the config is disabled/ not loaded yet.. so no need to proceed further. **/
      return;
    }

    //Stop everything, as this page is not in focus now.
    contextDetector.stop();
    LeapLogger.core("ContextManager onActivityPause");
    LeapLogger.analytics("Flushing pending events in queue because of onActivityPause()");
    // Session id and user id are sent on every pause once a config has loaded.
    eventSender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);

    // The current stage is evaluated only when the UI is not showing a discovery; contextListener
    // must be set by this point.
    if (!contextListener.isInDiscovery()) {
      activityTracker.evaluateCurrent();
    }
    Map<String, ViewRef> viewVectors = LeapCoreCache.viewWrappers;
    if (viewVectors != null) viewVectors.clear();
    contextListener.onActivityPause();
  }

  @Override
  public void onLogout() {
    LeapLogger.core("ContextManager: onLogout()");
    // The listener and analytics run first, while the session id and user id still hold their
    // logged-in values; the managers are reset afterwards and the repository last.
    contextListener.onLogout();
    eventSender.trackNamedEvent(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    eventSender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    assistManager.onLogout();
    projectSession.resetDiscovery();
    stateTracker.resetPageManager();
    activityTracker.reset();
    resetContext();
    repository.onLogout();
  }

  @Override
  public void onSetUserIdCalledByClient() {
    // Unlike onLogout, only ended discoveries are cleared here, while flow, page and stage state
    // are fully reset.
    contextDetector.stop();
    assistManager.onLogout();
    projectSession.clearEndedDiscoveries();
    flowSession.clearFlowState();
    stateTracker.resetAll();
    activityTracker.reset();
    contextListener.onSetUserIdCalledByClient();
  }

  @Override
  public void onInstructionComplete(String instructionType) {
    // "flow" only cleans up a stale stage; any other type, including null, is treated as an assist
    // completion.
    if ("flow".equals(instructionType)) {
      activityTracker.cleanupStaleStage();
      return;
    }
    assistManager.onInstructionComplete();
  }


  private void logInstructionEvent(ProjectParam projParam, Instruction instruction) {
    if (instruction == null) return;
    eventSender.trackCarouselEvent(projParam, LeapCoreCache.getAudioLocale(), instruction.uniqueId);
  }

  private void logAssistEvent(ProjectParam projParam, Instruction instruction) {
    if (instruction == null) return;
    eventSender.trackCarouselSlideEvent(projParam, LeapCoreCache.getAudioLocale(), assistManager.getCurrentAssistName(), instruction.uniqueId);
  }


  @Override
  public void onActionTaken(String instructionType, WebContentAction webContentAction) {
    // Null or empty types are ignored, as are types other than assist, flow and discovery.
    if (StringUtils.isNullOrEmpty(instructionType)) return;
    switch (instructionType) {
      case "assist":
        eventSender.trackWebContentAction(assistManager.getProjectParam(), LeapCoreCache.getAudioLocale(), webContentAction);
        // The assist is completed only when the action exists and was a dismissal; other assist
        // actions are only reported.
        if (webContentAction != null && webContentAction.isDismissed) assistManager.onAssistActionComplete();
        break;
      case "flow":
        logFlowActionEvent(projectSession.getCurrentProjectParam(), webContentAction);
        // A dismissed flow action finishes the current stage in the StageManager.
        if (webContentAction != null && webContentAction.isDismissed) activityTracker.finishStage();
        break;
      case "discovery":
        projectSession.markDiscoveryShown();
        break;
    }
  }

  @Override
  public void onFlowSelectedFromMenu(String contextId, String uniqueId) {
    // An unknown flow id makes the call a no-op, with no events and no resets.
    LeapFlow flow = LeapCoreCache.getFlow(contextId);
    if (flow == null) return;

    LeapLogger.leapContext("Flow selected from Menu : " + uniqueId + " : with Project ID: " + contextId);

    /**
     * Track Error/close for previous flow
     */
    ProjectParam projParam1 = projectSession.getCurrentProjectParam();
    final String langCode = LeapCoreCache.getAudioLocale();
    eventSender.trackErrorEventWithIds(projParam1, langCode, uniqueId, contextId);
    ProjectParam projParam2 = LeapCoreCache.getProjectParam(contextId);
    /**
     * Track action/onClick for new flow
     */
    eventSender.trackActionEvent(projParam2, langCode, projParam1.projectId, projParam1.projectName);

    /**
     * Track end for new flow
     */
    eventSender.trackEndEventWithIds(projParam2, langCode, projParam1.projectId, projParam1.projectName);
    // Page, seen-stage, flow-instruction and stage state are cleared before the new flow is set,
    // so detection cannot match stages of the old flow.
    stateTracker.resetPageManager();
    stateTracker.resetSeenStages();
    contextDetector.clearFlowInstruction();
    activityTracker.reset();
    /**
     * reset and update new flow
     */
    flowSession.setFlow(flow, uniqueId, contextId);
    stateTracker.clearStageState();
  }

  @Override
  public void onFlowStarted(int flowID) {
    // Looks the flow up by numeric id; an unknown id is ignored.
    LeapFlow flow = LeapCoreCache.getFlowById(flowID);
    if (flow == null) return;
    LeapLogger.leapContext("Flow started : " + flowID);

    //Track start event for apiKey project config
    eventSender.trackStartEvent(projectSession.getCurrentProjectParam(), LeapCoreCache.getAudioLocale());

    stateTracker.resetPageManager();
    activityTracker.reset();
    flowSession.updateFlow(flow);
    stateTracker.clearStageState();
  }

  @Override
  public void onLanguageSelected(String lang, String langCode) {
    eventSender.trackElementEvent(projectSession.getCurrentProjectParam(), langCode, lang);
  }

  /**
   * Called when the user disables Leap from the UI; removes the ongoing project.
   */
  @Override
  public void onLeapDisabled(int disableCount) {
    // Reports the current project, then hands its deployment id and the disable count to the
    // remover that holds the discovery and flow sessions.
    ProjectParam currProjParam = projectSession.getCurrentProjectParam();
    eventSender.trackLanguageChange(currProjParam, LeapCoreCache.getAudioLocale());
    optOutHandler.removeProject(currProjParam.deploymentId, disableCount);
  }

  @Override
  public void onInstructionVisible(String instructionType, Instruction instruction) {
    // Null or empty types are ignored; unknown types fall through the switch and do nothing.
    if (StringUtils.isNullOrEmpty(instructionType)) return;
    switch (instructionType) {
      case "assist":
        logAssistEvent(assistManager.getProjectParam(), instruction);
        break;
      case "flow":
        ProjectParam projParam = projectSession.getCurrentProjectParam();
        String currFlowUniqueId = flowSession.getFlowUniqueId();
        String flowId = null;
        String context = null;
        String page = null;
        if (projectSession.isFlowMenuActive()) {
          flowId = projParam.projectId;
          context = projParam.projectName;
          page = projParam.deploymentVersion;
          projParam = LeapCoreCache.getProjectParam(currFlowUniqueId);
        }
        // The flow instruction event carries the flow session's deployment id and unique id next
        // to the mapped project fields.
        logFlowInstructionEvent(flowId, context, page, projParam, instruction, flowSession.getFlowId(), currFlowUniqueId);
        break;
      case "discovery":
        logInstructionEvent(projectSession.getCurrentProjectParam(), instruction);
        // A visible discovery instruction both logs a carousel event and marks the discovery as
        // shown.
        projectSession.markDiscoveryShown();
        break;
    }
  }

  public void handleAssistAction(String instructionType, Instruction instruction, ProjectParam projParam, String action) {
    // An anchor click with an instruction always returns here. It goes to onResult only when
    // assist info exists and AppUtils reports the type as visible given its highlight and
    // dismiss-on-anchor settings.
    if ("anchorClick".equals(action) && instruction != null) {
      AssistInfo assistInfo = instruction.assistInfo;
      if (assistInfo != null) {
        if (AppUtils.isVisibleForType(assistInfo.type, assistInfo.highlightAnchor, assistInfo.isDismissibleOnAnchorClick())) {
          onResult(instructionType);
        }
      }
      return;
    }

    if (StringUtils.isNullOrEmpty(action)) return;
    // Five dismissal actions share one path: for assists they send a "close" error event, for
    // flows a "close" element action; other instruction types record nothing.
    switch (action) {
      case "crossClick":
      case "outsideClick":
      case "optOutClick":
      case "outsideAnchorClick":
      case "swipeToDismiss":
        if ("assist".equals(instructionType)) {
          eventSender.trackErrorEvent(projParam, LeapCoreCache.getAudioLocale(), "close");
        } else if ("flow".equals(instructionType))
          logFlowEvent(projParam, "close");
        break;
    }
  }

  @Override
  public void onProjectRemovedWithReason(String eventName, ProjectParam projParam) {
    eventSender.trackStartEventWithId(projParam, LeapCoreCache.getAudioLocale(), eventName);
  }

  @Override
  public void onResult(String fromInstructionType) {
    // An assist anchor click is reported with the assist's own param; a flow one uses the current
    // discovery param through logFlowEvent.
    if ("assist".equals(fromInstructionType)) {
      eventSender.trackErrorEvent(assistManager.getProjectParam(), LeapCoreCache.getAudioLocale(), "anchor_click");
      return;
    }
    if ("flow".equals(fromInstructionType)) {
      logFlowEvent(projectSession.getCurrentProjectParam(), "anchor_click");
    }
  }

  @Override
  public void onNoDiscoveryDetected() {
    // Clearing isConfigLoaded makes resume, pause and rotation skip detection until a later load
    // sets it again.
    LeapCoreCache.isConfigLoaded = false;
    configPending = false;
    contextDetector.stop();
    contextDetector.resetAll();
    contextDetector.resetPageDetection();
  }

  @Override
  public void verifyApiKeyFromCreator(String apiKey) {
    // The check is skipped entirely when LeapCoreCache says so.
    if (LeapCoreCache.isApiKeyCheckSkipped) return;
    String apiKeyLeapSDK = LeapCoreInternal.getInstance().getSessionId();
    // The creator's key is compared with the session id the core instance returns. A null local
    // value counts as a match and leads to the broadcast branch.
    if (apiKeyLeapSDK != null && !apiKeyLeapSDK.equals(apiKey)) {
      apiKeyValid = false;
      LeapLogger.init("Api Key not matching, for LeapCreator i.e. \""+apiKey+"\" and Leap SDK i.e. \"" + apiKeyLeapSDK+ "\". Please check!");
      Toast.makeText(LeapCoreInternal.getApp(), "Api Key not matching for LeapCreator and Leap SDK. Please check!", Toast.LENGTH_LONG).show();
      contextDetector.stop();
      // After a mismatch, detection is stopped; the UI is paused only if a config had already
      // loaded.
      if (!LeapCoreCache.isConfigLoaded) {
        return;
      }
      contextListener.onActivityPause();
    } else {
      MatchingApiKeySender.sendMatchingApiKeyBroadcast(LeapCoreCache.leapSessionId);
    }
  }

  @Override
  public void onPreviewConfigReceived(JSONArray cachedState, JSONObject filterOptions) {
    // Builds project configs from the cached JSON and the resources folder; an empty result
    // returns before any cache is reset.
    List<AppProject> previewMetas = AppUtils.buildLeapConfigs(cachedState, FileUtils.getResourcesFolder());
    if (previewMetas.isEmpty()) {
      LeapLogger.core("preview config: LeapConfig list empty");
      return;
    }
    AppProject previewProject = AppProject.merge(previewMetas);
    // Caches are reset before the merged preview project is loaded, so no live config data mixes
    // with the preview.
    LeapCoreCache.resetStateAndConfigCache();
    LeapCoreCache.setLanguageSelected(null);
    LeapLogger.analytics("Flushing pending events in queue because of onPreviewConfigReceived()");
    eventSender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    LeapCoreCache.initProjectData(previewProject);
    LeapCoreCache.isLeapEnabled = true;
    // The preview plays in preview mode: no limits, no analytics, detection from the app's next screen.
    LeapCoreCache.isPreviewModeON = true;
    if (filterOptions != null) {
      // Filter options are optional; without them the core settings stay as they are.
      LeapCoreCache.setCoreSettings(FilterOptions.fromJson(filterOptions));
    }
    // Because preview mode is on, onLoadStarted feeds the managers and listener but does not
    // attach to the current activity.
    onLoadStarted();
  }

  private void handleActivity(Activity activity) {
    contextDetector.start(activity);
  }

  @Override
  public void onProjectPropsUpdated(final ProjectProps projectProps) {
    // The pending flag is raised before the null-repository check, so it is set even when no fetch
    // starts.
    configPending = true;
    if (repository == null) return;
    final String projectId = projectProps == null ? null : projectProps.getProjectID();
    // A project id selects the per-project fetch; null props or a null id fall back to the offline
    // config fetch. This object serves as both callbacks.
    if (projectId != null) {
      configLoader.fetchConfig(LeapCoreCache.appIdWithSuffix, projectProps, this, this);
    } else {
      configLoader.fetchOfflineConfig(LeapCoreCache.appIdWithSuffix, this, this);
    }
  }

  @Override
  public void onProjectUpdated(ProjectProps projectProps) {
    // Reset runs before the sub-flow start, so a reset project can still begin its sub-flow with
    // cleared state.
    handleProjectReset(projectProps);
    handleSubFlowAutoStart(projectProps);
    // Reads the listener into a local so the null check and the call use the same reference.
    final UIContextContract.ContextListener contextListener = this.contextListener;
    if (contextListener != null) contextListener.onLeapContextEvent("reset");
    refreshContext();
  }

  @Override
  public void onLoadStarted() {
    // Nothing happens unless Leap is enabled and the API key has not been rejected.
    if (LeapCoreCache.isLeapEnabled && apiKeyValid) {
      LeapLogger.config("ContextManager onConfigFetched");
      if (!LeapCoreCache.isConfigLoaded) {
        LeapCoreCache.isConfigLoaded = true;
      }
      // Assists and discoveries are updated before the listener hears of the config, so listener
      // callbacks see current data.
      assistManager.updateAssists(LeapCoreCache.contextFlows);
      projectSession.updateDiscoveries(LeapCoreCache.flowDiscoveries);
      if (contextListener != null) {
        contextListener.onConfigFetched(
            LeapCoreCache.soundsMap,
            LeapCoreCache.languageMap,
            LeapCoreCache.resolvedUrls,
            new ArrayList<>(LeapCoreCache.languages),
            LeapCoreCache.extraStrings,
            getContextKeys()
        );
      }
      LeapCoreCache.groupContextItemsByActivity(LeapCoreCache.contextItems);
      // Detection attaches to the current activity only outside preview mode and only when an
      // activity exists.
      if (!LeapCoreCache.isPreviewModeON) {
        Activity app = LeapCoreInternal.getCurrentActivity();
        if (app == null) return;
        handleActivity(app);
      }
    }
  }


  @Override
  public void onLoadFinished() {
    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
    LeapLogger.config("Deleting leap config");
    // The stored config and its response headers are cleared only when shared preferences are
    // available.
    if (sharedPref != null) {
      sharedPref.clearLeapConfig();
      sharedPref.clearConfigResponseHeaders();
    }
  }

  @Override
  public void onProjectError(final String projectId) {
    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
    // Null or empty project ids clear nothing.
    if (StringUtils.isNotNullAndNotEmpty(projectId)) {
      LeapLogger.config("Deleting leap config, for: " + projectId);
      if (sharedPref != null) {
        sharedPref.clearProjectIdConfig(projectId);
        sharedPref.clearProjectConfigResponseHeaders(projectId);
      }
    }
  }

  @Override
  public void onOfflineConfigFetched(Map<String, List<SoundInfo>> soundsMap, Map<String, String> languageMap, Map<String, String> resolvedUrls) {
    // Passes the offline sounds, language and URL maps straight to the listener, which must be
    // set.
    contextListener.onOfflineConfigFetched(soundsMap, languageMap, resolvedUrls);
  }

  public void resetContext() {
    // Stop and reset always run; the "reset" event is sent only when a listener is set.
    contextDetector.stop();
    contextDetector.reset();
    if (contextListener == null) return;
    contextListener.onLeapContextEvent("reset");
  }

  @Override
  public void onAction(String action, Object param1) {
    if (action == null) return;
    switch (action) {
      // Both click events refresh the page for the current context; a language change click also
      // stops detection.
      case "disableAssistantClickEvent":
        contextDetector.updatePageForContext();
        break;
      case "changeLangClickedEvent":
        contextDetector.updatePageForContext();
        contextDetector.stop();
        break;
      case "disableAssistantVisible":
        // param1 is unboxed as a Boolean: false resets and reattaches detection, true refreshes
        // the page and stops it.
        if (!(Boolean) param1) {
          contextDetector.reset();
          handleActivity(LeapCoreInternal.getCurrentActivity());
        } else {
          contextDetector.updatePageForContext();
          contextDetector.stop();
        }
        break;
      case "langOptionDismissed":
        handleLanguageOption((String) param1);
        break;
      case "langSelectedFromSettingEvent":
        // reset(true) is used here instead of the plain reset() used elsewhere before reattaching.
        contextDetector.reset(true);
        handleActivity(LeapCoreInternal.getCurrentActivity());
        break;
    }

  }

  private void handleLanguageOption(String fromMenuOrIcon) {
    // Only dismissals from the flow menu or the icon options reset the detector first; detection
    // re-attaches in every case.
    if ("fromFlowMenu".equals(fromMenuOrIcon) || "fromIconOptions".equals(fromMenuOrIcon)) {
      contextDetector.reset();
    }
    handleActivity(LeapCoreInternal.getCurrentActivity());
  }

  @Override
  public void onAssistActionTaken(String instructionType, Instruction currentInstruction, String userAction) {
    // Flow actions use the discovery's param and finish the stage; every other type uses the
    // assist's param and completes the assist.
    if ("flow".equals(instructionType)) {
      handleAssistAction(instructionType, currentInstruction, projectSession.getCurrentProjectParam(), userAction);
      activityTracker.finishStage();
      return;
    }
    handleAssistAction(instructionType, currentInstruction, assistManager.getProjectParam(), userAction);
    assistManager.onAssistActionComplete();
  }

  @Override
  public void onAppForeground() {
    // The event is sent only when both the session id and the user id are non-empty.
    if (!StringUtils.isNullOrEmpty(LeapCoreInternal.getInstance().getSessionId()) && !StringUtils.isNullOrEmpty(LeapCoreCache.leapUid)) {
      eventSender.trackNamedEvent(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    }
  }

  @Override
  public void onAppBackground() {
    // Falls back to the assist's param when no discovery project is current; that fallback can
    // still be null.
    ProjectParam currPrj = projectSession.getCurrentProjectParam();
    if (currPrj == null) {
      currPrj = assistManager.getProjectParam();
    }
    eventSender.trackEndEventWithId(currPrj, LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
  }

  @Override
  public void onDevModeFlushProp() {
    LeapCoreInternal.getInstance().sendNormalAsync();
  }

  @Override
  public void onProjectLoaded(ProjectProps projectProps) {
    // Unlike onLoadStarted, this path does not check apiKeyValid and applies a project reset
    // before updating assists and discoveries.
    if (!LeapCoreCache.isLeapEnabled) return;
    LeapLogger.config("ContextManager onConfigFetched");
    handleProjectReset(projectProps);
    if (!LeapCoreCache.isConfigLoaded) {
      LeapCoreCache.isConfigLoaded = true;
    }
    assistManager.updateAssists(LeapCoreCache.contextFlows);
    projectSession.updateDiscoveries(LeapCoreCache.flowDiscoveries);
    if (contextListener != null) {
      contextListener.onConfigFetched(
          LeapCoreCache.soundsMap,
          LeapCoreCache.languageMap,
          LeapCoreCache.resolvedUrls,
          new ArrayList<>(LeapCoreCache.languages),
          LeapCoreCache.extraStrings,
          getContextKeys()
      );
    }
    // The sub-flow start runs after the listener has the config, so the discovery it sets can use
    // the fetched resources.
    handleSubFlowAutoStart(projectProps);
    LeapCoreCache.groupContextItemsByActivity(LeapCoreCache.contextItems);
    // Detection is not attached when the props request a client-called sub-flow start;
    // projectProps is expected to be non-null at this point.
    if (!LeapCoreCache.isPreviewModeON && !projectProps.startSubFlowProjectCalledByClient()) {
      Activity app = LeapCoreInternal.getCurrentActivity();
      if (app == null) return;
      handleActivity(app);
    }
  }

  @Override
  public void sendReport(String eventName) {
    // Crash reports use the current discovery's project, or the assist's when no discovery is
    // current.
    ProjectParam currPrj = projectSession.getCurrentProjectParam();
    if (currPrj == null) {
      currPrj = assistManager.getProjectParam();
    }
    eventSender.trackTerminationEvent(currPrj, eventName, LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid, LeapCoreCache.leapSessionId, LeapCoreCache.sdkVersion, LeapCoreCache.deviceInfo);
  }

  @Override
  public void onSurveyDataSubmitClicked(JSONObject surveyData) {
    // Survey data is always attributed to the current assist's project and assist name.
    ProjectParam projParam = assistManager.getProjectParam();
    eventSender.trackJsonEvent(surveyData, LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid, projParam, LeapCoreCache.leapSessionId, LeapCoreCache.getAudioLocale(), assistManager.getCurrentAssistName());
  }
}
