/*
 * Queues analytics events in memory, stores each one in the analytics SharedPreferences under its
 * "id", and POSTs queued events as one batch to the analytics URL, while crash events go one per
 * request to the exception URL. The HTTP callbacks remove events from the prefs only on status
 * 200, so the prefs hold every event whose delivery has not been confirmed. sendSavedEvents reads
 * those leftovers back and posts them again. Other statuses and transport failures are only
 * logged, which leaves the stored copy in place for a later sendSavedEvents.
 */
package is.leap.android.core.analytics;

import android.content.SharedPreferences;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.networking.ApiRequestBuilder;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.HttpRequestExecutor;
import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

@Instrumented
public final class AnalyticsEventManager extends ApiRequestBuilder {

    /**
     * In-memory buffer of events waiting for flushQueue. clearQueue drains it and discards the
     * result, so those events are never sent from here, though their prefs copies remain.
     */
    private final EventQueue analyticsQueue = new EventQueue();
    // Keys stripped from every event before it is queued
    private final Set<String> ignoredKeys = new LinkedHashSet();

    /**
     * Handles the response to a single crash-event POST. Only status 200 deletes the event's prefs
     * entry; any other status, or onFailure, just logs, so the entry survives to be retried by
     * sendSavedEvents.
     */
    static final class CrashEventCallback implements Http.HttpCb {
        final AnalyticsEventManager manager;
        final JSONObject event;

        CrashEventCallback(AnalyticsEventManager analyticsEventManager, JSONObject event) {
            this.manager = analyticsEventManager;
            this.event = event;
        }

        @Override
        public void onResponse(Http.Request request, Http.Response response) {
            Intrinsics.checkNotNullParameter(request, "req");
            Intrinsics.checkNotNullParameter(response, "res");
            int code = response.status;
            if (code == 200) {
                LeapLogger.analytics("Crash event successfully sent");
                onEventSent(this.manager, this.event);
                return;
            }
            LeapLogger.analytics(Intrinsics.stringPlus("Crash event sending failed with code : ", Integer.valueOf(code)));
            LeapLogger.analytics(Intrinsics.stringPlus("Crash event sending failed, message : ", response.message));
            LeapLogger.analytics(Intrinsics.stringPlus("Crash event sending failed, data : ", response.asString()));
        }

        @Override
        public void onFailure(Http.Request request, Http.Response response, Exception exception) {
            Intrinsics.checkNotNullParameter(request, "req");
            Intrinsics.checkNotNullParameter(exception, "e");
            LeapLogger.analytics(Intrinsics.stringPlus("Crash event sending failed: ", exception.getMessage()));
        }
    }

    /**
     * Batch counterpart of CrashEventCallback. It holds the exact list that was posted so that a
     * 200 can delete each of those events from the prefs.
     */
    static final class AnalyticsBatchCallback implements Http.HttpCb {
        final AnalyticsEventManager manager;
        final List<? extends JSONObject> events;

        AnalyticsBatchCallback(AnalyticsEventManager analyticsEventManager, List<? extends JSONObject> list) {
            this.manager = analyticsEventManager;
            this.events = list;
        }

        @Override
        public void onResponse(Http.Request request, Http.Response response) {
            Intrinsics.checkNotNullParameter(request, "req");
            Intrinsics.checkNotNullParameter(response, "res");
            int code = response.status;
            if (code == 200) {
                LeapLogger.analytics("Analytics event successfully sent");
                onBatchSent(this.manager, this.events);
                return;
            }
            LeapLogger.analytics(Intrinsics.stringPlus("Analytics event sending failed with code : ", Integer.valueOf(code)));
            LeapLogger.analytics(Intrinsics.stringPlus("Analytics event sending failed, message : ", response.message));
            LeapLogger.analytics(Intrinsics.stringPlus("Analytics event sending failed, data : ", response.asString()));
        }

        @Override
        public void onFailure(Http.Request request, Http.Response response, Exception exception) {
            Intrinsics.checkNotNullParameter(request, "req");
            Intrinsics.checkNotNullParameter(exception, "e");
            LeapLogger.analytics(Intrinsics.stringPlus("Analytics event sending failed: ", exception.getMessage()));
        }
    }

