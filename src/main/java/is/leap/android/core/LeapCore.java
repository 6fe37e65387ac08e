/*
 * Static entry points that forward each call to one shared LeapCoreInternal instance held in a
 * static field. init must run first: until it creates that instance, every other method logs a
 * debug message and returns without effect, and the getters return null. Repeated init calls keep
 * the first instance and ignore any later Application argument.
 */
package is.leap.android.core;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;

import java.util.List;
import java.util.Map;

/**
 * This class is an interface to the LeapCoreInternal
 */

public class LeapCore {
    /**
     * Set only by init and never reset to null in this class; a null value means the core has not
     * been initialised.
     */
    private static LeapCoreInternal coreInternal;

    public static void start(String urlPattern) {

        if (isNotInitialised())  return;

        coreInternal.sendApiCall(urlPattern);
    }

    public static void start(String type, Map<String, Object> customProps, ProjectProps projectProps) {

        if (isNotInitialised()) return;

        coreInternal.dispatchCall(type, customProps, projectProps);
    }

    /**
     * Shared guard for every public method except init; logs under the tag Leap:Core: when init
     * has not yet run.
     */
    private static boolean isNotInitialised() {

        if (coreInternal == null) {

            Log.d("Leap:Core:", "LeapCore is not initialised");
            return true;
        }

        return false;
    }

    public static void disable() {

        if (isNotInitialised())  return;

        // stop is reached only while LeapCoreCache.isLeapEnabled is true; when that flag is false,
        // the call does nothing.
        if (LeapCoreCache.isLeapEnabled) coreInternal.stop();
    }

    public static void enableWeb(WebView webView) {

        if (isNotInitialised())  return;

        coreInternal.enableWeb2(webView);
    }

    public static void flush(Map<String, Object> customProps) {

        if (isNotInitialised())  return;

        coreInternal.flushCustomProperties(customProps);
    }

    public static String getAPIKey() {

        if (isNotInitialised())  return null;

        return coreInternal.getSessionId();
    }

    public static String getSelfHostedBaseUrl() {

        if (isNotInitialised()) return null;

        return coreInternal.getSelfHostedBaseUrl();
    }

    public static void init(Application application) {

        if (coreInternal == null) {
            coreInternal = new LeapCoreInternal(application);
        }
    }

    public static void logout() {

        if (isNotInitialised())  return;

        coreInternal.logout2();
    }

    public static void offlineSync(List<String> projects) {

        if (isNotInitialised())  return;

        coreInternal.syncOfflineProjects(projects);
    }

    public static void setAPIKey(String APIKey) {

        if (isNotInitialised())  return;

        coreInternal.trackEvent(APIKey);
    }

    public static void setAppLocale(String locale) {

        if (isNotInitialised())  return;

        coreInternal.setLanguage(locale);
    }

    public static void setSelfHostedBaseUrl(String selfHostedBaseUrl) {

        if (isNotInitialised())  return;

        coreInternal.setBaseUrl(selfHostedBaseUrl);
    }

    public static void setUniqueId(String uniqueId) {
        if (isNotInitialised())  return;

        coreInternal.setUserId(uniqueId);
        // fetchConfig runs right after the new user id is passed in, so the configuration request
        // follows the id change.
        coreInternal.fetchConfig();
    }

    public static void updateWebViewScale(float scale) {

        if (isNotInitialised())  return;

        coreInternal.postWebViewScale(scale);
    }

}
