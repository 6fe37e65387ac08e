/*
 * Turns flow, element, language, opt-in/out, survey, crash and SDK-disable notifications into
 * analytics JSON events and routes them to client callbacks, an in-memory queue or saved
 * preferences. Each public method runs its checks on the caller's thread (missing project
 * parameters, preview mode, self-hosting, repeated pages) and then posts a static helper to
 * bgThread. That helper builds the event with AnalyticsEventFactory, using the session id last
 * stored by trackEventName. Most helpers hand the built event to sendEvent2, and the stop,
 * success, disable, termination and completed-action helpers then post a flush of the analytics
 * queue. Crash and SDK-disable payloads go straight to preferences, and trackNamedEvent later
 * sends stored analytics and survey events.
 */
package is.leap.android.core.analytics;

import android.util.Pair;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.DeviceInfo;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.events.survey.SurveyEventSender;
import is.leap.android.core.events.survey.SurveyPayloadFactory;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Callers must have run trackEventName before any event task executes, because every event builder
 * below reads the stored session id and rejects null.
 */
public final class AnalyticsEventSender implements EventTracker {
    /**
     * Handler to which event building, callbacks and flushes are posted; crash payloads and all
     * the checks before posting run on the caller's thread instead.
     */
    private final AppExecutors.ThreadHandler bgThread;
    /**
     * Holds analytics events in memory until flushQueue drains them, and also takes payloads into
     * preferences through saveEventToPrefs, which dispatchEvents later hands to sendSavedEvents.
     */
    private final AnalyticsEventManager analyticsQueue;

    /**
     * Sends built survey events with two identifiers, and sends its stored survey events when
     * trackNamedEvent runs.
     */
    private final SurveyEventSender surveyQueue;
    /**
     * Emits events to client callbacks; it is called before the self-hosting check, so it still
     * receives events when the analytics queue does not, but not in preview mode.
     */
    private final SurveyEventEmitter runtimeQueue;

    /**
     * Set only by trackEventName and read by each event task when the task runs, not when it is
     * posted, so a change in between lands in events whose tasks are still pending.
     */
    private String sessionId;
    /**
     * Shared dedup key for trackCarouselEvent, trackCarouselSlideEvent and
     * sendElementSeenEvent, so a value stored by one of them can suppress the next call of
     * another. flush() resets it to null.
     */
    private String lastFlowId;

    @Override
    public void trackStartEventWithId(final ProjectParam projectParam, final String sessionId, final String terminationRule) {
        // A null projectParam is logged under the event name and the call ends with nothing
        // posted; most event methods below open with the same check.
        if (isParamMissing("project_termination", projectParam)) return;

        // Posting keeps the caller from blocking; the helper requests a queue flush after sending,
        // so project_termination is a point where queued events leave.
        bgThread.post(() -> sendProjectTermination(projectParam, this, sessionId, terminationRule));
    }

    private static final void sendProjectTermination(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String terminationRule) {
        Intrinsics.checkNotNull(projectParam);
        // A null stored session id throws here on bgThread before anything is sent; each helper
        // repeats this check.
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // The sessionId argument goes into the event's language field, while the event's own
        // session id comes from the stored field.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("project_termination", projectParam, currentSessionId).setLanguage(sessionId).setTerminationRule(terminationRule).build());

        // Flush here done.
        LeapLogger.analytics("onProjectTerminated(): Flushing pending events in queue");
        // trackEventPair does not flush inline: it returns when self-hosting or when the queue is
        // empty, and otherwise posts dispatchQueuedEvents as a further task, so the flush runs
        // after this task ends.
        sender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    }

    @Override
    public void trackWebContentAction(ProjectParam meta, String sessionId, WebContentAction action) {
        if (isParamMissing("element_action", meta)) return;

        // Builds element_action from the web-content action's type/value pair and carousel fields;
        // a flush follows only if the action is completed.
        bgThread.post(() -> sendElementActionWithAction(meta, this, sessionId, action));
    }

