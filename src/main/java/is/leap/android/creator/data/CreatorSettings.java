/*
 * Holds process-wide creator state in static fields. This covers app package info, session data,
 * pause and dev-mode flags, the base URL, a weakly held WebView and screen items, with instance
 * accessors reached through INSTANCE. loadAppInfo first fills package fields from the Application
 * and then reads the test-build, dev-mode and base URL values from PrefsStore, so PrefsStore.init
 * must have run before it. The dev-mode flag and custom user properties are mirrored into
 * PrefsStore. The properties are stored there as one JSON string that new entries are merged into.
 */
package is.leap.android.creator.data;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.h.AndroidUtils;
import is.leap.android.creator.h.JsonMaps;
import is.leap.android.creator.h.JsonUtilsKt;
import is.leap.android.creator.model.data.UserProperty;
import is.leap.android.creator.model.data.ValidationEndPoint;
import is.leap.android.creator.model.config.ClassNameConfig;
import is.leap.android.creator.model.config.ClassNameFilter;
import is.leap.android.creator.model.config.OpacityConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * All state is static, so INSTANCE's accessors and direct static access share the same values, and
 * the private constructor leaves INSTANCE as the only instance.
 */
public final class CreatorSettings {

    public static final CreatorSettings INSTANCE = new CreatorSettings();

    public static float webViewScale;
    public static String customBaseUrl;
    // The documentation links of the creator config, for the scanner's help.
    public static String previewDeviceDocLink;
    public static String generateQrHelpLink;
    public static String connectSampleAppDocLink;
    public static int screenHeight;
    public static int screenWidth;

    /**
     * Null means no session. hasSession and getSessionId read it, and setSessionInfo replaces it.
     */
    private static OpacityConfig sessionInfo;
    public static int buildNumber;
    public static String sessionToken;
    public static String appVersionName;
    public static ClassNameConfig appConfig;
    public static ClassNameFilter sessionSettings;
    public static boolean sdkEnabled = true;

    private static String sessionLabel;
    private static String uniqueId;

    private static String packageName;
    private static String versionCode;
    /**
     * Stays at this default until loadAppInfo finds a non-empty dev-mode URL or setBaseUrl
     * replaces it. Request paths are appended to it directly, so it must end with a slash.
     */
    private static String baseUrl = "https://service.example/";

    private static boolean testBuild;
    private static boolean paused;
    private static boolean devModeEnabled;

    private static boolean debuggable;
    /**
     * Held weakly so this static field does not by itself keep the WebView reachable.
     */
    private static WeakReference<WebView> webViewRef;
    private static ArrayList<ValidationEndPoint> screenItems = new ArrayList<>();

    /**
     * True only after loadAppInfo has set packageName and it begins with the sample prefix,
     * compared case-sensitively since ignoreCase is false.
     */
    public static boolean isSampleApp() {
        return packageName != null && StringsKt.startsWith(packageName, "is.leap.android.sample", false);
    }

    public static boolean hasSession() {
        return sessionInfo != null;
    }

    /**
     * Uses the session's opacityLimit field as the id, or returns -1 when setSessionInfo has not
     * been given a non-null value.
     */
    public static int getSessionId() {
        return hasSession()
                ? sessionInfo.opacityLimit
                : -1;
    }

    /**
     * True only when the app is not debuggable and not paused. debuggable is set by loadAppInfo
     * and paused by setPaused.
     */
    public static boolean isReady() {
        return !debuggable && !paused;
    }

    public static void setWebViewScale(float scale) {
        webViewScale = scale;
    }

    private static void applyWebViewScale(WebView webView) {
        setWebViewScale(webView.getScale());
    }

    /**
     * Passing the WebView that is already held does nothing. A different one replaces the old
     * reference, which is cleared first.
     */
    public static void attachWebView(WebView webView) {
        if (webView == null) return;

        if (webViewRef != null) {
            WebView previous = webViewRef.get();
            if (webView == previous) return;
            if (webViewRef != null) webViewRef.clear();
        }

        webViewRef = new WeakReference<>(webView);

        // The scale read is posted to the main looper, so it runs on the main thread even if
        // attachWebView is called from elsewhere. webViewScale changes only when that message
        // runs, not on return.
        new Handler(Looper.getMainLooper())
                .post(() -> applyWebViewScale(webView));
    }

    private CreatorSettings() {
    }

    /**
     * Each early return leaves the later fields unchanged: a null Application or PackageInfo skips
     * everything, and an absent or empty stored URL keeps the current baseUrl.
     * PrefsStore.Companion.getInstance throws instead of returning null when init was never
     * called, so the null check does not cover that case.
     */
    public static void loadAppInfo(Application application) {
        if (application == null) return;
        PackageInfo packageInfo = AndroidUtils.getPackageInfo(application);
        if (packageInfo == null) return;
        packageName = packageInfo.packageName;
        versionCode = String.valueOf(AndroidUtils.getVersionCode(packageInfo));
        appVersionName = packageInfo.versionName;
        debuggable = AndroidUtils.isDebuggable(application);

        PrefsStore store = PrefsStore.Companion.getInstance();
        if (store == null) return;
        ////test build
        testBuild = CreatorSdk.getInstance().getStorage().shouldRecordLogsInDb();
        ////dev mode
        devModeEnabled = store.isDevModeEnabled();
        String storedBaseUrl = store.getDevModeBaseUrl();
        if (storedBaseUrl == null || storedBaseUrl.isEmpty()) return;
        baseUrl = storedBaseUrl;
    }

