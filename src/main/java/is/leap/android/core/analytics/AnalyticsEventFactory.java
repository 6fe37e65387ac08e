/*
 * Builds analytics events as JSON objects. createEvent returns a new EventBuilder whose
 * constructor fixes the event name, session id, a random id, a timestamp, the project and
 * deployment fields of the given ProjectParam, and an sdk version code of 5. Optional fields are
 * filled through chained setters, and build copies everything into a fresh JSONObject. The shared
 * INSTANCE holds no state of its own, so each event's data lives only in its own builder.
 */
package is.leap.android.core.analytics;

import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.Date;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsEventFactory {
    /**
     * Single shared factory; the private constructor keeps it the only instance.
     */
    public static final AnalyticsEventFactory INSTANCE = new AnalyticsEventFactory();

    private AnalyticsEventFactory() {
    }

    /**
     * Each call makes a new builder, so the id and timestamp are fixed here at creation and not
     * when build runs.
     */
    public final EventBuilder createEvent(String eventName, ProjectParam projectParam, String sessionId) {
        return new EventBuilder(eventName, projectParam, sessionId);
    }

    public static final class EventBuilder {
        private final String id;
        private final String timestamp;
        private String language;
        private String previousLanguage;
        private String elementName;
        private String pageName;
        private String actionEventType;
        private String actionEventValue;
        private final String eventName;
        private final String sessionId;
        private final String projectName;
        private final String projectId;
        private final String deploymentId;
        private final String deploymentVersion;
        private final String deploymentName;
        /**
         * The three carousel fields start non-null in the constructor, as false and -1, so build
         * can tell an unset value apart from a set one.
         */
        private Boolean carouselCompleted;
        private Integer carouselSlideIndex;
        private Integer carouselPreviousSlideIndex;
        private String carouselDirection;
        private String carouselSlideId;
        private String carouselPreviousSlideId;
        private final boolean isDeploymentTypeLink;
        private String terminationRule;
        private String selectedFlow;
        private String selectedProjectId;
        private String parentProjectId;
        private String parentDeploymentVersion;
        private String parentProjectName;
        /**
         * Set to 5 in the constructor and written into every built event.
         */
        private final int sdkVersionCode;

        /**
         * Every setter stores its value and returns this builder so calls can chain; a later call
         * for the same field overwrites the earlier one, and none of them check their input.
         */
        public final EventBuilder setPreviousLanguage(String previousLanguage) {


            this.previousLanguage = previousLanguage;
            return this;
        }


        public final EventBuilder setLanguage(String language) {


            this.language = language;
            return this;
        }


        public final EventBuilder setElementName(String elementName) {


            this.elementName = elementName;
            return this;
        }


        public final EventBuilder setPageName(String pageName) {


            this.pageName = pageName;
            return this;
        }


        public final EventBuilder setTerminationRule(String terminationRule) {


            this.terminationRule = terminationRule;
            return this;
        }


        public final EventBuilder setSelectedFlow(String selectedFlow) {


            this.selectedFlow = selectedFlow;
            return this;
        }


        public final EventBuilder setSelectedProjectId(String selectedProjectId) {


            this.selectedProjectId = selectedProjectId;
            return this;
        }


        public final EventBuilder setParentProjectId(String parentProjectId) {


            this.parentProjectId = parentProjectId;
            return this;
        }


        public final EventBuilder setParentDeploymentVersion(String parentDeploymentVersion) {


            this.parentDeploymentVersion = parentDeploymentVersion;
            return this;
        }


        public final EventBuilder setParentProjectName(String parentProjectName) {


            this.parentProjectName = parentProjectName;
            return this;
        }


        public final EventBuilder setCarouselSlideId(String carouselSlideId) {


            this.carouselSlideId = carouselSlideId;
            return this;
        }


        public final EventBuilder setCarouselDirection(String carouselDirection) {


            this.carouselDirection = carouselDirection;
            return this;
        }


        public final EventBuilder setCarouselPreviousSlideId(String carouselPreviousSlideId) {


            this.carouselPreviousSlideId = carouselPreviousSlideId;
            return this;
        }


        public final EventBuilder setCarouselCompleted(Boolean carouselCompleted) {


            this.carouselCompleted = carouselCompleted;
            return this;
        }


        public final EventBuilder setCarouselSlideIndex(Integer carouselSlideIndex) {


            this.carouselSlideIndex = carouselSlideIndex;
            return this;
        }


        public final EventBuilder setCarouselPreviousSlideIndex(Integer carouselPreviousSlideIndex) {


            this.carouselPreviousSlideIndex = carouselPreviousSlideIndex;
            return this;
        }


        public final EventBuilder setActionEventType(String actionEventType) {


            this.actionEventType = actionEventType;
            return this;
        }


        public final EventBuilder setActionEventValue(String actionEventValue) {


            this.actionEventValue = actionEventValue;
            return this;
        }

        /**
         * Rejects null, the empty string, and a value equal to the text "null".
         */
        private final boolean isValid(String value) {
            return value != null && value.length() != 0 && !Intrinsics.areEqual(value, "null");
        }

        public final JSONObject build() {

            // A new object is made on each call, so build can run more than once and each result
            // reflects the setters called so far.
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject event = jsonObject;

                // putOpt leaves a key out when its value is null, so for example an event built
                // without setLanguage has no "language" key at all.
                event.putOpt("id", this.id);

                event.putOpt("sessionId", this.sessionId);

                event.putOpt("timestamp", this.timestamp);

                event.putOpt("eventName", this.eventName);

                event.putOpt("projectName", this.projectName);

                event.putOpt("projectId", this.projectId);

                event.putOpt("deploymentId", this.deploymentId);

                event.putOpt("deploymentVersion", this.deploymentVersion);

                event.putOpt("previousLanguage", this.previousLanguage);

                event.putOpt("language", this.language);

                event.putOpt("pageName", this.pageName);

                event.putOpt("elementName", this.elementName);

                event.putOpt("deploymentName", this.deploymentName);

                event.putOpt("terminationRule", this.terminationRule);

                // Written on every event, because a primitive boolean is never null.
                event.put("isDeploymentTypeLink", this.isDeploymentTypeLink);
                event.put("selectedFlow", this.selectedFlow);
                event.put("selectedProjectId", this.selectedProjectId);
                event.putOpt("parentProjectId", this.parentProjectId);

                event.putOpt("parentDeploymentVersion", this.parentDeploymentVersion);

                event.putOpt("parentProjectName", this.parentProjectName);


                // From here on, string fields are filtered by isValid, so besides null they are
                // also left out when empty or equal to the text "null", which the putOpt calls
                // above would still write.
                if (isValid(this.actionEventType)) {


                    event.putOpt("actionEventType", this.actionEventType);
                }


                if (isValid(this.actionEventValue)) {
                    String eventValue = this.actionEventValue;
                    // eventValue cannot be null here because isValid already passed; the value is
                    // written after passing through StringsKt.trim.
                    event.putOpt("actionEventValue", eventValue == null ? null : StringsKt.trim(eventValue).toString());
                }


                if (isValid(this.carouselDirection))
                    event.putOpt("carouselDirection", this.carouselDirection);


                if (isValid(this.carouselPreviousSlideId))
                    event.putOpt("carouselPreviousSlideId", this.carouselPreviousSlideId);


                if (isValid(this.carouselSlideId))
                    event.putOpt("carouselSlideId", this.carouselSlideId);


                // Written only when the index is non-null and not the -1 default; for example
                // setCarouselSlideIndex(2) writes 2, while leaving it unset or setting -1 or null
                // omits the key.
                if ((this.carouselSlideIndex != null) && (this.carouselSlideIndex == null || this.carouselSlideIndex != -1))
                    event.putOpt("carouselSlideIndex", this.carouselSlideIndex);


                if ((this.carouselPreviousSlideIndex != null) && (this.carouselPreviousSlideIndex == null || this.carouselPreviousSlideIndex != -1))
                    event.putOpt("carouselPreviousSlideIndex", this.carouselPreviousSlideIndex);


                // Only true is written; false, which is the default, and null both leave the key
                // out.
                if ((this.carouselCompleted != null) && this.carouselCompleted)
                    event.putOpt("carouselCompleted", true);

                event.putOpt("sdkVersionCode", sdkVersionCode);
            } catch (JSONException ignore) {
            }
            // If a put throws JSONException, the object is still returned, holding only the fields
            // written before the throw.
            return jsonObject;
        }

        /**
         * projectParam must not be null, since its fields are read directly below.
         */
        public EventBuilder(String eventName, ProjectParam projectParam, String sessionId) {
            this.eventName = eventName;
            this.sessionId = sessionId;
            this.carouselPreviousSlideIndex = -1;
            this.carouselSlideIndex = -1;
            this.carouselCompleted = false;

            String randomUUID = StringUtils.getRandomUUID();
            this.id = randomUUID;

            // The timestamp comes from AppUtils.formatIsoDate given a null Date and stays fixed
            // for the life of the builder.
            String timestamp = AppUtils.formatIsoDate((Date) null);
            this.timestamp = timestamp;

            String projectName = projectParam.projectName;
            this.projectName = projectName;

            String projectId = projectParam.projectId;
            this.projectId = projectId;

            String deploymentId = projectParam.deploymentId;
            this.deploymentId = deploymentId;

            String deploymentVersion = projectParam.deploymentVersion;
            this.deploymentVersion = deploymentVersion;

            String deploymentName = projectParam.deploymentName;
            this.deploymentName = deploymentName;

            // Taken from projectParam.isLinkDeployment once here; later changes to projectParam do
            // not reach this builder.
            this.isDeploymentTypeLink = projectParam.isLinkDeployment();
            this.sdkVersionCode = 5;
        }
    }


}