    @Override
    public void trackErrorEvent(final ProjectParam projectParam, final String sessionId, final String actionEventType) {
        if (isParamMissing("element_action", projectParam)) return;

        // Sends element_action with the second argument as language and the third as action event
        // type, with no flush.
        bgThread.post(() -> sendElementDetail(projectParam, this, sessionId, actionEventType));
    }

    @Override
    public void trackFlowEvent(final String versionId, final String projectId, final String projectName, final ProjectParam projectParam, final String sessionId, final String actionEventType, final String actionEventValue) {
        if (isParamMissing("flow_success", projectParam)) return;

        // flow_success is one of the events that ends in a queue flush once sent.
        bgThread.post(() -> sendFlowSuccessDetail(projectParam, this, sessionId, actionEventType, versionId, actionEventValue, projectName, projectId));
    }

    @Override
    public void trackElementEvent(ProjectParam projectParam, String sessionId, String elementName) {
        if (isParamMissing("flow_language_change", projectParam)) return;

        // No event is posted when the new value matches the previous one; Objects.equals counts
        // two nulls as equal, so null-to-null is skipped too. Example: ("en","en") sends nothing,
        // while ("fr","en") sends fr as language and en as previous language.
        if (Objects.equals(sessionId, elementName)) return;

        bgThread.post(() -> sendLanguageChange(projectParam, this, sessionId, elementName));
    }

    @Override
    public void trackErrorEventWithIds(final ProjectParam projectParam, final String sessionId, final String elementName, final String projectId) {
        if (isParamMissing("flow_opt_in", projectParam)) return;

        // This flow_opt_in fills the selected flow and selected project id, whereas
        // trackEndEventWithIds fills the parent project id and name.
        bgThread.post(() -> sendFlowOptInDetail(projectParam, this, sessionId, elementName, projectId));
    }

    @Override
    public void trackWebContentActionEvent(ProjectParam projectParam, String versionId, String projectId, String projectName, WebContentAction action) {
        if (isParamMissing("flow_stop", projectParam)) return;

        // By position the helper writes versionId as language, projectId as page name and
        // projectName as element name, then always flushes, whatever the action's completed flag.
        bgThread.post(() -> sendFlowStopWithAction(projectParam, this, versionId, projectId, projectName, action));
    }

    @Override
    public void trackStartEventWithIds(final ProjectParam projectParam, final String language, final String pageName, final String elementName) {
        if (isParamMissing("flow_stop", projectParam)) return;

        // Same flow_stop event without carousel data; it also always flushes.
        bgThread.post(() -> sendFlowStop(projectParam, this, language, pageName, elementName));
    }

    @Override
    public void trackLanguageChange(final ProjectParam projectParam, final String projectId) {
        if (isParamMissing("flow_disable", projectParam)) return;

        // flow_disable also triggers a flush after it is sent.
        bgThread.post(() -> sendFlowDisable(projectParam, this, projectId));
    }

    @Override
    public void trackPageView(final ProjectParam projectParam, final String projectId) {
        if (isParamMissing("flow_opt_out", projectParam)) return;

        // flow_opt_out is sent without a flush.
        bgThread.post(() -> sendFlowOptOut(projectParam, this, projectId));
    }

    @Override
    public void trackActionEvent(final ProjectParam projectParam, final String projectId, final String actionEventType, final String actionEventValue) {
        // Chosen before the null check so the log names the event; a null projectParam falls to
        // flow_start, which is the name logged.
        final String eventName = (projectParam != null && projectParam.isProjectTypeFlowMenu()) ? "flow_menu_start" : "flow_start";
        if (isParamMissing(eventName, projectParam)) return;

        // eventName is fixed here on the caller's thread; projectId becomes the language and the
        // last two arguments the parent project id and name.
        bgThread.post(() -> sendNamedEvent(eventName, projectParam, this, projectId, actionEventType, actionEventValue));
    }

    @Override
    public void trackEndEvent(ProjectParam projectParam, String projectId) {
        // Sends flow_start or flow_menu_start with no parent fields.
        trackActionEvent(projectParam, projectId, null, null);
    }

    @Override
    public void trackStartEvent(ProjectParam projectParam, String projectId) {
        // Sends flow_opt_in with null parent project id and name.
        trackEndEventWithIds(projectParam, projectId, null, null);
    }

