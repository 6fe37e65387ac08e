/*
 * Reads and writes the SDK's stored state in three SharedPreferences files. A core file holds
 * configuration, the Leap id, the locale and a logging flag. A user-profile file holds counters
 * keyed by id, the completion map and the frequency maps. A property file holds session and custom
 * user properties. Each file is opened lazily on first use. Project configurations are gathered
 * from every core key that starts with "leap_configuration" and are parsed on a private background
 * thread. The frequency helpers combine stored counters with JSON maps to answer a project's
 * termination frequency.
 */
package is.leap.android.creator.data;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.h.AndroidUtils;
import is.leap.android.creator.h.JsonUtilsKt;
import is.leap.android.creator.model.data.UserProperty;
import is.leap.android.creator.model.project.info.ProjectInfo;
import is.leap.android.creator.model.project.info.TerminationFrequency;
import is.leap.android.creator.utils.ProjectConfigParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class CoreDataStore {


    /**
     * Posts to a dedicated HandlerThread, so work sent here runs off the main thread in the order
     * it was posted.
     */
    private final Handler handler;
    private final Lazy userProfileSharedPref;
    private final Lazy coreSharedPref;
    private final Lazy propertySharedPref;


    public CoreDataStore(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The thread is started before getLooper is read, because HandlerThread.getLooper returns
        // null for a thread that was never started.
        HandlerThread handlerThread = new HandlerThread("LeapCoreDataThread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // Mode 0 is Context.MODE_PRIVATE. The lazy wrappers defer opening each file until its
        // getter is first called.
        this.coreSharedPref = LazyKt.lazy(() -> context.getSharedPreferences("leap_shared_pref", 0));
        this.userProfileSharedPref = LazyKt.lazy(() -> context.getSharedPreferences("leap_user_profile_shared_pref", 0));
        this.propertySharedPref = LazyKt.lazy(() -> context.getSharedPreferences("leap_property_shared_pref", 0));
    }

    private String getCoreString(final String key) {
        return getCoreSharedPref().getString(key, null);
    }

    public String getClientAppLocale() {
        return this.getCoreString("client_app_locale");
    }

    private String getPropertyString(final String str) {
        return getPropertySharedPref().getString(str, null);
    }

    private long getPropertyLong(final String key) {
        // Absent keys read as -1, and the callers below pass that value on unchanged.
        return getPropertySharedPref().getLong(key, -1L);
    }

    public List<UserProperty> getSessionProperties() {
        final List<UserProperty> userProperties = new ArrayList<>();
        // A missing first-session time stays -1, so the elapsed value becomes the current time
        // plus 1 ms instead of a real duration.
        final long firstSessionTime = getPropertyLong("timeElapsedSinceFirstSession");
        final String formattedFirstSessionTime = ProjectConfigParser.formatDuration(System.currentTimeMillis() - firstSessionTime);
        userProperties.add(new UserProperty("timeElapsedSinceFirstSession", "Long", formattedFirstSessionTime, null, 8, null));
        final long lastSessionTime = getPropertyLong("timeElapsedSinceLastSession");
        final String formattedLastSessionTime = ProjectConfigParser.formatDuration(System.currentTimeMillis() - lastSessionTime);
        userProperties.add(new UserProperty("timeElapsedSinceLastSession", "Long", formattedLastSessionTime, null, 8, null));
        // String.valueOf on a missing value yields the text "null", not a null reference.
        final String deviceLanguage = String.valueOf(getPropertyString("deviceLanguage"));
        userProperties.add(new UserProperty("deviceLanguage", "String", deviceLanguage, null, 8, null));
        final String deviceLanguageCode = String.valueOf(getPropertyString("deviceLanguageCode"));
        userProperties.add(new UserProperty("deviceLanguageCode", "String", deviceLanguageCode, null, 8, null));
        // A missing count comes through as "-1".
        final String sessionCount = String.valueOf(getPropertyInt("sessionCount"));
        userProperties.add(new UserProperty("sessionCount", "Int", sessionCount, null, 8, null));
        final long totalTimeSpentOnApp = getPropertyLong("totalTimeSpentOnAppInSession");
        // The stored total is multiplied by 1000 before formatting. A stored 90 therefore reaches
        // formatDuration as 90000, the same scale as the millisecond differences above.
        final String formattedTotalTimeSpentOnApp = ProjectConfigParser.formatDuration(totalTimeSpentOnApp * 1000);
        userProperties.add(new UserProperty("totalTimeSpentOnAppInSession", "Long", formattedTotalTimeSpentOnApp, null, 8, null));
        final PackageInfo packageInfo = AndroidUtils.getPackageInfo(CreatorSdk.getInstance().getContext());
        // The install and update dates are added only when package info is available, so the list
        // has either six or eight entries.
        if (packageInfo != null) {
            final long firstInstallTime = packageInfo.firstInstallTime;
            final String firstInstallDate = AndroidUtils.toIsoTimestamp(new Date(firstInstallTime));
            Intrinsics.checkNotNullExpressionValue(firstInstallDate, "firstInstallDate");
            userProperties.add(new UserProperty("firstInstall", "Date", firstInstallDate, null, 8, null));
            final long lastInstallTime = packageInfo.lastUpdateTime;
            final String lastInstallDate = AndroidUtils.toIsoTimestamp(new Date(lastInstallTime));
            Intrinsics.checkNotNullExpressionValue(lastInstallDate, "lastUpdateDate");
            userProperties.add(new UserProperty("lastUpdate", "Date", lastInstallDate, null, 8, null));
        }
        return userProperties;
    }

    private SharedPreferences getCoreSharedPref() {
        return (SharedPreferences) coreSharedPref.getValue();
    }

    private int getPropertyInt(final String str) {
        return getPropertySharedPref().getInt(str, -1);
    }

    private SharedPreferences getPropertySharedPref() {
        return (SharedPreferences) propertySharedPref.getValue();
    }

    private int getCoreInt(final String str) {
        return getUserProfileSharedPref().getInt(str, -1);
    }

    private SharedPreferences getUserProfileSharedPref() {
        return (SharedPreferences) userProfileSharedPref.getValue();
    }

    private String getUserProfileString(final String str) {
        return getUserProfileSharedPref().getString(str, null);
    }

    public boolean isDeploymentDisabled(String id) {
        Intrinsics.checkNotNullParameter(id, "deploymentId");
        // Reads the set from the user-profile file. A missing set counts as not disabled.
        Set<String> set = getStringSet2("perm_disabled_project_list");
        return set == null ? false : set.contains(id);
    }

    private Set<String> getStringSet2(String key) {
        return getUserProfileSharedPref().getStringSet(key, null);
    }

    public List<UserProperty> getCustomUserProperties() {
        List<UserProperty> propertiesList;
        String jsonString = this.getPropertyString("leap_custom_user_properties");
        // A missing JSON string and a malformed one both give an empty list, so callers never
        // receive null.
        if (jsonString == null) {
            return new ArrayList<UserProperty>();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            propertiesList = ProjectConfigParser.parseKeyValueEntries(jsonObject);
        } catch (JSONException e) {
            propertiesList = new ArrayList<UserProperty>();
        }
        return propertiesList;
    }

    public String getLeapId() {
        return this.getCoreString("leap_id");
    }

    public boolean shouldRecordLogsInDb() {
        return getCoreBoolean("should_record_logs_in_db");
    }

    public void setShouldRecordLogsInDb(boolean shouldRecord) {
        putCoreBoolean("should_record_logs_in_db", shouldRecord);
    }

    private boolean getCoreBoolean(final String str) {
        return getCoreSharedPref().getBoolean(str, false);
    }

    private void putCoreBoolean(final String key, final boolean value) {
        getCoreSharedPref().edit().putBoolean(key, value).apply();
    }

    private ArrayList<String> getAllConfigs() {
        final ArrayList<String> list = new ArrayList<String>();
        if (getCoreSharedPref().getAll() == null) {
            return list;
        }
        Map<String, ?> sharedPrefMap = getCoreSharedPref().getAll();
        Intrinsics.checkNotNullExpressionValue(sharedPrefMap, "coreSharedPref.all");
        for (Map.Entry<String, ?> entry : sharedPrefMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Intrinsics.checkNotNullExpressionValue(key, "key");
            // Keys that do not start with "leap_configuration", null values and non-string values
            // are skipped. Each parsed list is appended, so configurations from several keys are
            // merged in the map's iteration order.
            if (StringsKt.startsWith(key, "leap_configuration", false) && value != null && value instanceof String) {
                Collection<String> configData = ProjectConfigParser.parseDataList((String) value);
                if (!configData.isEmpty()) {
                    list.addAll(configData);
                }
            }
        }
        return list;
    }

    /**
     * Null frequency or id means not reached. Otherwise the frequency is mapped to a stored JSON
     * map keyed by id.
     */
    public boolean isFrequencyReached(String str, Integer num, Set<String> set) {
        String jsonString;
        if (num == null || str == null) {
            return false;
        }
        // This one frequency is answered from project completion instead of from a stored map.
        if (Intrinsics.areEqual(str, "EVERY_SESSION_UNTIL_ALL_FLOWS_ARE_COMPLETED")) {
            return isProjectCompleted(set);
        }
        // Example: frequency "PLAY_ONCE" with id 12 reads the "flow_discovered" entry and returns
        // the flag stored for 12.
        jsonString = getUserProfileString(mapFrequencyKey(str));
        if (jsonString == null) {
            return false;
        }
        JSONObject jsonObject = JsonUtilsKt.toJsonObject(jsonString);
        // A null result from toJsonObject counts as not reached.
        if (jsonObject == null) {
            return false;
        }
        return JsonUtilsKt.toSparseBooleanArraySafe(jsonObject).get(num);
    }

    private String mapFrequencyKey(String str) {
        // Cases are matched on str.hashCode() and then confirmed with equals. Any other string,
        // including one that shares a hash, is returned unchanged as the key.
        switch (str.hashCode()) {
            default:
                return str;
            case 938486956:
                return str.equals("PLAY_ONCE") ? "flow_discovered" : str;
            case 1243027387:
                return str.equals("EVERY_SESSION_UNTIL_DISMISSED") ? "discovery_dismiss_by_user" : str;
            case 1527687004:
                return str.equals("EVERY_SESSION_UNTIL_FLOW_COMPLETE") ? "flow_completed" : str;
        }
    }

    private boolean isProjectCompleted(Set<String> set) {
        // With no ids to check, the project is treated as not completed.
        if (set == null || set.isEmpty()) {
            return false;
        }
        String projectCompleted = this.getUserProfileString("project_completed");
        if (projectCompleted == null || projectCompleted.length() == 0) {
            return false;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(projectCompleted);
        } catch (JSONException e) {
            // malformed stored data is passed on to the caller unchecked
            throw sneakyThrow(e);
        }
        try {
            // The stored map is parsed into id-to-boolean entries and checked against the ids in
            // the set. A parse error at this step gives false.
            return ProjectConfigParser.areAllProjectsEnabled(set, ProjectConfigParser.parseBooleanMap(jsonObject));
        } catch (JSONException e) {
            return false;
        }
    }

    private int getDismissedByUserCount(Integer num) {
        // Counter keys are a prefix followed by the id, so id 7 gives "n_dismissed_by_user_7".
        // Like every getCoreInt read, these come from the user-profile file and default to -1.
        return getCoreInt(Intrinsics.stringPlus("n_dismissed_by_user_", num));
    }

    private int getDismissByUserAssistFrequency(Integer id) {
        return getCoreInt(Intrinsics.stringPlus("n_dismiss_by_user_assist_frequency_", id));
    }

    private int getDiscoveryPerAppFrequency(Integer id) {
        return getCoreInt(Intrinsics.stringPlus("discovery_per_app_frequency_", id));
    }

    public void fetchProjects(Function1<? super List<ProjectInfo>, Unit> onProjectFetched) {
        Intrinsics.checkNotNullParameter(onProjectFetched, "onProjectFetched");
        // Configs are read and parsed on the background thread, and the callback is invoked on
        // that same thread, not on the main thread.
        handler.post(() -> onProjectFetched.invoke(ProjectConfigParser.parseProjectConfigs(getAllConfigs())));
    }

    private int getSessionFrequency(Integer id) {
        return getCoreInt(Intrinsics.stringPlus("n_session_frequency_", id));
    }

    private int getSessionAssistFrequency(Integer id) {
        return getCoreInt(Intrinsics.stringPlus("n_session_assist_frequency_", id));
    }

    /*
     * Asks the given termination frequency for its value, based on the stored session and dismissal counters
     * */
    public String buildFlowPayload(boolean isAssist, Integer id, Set<String> set, TerminationFrequency frequency) {
        String result = null;
        int sessionFrequency;
        int dismissedByUserCount;
        Integer dismissedByUserSessionCount = null;
        Boolean projectCompleted;
        // Assist projects use their own session and dismissal counters and pass null for both the
        // per-app count and completion. Other projects also supply the discovery-per-app counter
        // and project completion.
        if (isAssist) {
            sessionFrequency = getSessionAssistFrequency(id);
            projectCompleted = null;
            dismissedByUserCount = getDismissByUserAssistFrequency(id);
        } else {
            sessionFrequency = getSessionFrequency(id);
            dismissedByUserCount = getDismissedByUserCount(id);
            dismissedByUserSessionCount = getDiscoveryPerAppFrequency(id);
            projectCompleted = isProjectCompleted(set);
        }

        // With no frequency, the counters are still read but the result stays null.
        if (frequency != null) {
            result = frequency.getValueFor(sessionFrequency, dismissedByUserCount, dismissedByUserSessionCount, projectCompleted);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
