/*
 * Builds the JSON payload for a creator exception report: ExceptionReport.instance.toJson wraps
 * the given data in a new ReportPayload, whose constructor gathers a request UUID, session token,
 * UTC timestamp, app settings, API key and device details at that moment, and ReportPayload.toJson
 * writes them under fixed keys. Each call therefore gets a fresh id and time.
 */
package is.leap.android.creator.model.exception;

import android.os.Build;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.h.AndroidUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExceptionReport {

    /**
     * Sole instance; the private constructor blocks others, and ReportPayload uses it to reach
     * createTimestamp.
     */
    public static final ExceptionReport instance = new ExceptionReport();

    public final JSONObject toJson(String data) {
        return new ReportPayload(data).toJson();
    }

    private final String createTimestamp() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
        // quoted Z is literal text that is right only because the zone is set to UTC next,
        // precision stops at seconds, and the English locale keeps digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = dateFormat.format(new Date());
        Intrinsics.checkNotNullExpressionValue(format, "sdf.format(Date())");
        return format;
    }

    private ExceptionReport() {
    }

    public static final class ReportPayload {

        private final String appVersion;

        private final String appVersionCode;

        private final String apiKey;

        private final String data;

        private final String exceptionType;

        private final String formFactor;

        private final String manufacturer;

        private final String osVersion;

        private final String packageName;

        private final String product;

        private final String requestId;

        private final String sdkVersion;

        private final String sessionId;

        private final String timestamp;

        public ReportPayload(String data) {
            this.data = data;
            String uuid = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(uuid, "randomUUID().toString()");
            requestId = uuid;
            // Values are read once here, so later changes to the settings do not alter a payload
            // already built.
            sessionId = CreatorSettings.sessionToken;
            timestamp = ExceptionReport.instance.createTimestamp();
            sdkVersion = "1.11.4";
            CreatorSettings creatorSettings = CreatorSettings.INSTANCE;
            packageName = creatorSettings.getPackageName();
            appVersion = CreatorSettings.appVersionName;
            appVersionCode = creatorSettings.getVersionCode();
            // The value returned by CreatorSdk.getUserId is stored and sent under the key apiKey.
            String apiKeyValue = CreatorSdk.getUserId();
            Intrinsics.checkNotNullExpressionValue(apiKeyValue, "getAPIKey()");
            apiKey = apiKeyValue;
            // The API level as text, so level 30 becomes "30" rather than a release name.
            osVersion = String.valueOf(Build.VERSION.SDK_INT);
            String manufacturerName = Build.MANUFACTURER;
            Intrinsics.checkNotNullExpressionValue(manufacturerName, "MANUFACTURER");
            manufacturer = manufacturerName;
            String productName = Build.PRODUCT;
            Intrinsics.checkNotNullExpressionValue(productName, "PRODUCT");
            product = productName;
            String deviceType = AndroidUtils.getDeviceType(CreatorSdk.getCurrentActivity());
            Intrinsics.checkNotNullExpressionValue(deviceType, "getDeviceType(LeapCreatorInternal.getCurrentActivity())");
            formFactor = deviceType;
            exceptionType = "CREATOR";
        }

        /**
         * JSONObject.put removes keys whose value is null, so a null data, session token or other
         * field is simply absent. A JSONException is caught and the object keeps whatever was put
         * before it.
         */
        public final JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", requestId);
                json.put("sessionId", sessionId);
                json.put("timestamp", timestamp);
                json.put("leapCreatorSdkVersion", sdkVersion);
                json.put("packageName", packageName);
                json.put("appVersion", appVersion);
                json.put("appVersionCode", appVersionCode);
                json.put("apiKey", apiKey);
                json.put("osVersion", osVersion);
                json.put("manufacturer", manufacturer);
                json.put("product", product);
                json.put("formFactor", formFactor);
                json.put("exceptionType", exceptionType);
                json.put("data", data);
            } catch (JSONException e) {
            }
            return json;
        }
    }
}