    /**
     * These keys are removed from each event by removeIgnoredKeys before it is saved or queued, so
     * they are never stored or sent.
     */
    public AnalyticsEventManager() {
        this.ignoredKeys.add("isDeploymentTypeLink");
        this.ignoredKeys.add("carouselSlideIndex");
        this.ignoredKeys.add("carouselPreviousSlideIndex");
    }

    public final boolean isQueueEmpty() {
        return this.analyticsQueue.isEmpty();
    }

    public final void clearQueue() {
        this.analyticsQueue.drainEvents();
    }

    /**
     * optString maps a missing "id" to "", and an empty id is turned into null. For example,
     * {"id":""} yields null, so saveEventToPrefs and removeEventFromPrefs skip that event.
     */
    private final String getEventId(JSONObject event) {
        String str = null;
        if (event == null) {
            return null;
        }
        String optString = event.optString("id", "");
        if (optString != null && optString.length() != 0) {
            str = optString;
        }
        return str;
    }

    /**
     * Flushes before enqueueing when the queue is full, so the new event lands in a freshly
     * drained queue instead of being added past capacity. str and str2 are only passed through to
     * the URL and header builders.
     */
    public final void trackEvent(JSONObject json, String str, String str2) {
        Intrinsics.checkNotNullParameter(json, "json");
        if (this.analyticsQueue.isFull()) {
            LeapLogger.analytics("Analytics Queue size full, flushing...");
            flushQueue(str, str2);
        }
        // Logged before removeIgnoredKeys runs, so this log line still shows the ignored keys.
        LeapLogger.analytics("Adding event to analytics Queue: " + json.optString("eventName") + ": " + json);
        // Mutates the caller's JSONObject in place, so the stripped form is both what is persisted
        // and what is later sent.
        removeIgnoredKeys(json);
        // Persisted before enqueueing so the event survives in prefs until a 200 confirms it; an
        // event without an id is kept only in memory.
        saveEventToPrefs(json);
        this.analyticsQueue.enqueue(json);
    }

    public final void flushQueue(String str, String str2) {
        // Draining empties the queue whether or not the send later succeeds; on failure the events
        // survive only as prefs entries.
        List<JSONObject> events = this.analyticsQueue.drainEvents();
        if (!events.isEmpty()) {
            LeapLogger.analytics(Intrinsics.stringPlus("Sending event from analytics Queue, size: ", Integer.valueOf(events.size())));
            sendAnalyticsBatch(events, str, str2);
        }
    }

    private final void removeIgnoredKeys(JSONObject event) {
        for (String str : this.ignoredKeys) {
            if (event != null) {
                event.remove(str);
            }
        }
    }

    /**
     * Re-sends every event still stored in the analytics prefs. Each crash event gets its own
     * request to the exception URL, and all remaining events go together in one batch. Nothing
     * happens if the prefs object is null or empty.
     */
    public final void sendSavedEvents(String str, String str2) {
        JSONObject event;
        SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
        if (analyticsSharedPref != null) {
            Map<String, ?> all = analyticsSharedPref.getAll();
            if (all != null && !all.isEmpty()) {
                ArrayList events = new ArrayList();
                for (Object entry : all.entrySet()) {
                    // Every stored value is expected to be a String, which is the form
                    // saveEventToPrefs writes.
                    CharSequence charSequence = (CharSequence) ((Map.Entry) entry).getValue();
                    // Empty values and values that JsonUtils cannot parse are skipped and left in
                    // the prefs.
                    if (!(charSequence == null || charSequence.length() == 0) && (event = JsonUtils.parseJsonObject((String) charSequence)) != null) {
                        if (CrashEventFactory.isCrashEvent(event)) {
                            LeapLogger.analytics(Intrinsics.stringPlus("Sending crash events from shared prefs: ", event));
                            sendCrashEvent(event, str, str2);
                        } else {
                            events.add(event);
                        }
                    }
                }
                if (!events.isEmpty()) {
                    LeapLogger.analytics(Intrinsics.stringPlus("Sending remaining analytics events from shared prefs, size: ", Integer.valueOf(events.size())));
                    sendAnalyticsBatch(events, str, str2);
                }
            }
        }
    }