    @Override
    public void trackEndEventWithIds(ProjectParam projectParam, final String projectId, final String actionEventType, final String actionEventValue) {
        if (isParamMissing("flow_opt_in", projectParam)) return;

        bgThread.post(() -> sendFlowOptIn(projectParam, this, projectId, actionEventType, actionEventValue));
    }

    @Override
    public void trackEndEventWithId(final ProjectParam projectParam, final String apiKey, final String leapUID) {
        if (isParamMissing("leap_sdk_disable", projectParam)) return;
        // Preview mode stops this before anything is posted, which also keeps the in-memory queue
        // from being cleared by the helper.
        if (LeapCoreCache.isPreviewModeON) return;

        // We don't send analytics if self-hosting is enabled
        if (LeapCoreCache.isAppIdSuffixed) {
            LeapLogger.analytics("onLeapSdkDisable(): We don't send crash events when self-hosting is enabled, returning");
            return;
        }

        // The helper skips sendEvent2: the event is saved to preferences, the in-memory queue is
        // cleared, and stored events are then sent.
        bgThread.post(() -> sendLeapSdkDisable(projectParam, this, apiKey, leapUID));
    }

    @Override
    public void trackCarouselEvent(final ProjectParam projectParam, final String projectId, String pageName) {
        if (pageName != null) {
            // Example: pageName "home" with projectId "p1" becomes "home_p1"; a null projectId
            // gives "home_null", since string concatenation writes null as text.
            pageName = pageName + "_" + projectId;
        }
        final String eventName = (projectParam != null && projectParam.isProjectTypeFlowMenu()) ? "flow_menu_start" : "flow_start";

        if (isParamMissing(eventName, projectParam)) {
            return;
        }

        // Skip a page that was already reported as the last one
        if (pageName == null || !Objects.equals(pageName, this.lastFlowId)) {
            // A null pageName always sends but leaves lastFlowId as it was. Example: "home_p1",
            // then null, then "home_p1" sends the first two and skips the third;
            // trackCarouselSlideEvent instead clears the key on null.
            if (pageName != null) {
                this.lastFlowId = pageName;
            }
            // Sends through trackActionEvent, which repeats the null check and chooses the event
            // name again; the page name itself is not part of the event.
            trackEndEvent(projectParam, projectId);
        }
    }

    @Override
    public void trackCarouselSlideEvent(ProjectParam projectParam, String sessionId, String actionEventType, String pageName) {
        if (isParamMissing("element_seen", projectParam)) return;

        // A null pageName is never treated as a repeat.
        if (pageName != null && Objects.equals(pageName, this.lastFlowId)) return;
        // Stored even when null, so a null pageName clears the key and the next non-null page
        // always sends. Example: "a", "a" sends once; "a", null, "a" sends three times.
        this.lastFlowId = pageName;

        // Sends element_seen with sessionId as language and actionEventType as element name;
        // pageName serves only the repeat check.
        bgThread.post(() -> sendElementSeen(projectParam, this, sessionId, actionEventType));
    }

    @Override
    public void sendElementActionMeta(String versionId, String projectId, String projectName, ProjectParam projectParam, String sessionId, String actionEventType, String actionEventValue, String selectedFlow, String selectedProjectId, String parentDeploymentVersion) {
        if (isParamMissing("element_action", projectParam)) return;

        bgThread.post(() -> sendElementActionDetail(projectParam, this, actionEventType, sessionId, actionEventValue, parentDeploymentVersion, selectedFlow, selectedProjectId, versionId, projectName, projectId));
    }

    @Override
    public void sendElementActionPayload(String versionId, String projectId, String projectName, ProjectParam projectParam, String sessionId, String actionEventType, String actionEventValue, String selectedFlow, String selectedProjectId, WebContentAction action) {
        if (isParamMissing("element_action", projectParam)) return;

        bgThread.post(() -> sendElementActionFull(projectParam, this, actionEventType, sessionId, actionEventValue, selectedFlow, selectedProjectId, versionId, projectName, projectId, action));
    }

