package is.leap.android.core.networking;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.DeviceInfo;
import is.leap.android.core.data.FlowStartDispatcher;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.Config;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequestBuilder {

    protected String analyticsUrl(final String clientId) {
        return buildUrl("odin/api/v1/analytics", clientId);
    }

    /**
     * With both flags on, the router URL is returned as is, with no API path appended.
     */
    protected String configUrl(final String testUid) {
        final String routerBaseUrl = FlowStartDispatcher.userId;
        if (FlowStartDispatcher.sdkEnabled && FlowStartDispatcher.discoveryEnabled) {
            LeapLogger.core("Router Active: Config Url: " + routerBaseUrl);
            return routerBaseUrl;
        } else {
            return buildUrl("odin/api/v1/config/fetch", testUid);
        }
    }

    protected String exceptionUrl(final String clientId) {
        return buildUrl("odin/api/v1/exception", clientId);
    }

    protected String analyticsV2Url(String clientId) {
        return buildUrl("odin/api/v2/analytics", clientId);
    }

    /**
     * Precedence: router base URL, then a host derived from the text before a colon in the id,
     * then the cached base URL.
     */
    private String buildUrl(final String api, final String testUid) {
        if (FlowStartDispatcher.sdkEnabled && FlowStartDispatcher.logsEnabled) {
            final String routerBaseUrl = FlowStartDispatcher.apiKey;
            LeapLogger.core("Router Active : BaseUrl: " + routerBaseUrl + " :API: " + api);
            return routerBaseUrl + api;
        } else if (AppUtils.containsColon(testUid)) {
            return "https://api-" + AppUtils.getPrefixBeforeColon(testUid) + ".service.example/" + api;
        } else {
            return LeapCoreCache.baseUrl + api;
        }
    }

    protected String profileUrl(final String userIdentifier) {
        return buildUrl("odin/api/v1/profile", userIdentifier);
    }

    protected Map<String, String> baseHeaders(final String appKey, final String userIdentifier){
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-jiny-client-id", appKey);
        headers.put("x-leap-id", userIdentifier);
        return headers;
    }

    protected Map<String, String> getConfigResponseHeaders2() {
        JSONObject jsonObject = LeapSharedPref.getInstance().getConfigResponseHeaders();

        Map<String, String> headers = new HashMap<>();
        // On a parse failure the result is an empty map, never null.
        if (jsonObject != null) {
            try {
                headers = JsonUtils.toStringMap(jsonObject);
            } catch (JSONException ignored) {}
        }

        return headers;
    }

    /**
     * Returns an empty map when device info is not yet cached; empty values are skipped.
     */
    protected Map<String, String> getDeviceHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;

        if (deviceInfo == null) {
            return headers;
        }

        String key;
        String value;

        key = "x-device";
        value = deviceInfo.device;
        putIfNotEmpty(headers, key, value);

        key = "x-api-level";
        value = deviceInfo.osVersion;
        putIfNotEmpty(headers, key, value);

        return headers;
    }

    private Map<String, String> getCommonHeaders() {
        Map<String, String> commonHeaders = new HashMap<>();
        commonHeaders.put("Content-Type", "application/json");
        // The client-id header carries the session id here, unlike baseHeaders which uses the app
        // key.
        commonHeaders.put("x-jiny-client-id", LeapCoreInternal.getInstance().getSessionId());

        DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;
        if (deviceInfo != null) {
            String key;
            String value;

            key = "x-app-version-code";
            value = deviceInfo.versionCode;
            putIfNotEmpty(commonHeaders, key, value);

            key = "x-app-version-name";
            value = deviceInfo.versionName;
            putIfNotEmpty(commonHeaders, key, value);
        }

        commonHeaders.put("x-jiny-sdk-version-name", "1.11.4");

        String appToken = LeapCoreCache.appToken;
        if (appToken != null && !appToken.isEmpty()) {
            commonHeaders.put("x-pilot-config-version", appToken);
        }

        String leapUid = LeapCoreCache.leapUid;
        if (leapUid != null && !leapUid.isEmpty()) {
            commonHeaders.put("x-leap-id", leapUid);
        }

        String leapSessionId = LeapCoreCache.leapSessionId;
        if (leapSessionId != null && !leapSessionId.isEmpty()) {
            commonHeaders.put("x-session-id", leapSessionId);
        }

        return commonHeaders;
    }

    /**
     * Order decides which value wins: additional headers override device headers, and common
     * headers override both.
     */
    public Map<String, String> getHeaders(final Map<String, String> additionalHeaders) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-config-compressed", "true");

        Set<LeapLanguage> languageList = LeapCoreCache.languages;
        if (languageList != null && !languageList.isEmpty()) {
            // Only the first language in the set's iteration order is sent.
            LeapLanguage language = languageList.iterator().next();
            String key = language.locale;
            if (key != null && !key.isEmpty()) {
                headers.put("x-jiny-user-language", key);
            }
        }

        Map<String, String> deviceHeaders = getDeviceHeaders();
        // Without device info the device headers are left off; additional and common headers are
        // still sent.
        if (!deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
        }

        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }

        headers.putAll(getCommonHeaders());
        return headers;
    }

    protected Map<String, String> versionHeaders(final String appId, final String versionName) {
        Map<String, String> handshakeHeaders = new HashMap<>();
        handshakeHeaders.put("Content-Type", "application/json");
        handshakeHeaders.put("x-jiny-client-id", appId);
        handshakeHeaders.put("x-app-version-name", versionName);
        return handshakeHeaders;
    }

    /**
     * Utility method to put a key-value pair into the headers map only if the value is not null or empty.
     *
     * @param headers The headers map to which the key-value pair will be added.
     * @param key The key to be added to the headers map.
     * @param value The value to be associated with the key.
     */
    private static void putIfNotEmpty(Map<String, String> headers, String key, String value) {
        if (value != null && !value.isEmpty()) {
            headers.put(key, value);
        }
    }

    /**
     * Utility method to check if all files in the given map exist.
     *
     * @param idToFilePathMap a map containing IDs as keys and file paths as values
     * @return {@code true} if all files exist, {@code false} otherwise
     */
    private static boolean allFilesExist(Map<String, String> idToFilePathMap) {
        // A null or empty map counts as all present; a null path in an entry would throw.
        if (idToFilePathMap == null || idToFilePathMap.isEmpty()) {
            return true;
        }

        for (Map.Entry<String, String> entry : idToFilePathMap.entrySet()) {
            String filePath = entry.getValue();
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if all data files in the given configuration exist.
     *
     * @param config the configuration to check
     * @return {@code true} if all files in the configuration exist, {@code false} otherwise
     */
    protected static boolean allDataFilesExist(Config config) {
        // A missing config counts as files missing, so callers treat it as not ready.
        if (config == null) {
            return false;
        }
        return allSoundFilesExist(config.selectConfig());
    }

    /**
     * Checks if all files for the given app project exist.
     *
     * @param appProject the app project to check
     * @return {@code true} if all files exist, {@code false} otherwise
     */
    protected static boolean allSoundFilesExist(AppProject appProject) {
        if (appProject == null) {
            return false;
        }

        // Check if all mapped files exist
        Map<String, String> idToFilePathMap = LeapCoreCache.getViewMap(appProject.auiViews);
        if (!allFilesExist(idToFilePathMap)) {
            return false;
        }

        // Check if all sound files for locales exist
        Map<String, List<SoundInfo>> localeSounds = appProject.localeSounds;
        // Only reached once all mapped view files exist; no locale sounds means nothing more to
        // check.
        if (localeSounds == null || localeSounds.isEmpty()) {
            return true;
        }

        Set<String> locales = localeSounds.keySet();
        return allSoundFilesExistForKeys(locales, localeSounds);
    }

    /**
     * Checks if all sound info files in the given list exist.
     *
     * @param soundInfoList the list of sound info to check
     * @return {@code true} if all files exist, {@code false} otherwise
     */
    private static boolean allSoundInfoFilesExist(List<SoundInfo> soundInfoList) {
        if (soundInfoList == null || soundInfoList.isEmpty()) {
            return true;
        }

        for (SoundInfo soundInfo : soundInfoList) {
            // Null entries and entries without a path are skipped and do not count as missing.
            if (soundInfo == null) {
                continue;
            }

            String soundFilePath = soundInfo.filePath;
            if (soundFilePath == null || soundFilePath.isEmpty()) {
                continue;
            }

            File soundFile = new File(soundFilePath);
            if (!soundFile.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if all sound files for the provided locale codes exist in the map.
     *
     * @param localeCodes  the set of locale codes to check
     * @param localeSounds the map of locale codes to sound info lists
     * @return {@code true} if all sound files exist, {@code false} otherwise
     */
    private static boolean allSoundFilesExistForKeys(Set<String> localeCodes, Map<String, List<SoundInfo>> localeSounds) {
        for (String localeCode : localeCodes) {
            List<SoundInfo> soundInfoList = localeSounds.get(localeCode);
            if (!allSoundInfoFilesExist(soundInfoList)) {
                return false;
            }
        }

        return true;
    }
}
