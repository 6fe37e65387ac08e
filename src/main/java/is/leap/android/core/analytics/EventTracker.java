/*
 * Declares the analytics calls a tracker must provide: start, end, error, element, action, page
 * view, language, carousel, termination and web content events for a project; raw JSON events;
 * name-only events; element action, payload and seen messages; and flush. Most methods take the
 * ProjectParam first, but trackJsonEvent, trackFlowEvent, sendElementActionMeta,
 * sendElementActionPayload and sendElementSeenEvent take an event name or data first and the
 * ProjectParam further along, so callers must keep positional arguments in that order.
 */
package is.leap.android.core.analytics;

import is.leap.android.core.data.DeviceInfo;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

public interface EventTracker {
    void trackStartEvent(ProjectParam projectParam, String flowId);

    void trackStartEventWithId(ProjectParam projectParam, String elementName, String flowId);

    void trackElementEvent(ProjectParam projectParam, String pageName, String elementName);

    void trackActionEvent(ProjectParam project, String eventName, String pageName, String elementName);

    void trackEndEvent(ProjectParam project, String eventName);

    void trackEndEventWithId(ProjectParam project, String elementName, String flowId);

    void trackErrorEvent(ProjectParam project, String elementName, String errorMessage);

    /**
     * Same as trackErrorEvent with a flow id added as the last argument.
     */
    void trackErrorEventWithIds(ProjectParam project, String elementName, String errorMessage, String flowId);

    void trackPageView(ProjectParam project, String pageName);

    void trackLanguageChange(ProjectParam project, String language);

    void trackCarouselEvent(ProjectParam project, String eventName, String slideId);

    void trackCarouselSlideEvent(ProjectParam project, String eventName, String slideId, String direction);

    /**
     * The only method that takes a prepared JSONObject; the ProjectParam is its fourth argument
     * and the session id its last.
     */
    void trackJsonEvent(JSONObject eventData, String eventName, String eventKey, ProjectParam projectParam, String pageName, String elementTag, String session_id);

    void trackEventName(String event_name);

    void trackEventPair(String eventName, String path);

    /**
     * Takes no arguments.
     */
    void flush();

    void trackFlowEvent(String eventName, String flowName, String sessionId, ProjectParam projectParam, String pageName, String elementName, String elementTag);

    void trackNamedEvent(String eventName, String elementName);

    /**
     * Matches sendElementSeenEvent argument for argument, with extra passed as a String.
     */
    void sendElementActionMeta(String eventName, String flowName, String sessionId, ProjectParam projectParam, String pageName, String elementName, String elementTag, String direction, String path, String extra);

    /**
     * Same list as sendElementActionMeta except that the last argument is a WebContentAction
     * instead of a String.
     */
    void sendElementActionPayload(String eventName, String flowName, String sessionId, ProjectParam projectParam, String pageName, String elementName, String elementTag, String direction, String path, WebContentAction webContentAction);

    void trackWebContentAction(ProjectParam project, String eventName, WebContentAction webContentAction);

    void trackWebContentActionEvent(ProjectParam project, String eventName, String pageName, String elementName, WebContentAction webContentAction);

    void trackTerminationEvent(ProjectParam projectParam, String eventName, String pageName, String elementName, String elementTag, String terminationRule, DeviceInfo deviceInfo);

    void sendElementSeenEvent(String eventName, String flowName, String sessionId, ProjectParam projectParam, String pageName, String elementName, String elementTag, String direction, String path, String extra);

    void trackStartEventWithIds(ProjectParam project, String eventName, String eventId, String extra);

    void trackEndEventWithIds(ProjectParam project, String eventName, String eventId, String extra);
}