    @Override
    public void sendElementSeenEvent(
            final String versionId, final String projectId, final String projectName, final ProjectParam projectParam, final String sessionId,
            final String actionEventType, final String actionEventValue, final String selectedFlow, final String selectedProjectId, final String parentDeploymentVersion
    ) {
        // Identifies this element_seen so that a repeat of the last one is not sent again
        String eventIdentifier = selectedFlow == null ? null : selectedFlow + "_" + sessionId;
        // The identifier is built before the null check, but lastFlowId changes only after it
        // passes. Example: selectedFlow "f1" and sessionId "s1" give "f1_s1"; a null selectedFlow
        // gives null, which is never a repeat and clears the key.
        if (isParamMissing("element_seen", projectParam)) return;

        if (eventIdentifier != null && Objects.equals(eventIdentifier, this.lastFlowId)) return;
        this.lastFlowId = eventIdentifier;

        // selectedFlow reaches only the identifier; the helper receives the other fields by
        // position, so actionEventType becomes the page name and actionEventValue the element
        // name.
        bgThread.post(() -> sendElementSeenFull(projectParam, this, sessionId, actionEventType, actionEventValue, selectedProjectId, parentDeploymentVersion, versionId, projectName, projectId));
    }

    @Override
    public void trackEventName(final String sessionId) {
        // The value is read later on bgThread; if it is still null when a task runs, that builder
        // throws.
        this.sessionId = sessionId;
    }

    @Override
    public void trackNamedEvent(final String value, final String sdkSource) {
        // With self-hosting nothing stored in preferences or the survey sender is sent.
        if (LeapCoreCache.isAppIdSuffixed) {
            LeapLogger.analytics("flushCachedEvents(): We don't send analytics when self-hosting is enabled, returning");
            return;
        }

        // Sends events saved in preferences first and then stored survey events, passing value and
        // sdkSource as the two identifiers to both.
        bgThread.post(() -> dispatchEvents(this, value, sdkSource));
    }

    @Override
    public void trackTerminationEvent(ProjectParam projectParam, String flowId, String projectId, String projectName, String projectVersion, String coreSdkVersion, DeviceInfo deviceInfo) {

        // Self-hosting is checked before the project parameters, so this return is logged even
        // when projectParam is null.
        if (LeapCoreCache.isAppIdSuffixed) {
            LeapLogger.analytics("onCrashEvent(): We don't send crash events when self-hosting is enabled, returning");
            return;
        }

        // A null flowId also ends the call, without a log, since only the project-parameter branch
        // logs.
        if (isParamMissing("leap_crash", projectParam) || flowId == null) {
            return;
        }

        // Built and saved on the caller's thread, not bgThread; it skips sendEvent2, so there is
        // no client callback, no preview-mode check and no in-memory queueing.
        JSONObject crashPayload = CrashEventFactory.createCrashEvent(flowId, projectParam, projectVersion, coreSdkVersion, deviceInfo);
        analyticsQueue.saveEventToPrefs(crashPayload);
    }

    @Override
    public void trackEventPair(final String projectId, final String projectName) {
        if (LeapCoreCache.isAppIdSuffixed) {
            LeapLogger.analytics("sendPendingEventsInRuntimeQueue(): We don't send analytics when self-hosting is enabled, returning");
            return;
        }

        // Returns when the queue is empty; otherwise a flush is posted.
        if (analyticsQueue.isQueueEmpty()) {
            // An empty queue means no flush task is posted; the check runs on the calling thread,
            // which is bgThread when a helper calls it.
            LeapLogger.analytics("sendPendingEventsInRuntimeQueue(): analytics queue empty, returning");
            return;
        }
        // flushQueue receives the two identifiers given here; helpers pass the core session id and
        // leapUid.
        bgThread.post(() -> dispatchQueuedEvents(this, projectId, projectName));
    }