    /**
     * Synchronized on this manager; the CrashEventCallback holds this same event so that a 200
     * deletes the matching prefs key.
     */
    public final synchronized void sendCrashEvent(JSONObject event, String str, String str2) {
        Http.Request request = new Http.Request("POST").url(exceptionUrl(str)).addLogsInDb(false).body(event).setHttpCb(new CrashEventCallback(this, event)).header(baseHeaders(str, str2));
        Intrinsics.checkNotNullExpressionValue(request, "req");
        sendRequest(request);
    }

    private final synchronized void sendAnalyticsBatch(List<? extends JSONObject> list, String str, String str2) {
        // The callback receives the same list that is sent as the body, so on 200 the events
        // removed from prefs are exactly the ones posted.
        Http.Request request = new Http.Request("POST").url(analyticsUrl(str)).addLogsInDb(false).body((List) list).setHttpCb(new AnalyticsBatchCallback(this, list)).header(baseHeaders(str, str2));
        Intrinsics.checkNotNullExpressionValue(request, "req");
        sendRequest(request);
    }

    /**
     * Static entry point used by AnalyticsBatchCallback to reach the private
     * removeEventsFromPrefs.
     */
    public static final void onBatchSent(AnalyticsEventManager analyticsEventManager, List<? extends JSONObject> list) {
        analyticsEventManager.removeEventsFromPrefs(list);
    }

    /**
     * Static entry point used by CrashEventCallback to reach the private removeEventFromPrefs.
     */
    public static final void onEventSent(AnalyticsEventManager analyticsEventManager, JSONObject event) {
        analyticsEventManager.removeEventFromPrefs(event);
    }

    private final void sendRequest(Http.Request request) {
        // A new HttpRequestExecutor is created for each request; completion is reported only
        // through the request's HttpCb.
        new HttpRequestExecutor().setRequest(request).send();
    }

    /**
     * Keys the entry by the event id, so saving an event with the same id again overwrites the
     * earlier copy. apply() commits asynchronously. Events with no usable id are not stored.
     * Throws if the analytics prefs object is null.
     */
    public final void saveEventToPrefs(JSONObject event) {
        if (event != null) {
            SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
            Intrinsics.checkNotNullExpressionValue(analyticsSharedPref, "getAnalyticsSharedPref()");
            String eventId = getEventId(event);
            if (eventId != null && eventId.length() != 0) {
                analyticsSharedPref.edit().putString(eventId, JSONObjectInstrumentation.toString(event)).apply();
                LeapLogger.analytics(Intrinsics.stringPlus("Event added to prefs: ", event));
            }
        }
    }

    private final void removeEventsFromPrefs(List<? extends JSONObject> list) {
        if (list != null && !list.isEmpty()) {
            Map<String, ?> all = LeapSharedPref.getAnalyticsSharedPref().getAll();
            Intrinsics.checkNotNullExpressionValue(all, "getAnalyticsSharedPref().all");
            // Deletion runs only when the prefs hold at least as many entries as the list. For
            // example, a batch of 5 events with 3 stored entries removes none of them.
            if (all.size() >= list.size()) {
                for (JSONObject event : list) {
                    removeEventFromPrefs(event);
                }
            }
        }
    }

    /**
     * Removes the prefs entry keyed by the event's id, and only if that key exists; events with no
     * id are ignored.
     */
    private final void removeEventFromPrefs(JSONObject event) {
        if (event != null) {
            String eventId = getEventId(event);
            if (eventId != null && eventId.length() != 0) {
                SharedPreferences analyticsSharedPref = LeapSharedPref.getAnalyticsSharedPref();
                Intrinsics.checkNotNullExpressionValue(analyticsSharedPref, "getAnalyticsSharedPref()");
                if (analyticsSharedPref.contains(eventId)) {
                    analyticsSharedPref.edit().remove(eventId).apply();
                    LeapLogger.analytics(Intrinsics.stringPlus("Event removed from prefs: ", event));
                }
            }
        }
    }
}
