/*
 * Carries app version and device details and renders them as the flat JSON object that Report
 * nests under wfxSdkMetadata. The two app version fields may be null and the other five may not;
 * equals, hashCode and toString cover all seven.
 */
package is.leap.android.creator.model.data;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class WfxSdkMetadata {

    /**
     * Boxed so it can hold null, unlike an int.
     */
    private final Integer appVersionCode;

    private final String appVersionName;

    private final String deviceName;

    private final String manufacturerName;

    private final String model;

    private final String osVersion;

    private final String sdkVersion;

    /**
     * The five adjacent String parameters follow the same order as the JSON keys; a swapped pair
     * would still compile, so callers must match positions.
     */
    public WfxSdkMetadata(Integer appVersionCode, String appVersionName, String deviceName, String manufacturerName, String osVersion, String sdkVersion, String model) {
        Intrinsics.checkNotNullParameter(deviceName, "deviceName");
        Intrinsics.checkNotNullParameter(manufacturerName, "manufacturerName");
        Intrinsics.checkNotNullParameter(osVersion, "osVersion");
        Intrinsics.checkNotNullParameter(sdkVersion, "sdkVersion");
        Intrinsics.checkNotNullParameter(model, "model");
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        this.deviceName = deviceName;
        this.manufacturerName = manufacturerName;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.model = model;
    }

    /**
     * Called from Report.toJson, which turns a JSONException from here into an unchecked throw.
     */
    public final JSONObject toJson() throws JSONException {
        // The chain puts seven keys, but a null appVersionCode or appVersionName removes its key
        // instead of writing JSON null, so the object holds five to seven keys.
        JSONObject json = new JSONObject().put("appVersionCode", appVersionCode).put("appVersionName", appVersionName).put("deviceName", deviceName).put("manufacturerName", manufacturerName).put("osVersion", osVersion).put("sdkVersion", sdkVersion).put("model", model);
        Intrinsics.checkNotNullExpressionValue(json, "JSONObject()\n            .put(\"appVersionCode\", appVersionCode)\n            .put(\"appVersionName\", appVersionName)\n            .put(\"deviceName\", deviceName)\n            .put(\"manufacturerName\", manufacturerName)\n            .put(\"osVersion\", osVersion)\n            .put(\"sdkVersion\", sdkVersion)\n            .put(\"model\", model)");
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WfxSdkMetadata)) {
            return false;
        }
        WfxSdkMetadata wfxSdkMetadata = (WfxSdkMetadata) obj;
        // Intrinsics.areEqual treats two nulls as equal, so metadata with both version fields null
        // can still match.
        return Intrinsics.areEqual(appVersionCode, wfxSdkMetadata.appVersionCode) && Intrinsics.areEqual(appVersionName, wfxSdkMetadata.appVersionName) && Intrinsics.areEqual(deviceName, wfxSdkMetadata.deviceName) && Intrinsics.areEqual(manufacturerName, wfxSdkMetadata.manufacturerName) && Intrinsics.areEqual(osVersion, wfxSdkMetadata.osVersion) && Intrinsics.areEqual(sdkVersion, wfxSdkMetadata.sdkVersion) && Intrinsics.areEqual(model, wfxSdkMetadata.model);
    }

    @Override
    public int hashCode() {
        // Null version fields contribute 0; the other five are dereferenced directly since the
        // constructor rejects null for them.
        Integer code = appVersionCode;
        int versionNameHash = 0;
        int hashCode = (code == null ? 0 : code.hashCode()) * 31;
        String versionName = appVersionName;
        if (versionName != null) {
            versionNameHash = versionName.hashCode();
        }
        return ((((((((((hashCode + versionNameHash) * 31) + deviceName.hashCode()) * 31) + manufacturerName.hashCode()) * 31) + osVersion.hashCode()) * 31) + sdkVersion.hashCode()) * 31) + model.hashCode();
    }

    @Override
    public String toString() {
        // Null fields print as the text null.
        return "WfxSdkMetadata(appVersionCode=" + appVersionCode + ", appVersionName=" + appVersionName + ", deviceName=" + deviceName + ", manufacturerName=" + manufacturerName + ", osVersion=" + osVersion + ", sdkVersion=" + sdkVersion + ", model=" + model + ')';
    }
}