    /**
     * Survey counterpart of sendEvent2 with the same order of steps: preview-mode return, client
     * emit, self-hosting return, then send.
     */
    private void sendSurveyEvent2(final List<? extends JSONObject> surveyEvents, final ProjectParam projectParam, final String projectId, final String flowId) {

        if (LeapCoreCache.isPreviewModeON) {
            return;
        }
        // Client survey emission needs projectParam; a null one skips it but does not stop the
        // send to surveyQueue.
        if (projectParam != null) {
            runtimeQueue.emitSurveyEvents(surveyEvents, projectParam);
        }

        if (LeapCoreCache.isAppIdSuffixed) {
            LeapLogger.analytics("sendSurveyEvent(): We don't send analytics when self-hosting is enabled, returning");
            return;
        }

        // sendSurvey passes its sessionId as projectId here and its own projectId as flowId, and
        // both go to sendEvents unchanged.
        surveyQueue.sendEvents(surveyEvents, projectId, flowId);
    }


    private void sendEvent2(final JSONObject event) {
        // Preview mode drops the event before any callback or queueing.
        if (LeapCoreCache.isPreviewModeON) {
            return;
        }

        // Emitted before the self-hosting check so client callbacks still fire when analytics are
        // not sent.
        runtimeQueue.emitClientCallback(event);

        if (LeapCoreCache.isAppIdSuffixed) {
            LeapLogger.analytics("sendEvent(): We don't send analytics when self-hosting is enabled, returning");
            return;
        }

        // Removed from the same object after emitClientCallback was called and before queueing, so
        // the key was present when the callback was handed the event but not when the queue takes
        // it.
        event.remove("isDeploymentTypeLink");
        // Each queued event is paired with the core session id and leapUid read at this moment,
        // not the stored sessionId field used inside the event.
        analyticsQueue.trackEvent(event, LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    }

    @Override
    public void trackJsonEvent(final JSONObject processedJSON, final String sessionId, final String flowId, final ProjectParam projectParam, final String actionEventType, final String actionEventValue, final String payload) {
        if (isParamMissing("survey_submit", projectParam)) return;

        // Survey payloads are built on bgThread; arguments land in sendSurvey by position, so
        // actionEventType is its flowId, flowId its projectId, actionEventValue its surveyId and
        // payload its elementName.
        bgThread.post(() -> sendSurvey(processedJSON, projectParam, actionEventType, flowId, actionEventValue, payload, this, sessionId));
    }

// Helpers

    private static final void sendElementDetail(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String actionEventType) {
        // element_action with the second argument as language and the third as action type,
        // without carousel data or flush.
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("element_action", projectParam, currentSessionId).setLanguage(sessionId).setActionEventType(actionEventType).build());
    }

