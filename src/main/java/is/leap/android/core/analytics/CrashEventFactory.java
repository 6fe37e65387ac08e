/*
 * Builds crash-event JSON objects and recognises them later. Each event gets a fresh random UUID
 * as "id", so AnalyticsEventManager stores it under its own prefs key. The eventName "leap_crash"
 * is the tag that isCrashEvent checks, which is how sendSavedEvents routes stored crash events to
 * the exception endpoint instead of the batch.
 */
package is.leap.android.core.analytics;

import is.leap.android.core.data.DeviceInfo;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashEventFactory {
    public static final JSONObject createCrashEvent(String data, ProjectParam projectParam, String sessionId, String coreSdkVersion, DeviceInfo deviceInfo) {
        // Only coreSdkVersion is required; a null projectParam or deviceInfo just leaves those
        // fields out.
        Intrinsics.checkNotNullParameter(coreSdkVersion, "coreSdkVersion");
        JSONObject event = new JSONObject();
        // putOpt skips null values, so absent fields produce no key rather than JSON null. A
        // JSONException is swallowed, and the partly filled event is still returned.
        try {
            event.putOpt("id", StringUtils.getRandomUUID());
            event.putOpt("sessionId", sessionId);
            event.putOpt("timestamp", AppUtils.formatIsoDate((Date) null));
            event.putOpt("projectId", projectParam == null ? null : projectParam.projectId);
            event.putOpt("deploymentId", projectParam == null ? null : projectParam.deploymentId);
            event.putOpt("deploymentVersion", projectParam == null ? null : projectParam.deploymentVersion);
            event.putOpt("deploymentName", projectParam == null ? null : projectParam.deploymentName);
            event.putOpt("eventName", "leap_crash");
            event.putOpt("leapCoreSdkVersion", coreSdkVersion);
            event.putOpt("osVersion", deviceInfo == null ? null : deviceInfo.osVersion);
            event.putOpt("manufacturer", deviceInfo == null ? null : deviceInfo.manufacturer);
            event.putOpt("product", deviceInfo == null ? null : deviceInfo.product);
            event.putOpt("data", data);
        } catch (JSONException unused) {
        }
        return event;
    }

    /**
     * A null event, or one with no "eventName", gives false, because optString defaults to "",
     * which does not equal "leap_crash".
     */
    public static final boolean isCrashEvent(JSONObject event) {
        if (event == null) {
            return false;
        }
        return Intrinsics.areEqual("leap_crash", event.optString("eventName", ""));
    }
}
