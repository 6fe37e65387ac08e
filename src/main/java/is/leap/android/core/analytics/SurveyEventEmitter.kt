/*
 * Turns a batch of survey answer events into one survey_submit payload and hands it to the
 * client's registered event callback. emitSurveyEvents runs buildSurveyPayload, which takes the
 * header fields from the first event and one question and answer entry from each event.
 * emitClientCallback then turns that JSON into a flat map, drops the keys listed in excludedKeys
 * and calls onEvent. Nothing is sent when no callback is registered or when the resulting map is
 * empty.
 */
package `is`.leap.android.core.analytics

import `is`.leap.android.LeapEventCallbacks
import `is`.leap.android.core.LeapCoreInternal
import `is`.leap.android.core.LeapLogger
import `is`.leap.android.core.data.model.ProjectParam
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SurveyEventEmitter {

    // Internal attributes to be excluded from public callback map
    private val excludedKeys = setOf(
        "sessionId",
        "deploymentId",
        "projectId",
        "isDeploymentTypeLink",
        "selectedProjectId",
        "carouselSlideId",
        "carouselPreviousSlideId",
        "sdkVersionCode"
    )

    /**
     * Building and emitting run one after the other on the caller's thread, and no state is kept
     * between calls.
     */
    fun emitSurveyEvents(eventList: List<JSONObject>, projectParam: ProjectParam) {
        val callbackPayload = buildSurveyPayload(eventList, projectParam)
        emitClientCallback(callbackPayload)
    }

    /**
     * A JSONException part way through is swallowed and the partly filled payload is returned; for
     * example, a missing wfe_language leaves only id and timestamp, with no data array.
     */
    private fun buildSurveyPayload(eventList: List<JSONObject>, projectParam: ProjectParam): JSONObject {
        val payload = JSONObject()
        try {
            fillSurveyHeader(eventList, payload, projectParam)

            val dataArray = JSONArray()
            for (event in eventList) {
                val answer = buildSurveyAnswer(event)
                dataArray.put(answer)
            }
            payload.putOpt("data", dataArray)
        } catch (ignored: JSONException) {
        }
        return payload
    }

    private fun fillSurveyHeader(eventList: List<JSONObject>, payload: JSONObject, projectParam: ProjectParam) {
        // Only the first event supplies header values, so eventList must hold at least one
        // element; an empty list throws an IndexOutOfBoundsException, which the JSONException
        // catch does not handle.
        val properties = eventList[0].get("properties") as JSONObject
        payload.putOpt("id", properties.getString("wfe_id"))
        payload.putOpt("timestamp", properties.getString("wfe_timestamp"))
        payload.putOpt("language", properties.getString("wfe_language"))
        payload.putOpt("projectName", properties.getString("wfe_survey_name"))
        // putOpt skips null values, so a null deploymentVersion or projectId leaves that key out
        // of the payload.
        payload.putOpt("deploymentVersion", projectParam.deploymentVersion)
        payload.putOpt("eventName", "survey_submit")
        payload.putOpt("projectId", projectParam.projectId)
        // projectId and isDeploymentTypeLink are both in excludedKeys, so they steer buildEventMap
        // but never reach the client unchanged.
        payload.putOpt("isDeploymentTypeLink", projectParam.isLinkDeployment())
    }

    private fun buildSurveyAnswer(event: JSONObject): JSONObject {
        val answer = JSONObject()
        // Each event needs a properties object and all three string fields; a missing field
        // throws, and the whole data array is lost because data is added only after the loop.
        val properties = event.get("properties") as JSONObject
        answer.putOpt("questionId", properties.getString("wfe_survey_question_id"))
        answer.putOpt("question", properties.getString("wfe_survey_question"))
        answer.putOpt("answer", properties.getString("wfu_survey_answer"))
        return answer
    }

    fun emitClientCallback(surveyAnalyticsJson: JSONObject?) {
        if (surveyAnalyticsJson == null) {
            LeapLogger.analytics("EmitClientCallback: Analytics json is null, can't sent callback")
            return
        }
        val callback: LeapEventCallbacks? = LeapCoreInternal.getEventCallbacks()
        if (callback == null) {
            LeapLogger.analytics("EmitClientCallback: Client have not called setLeapEventCallbacks(), can't sent callback")
            return
        }
        // Starts empty so that a JSONException from buildEventMap falls through to the empty-map
        // check below instead of sending a partial map.
        var eventAttributes: Map<String, Any> = HashMap()
        try {
            eventAttributes = buildEventMap(surveyAnalyticsJson)
        } catch (ignored: JSONException) {
        }
        if (eventAttributes.isEmpty()) {
            LeapLogger.analytics("EmitClientCallback: client callback map is empty, can't sent callback")
            return
        }
        LeapLogger.analytics("EmitClientCallback: Sending client callback for event: " + eventAttributes["eventName"] + " : " + JSONObject(
            eventAttributes
        ))
        callback.onEvent(eventAttributes)
    }

    @Throws(JSONException::class)
    private fun buildEventMap(json: JSONObject): MutableMap<String, Any> {
        // Copies every top-level key that is not excluded, and keeps nested values such as the
        // data JSONArray as JSON objects.
        val eventMap: MutableMap<String, Any> = HashMap()
        val iterator = json.keys()
        var projId: String? = null
        // optBoolean is false when the key is missing, and optString returns an empty string for a
        // missing deploymentId, which the non-empty check below rejects.
        if (json.optBoolean("isDeploymentTypeLink")) {
            projId = json.optString("deploymentId")
        }
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (isExcludedKey(key)) continue
            eventMap[key] = json[key]
        }

        // For a link deployment whose deploymentId is d1, the client sees projectId d1; in every
        // other case projectId is absent because it was excluded above.
        if (json.optBoolean("isDeploymentTypeLink") && projId != null && !projId.isEmpty()) {
            eventMap["projectId"] = projId
        }
        return eventMap
    }

    private fun isExcludedKey(key: String): Boolean {
        return excludedKeys.contains(key)
    }

}
