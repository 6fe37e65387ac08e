/*
 * Reporting entry points whose bodies are empty. Calling initialize or sendEvent has no effect and
 * returns immediately.
 */
package is.leap.android.core.reporting;

import android.app.Application;

import java.util.List;
import java.util.Map;

public final class EventReporter {

    public static void initialize(Application application) {}

    /**
     * Every argument is ignored.
     */
    public static void sendEvent(String type, Map<String, String> payload, String projectId, String deploymentId, Map<String, String> customProperties, long devDrawerExposureCount,
                                 long duration, Map<String, List<String>> segmentMap, int userId, String passed, String uuid) {}
}
