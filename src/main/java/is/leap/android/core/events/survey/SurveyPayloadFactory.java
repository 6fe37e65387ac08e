/*
 * Turns a survey JSON object into a list of analytics event objects. createSurveyPayload captures
 * the session, user and project identifiers in a SurveyPayload, which also fixes one wfe id and
 * one timestamp when it is built. The optional setters add language and element name. buildEvents
 * then walks the "body" array, stamps every JSONObject element with the shared metadata, renames
 * its answer key, and wraps it under "properties" with a type and a userIds array. Elements are
 * modified in place, so the caller's surveyData is changed by the build.
 */
package is.leap.android.core.events.survey;

import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SurveyPayloadFactory {

    private SurveyPayloadFactory() {
    }

    /**
     * Single shared instance; buildEvents hands it to wrapPayload to reach wrapInProperties.
     */
    public static final SurveyPayloadFactory INSTANCE = new SurveyPayloadFactory();

    /**
     * Only surveyData is checked for null. A null projectParam leaves every project-derived field
     * null, and putOpt then omits those keys from each event.
     */
    public final SurveyPayload createSurveyPayload(JSONObject surveyData, ProjectParam projectParam, String wfSessionId, String wfUserId) {
        Intrinsics.checkNotNullParameter(surveyData, "surveyData");
        return new SurveyPayload(surveyData, projectParam, wfSessionId, wfUserId);
    }

    /**
     * Delegates to wrapInProperties on the given instance rather than on a static path.
     */
    public static final JSONObject wrapPayload(SurveyPayloadFactory instance, JSONObject payload) {
        return instance.wrapInProperties(payload);
    }

    private JSONObject wrapInProperties(JSONObject data) {
        // The key is removed from the event object itself, so the element inside the caller's
        // "body" array loses "required" too.
        data.remove("required");

        JSONObject wrapper = new JSONObject();
        try {
            // If put throws, the exception is swallowed and the wrapper is returned without a
            // "properties" key.
            wrapper.put("properties", data);
        } catch (JSONException ignored) {
        }
        return wrapper;
    }


    public static final class SurveyPayload {

        private final String surveyName;
        private final String projectId;
        private final String deploymentId;
        private final String appId;
        private final String surveyId;
        private final String surveyDeploymentId;
        private final String surveyDeploymentVersion;
        private final String wfeId;
        private final String sessionId;
        private final String userId;
        private final String leapId;
        /**
         * Set once in the constructor, so every event built from one payload shares this
         * timestamp, just as it shares wfeId.
         */
        private final String timestamp;
        private final JSONObject surveyData;
        /**
         * These two can change after construction through the chained setters. Call the setters
         * before buildEvents, or the events carry no language or element-name keys, because putOpt
         * skips null values.
         */
        private String language;
        private String elementName;

        public final SurveyPayload setElementName(String elementName) {
            this.elementName = elementName;
            return this;
        }

        public final SurveyPayload setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * A missing or non-array "body" makes getJSONArray throw, and the method returns an empty
         * list. Elements that are not JSONObjects are skipped without producing an event.
         */
        public final List<JSONObject> buildEvents() {
            final List<JSONObject> events = new ArrayList<>();
            try {
                JSONArray body = surveyData.getJSONArray("body");
                final int count = body.length();
                int i = 0;
                // The count > 0 test keeps an empty array from reading index 0. Otherwise i
                // advances until it reaches count, for example reading 0, 1 and 2 and then
                // breaking when count is 3.
                while (count > 0) {
                    final Object optional = body.get(i);
                    if (optional != null && optional instanceof JSONObject) {
                        // fill in the properties for each event in the array.
                        final JSONObject evnt = (JSONObject) optional;
                        // Each event gets its own fresh UUID, while wfe_id is the same for every
                        // event in the batch.
                        evnt.putOpt("wfe_event_id", StringUtils.getRandomUUID());
                        evnt.putOpt("wfe_id", wfeId);
                        evnt.putOpt("wfe_user_id", userId);
                        evnt.putOpt("wfe_leap_id", leapId);
                        evnt.putOpt("wfe_session_id", sessionId);
                        evnt.putOpt("wfe_timestamp", timestamp);
                        evnt.putOpt("wfe_language", language);
                        // The same language value is written under two keys.
                        evnt.putOpt("wfe_survey_language", language);
                        evnt.putOpt("wfe_element_name", elementName);
                        evnt.putOpt("wfe_survey_name", surveyName);
                        evnt.putOpt("wfe_project_id", projectId);
                        evnt.putOpt("wfe_deployment_id", deploymentId);
                        evnt.putOpt("wfe_app_id", appId);
                        evnt.putOpt("wfe_survey_id", surveyId);
                        evnt.putOpt("wfe_survey_deployment_id", surveyDeploymentId);
                        evnt.putOpt("wfe_survey_deployment_version", surveyDeploymentVersion);

                        // move the answer from the "wfe_" key to the "wfu_" key
                        String surveyAnswer = evnt.getString("wfe_survey_answer");
                        // The getString above throws when "wfe_survey_answer" is absent or null.
                        // The catch then ends the whole loop: earlier events are kept, and this
                        // element stays stamped but is never added.
                        evnt.remove("wfe_survey_answer");
                        evnt.putOpt("wfu_survey_answer", surveyAnswer);

                        // After this, the returned object holds the stamped event under
                        // "properties", with "required" removed.
                        final JSONObject payload = wrapPayload(INSTANCE, evnt);
                        payload.putOpt("type", "wf_survey");
                        // A one-element array holding userId, the same value also written as
                        // wfe_user_id and wfe_leap_id.
                        payload.putOpt("userIds", toJsonArray(userId));
                        events.add(payload);
                    }

                    ++i;
                    if (i >= count) {
                        break;
                    }
                }
            } catch (JSONException e) {
                // ignore
            }

            // Holds only the events completed before any JSONException.
            return events;
        }

        /**
         * Builds a JSONArray from the arguments in the order they are given.
         */
        private JSONArray toJsonArray(String... args) {
            final JSONArray jsonArray = new JSONArray();
            for (final String str : args) {
                jsonArray.put(str);
            }
            return jsonArray;
        }

        public SurveyPayload(JSONObject jsonObject, ProjectParam projectParam, String sessionId, String userId) {
            Intrinsics.checkNotNullParameter(jsonObject, "surveyData");
            this.surveyData = jsonObject;
            this.sessionId = sessionId;
            this.userId = userId;
            this.wfeId = StringUtils.getRandomUUID();
            // Formatted once here rather than per event.
            this.timestamp = AppUtils.formatIsoDate((Date) null);
            // The leap id is taken directly from the user id passed in.
            this.leapId = userId;
            // The survey name comes from the project's name field.
            this.surveyName = projectParam == null ? null : projectParam.projectName;
            this.projectId = projectParam == null ? null : projectParam.projectId;
            this.deploymentId = projectParam == null ? null : projectParam.deploymentId;
            this.appId = projectParam == null ? null : projectParam.appId;
            this.surveyId = projectParam == null ? null : projectParam.surveyId;
            this.surveyDeploymentId = projectParam == null ? null : projectParam.surveyDeploymentId;
            this.surveyDeploymentVersion = projectParam != null ? projectParam.surveyDeploymentVersion : null;
        }
    }
}