    /**
     * A null action leaves the action type, value and every carousel field null and skips the
     * flush.
     */
    private static final void sendElementActionWithAction(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, WebContentAction action) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        AnalyticsEventFactory.EventBuilder builder = AnalyticsEventFactory.INSTANCE.createEvent("element_action", projectParam, currentSessionId).setLanguage(sessionId);
        Pair actionEventAndValuePair;
        String actionEventType;
        // getActionEventAndValuePair is called once per half; a null pair gives null type and
        // value while carousel fields still come from action. Pair is raw here, so each half is
        // cast to String.
        if (action != null && (actionEventAndValuePair = action.getActionEventAndValuePair()) != null) {
            actionEventType = (String) actionEventAndValuePair.first;
        } else {
            actionEventType = null;
        }
        AnalyticsEventFactory.EventBuilder typedBuilder = builder.setActionEventType(actionEventType);
        Pair valuePair;
        String actionEventValue;
        if (action != null && (valuePair = action.getActionEventAndValuePair()) != null) {
            actionEventValue = (String) valuePair.second;
        } else {
            actionEventValue = null;
        }
        // Indexes and the completed flag are boxed only when action exists, so a missing action
        // gives null fields rather than 0 or false.
        sender.sendEvent2(typedBuilder.setActionEventValue(actionEventValue).setCarouselDirection(action == null ? null : action.direction).setCarouselPreviousSlideId(action == null ? null : action.previousSlideId).setCarouselSlideId(action == null ? null : action.slideId).setCarouselSlideIndex(action == null ? null : Integer.valueOf(action.slideIndex)).setCarouselPreviousSlideIndex(action == null ? null : Integer.valueOf(action.previousSlideIndex)).setCarouselCompleted(action == null ? null : Boolean.valueOf(action.completed)).build());
        // Only a completed action asks for a flush; an action with completed false leaves its
        // event waiting in the queue.
        if (action == null ? false : action.completed) {
            // Flush here done.
            LeapLogger.analytics("onElementAction(): Flushing pending events in queue, because completed is true");
            sender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
        }
    }

    /**
     * Same pair and carousel handling as sendElementActionWithAction, but the flush request runs
     * every time.
     */
    private static final void sendFlowStopWithAction(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String actionEventType, String actionEventValue, WebContentAction action) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        AnalyticsEventFactory.EventBuilder builder = AnalyticsEventFactory.INSTANCE.createEvent("flow_stop", projectParam, currentSessionId).setLanguage(sessionId).setPageName(actionEventType).setElementName(actionEventValue);
        Pair actionEventAndValuePair;
        String pairActionEventType;
        if (action != null && (actionEventAndValuePair = action.getActionEventAndValuePair()) != null) {
            pairActionEventType = (String) actionEventAndValuePair.first;
        } else {
            pairActionEventType = null;
        }
        AnalyticsEventFactory.EventBuilder typedBuilder = builder.setActionEventType(pairActionEventType);
        Pair valuePair;
        String pairActionEventValue;
        if (action != null && (valuePair = action.getActionEventAndValuePair()) != null) {
            pairActionEventValue = (String) valuePair.second;
        } else {
            pairActionEventValue = null;
        }
        sender.sendEvent2(typedBuilder.setActionEventValue(pairActionEventValue).setCarouselDirection(action == null ? null : action.direction).setCarouselPreviousSlideId(action == null ? null : action.previousSlideId).setCarouselSlideId(action == null ? null : action.slideId).setCarouselSlideIndex(action == null ? null : Integer.valueOf(action.slideIndex)).setCarouselPreviousSlideIndex(action == null ? null : Integer.valueOf(action.previousSlideIndex)).setCarouselCompleted(action == null ? null : Boolean.valueOf(action.completed)).build());
        // Flush here done.
        LeapLogger.analytics("onFlowStop(): Flushing pending events in queue");
        sender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    }

    private static final void sendFlowStop(ProjectParam projectParam, final AnalyticsEventSender sender, String language, String pageName, String elementName) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("flow_stop", projectParam, currentSessionId).setLanguage(language).setPageName(pageName).setElementName(elementName).build());
        LeapLogger.analytics("onFlowStop(): Flushing pending events in queue");
        // Requests a flush after every flow_stop, as the action variant does.
        sender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    }

    private static final void sendFlowSuccessDetail(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String actionEventType, String versionId, String actionEventValue, String projectId, String projectName) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // By position, language, selected flow, parent project id, selected project id, parent
        // deployment version and parent project name take the third to eighth parameters in that
        // order.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("flow_success", projectParam, currentSessionId).setLanguage(sessionId).setSelectedFlow(actionEventType).setParentProjectId(versionId).setSelectedProjectId(actionEventValue).setParentDeploymentVersion(projectId).setParentProjectName(projectName).build());
        // Flush here done.
        LeapLogger.analytics("onFlowSuccess(): Flushing pending events in queue");
        sender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    }

    private static final void sendLanguageChange(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String elementName) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // Only reached when the two values differ, as trackElementEvent checks on the caller's
        // thread.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("flow_language_change", projectParam, currentSessionId).setLanguage(sessionId).setPreviousLanguage(elementName).build());
    }

    private static final void sendFlowOptInDetail(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String actionEventType, String actionEventValue) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // flow_opt_in variant filling selected flow and selected project id, with no flush.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("flow_opt_in", projectParam, currentSessionId).setLanguage(sessionId).setSelectedFlow(actionEventType).setSelectedProjectId(actionEventValue).build());
    }

    private static final void sendFlowDisable(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("flow_disable", projectParam, currentSessionId).setLanguage(sessionId).build());
        // Flush here done.
        LeapLogger.analytics("onFlowDisableEvent(): Flushing pending events in queue");
        // flow_disable ends in a flush request like the other stop and success events.
        sender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
    }

    private static final void sendElementSeen(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String elementName) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // Lighter element_seen carrying only language and element name.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("element_seen", projectParam, currentSessionId).setLanguage(sessionId).setElementName(elementName).build());
    }

    private static final void sendFlowOptOut(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("flow_opt_out", projectParam, currentSessionId).setLanguage(sessionId).build());
    }

    private static final void sendElementSeenFull(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String elementName, String projectId, String projectName, String versionId, String projectId2, String projectName2, String parentProjectName) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // Fields are filled in parameter order: language, page name, element name, selected flow,
        // selected project id, parent project id, parent deployment version, parent project name.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("element_seen", projectParam, currentSessionId).setLanguage(sessionId).setPageName(elementName).setElementName(projectId).setSelectedFlow(projectName).setSelectedProjectId(versionId).setParentProjectId(projectId2).setParentDeploymentVersion(projectName2).setParentProjectName(parentProjectName).build());
    }

    private static final void sendFlowOptIn(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String actionEventType, String actionEventValue) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // Fills parent project id and name; trackStartEvent passes null for both.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("flow_opt_in", projectParam, currentSessionId).setLanguage(sessionId).setParentProjectId(actionEventType).setParentProjectName(actionEventValue).build());
    }

    private static final void sendElementActionDetail(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String actionEventType, String actionEventValue, String selectedFlow, String selectedProjectId, String parentDeploymentVersion, String parentProjectId, String parentProjectName, String parentProjectVersion) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // Fills element name, page name, language, action event type, selected flow, selected
        // project id and the three parent fields from the third parameter onward, in that order.
        // sendElementActionMeta passes actionEventType first, so it becomes the element name, and
        // sessionId becomes the page name.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent("element_action", projectParam, currentSessionId).setElementName(sessionId).setPageName(actionEventType).setLanguage(actionEventValue).setActionEventType(selectedFlow).setSelectedFlow(selectedProjectId).setSelectedProjectId(parentDeploymentVersion).setParentProjectId(parentProjectId).setParentDeploymentVersion(parentProjectName).setParentProjectName(parentProjectVersion).build());
    }

    private static final void sendElementActionFull(ProjectParam projectParam, final AnalyticsEventSender sender, String sessionId, String elementName, String projectId, String projectName, String versionId, String projectId2, String projectName2, String versionId2, WebContentAction action) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // Same positional filling as sendElementActionDetail except that the action type and value
        // are then taken from action rather than a parameter.
        AnalyticsEventFactory.EventBuilder builder = AnalyticsEventFactory.INSTANCE.createEvent("element_action", projectParam, currentSessionId).setElementName(sessionId).setPageName(elementName).setLanguage(projectId).setSelectedFlow(projectName).setSelectedProjectId(versionId).setParentProjectId(projectId2).setParentDeploymentVersion(projectName2).setParentProjectName(versionId2);
        Pair actionEventAndValuePair;
        String actionEventType;
        if (action != null && (actionEventAndValuePair = action.getActionEventAndValuePair()) != null) {
            actionEventType = (String) actionEventAndValuePair.first;
        } else {
            actionEventType = null;
        }
        AnalyticsEventFactory.EventBuilder typedBuilder = builder.setActionEventType(actionEventType);
        Pair valuePair;
        String actionEventValue;
        if (action != null && (valuePair = action.getActionEventAndValuePair()) != null) {
            actionEventValue = (String) valuePair.second;
        } else {
            actionEventValue = null;
        }
        sender.sendEvent2(typedBuilder.setActionEventValue(actionEventValue).setCarouselDirection(action == null ? null : action.direction).setCarouselPreviousSlideId(action == null ? null : action.previousSlideId).setCarouselSlideId(action == null ? null : action.slideId).setCarouselSlideIndex(action == null ? null : Integer.valueOf(action.slideIndex)).setCarouselPreviousSlideIndex(action == null ? null : Integer.valueOf(action.previousSlideIndex)).setCarouselCompleted(action == null ? null : Boolean.valueOf(action.completed)).build());
        // Asks for a flush only for a completed action, as in sendElementActionWithAction.
        if (action == null ? false : action.completed) {
            // Flush here done.
            LeapLogger.analytics("onElementAction(): Flushing pending events in queue, because completed is true");
            sender.trackEventPair(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.leapUid);
        }
    }

    private static final void sendSurvey(JSONObject processedJSON, ProjectParam projectParam, String flowId, String projectId, String surveyId, String elementName, final AnalyticsEventSender sender, String sessionId) {
        // surveyId becomes the language and elementName the element name; buildEvents yields the
        // list that sendSurveyEvent2 sends as a whole.
        sender.sendSurveyEvent2(SurveyPayloadFactory.INSTANCE.createSurveyPayload(processedJSON, projectParam, flowId, projectId).setLanguage(surveyId).setElementName(elementName).buildEvents(), projectParam, sessionId, projectId);
    }

    private static final void dispatchEvents(final AnalyticsEventSender sender, String projectId, String projectName) {
        // Preference-stored analytics go first, then stored survey events; both get the same two
        // identifiers.
        sender.analyticsQueue.sendSavedEvents(projectId, projectName);
        sender.surveyQueue.sendStoredEvents(projectId, projectName);
    }

    private static final void dispatchQueuedEvents(final AnalyticsEventSender sender, String projectId, String projectName) {
        // Drains the in-memory queue; trackEventPair posts this only after seeing the queue
        // non-empty.
        sender.analyticsQueue.flushQueue(projectId, projectName);
    }

    private static final void sendNamedEvent(final String eventName, ProjectParam projectParam, final AnalyticsEventSender sender, String projectId, String actionEventType, String actionEventValue) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // The stored session id identifies the session; projectId only fills the language field.
        sender.sendEvent2(AnalyticsEventFactory.INSTANCE.createEvent(eventName, projectParam, currentSessionId).setLanguage(projectId).setParentProjectId(actionEventType).setParentProjectName(actionEventValue).build());
    }

    private static final void sendLeapSdkDisable(ProjectParam projectParam, final AnalyticsEventSender sender, String apiKey, String leapUID) {
        Intrinsics.checkNotNull(projectParam);
        String currentSessionId = sender.sessionId;
        Intrinsics.checkNotNull(currentSessionId);
        // Built straight from the factory, so no client callback is emitted and preview mode is
        // checked only by trackEndEventWithId.
        final JSONObject build = AnalyticsEventFactory.INSTANCE.createEvent("leap_sdk_disable", projectParam, currentSessionId).build();
        // flush this json to shared prefs
        sender.analyticsQueue.saveEventToPrefs(build);

        // Clear analytics queue
        LeapLogger.analytics("onLeapSdkDisable(): Clearing analytics queue since the events are already added in prefs");
        sender.analyticsQueue.clearQueue();

        // Flush here done.
        LeapLogger.analytics("onLeapSdkDisable(): Flushing all the events in prefs");
        // Reuses trackNamedEvent, so the stored events are sent from a further bgThread task, and
        // not at all under self-hosting.
        sender.trackNamedEvent(apiKey, leapUID);
    }

    @Override
    public void flush() {
        // Only clears the repeat key; queues are untouched, so the next carousel, slide or
        // element_seen call after this always sends.
        this.lastFlowId = null;
    }

    /**
     * Returns true when projectParam is null and logs, for example, "flow_stop : projectParam
     * null, so can't send analytics".
     */
    private boolean isParamMissing(final String eventName, final ProjectParam projectParam) {
        if (projectParam != null) {
            return false;
        }
        LeapLogger.analytics(Intrinsics.stringPlus(eventName, " : projectParam null, so can't send analytics"));
        return true;
    }

    public AnalyticsEventSender(AppExecutors.ThreadHandler bgThread) {
        this.bgThread = bgThread;
        // Each sender creates its own queue manager, survey sender and emitter; only the thread
        // handler is supplied by the caller.
        this.analyticsQueue = new AnalyticsEventManager();
        this.surveyQueue = new SurveyEventSender();
        this.runtimeQueue = new SurveyEventEmitter();
    }
}