    /**
     * These instance setters write the shared static fields, so every caller sees the last value
     * set through any path.
     */
    public void setUniqueId(String uniqueId) {
        CreatorSettings.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setSessionLabel(String sessionLabel) {
        CreatorSettings.sessionLabel = sessionLabel;
    }

    public String getSessionLabel() {
        return sessionLabel;
    }

    public void setSessionInfo(OpacityConfig sessionInfo) {
        CreatorSettings.sessionInfo = sessionInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPaused(boolean paused) {
        CreatorSettings.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isTestBuild() {
        return testBuild;
    }

    /**
     * Updates the in-memory flag and the storage's log-recording setting together, matching how
     * loadAppInfo derives testBuild from that same setting.
     */
    public void setTestBuild(boolean enabled) {
        INSTANCE.testBuild = enabled;
        CreatorSdk.getInstance().getStorage().setShouldRecordLogsInDb(enabled);
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setBaseUrl(String url) {
        INSTANCE.baseUrl = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setScreenItems(ArrayList<ValidationEndPoint> items) {
        screenItems = items;
    }

    public ArrayList<ValidationEndPoint> getScreenItems() {
        return screenItems;
    }

    //dev mode
    public boolean isDevModeEnabled() {
        return devModeEnabled;
    }

    /**
     * The in-memory flag changes even when no store is available. isDevModeEnabled reads the
     * field, while loadAppInfo reloads it from PrefsStore.
     */
    public void enableDevMode() {
        devModeEnabled = true;
        PrefsStore store = PrefsStore.Companion.getInstance();
        if (store == null) return;
        store.setDevModeEnabled(true);
    }

    public void disableDevMode() {
        devModeEnabled = false;
        PrefsStore store = PrefsStore.Companion.getInstance();
        if (store == null) return;
        store.setDevModeEnabled(false);
    }

    /**
     * Collects non-null properties with non-empty keys into a map, so a later duplicate key
     * overwrites an earlier one; for example, [a=1, a=2] saves a=2. Nothing is written when no
     * entry survives the filtering.
     */
    public void saveCustomProperties(List<UserProperty> list) {
        if (list == null || list.isEmpty()) return;
        Map<String, Object> map = new HashMap<>();

        for (UserProperty property : list) {
            if (property == null) continue;
            String key = property.getKey();
            String value = property.getValue();
            //Ignore empty key
            if (key.length() == 0) continue;
            map.put(key, value);
        }

        if (map.isEmpty()) return;
        persistCustomProperties(map);
    }

    /**
     * Rebuilds properties from the stored JSON. Every entry is typed "String", gets its value's
     * toString, and reuses the key as the last argument. Order follows HashMap iteration, not save
     * order. No stored string gives an empty list, and a JSONException returns whatever entries
     * were gathered before it.
     */
    public List<UserProperty> getCustomPropertyList() {
        List<UserProperty> propertyList = new ArrayList<>();
        JSONObject jsonObject = parseCustomProperties();
        if (jsonObject == null) return propertyList;
        try {
            HashMap<String, Object> map = JsonMaps.toMap(jsonObject);
            if (map.isEmpty()) return propertyList;

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();
                propertyList.add(new UserProperty(key, "String", value, key));
            }
        } catch (JSONException exception) {
            //ignored
        }
        return propertyList;
    }

    /**
     * Returns null when nothing is stored; otherwise returns the result of
     * JsonUtilsKt.toJsonObject on the stored string.
     */
    private JSONObject parseCustomProperties() {
        PrefsStore store = PrefsStore.Companion.getInstance();
        String str = store == null
                ? null
                : store.getDevModeCustomProperties();

        return str == null
                ? null
                : JsonUtilsKt.toJsonObject(str);
    }

    /**
     * Passes both the currently stored object and the new map to JsonMaps.mergeJson, so earlier
     * saved properties are included in what is written. The merged string is logged and then
     * stored, and a null merge result leaves storage as it was.
     */
    private void persistCustomProperties(Map<String, Object> map) {
        if (map == null || map.isEmpty()) return;
        String json = JsonMaps.mergeJson(parseCustomProperties(), map);
        if (json == null) return;
        Logger.logInit("Saving Custom Dev Prop: " + json);
        PrefsStore store = PrefsStore.Companion.getInstance();
        if (store == null) return;
        store.setDevModeCustomProperties(json);
    }
}
