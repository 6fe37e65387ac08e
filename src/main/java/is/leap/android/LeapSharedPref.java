/*
 * Stores SDK state in several private Android SharedPreferences stores, reached through one lazily
 * created singleton. The stores hold app data (API key, UID, configurations, response headers),
 * user properties and session metrics, analytics, survey analytics, self-hosted path maps, the
 * user profile and dev-mode settings. init must run before getInstance; it opens every store and
 * creates one long-lived editor for each writable store, and every save, remove and clear method
 * reuses that editor and commits with apply. Readers fall back to a default when a value is
 * missing or has another type, and JSON values are stored as text and parsed back, giving null
 * when absent or malformed.
 */
package is.leap.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class LeapSharedPref {
    /**
     * Static like surveyPrefs and selfHostingPrefs, and assigned only in the constructor, so these
     * fields stay null, and the static getters return null, until init has run.
     */
    private static SharedPreferences analyticsPrefs;
    private static LeapSharedPref instance;
    private static SharedPreferences selfHostingPrefs;
    private static SharedPreferences surveyPrefs;
    /**
     * Each editor is created once and shared by every writer of its store; apply commits all
     * changes pending on that editor, including ones another method queued without calling apply.
     */
    private final SharedPreferences.Editor appEditor;
    private final SharedPreferences.Editor analyticsEditor;
    private final SharedPreferences.Editor surveyEditor;
    private final SharedPreferences appPrefs;
    private final SharedPreferences.Editor selfHostingEditor;
    private final SharedPreferences userProfilePrefs;
    private final SharedPreferences propertyPrefs;
    private final SharedPreferences.Editor propertyEditor;
    /**
     * No editor exists for the dev-mode store or for userProfilePrefs; this class only reads them
     * or hands them out.
     */
    private final SharedPreferences devModePrefs;

    /**
     * SharedPreferences throws ClassCastException when the key holds another type; any exception
     * yields defaultValue, so an int key that was written as a long reads back as defaultValue.
     * The other read helpers use the same fallback.
     */
    private int readInt(SharedPreferences prefs, String key, int defaultValue) {
        int value;
        try {
            value = prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    public static SharedPreferences getAnalyticsSharedPref() {
        return analyticsPrefs;
    }

    public static SharedPreferences getSurveyAnalyticsSharedPref() {
        return surveyPrefs;
    }

    /**
     * Retrieves the instance of the LeapSharedPref class. Make sure to call init at-least once.
     *
     * @return The instance of the LeapSharedPref class.
     */
    public static synchronized LeapSharedPref getInstance() {
        // Fails fast rather than returning null, so a call made before init shows up at once.
        if (instance == null) {
            throw new RuntimeException("Make sure to call init at-least once.");
        }

        return instance;
    }

    public static synchronized void init(Context context) {
        // Only the first call builds the instance; later calls, even with another Context, keep
        // the stores opened the first time.
        if (instance == null) {
            instance = new LeapSharedPref(context);
        }
    }

    /**
     * edit() returns a new editor on each call; it is called once in the constructor, so appEditor
     * is the single shared editor for appPrefs.
     */
    private SharedPreferences.Editor getAppEditor() {
        return this.appPrefs.edit();
    }

    public float readFloat(SharedPreferences prefs, String key, float defaultValue) {
        float value;
        try {
            value = prefs.getFloat(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    public long readLong(SharedPreferences prefs, String key, long defaultValue) {
        long value;
        try {
            value = prefs.getLong(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    private String readString(SharedPreferences preferences, String key, String defaultValue) {
        String value;

        try {
            value = preferences.getString(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Each save overload queues one change and calls apply, which updates the in-memory values at
     * once and writes to disk in the background.
     */
    public void save(SharedPreferences.Editor editor, String key, float value) {
        editor.putFloat(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, String key, long value) {
        editor.putLong(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, String key, String value) {
        editor.putString(key, value).apply();
    }

    public void save(SharedPreferences.Editor editor, String key, Set<String> value) {
        editor.putStringSet(key, value).apply();
    }

    private void saveBoolean(SharedPreferences.Editor editor, String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    private void saveInt(SharedPreferences.Editor editor, String key, int value) {
        editor.putInt(key, value).apply();
    }

    public void remove(SharedPreferences.Editor editor, String key) {
        editor.remove(key).apply();
    }

    /**
     * Opens seven stores by file name; changing a name points at a new, empty store and leaves
     * existing data behind. Editors are created only after every store field is set, because each
     * editor getter reads its store field.
     */
    private LeapSharedPref(Context context) {
        this.appPrefs = context.getSharedPreferences("leap_shared_pref", Context.MODE_PRIVATE);
        this.userProfilePrefs = context.getSharedPreferences("leap_user_profile_shared_pref", Context.MODE_PRIVATE);
        analyticsPrefs = context.getSharedPreferences("leap_analytics_shared_pref", Context.MODE_PRIVATE);
        surveyPrefs = context.getSharedPreferences("survey_analytics_shared_pref", Context.MODE_PRIVATE);
        selfHostingPrefs = context.getSharedPreferences("leap_self_hosting_segment_shared_pref", Context.MODE_PRIVATE);

        propertyPrefs = context.getSharedPreferences("leap_property_shared_pref", Context.MODE_PRIVATE);
        devModePrefs = context.getSharedPreferences("leap_dev_mode_shared_pref", Context.MODE_PRIVATE);

        this.appEditor = getAppEditor();
        this.propertyEditor = getPropertyEditor();
        analyticsEditor = getAnalyticsEditor();
        surveyEditor = getSurveyEditor();
        selfHostingEditor = getSelfHostingEditor();
    }

    private SharedPreferences.Editor getSelfHostingEditor() {
        return selfHostingPrefs.edit();
    }

    private SharedPreferences.Editor getSurveyEditor() {
        return surveyPrefs.edit();
    }

    /**
     * Returns null both for a missing key and for text that is not a JSON object, so callers
     * cannot tell the two cases apart.
     */
    private JSONObject parseJson(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }

        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Writes the object's JSON text as a plain string, which parseJson turns back into an object.
     */
    private void saveJson(SharedPreferences.Editor editor, String key, JSONObject json) {
        save(editor, key, !(json instanceof JSONObject)
                ? json.toString() : JSONObjectInstrumentation.toString(json));
    }

    public void clear(SharedPreferences.Editor editor) {
        editor.clear().apply();
    }

    /**
     * Empties the app, analytics, property and survey stores; the self-hosting, user-profile and
     * dev-mode stores keep their contents.
     */
    public void clearAll() {
        clear(this.appEditor);
        clear(this.analyticsEditor);
        clear(this.propertyEditor);
        clear(this.surveyEditor);
    }

    public void clearConfigResponseHeaders() {
        remove(appEditor, "config_response_headers");
    }

    public void clearCustomProperties() {
        LeapLogger.init("Clearing custom properties from prefs");
        remove(propertyEditor, "leap_custom_user_properties");
    }

    public void clearDefaultProperties() {
        // Clears the entire property store, so custom properties, device language, session count
        // and session timings all go, not just defaults.
        LeapLogger.init("Clearing propertySharedPref");
        clear(propertyEditor);
    }

    public void clearLeapConfig() {
        appEditor.remove("leap_configuration").apply();
    }

    public void clearLeapID() {
        LeapLogger.init("Clearing Leap UID from prefs: " + LeapCoreCache.leapUid);
        // This removal is only queued; the apply on the next line commits it too, because both
        // removals go through the same appEditor.
        appEditor.remove("leap_id");
        appEditor.remove("uniqueIdSetByClient").apply();
    }

    public void clearLeapSharedPref() {
        clear(appEditor);
    }

    public void clearProjectConfigResponseHeaders(String projectId) {
        remove(appEditor, "project_cf_res_headers_" + projectId);
    }

    public void clearProjectIdConfig(String projectId) {
        // The key has no separator, so projectId "p1" gives "leap_configurationp1"; the same key
        // is built when saving and reading.
        appEditor.remove("leap_configuration" + projectId).apply();
    }

    public SharedPreferences.Editor getAnalyticsEditor() {
        return analyticsPrefs.edit();
    }

    public String getClientAppLocale() {
        return readString(appPrefs, "client_app_locale", null);
    }

    /**
     * Parses the JSON object text written by saveDownloadedConfigPathMap; for example, {"a":"/x"}
     * becomes a map from a to /x. Null when nothing was saved or the text does not parse.
     */
    public Map<String, String> getConfigPathMap() {
        Map<String, String> configPathMap;
        String downloadedConfigPathListStr = readString(selfHostingPrefs, "downloaded_segment_path_list", null);

        if (downloadedConfigPathListStr == null) {
            configPathMap = null;
        } else {
            try {
                configPathMap = JsonUtils.toStringMap(new JSONObject(downloadedConfigPathListStr));
            } catch (JSONException e) {
                configPathMap = null;
            }
        }

        return configPathMap;
    }

    public JSONObject getConfigResponseHeaders() {
        return parseJson(readString(appPrefs, "config_response_headers", null));
    }

    /**
     * Same null-on-missing or null-on-malformed result as parseJson, with the key built from the
     * prefix plus the given key.
     */
    public JSONObject getDeploymentProjectParam(String key) {
        String paramStr = readString(appPrefs, "dep_id_proj_param_" + key, null);

        if (paramStr == null) {
            return null;
        }

        try {
            return new JSONObject(paramStr);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getDevModeApiKey() {
        return readString(devModePrefs, "dev_mode_leap_api_key", null);
    }

    public String getDevModeBaseUrl() {
        return readString(devModePrefs, "dev_mode_base_url", null);
    }

    public String getDevModeCustomProperties() {
        return readString(devModePrefs, "dev_mode_custom_properties", null);
    }

    public String getDeviceLanguage() {
        return readString(propertyPrefs, "deviceLanguage", null);
    }

    public String getDeviceLanguageCode() {
        return readString(propertyPrefs, "deviceLanguageCode", null);
    }

    /**
     * -1 means no value has been stored; the same applies to the other long readers of the
     * property store.
     */
    public long getFirstSessionTime() {
        return readLong(propertyPrefs, "timeElapsedSinceFirstSession", -1L);
    }

    public long getLastSessionOnPauseTime() {
        return readLong(propertyPrefs, "timeElapsedSinceLastSession", -1L);
    }

    public String getLeapApiKey() {
        return readString(appPrefs, "leap_api_key", null);
    }

    public JSONObject getLeapConfiguration() {
        return parseJson(readString(appPrefs, "leap_configuration", null));
    }

    public String getLeapCustomProperties() {
        return readString(propertyPrefs, "leap_custom_user_properties", null);
    }

    public JSONObject getLeapProjectConfiguration(String projectId) {
        return parseJson(readString(appPrefs, "leap_configuration" + projectId, null));
    }

    public String getLeapUID() {
        return readString(appPrefs, "leap_id", null);
    }

    public JSONObject getOfflineProjectConfigResponseHeaders() {
        return parseJson(readString(appPrefs, "offline_project_cf_res_headers", null));
    }

    /**
     * Parses the JSON array text written by saveOfflineSyncList; for example, ["u1","u2"] yields a
     * two-element list. Null when absent or when the text does not parse.
     */
    public List<String> getOfflineSyncList() {
        List<String> projectJsonLinks;
        String projectListStr = readString(appPrefs, "offline_sync_list", null);

        if (projectListStr == null) {
            projectJsonLinks = null;
        } else {
            try {
                projectJsonLinks = JsonUtils.toStringList(new JSONArray(projectListStr));
            } catch (JSONException e) {
                projectJsonLinks = null;
            }
        }

        return projectJsonLinks;
    }

    /**
     * Same as getConfigPathMap, but for the per-project path map written by
     * saveDownloadedProjectConfigPathMap.
     */
    public Map<String, String> getProjectConfigPathMap() {
        Map<String, String> projectConfigPathMap;
        String downloadedConfigPathListStr = readString(selfHostingPrefs, "downloaded_segment_project_path_list", null);

        if (downloadedConfigPathListStr == null) {
            projectConfigPathMap = null;
        } else {
            try {
                projectConfigPathMap = JsonUtils.toStringMap(new JSONObject(downloadedConfigPathListStr));
            } catch (JSONException e) {
                projectConfigPathMap = null;
            }
        }

        return projectConfigPathMap;
    }

    public JSONObject getProjectConfigResponseHeaders(String projectId) {
        return parseJson(readString(appPrefs, "project_cf_res_headers_" + projectId, null));
    }

    public String getSelfHostedBaseUrl() {
        return readString(appPrefs, "self_hosted_base_url", null);
    }

    /**
     * 0 when no count has been saved or the stored value has another type.
     */
    public int getSessionCount() {
        return readInt(propertyPrefs, "sessionCount", 0);
    }

    /**
     * Boxed return type, but never null, because the reader falls back to -1.
     */
    public Long getTotalTimeSpentOnApp() {
        return readLong(propertyPrefs, "totalTimeSpentOnAppInSession", -1L);
    }

    public SharedPreferences getUserProfileSharedPref() {
        return this.userProfilePrefs;
    }

    public boolean isDevModeEnabled() {
        return readBoolean(devModePrefs, "dev_mode_enabled", false);
    }

    public boolean isLogRecordingEnabled() {
        if (this.appPrefs == null) {
            return false;
        }

        return this.appPrefs.getBoolean("should_record_logs_in_db", false);
    }

    public boolean isUniqueIdSetByClient() {
        return readBoolean(appPrefs, "uniqueIdSetByClient", false);
    }

    /**
     * Removes the global configuration and its headers, then every key starting with one of three
     * prefixes. The leap_configuration prefix also matches each per-project configuration key, so
     * every stored configuration goes, while the API key, UID, offline sync list and deployment
     * parameters stay.
     */
    public void logout() {
        clearLeapConfig();
        clearConfigResponseHeaders();

        // Keys are taken from the snapshot read before the loop, and each matching key is removed
        // and applied on its own.
        for (String key : this.appPrefs.getAll().keySet()) {
            if (key.startsWith("leap_configuration")) {
                appEditor.remove(key).apply();
            }

            if (key.startsWith("project_cf_res_headers_")) {
                appEditor.remove(key).apply();
            }

            if (key.startsWith("offline_project_cf_res_headers")) {
                appEditor.remove(key).apply();
            }
        }
    }

    private boolean readBoolean(SharedPreferences prefs, String key, boolean defaultValue) {
        boolean value;
        try {
            value = prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Registers a callback to be invoked when a change happens to a preference.
     *
     * @param listener The callback that will be triggered.
     */
    public void registerSharedPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Only changes to appPrefs reach the listener, and a null listener is ignored. Android
        // holds registered listeners weakly, so the caller must keep a reference or notifications
        // may stop.
        if (listener == null || this.appPrefs == null) {
            return;
        }

        this.appPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    private void removeDeploymentProjectParam(String key) {
        remove(appEditor, "dep_id_proj_param_" + key);
    }

    /**
     * Each key is removed with its own apply; an empty list changes nothing.
     */
    public void removeDeploymentProjectParams(List<String> keys) {
        for (String key : keys) {
            this.removeDeploymentProjectParam(key);
        }
    }

    public void resetOfflineProjectList() {
        remove(appEditor, "offline_sync_list");
    }

    public void saveConfigResponseHeaders(JSONObject responseHeaders) {
        saveJson(appEditor, "config_response_headers", responseHeaders);
    }

    public void saveCustomProps(String customPropertiesStr) {
        save(propertyEditor, "leap_custom_user_properties", customPropertiesStr);
    }

    public void saveDeploymentProjectParam(String key, JSONObject jsonObject) {
        saveJson(appEditor, "dep_id_proj_param_" + key, jsonObject);
    }

    public void saveDeviceLanguage(String deviceLanguage) {
        save(propertyEditor, "deviceLanguage", deviceLanguage);
    }

    public void saveDeviceLanguageCode(String deviceLanguageCode) {
        save(propertyEditor, "deviceLanguageCode", deviceLanguageCode);
    }

    /**
     * Stored as JSON object text so that getConfigPathMap can parse it back into a string map.
     */
    public void saveDownloadedConfigPathMap(Map<String, String> segmentPathMap) {
        JSONObject jsonObject = new JSONObject(segmentPathMap);
        save(selfHostingEditor, "downloaded_segment_path_list", JSONObjectInstrumentation.toString(jsonObject));
    }

    /**
     * Same as saveDownloadedConfigPathMap but under the project key, which getProjectConfigPathMap
     * reads.
     */
    public void saveDownloadedProjectConfigPathMap(Map<String, String> segmentProjectPathMap) {
        JSONObject jsonObject = new JSONObject(segmentProjectPathMap);
        save(selfHostingEditor, "downloaded_segment_project_path_list", JSONObjectInstrumentation.toString(jsonObject));
    }

    public void saveFirstSessionTimeStamp(long timeStamp) {
        save(propertyEditor, "timeElapsedSinceFirstSession", timeStamp);
    }

    public void saveLastSessionOnPauseTime(long timeElapsedSinceLastSessionOnPause) {
        save(propertyEditor, "timeElapsedSinceLastSession", timeElapsedSinceLastSessionOnPause);
    }

    public void saveLeapConfiguration(String leapConfiguration) {
        save(appEditor, "leap_configuration", leapConfiguration);
    }

    /**
     * Uses the same separator-less key as getLeapProjectConfiguration, which logout's prefix match
     * also finds.
     */
    public void saveLeapProjectConfiguration(String projectId, String leapConfiguration) {
        save(appEditor, "leap_configuration" + projectId, leapConfiguration);
    }

    public void saveLeapUniqueID(String leapUid) {
        save(appEditor, "leap_id", leapUid);
    }

    public void saveOfflineProjectConfigResponseHeaders(JSONObject offlineProjectResponseHeaders) {
        saveJson(appEditor, "offline_project_cf_res_headers", offlineProjectResponseHeaders);
    }

    /**
     * The list is stored as JSON array text, which getOfflineSyncList turns back into a list.
     */
    public void saveOfflineSyncList(List<String> jsonLinks) {
        save(appEditor, "offline_sync_list", JSONArrayInstrumentation.toString(new JSONArray(jsonLinks)));
    }

    public void saveProjectConfigResponseHeaders(String projectId, JSONObject configResponseHeaders) {
        saveJson(appEditor, "project_cf_res_headers_" + projectId, configResponseHeaders);
    }

    public void saveSessionCount(int count) {
        saveInt(propertyEditor, "sessionCount", count);
    }

    public void saveTotalTimeSpentOnApp(long timeSpentOnApp) {
        save(propertyEditor, "totalTimeSpentOnAppInSession", timeSpentOnApp);
    }

    public void setAPIKey(String leapAPIkey) {
        save(appEditor, "leap_api_key", leapAPIkey);
    }

    public void setClientAppLocale(String clientAppLocale) {
        save(appEditor, "client_app_locale", clientAppLocale);
    }

    public void setSelfHostedBaseUrl(String baseUrl) {
        save(appEditor, "self_hosted_base_url", baseUrl);
    }

    /**
     * Only ever sets true; clearLeapID is what removes the flag again.
     */
    public void setUniqueIdByClient() {
        saveBoolean(appEditor, "uniqueIdSetByClient", true);
    }

    private SharedPreferences.Editor getPropertyEditor() {
        return this.propertyPrefs.edit();
    }

    /**
     * Unregisters the callback you registered with registerSharedPrefChangeListener.
     *
     * @param listener The callback that you registered.
     */
    public void unRegisterSharedPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Mirrors registerSharedPrefChangeListener: null is ignored, and only listeners on
        // appPrefs are affected.
        if (listener == null || this.appPrefs == null) {
            return;
        }
        this.appPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
