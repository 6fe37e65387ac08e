/*
 * Sends survey events to the analytics endpoint and keeps a shared-preferences backlog of unsent
 * events, keyed by each event's wfe_event_id. sendEvents posts a whole list in one request. A 200
 * response removes those events from the backlog, and any other status or a failure stores them
 * there. sendStoredEvents reloads the backlog and resends it through sendEvents, so a batch that
 * fails again overwrites the same keys instead of duplicating them.
 */
package `is`.leap.android.core.events.survey

import com.newrelic.agent.android.instrumentation.Instrumented
import `is`.leap.android.LeapSharedPref
import `is`.leap.android.core.LeapLogger
import `is`.leap.android.core.networking.ApiRequestBuilder
import `is`.leap.android.core.networking.http.Http
import `is`.leap.android.core.networking.http.HttpRequestExecutor
import `is`.leap.android.core.util.JsonUtils
import `is`.leap.android.core.util.StringUtils
import org.json.JSONObject

@Instrumented
class SurveyEventSender : ApiRequestBuilder() {
    /**
     * An event with no properties object or an empty wfe_event_id gives null, and both saveEvents
     * and removeEvent then skip it.
     */
    private fun getEventId(event: JSONObject?): String? {
        if (event == null) return null
        val properties = event.optJSONObject("properties") ?: return null
        val eventId = properties.optString("wfe_event_id", "")
        return if (StringUtils.isNullOrEmpty(eventId)) null else eventId
    }

    /**
     * The request body is the whole list, so a batch succeeds or fails together. On 200 every
     * event is removed from the backlog; on any other status or a transport failure every event
     * that has an id is written back.
     */
    @Synchronized
    fun sendEvents(surveyEvents: List<JSONObject>, domain: String, auth: String) {
        val url = analyticsV2Url(domain)
        val cb: Http.HttpCb = object : Http.HttpCb {
            override fun onResponse(req: Http.Request, res: Http.Response) {
                val statusCode = res.status
                if (statusCode == 200) {
                    LeapLogger.analytics("Survey event successfully sent")
                    removeSentEvents(surveyEvents)
                } else {
                    saveEvents(surveyEvents)
                    LeapLogger.analytics("Survey event sending failed with code : $statusCode")
                }
            }

            override fun onFailure(req: Http.Request, res: Http.Response?, e: Exception) {
                saveEvents(surveyEvents)
                LeapLogger.analytics("Survey event sending failed: " + e.message)
            }
        }
        val request = Http.Request("POST")
            .url(url)
            .addLogsInDb(false)
            .body(surveyEvents)
            .setHttpCb(cb)
            .header(baseHeaders(domain, auth))
        HttpRequestExecutor().setRequest(request).send()
    }

    /**
     * Writes are keyed by event id, so saving an event that is already stored overwrites it.
     */
    fun saveEvents(surveyEvents: List<JSONObject>?) {
        if (surveyEvents == null) return
        if (surveyEvents.isEmpty()) return
        val prefs = LeapSharedPref.getSurveyAnalyticsSharedPref()
        for (event in surveyEvents) {
            val eventId = getEventId(event)
            // An event that has no id is skipped; the events after it are still saved.
            if (StringUtils.isNullOrEmpty(eventId)) continue

            // Using the id as key.
            prefs.edit().putString(eventId, event.toString()).apply()
        }
    }

    private fun removeEvent(event: JSONObject?) {
        if (event == null) return
        val eventId = getEventId(event)
        if (StringUtils.isNullOrEmpty(eventId)) return
        val prefs = LeapSharedPref.getSurveyAnalyticsSharedPref()
        // An id that is not stored is left alone, so an event that was sent fresh and never saved
        // is simply passed over.
        if (!prefs.contains(eventId)) return
        prefs.edit().remove(eventId).apply()
    }

    private fun removeSentEvents(surveyEvents: List<JSONObject>?) {
        if (surveyEvents == null) return
        if (surveyEvents.isEmpty()) return
        val prefs = LeapSharedPref.getSurveyAnalyticsSharedPref()
        // If fewer entries are stored than were sent, nothing is removed; for example, sending
        // three new events while one older event is stored leaves the store unchanged.
        val data = prefs.all // May contain other pending events also.
        if (data.size < surveyEvents.size) return
        for (event in surveyEvents) {
            removeEvent(event)
        }
    }

    fun sendStoredEvents(domain: String, auth: String) {
        // Every stored value is sent in a single batch through sendEvents, whose callback later
        // removes the events or saves them again.
        val preferences = LeapSharedPref.getSurveyAnalyticsSharedPref() ?: return
        val allSurveyEvents = preferences.all
        if (allSurveyEvents == null || allSurveyEvents.isEmpty()) {
            return
        } else {
            val events: MutableList<JSONObject> = ArrayList()

            // adding all the values in events
            allSurveyEvents.forEach { (_, value) ->
                val payload = value as String
                if (StringUtils.isNullOrEmpty(payload)) return@forEach

                // Convert the string back to JSONObject
                val event = JsonUtils.parseJsonObject(payload)!!
                events.add(event)
            }

            if (events.isNotEmpty()) {
                LeapLogger.analytics("Sending remaining survey events from shared prefs, size: " + events.size)
                sendEvents(events, domain, auth)
            }
        }
    }
}
