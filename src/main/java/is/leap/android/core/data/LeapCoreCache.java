/*
 * Holds the SDK's runtime state in static fields: project configuration loaded from AppProject
 * objects, per-discovery frequency counters, completion and dismissal flags, language and locale
 * choices, session and time metrics, and the current WebView. A private singleton instance exists
 * only to carry the ConfigStore repository, so init must run before any method that reaches
 * instance.repository. initProjectData fills the configuration fields on the first load, and
 * addProjectData merges later loads into them; both then resolve resource URLs to local paths and
 * refresh download status. Counters and flags are written to the repository or LeapSharedPref as
 * they change, and the sync methods read them back. reset and resetStateAndConfigCache clear
 * memory only.
 */
package is.leap.android.core.data;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapElementActionCallbacks;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.contextdetection.webview.AnchorTouchHandler;
import is.leap.android.core.data.model.ActivityAnchor;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.CachedFile;
import is.leap.android.core.data.model.Dependency;
import is.leap.android.core.data.model.ElementSnapshot;
import is.leap.android.core.data.model.FlowPage;
import is.leap.android.core.data.model.GeneralSettings;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.IdParams;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlow;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.ViewGraph;
import is.leap.android.core.data.model.ViewRef;
import is.leap.android.core.data.model.g0.FilterOptions;
import is.leap.android.core.data.model.g0.DoNotFilterOptions;
import is.leap.android.core.data.model.g0.IconOptions;
import is.leap.android.core.data.model.g0.NoHideDescendantsFilter;
import is.leap.android.core.data.model.g0.OpaqueViewFilter;
import is.leap.android.core.data.repository.ConfigStore;
import is.leap.android.core.logging.LogFacade;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.DownloadStatusHelper;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapCoreCache
{

  /**
   * Flows for the loaded projects. initProjectData replaces this list and addProjectData appends
   * to it. getFlow and getFlowById search it linearly by flowId.
   */
  private static List<LeapFlow> flowItems = new ArrayList<>();
  /**
   * Set together with the two filters below by setCoreSettings. A non-null opaqueViewFilter is the
   * only test isConfigAvailable makes.
   */
  public static OpaqueViewFilter opaqueViewFilter;
  public static NoHideDescendantsFilter noHideDescendantsFilter;
  public static DoNotFilterOptions doNotFilterOptions;
  /**
   * Copied from appSettings by syncDefaultLanguage whenever app settings are present.
   */
  public static int viewAlphaIgnoreLimit;

  /**
   * Native anchors keyed by leap id. A load with non-null nativeIdentifiers replaces this map on
   * the first load and merges into it on later loads.
   */
  public static Map<String, ActivityAnchor> contextItems = new HashMap<>();

  /**
   * Context items grouped by their activity name.
   */
  public static Map<String, Map<String, ActivityAnchor>> contextItemsByType = new HashMap<>();

  /**
   * Web element snapshots taken from webIdentifiers, replaced on the first load and merged on
   * later loads in the same way as contextItems.
   */
  public static Map<String, ElementSnapshot> contextMetas = new HashMap<>();

  /** View references mapped with leap id */
  public static Map<String, ViewRef> viewWrappers = new HashMap<>();

  /**
   * Only cleared, by resetStateAndConfigCache, in this class.
   */
  public static ViewGraph discoveryState = null;

  /**
   * Discoveries in priority order. removeProjectCompletedOnce moves an entry to index 0, and
   * syncDiscoverySettings loads counters for each entry.
   */
  public static List<LeapFlowDiscovery> flowDiscoveries = new ArrayList<>();

  /**
   * Assists from the project data. initProjectData assigns it even when the incoming list is null,
   * and resetStateAndConfigCache sets it to null.
   */
  public static List<Assist> contextFlows;

  /**
   * Sounds taken from localeSounds. The first load replaces the map, or uses an empty map when
   * there are none, and later loads merge into it.
   */
  public static Map<String, List<SoundInfo>> soundsMap = new HashMap<>();

  /**
   * Fallback default locale. syncDefaultLanguage and resetStateAndConfigCache restore it before
   * app settings can override it.
   */
  public static String defaultLocale = "ang";

  public static Map<String, Map<String, Integer>> fileDownloadStatusMap = new HashMap<>();

  public static Map<String, Integer> contextAliasDownloadStatus = new HashMap<>();

  /**
   * Holds resource keys mapped to local file paths, despite its name. addCachedFiles fills it, and
   * getResolvedUrls removes every URL it collects from it.
   */
  public static Map<String, String> languageMap = new HashMap<>();

  /**
   * Insertion-ordered, so languages keep the order in which projects list them.
   * resetStateAndConfigCache sets it to null, and initProjectData recreates it.
   */
  public static Set<LeapLanguage> languages = new LinkedHashSet<>();

  /**
   * Taken from the project's webViews. It is replaced on the first load and appended on later
   * loads.
   */
  public static List<IdParams> triggers;

  /**
   * When the first load finds this null it fills it with GeneralSettings.defaults(), so
   * syncDefaultLanguage always sees settings after initProjectData.
   */
  public static GeneralSettings appSettings;

  /**
   * Shown-count and dismiss counters keyed by discovery id. The getters clamp negative values to
   * 0, because a reset persists -1 for an entry.
   */
  private static final SparseIntArray perAppCounts = new SparseIntArray();
  private static final SparseIntArray sessionCounts = new SparseIntArray();
  private static final SparseIntArray dismissCounts = new SparseIntArray();

  /**
   * Only cleared here. setFlowDiscovered writes to the repository, not to this array.
   */
  public static SparseBooleanArray flowDiscovered = new SparseBooleanArray();
  /**
   * These two arrays are replaced wholesale by repository snapshots in syncDismissedOnceStatus and
   * syncCompletedOnceStatus, and updated one key at a time by the setters.
   */
  private static SparseBooleanArray dismissedOnce = new SparseBooleanArray();
  private static SparseBooleanArray completedOnce = new SparseBooleanArray();

  /**
   * Maps a deployment id to whether that project was completed. syncProjectCompletionStatus loads
   * it from the repository and adds FALSE for any project it lacks.
   */
  public static Map<String, Boolean> projectCompletedMap = new HashMap<>();
  /**
   * Maps a deployment id to its key in projectParams. It is rebuilt in syncProjectCompletionStatus
   * and read by getProjectParam and disableFlowProjects.
   */
  public static Map<String, String> deploymentToProjectId = new HashMap<>();

  /**
   * Keyed by the discovery id rendered as a String, as collectResourceUrls looks it up with
   * String.valueOf(discovery.id).
   */
  public static Map<String, IconSetting> iconSettingMap = new HashMap<>();
  public static String sdkVersion = "1.11.4";

  /**
   * Null until the first syncDisabledProjectIds call, which loads it from repository.getKeys().
   * After that it is never reloaded, only shrunk or emptied.
   */
  private static Set<String> disabledProjectIds = null;

  public static boolean isLanguageNotSelected = true;

  /**
   * Projects marked as embedded, mapped with deployment id.
   */
  public static Map<String, Boolean> embeddedProjects = new HashMap<>();

  /**
   * Deployment ids that restoreEnabledProjects switches back on. Entries are only ever added.
   */
  public static Set<String> enabledProjects = new HashSet<>();

  public static Set<String> stoppedProjects = new HashSet<>();

  /**
   * Config ids of connected projects, accumulated by collectFlowProjectIds.
   */
  public static Set<String> flowProjectIds = new HashSet<>();

  /**
   * Decides whether addProjectData runs a full initProjectData or merges into the existing fields.
   * Only resetStateAndConfigCache sets it back to false.
   */
  private static boolean isConfigured = false;

  // {key: resource url, value: local file path}
  public static Map<String, String> resolvedUrls = new LinkedHashMap<>();

  private static LeapElementActionCallbacks elementActionCallbacks;
  /**
   * Language key used to pick SoundInfo entries when collecting URLs. getAudioLocale falls back to
   * it when clientAppLocale is null.
   */
  private static String selectedLanguage;

  public static String leapUid;

  /**
   * When set, it takes precedence over selectedLanguage in getAudioLocale, and
   * shouldShowLanguageButton returns false.
   */
  public static String clientAppLocale;

  /**
   * Weak, so the cache does not keep a discarded WebView alive. getWebView returns null once it
   * has been collected.
   */
  public static WeakReference<WebView> webViewRef;
  /**
   * Captured on the main thread by setWebView, and set to -1 by reset.
   */
  public static float webViewScale;

  public static String appToken;

  /**
   * syncInternalState replaces this with the dev-mode base URL when dev mode is on and that URL is
   * non-empty.
   */
  public static String baseUrl = "https://api.examplevendor.example/";

  /**
   * Taken from defaultAccessibilityText on the first load, and cleared on reset.
   */
  public static Map<String, String> extraStrings;
  public static String defaultLanguage;
  public static int screenWidth;
  public static DeviceInfo deviceInfo;
  /**
   * Connected projects. disableFlowProjects disables them, and collectFlowProjectIds records their
   * config ids.
   */
  private static List<Dependency> flowProjects;
  /**
   * Keyed by alias keys built with AppProject.concatPrefix. getLeapContextId parses ids back out
   * of these keys. It stays null until initProjectData assigns it.
   */
  public static Map<String, ProjectParam> projectParams;
  public static AnchorTouchHandler jsEventInterface;
  public static boolean isInitializing;

  /**
   * Generated once, the first time syncInternalState runs with no id, and then passed to
   * LogFacade.startSession.
   */
  public static String leapSessionId;
  /**
   * -1 means no first session has been recorded yet. updateTimeMetrics then stores the current
   * time and persists it.
   */
  private static long firstSessionTime;
  /**
   * -1 means no pause has been recorded. In that case updateSessionMetrics omits
   * timeElapsedSinceLastSession.
   */
  public static long lastSessionOnPauseTime;
  /**
   * Loaded from shared preferences, then incremented and saved once per updateSessionMetrics call.
   */
  private static int sessionCount;

  /**
   * Both dates are set by formDeviceInfo only when PackageInfo is available, and updateTimeMetrics
   * dereferences both, so formDeviceInfo must have succeeded first.
   */
  private static Date firstInstallDate;
  private static Date lastUpdateDate;
  /**
   * Running total built by addTimeSpentOnApp, in whatever unit its callers pass.
   */
  private static long totalTimeSpent;

  private static String deviceLanguage;
  private static String deviceLanguageCode;

  public static String appTag;

  public static boolean isConfigLoaded;

  public static IconOptions iconOptions;

  public static Map<String, String> customUsrStrProperties = new HashMap<>();

  public static Map<String, Long> timeMetrics = new HashMap<>();

  public static Map<String, String> sessionMeta = new HashMap<>();

  public static Map<String, Long> customUsrLongProperties = new HashMap<>();

  public static boolean isAutoSubFlowStartCalled;

  /**
   * While true, setFlowCompletedOnce and setProjectCompletion update memory but skip the
   * repository, so completions made in preview are not persisted. syncInternalState sets it to
   * false.
   */
  public static boolean isPreviewModeON;

  public static boolean isAppIdSuffixed;

  /**
   * The self-hosted base URL as the client set it; appIdWithSuffix carries the suffix.
   */
  public static String selfHostedBaseUrl;

  /**
   * Set when the creator's API key check is to be skipped.
   */
  public static boolean isApiKeyCheckSkipped;

  /**
   * Application id with suffix.
   */
  public static String appIdWithSuffix;

  /**
   * shouldNotLogToConsole returns true only when both this and isDevLogging are false.
   */
  public static boolean isConsoleLoggingEnabled;

  public static boolean isDevLogging;

  public static boolean isLeapEnabled = true;

  /**
   * Created once by init. It exists only to hold repository for the static methods.
   */
  private static LeapCoreCache instance;

  private final ConfigStore repository;

  /**
   * SparseIntArray.get returns 0 for an absent key. The clamp turns a persisted -1 into 0, so a
   * reset entry counts as never shown.
   */
  public static int getPerAppCount(int discoveryId)
  {
    int counter = perAppCounts.get(discoveryId);
    return counter < 0 ? 0 : counter;
  }

  public static int getDismissCount(int discoveryId)
  {
    int counter = dismissCounts.get(discoveryId);
    return counter < 0 ? 0 : counter;
  }

  public static int getSessionCount(int discoveryId)
  {
    int counter = sessionCounts.get(discoveryId);
    return counter < 0 ? 0 : counter;
  }

  /**
   * Resolves a deployment id to the numeric assist id encoded in its projectParams key, or -1.
   */
  public static int getResolvedAssistId(String aliasId)
  {
    return getLeapContextId(aliasId, "assist_");
  }

  /**
   * Linear search by configId, returning the first match or null. Each dependency must have a
   * non-null configId.
   */
  public static Dependency getFlowProject(String configId)
  {
    if (flowProjects == null || flowProjects.isEmpty()) return null;

    for (Dependency dependency : flowProjects)
    {
      if (dependency.configId.equals(configId))
      {
        return dependency;
      }
    }
    return null;
  }

  public static int getResolvedDiscoveryId(String aliasId)
  {
    return getLeapContextId(aliasId, "discovery_");
  }

  /**
   * Resolves the deployment alias to a flow id through projectParams, then scans flowItems. An
   * alias with no flow_ key returns null without scanning.
   */
  public static LeapFlow getFlow(String aliasId)
  {
    if (LeapCoreCache.flowItems == null)
    {
      return null;
    }

    int flowId = getFlowId(aliasId);

    if (flowId == -1)
    {
      return null;
    }

    for (LeapFlow leapFlow : LeapCoreCache.flowItems)
    {
      if (flowId == leapFlow.flowId)
      {
        return leapFlow;
      }
    }
    return null;
  }

  public static int getFlowId(String aliasId)
  {
    return getLeapContextId(aliasId, "flow_");
  }

  /**
   * Returns -1 until setCoreSettings has supplied an opaqueViewFilter.
   */
  public static int getOpaqueViewFilterValue()
  {
    if (!isConfigAvailable())
    {
      return -1;
    }
    return opaqueViewFilter.opacityLimit;
  }

  /**
   * Two-step lookup: deployment id to project key, then key to ProjectParam. projectParams must
   * already be loaded; an unknown deployment id yields null.
   */
  public static ProjectParam getProjectParam(String deploymentId)
  {
    String projectId = deploymentToProjectId.get(deploymentId);
    return projectParams.get(projectId);
  }

  /**
   * Parses the custom-properties JSON saved in shared preferences. Callers treat a null result as
   * no stored properties.
   */
  private static JSONObject getLeapProperties()
  {
    String leapCustomProperties = LeapSharedPref.getInstance().getLeapCustomProperties();

    return JsonUtils.parseJsonObject(leapCustomProperties);
  }

  public static WebView getWebView()
  {
    if (webViewRef == null)
    {
      return null;
    }
    return webViewRef.get();
  }

  /**
   * Runs once from init. It creates the session id before LogFacade.startSession receives it, and
   * reads persisted state through syncLeapSharedStatus, which needs instance to be set already.
   */
  private static void syncInternalState()
  {
    isLeapEnabled = true;

    if (LeapCoreCache.leapSessionId == null)
    {
      LeapCoreCache.leapSessionId = StringUtils.getRandomUUIDWithoutDash();
    }

    syncLeapSharedStatus();

    isPreviewModeON = false;

    Application application = LeapCoreInternal.getApp();
    // Console logging follows whether the host app is debuggable; with no Application it stays
    // off.
    isConsoleLoggingEnabled = application != null && AppUtils.isDebuggable(application);

    if (isDevModeEnabled())
    {
      String baseUrl = LeapSharedPref.getInstance().getDevModeBaseUrl();
      if (baseUrl != null && !baseUrl.isEmpty())
      {
        LeapCoreCache.baseUrl = baseUrl;
      }
    }

    LogFacade.startSession(LeapCoreCache.leapSessionId);
  }

  private static void syncDismissedOnceStatus()
  {
    // Replaces the in-memory array with the repository's copy, dropping flags set only in memory.
    dismissedOnce = instance.repository.getSelectedFlags();
  }

  private static void syncCompletedOnceStatus()
  {
    completedOnce = instance.repository.getSparseFlags();
  }

  /**
   * For each discovery, loads each of the three counters only when its limit in
   * flowTerminationFrequency is not -1. Counters for other limits stay absent and read as 0.
   */
  private static void syncDiscoverySettings()
  {
    if (flowDiscoveries != null)
    {
      for (LeapFlowDiscovery item : flowDiscoveries)
      {
        syncPerAppSetting(item);
        syncSessionSetting(item);
        syncDismissCounter(item);
      }
    }
  }

  private static void syncPerAppSetting(LeapFlowDiscovery item)
  {
    if (item.flowTerminationFrequency != null &&
        item.flowTerminationFrequency.perApp != -1)
    {
      // The per-app counter is read through repository.getPriority, while incrementPerAppCount
      // writes it with setLimit.
      int count = instance.repository.getPriority(item.id);
      perAppCounts.put(item.id, count);
    }
  }

  private static void syncSessionSetting(LeapFlowDiscovery item)
  {
    if (item.flowTerminationFrequency != null &&
        item.flowTerminationFrequency.nSession != -1)
    {
      // The session counter is read through repository.getLimit, while incrementSessionCount
      // writes it with setSelected.
      int count = instance.repository.getLimit(item.id);
      sessionCounts.put(item.id, count);
    }
  }

  private static void syncDismissCounter(LeapFlowDiscovery item)
  {
    if (item.flowTerminationFrequency != null &&
        item.flowTerminationFrequency.nDismissedByUser != -1)
    {
      // The dismiss counter is read through repository.getDepth, while incrementDismissCount
      // writes it with setRank.
      int count = instance.repository.getDepth(item.id);
      dismissCounts.put(item.id, count);
    }
  }

  private static void syncLanguageSettings()
  {
    // An empty repository store is taken to mean the user has not chosen a language.
    isLanguageNotSelected = instance.repository.isEmpty();
    selectedLanguage = instance.repository.getLabel();
  }

  /**
   * Sets LeapCoreCache.defaultLocale and LeapCoreCache.defaultLanguage from the app settings
   * (and the sounds' language to their default audio locale until the user picks one)
   */
  private static void syncDefaultLanguage()
  {
    // Starts from the fallback on every call so that a locale from earlier settings does not
    // linger when appSettings is null.
    defaultLocale = "ang";
    if (appSettings != null)
    {
      defaultLocale = appSettings.defaultAppLocale;
      viewAlphaIgnoreLimit = appSettings.viewAlphaIgnoreLimit;
      selectedLanguage = appSettings.defaultAudioLocale;
    }

    // A persisted language label overrides the app settings' defaultAudioLocale. For example, with
    // defaultAudioLocale "hi" and a stored label "en", selectedLanguage ends as "en".
    String currentLocale = instance.repository.getLabel();
    if (currentLocale != null)
    {
      selectedLanguage = currentLocale;
    }

    defaultLanguage = defaultLocale;
  }

  private static void syncProjectCompletionStatus()
  {
    // The repository map replaces the whole in-memory map. Deployment ids it lacks are then added
    // as FALSE, so lookups distinguish known-incomplete projects from unknown ones.
    projectCompletedMap = instance.repository.getFlagMap();

    // When projectParams is null, deploymentToProjectId is not rebuilt either.
    if (projectParams == null) return;
    for (Map.Entry<String, ProjectParam> entry : projectParams.entrySet())
    {
      ProjectParam projectParam = entry.getValue();
      if (!projectCompletedMap.containsKey(projectParam.deploymentId))
      {
        projectCompletedMap.put(projectParam.deploymentId, Boolean.FALSE);
      }
      // populate deploymentToProjectId map
      deploymentToProjectId.put(projectParam.deploymentId, entry.getKey());
    }
  }

  /**
   * Updates memory and calls repository.flush. It does not record which language was chosen.
   */
  public static void setLanguageSelected()
  {
    isLanguageNotSelected = false;
    instance.repository.flush();
  }

  /**
   * Loads persisted runtime values from shared preferences
   */
  private static void syncLeapSharedStatus()
  {
    // Without shared preferences, every field keeps its current value, including the language and
    // flag state from the repository.
    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
    if (sharedPref == null)
    {
      return;
    }

    leapUid = sharedPref.getLeapUID();
    clientAppLocale = sharedPref.getClientAppLocale();

    syncLanguageSettings();
    syncCompletedOnceStatus();
    syncDismissedOnceStatus();
    lastSessionOnPauseTime = sharedPref.getLastSessionOnPauseTime();
    sessionCount = sharedPref.getSessionCount();
    deviceLanguage = sharedPref.getDeviceLanguage();
    firstSessionTime = sharedPref.getFirstSessionTime();
    totalTimeSpent = sharedPref.getTotalTimeSpentOnApp();
    deviceLanguageCode = sharedPref.getDeviceLanguageCode();
  }

  /**
   * Sync providing config into LeapCoreCache from repository
   */
  public static void syncProvidedConfig()
  {
    // Order matters: syncDiscoverySettings needs flowDiscoveries, and syncProjectCompletionStatus
    // needs projectParams, both from an earlier project load.
    syncLanguageSettings();
    syncCompletedOnceStatus();
    syncDismissedOnceStatus();
    syncDisabledProjectIds();
    syncDiscoverySettings();
    syncDefaultLanguage();
    syncProjectCompletionStatus();
  }

  private static void syncDisabledProjectIds()
  {
    // Loads the disabled set only once. Later calls keep the in-memory set, including removals
    // made by removeDisabledProject.
    if (disabledProjectIds == null)
    {
      disabledProjectIds = new HashSet<>();
      disabledProjectIds = instance.repository.getKeys();
    }
  }

  /**
   * Scans projectParams keys that contain the prefix, skips keys whose ProjectParam has a
   * different deployment id, and parses the text after the prefix. For key flow_42 and prefix
   * flow_, split gives an empty part and 42, so 42 is returned. A non-numeric tail is skipped, and
   * -1 means no match.
   */
  public static int getLeapContextId(String aliasId, String prefix)
  {
    for (String processedAliasId : LeapCoreCache.projectParams.keySet())
    {
      if (processedAliasId.contains(prefix))
      {
        ProjectParam projectParam = LeapCoreCache.projectParams.get(processedAliasId);
        // A key whose ProjectParam is null is not skipped, so it matches any alias.
        if (projectParam != null && !projectParam.deploymentId.equals(aliasId))
        {
          continue;
        }

        try
        {
          return Integer.parseInt(processedAliasId.split(prefix)[1]);
        }
        catch (NumberFormatException exception)
        {
          continue;
        }
      }
    }
    return -1;
  }

  public static ProjectParam getProjectParamById(int id, String projectType)
  {
    if (projectParams == null || projectParams.isEmpty()) return null;

    // Builds the same prefixed key that getLeapContextId parses, so an id and type round-trip to
    // the stored ProjectParam.
    String key = getAliasKey(id, projectType);

    return projectParams.get(key);
  }

  /**
   * Delegates entirely to repository.clearAll; the in-memory fields are left untouched.
   */
  public static void clearSessionData()
  {
    instance.repository.clearAll();
  }

  /**
   * Linear scan returning the first discovery with the id, or null when none matches or the list
   * is null.
   */
  public static LeapFlowDiscovery getFlowDiscovery(int discoveryId)
  {
    if (LeapCoreCache.flowDiscoveries == null)
    {
      return null;
    }

    for (LeapFlowDiscovery leapFlowDiscovery : LeapCoreCache.flowDiscoveries)
    {
      if (leapFlowDiscovery.id == discoveryId)
      {
        return leapFlowDiscovery;
      }
    }
    return null;
  }

  public static LeapFlow getFlowById(int flowId)
  {
    if (LeapCoreCache.flowItems == null)
    {
      return null;
    }

    for (LeapFlow leapFlow : LeapCoreCache.flowItems)
    {
      if (flowId == leapFlow.flowId)
      {
        return leapFlow;
      }
    }
    return null;
  }

  /**
   * Delegates to repository.commit and changes no in-memory state.
   */
  public static void clearDiscoveryData()
  {
    instance.repository.commit();
  }

  public static void restoreEnabledProjects()
  {
    // Only re-enables: projects not listed in enabledProjects keep their current state.
    if (enabledProjects.isEmpty()) return; // nothing to enable

    if (projectParams == null || projectParams.isEmpty()) return;

    for (String projectKey : projectParams.keySet())
    {
      ProjectParam projectParam = projectParams.get(projectKey);
      if (projectParam != null && enabledProjects.contains(projectParam.deploymentId))
      {
        projectParam.setEnabled(true);
      }
    }
  }

  public static long getCurrentTimeInMillis()
  {
    return System.currentTimeMillis();
  }

  /**
   * Returns the view only while its wrapper is kept alive; otherwise it returns null, even when a
   * ViewRef exists.
   */
  public static View getVisibleWrapperView(String leapId)
  {
    ViewRef itemIconWrapper = viewWrappers.get(leapId);

    if (itemIconWrapper != null && itemIconWrapper.isKeepAlive())
    {
      return itemIconWrapper.getView();
    }

    return null;
  }

  /**
   * Gives Map of all stored custom properties
   */
  public static Map<String, Object> getCustomProperties()
  {
    JSONObject leapProperties = getLeapProperties();
    if (leapProperties == null)
    {
      return null;
    }

    try
    {
      return JsonUtils.toMap(leapProperties);
    }
    catch (JSONException e)
    {
      return null;
    }
  }

  /**
   * Deletes the memory entry and persists -1. Either way getDismissCount then reports 0.
   */
  public static void resetDismissCount(int discoveryId)
  {
    dismissCounts.delete(discoveryId);
    instance.repository.setRank(discoveryId, -1);
  }

  public static void resetSessionCount(int discoveryId)
  {
    sessionCounts.delete(discoveryId);
    instance.repository.setSelected(discoveryId, -1);
  }

  /**
   * Records the flag in memory and through repository.removeOffset for the same discovery id.
   */
  public static void setDiscoveryDismissedByUserOnce(int discoveryId)
  {
    dismissedOnce.put(discoveryId, true);
    instance.repository.removeOffset(discoveryId);
  }

  /**
   * The memory flag is set even in preview mode. Only the repository write is skipped.
   */
  public static void setFlowCompletedOnce(int discoveryId)
  {
    completedOnce.put(discoveryId, true);

    if (isPreviewModeON) return;
    instance.repository.removeRank(discoveryId);
  }

  /**
   * Moves the project with the given alias to the highest priority
   *
   * @param alias deployment id of the project
   */
  public static void removeProjectCompletedOnce(String alias)
  {
    // Gives the project priority 0, then moves its discovery, or failing that its assist, to index
    // 0 of its list with order 0. The assist branch runs only when the alias resolves to no
    // discovery.
    ProjectParam projectParam = getProjectParam(alias);
    if (projectParam != null)
    {
      projectParam.setPriority(0);
    }

    int discoveryId = getResolvedDiscoveryId(alias);
    if (discoveryId != -1)
    {
      LeapContext flowDiscoveryItem = (LeapFlowDiscovery) getLeapContext(discoveryId, flowDiscoveries);

      if (flowDiscoveryItem != null)
      {
        // Removed before being reinserted at the front, so the list never holds the item twice.
        flowDiscoveries.remove(flowDiscoveryItem);
        flowDiscoveryItem.setOrder(0);
        flowDiscoveries.add(0, (LeapFlowDiscovery) flowDiscoveryItem);
      }
    }
    else
    {
      int assistId = getResolvedAssistId(alias);
      if (assistId != -1)
      {
        LeapContext assist = (Assist) getLeapContext(assistId, contextFlows);

        if (assist != null)
        {
          contextFlows.remove(assist);
          assist.setOrder(0);
          contextFlows.add(0, (Assist) assist);
        }
      }
    }
  }

  public static void setLeapId(String leapId)
  {
    sessionMeta.put("leapId", leapId);
  }

  /**
   * Null or empty ids are logged and ignored. The completion is persisted through
   * repository.removeValue unless preview mode is on.
   */
  public static void setProjectCompletion(String deploymentId)
  {
    if (StringUtils.isNullOrEmpty(deploymentId))
    {
      LeapLogger.core("LeapCoreCache setProjectCompletion(), null projectId");
      return;
    }

    projectCompletedMap.put(deploymentId, Boolean.TRUE);

    if (isPreviewModeON) return;

    instance.repository.removeValue(deploymentId);
  }

  public static void setProjectEmbedded(String projectId)
  {
    embeddedProjects.put(projectId, Boolean.TRUE);
  }

  /**
   * Treats a missing wrapper as inactive, so callers can use this as a plain guard.
   */
  public static boolean isViewWrapperInactive(String flowAliasId)
  {
    ViewRef iconFrame = viewWrappers.get(flowAliasId);
    if (iconFrame == null)
    {
      return true;
    }
    return !iconFrame.isKeepAlive();
  }

  /**
   * Updates memory and persists the code through repository.removeLabel. isLanguageNotSelected is
   * left as it is.
   */
  public static void setLanguageSelected(String languageCode)
  {
    selectedLanguage = languageCode;
    instance.repository.removeLabel(languageCode);
  }

  /**
   * Enables the embedded project with this deployment id and disables every other embedded
   * project.
   */
  public static void enableEmbeddedProject(String projectGuid)
  {
    updateEmbeddedProjects(projectGuid, false);
  }

  public static void addStoppedProject(String projectId)
  {
    stoppedProjects.add(projectId);
  }

  /**
   * True when there is no wrapper, when it is not kept alive, or when its view is gone.
   */
  public static boolean isWrapperViewUnavailable(String leapId)
  {
    ViewRef itemIconWrapper = viewWrappers.get(leapId);

    if (itemIconWrapper == null)
    {
      return true;
    }
    return itemIconWrapper.isKeepAlive() == false || itemIconWrapper.getView() == null;
  }

  /**
   * Whole seconds between the date and now; integer division truncates, so 2999 ms gives 2. A
   * future date gives a negative value.
   */
  public static long getElapsedTime(Date date)
  {
    long duration = getCurrentTimeInMillis() - date.getTime();
    return duration / 1000L;
  }

  /**
   * Builds a key-to-local-path map. A later file with the same key overwrites an earlier one, and
   * null input gives an empty map.
   */
  public static Map<String, String> getViewMap(Set<CachedFile> cachedFiles)
  {
    Map<String, String> viewCacheMap = new HashMap<>();
    if (cachedFiles == null)
    {
      return viewCacheMap;
    }
    for (CachedFile cachedFile : cachedFiles)
    {
      viewCacheMap.put(cachedFile.key, cachedFile.localPath);
    }
    return viewCacheMap;
  }

  /**
   * Appends a fixed suffix to the given value and keeps it as the suffixed app id.
   */
  public static void setAppIdSuffix(String suffix)
  {
    // Null or empty input leaves both fields unchanged. Otherwise the value is stored with a fixed
    // string appended.
    if (suffix != null && !suffix.isEmpty())
    {
      isAppIdSuffixed = true;
      appIdWithSuffix = suffix + "examplevendor";
    }
  }

  /**
   * Delegates to repository.reset; the in-memory fields are left untouched.
   */
  public static void clearStoredData()
  {
    instance.repository.reset();
  }

  /**
   * Treats each connected project's configId as a deployment id, maps it to its projectParams key,
   * and disables that project. deploymentToProjectId must already be built, so it runs after
   * syncProjectCompletionStatus.
   */
  private static void disableFlowProjects()
  {
    if (flowProjects == null || flowProjects.isEmpty()) return;

    for (Dependency dependency : flowProjects)
    {
      String projectId = deploymentToProjectId.get(dependency.configId);
      if (StringUtils.isNullOrEmpty(projectId)) continue;

      projectParams.get(projectId).setEnabled(false);
    }
  }

  /**
   * Reads the clamped count, adds one, and stores it in memory and in the repository. An absent
   * entry becomes 1.
   */
  public static void incrementDismissCount(int discoveryId)
  {
    int count = getDismissCount(discoveryId) + 1;
    LeapLogger.contextManager("Incrementing FlowTerminationFrequency nDismissByUser for Discovery " + discoveryId + " to: " + count);
    dismissCounts.put(discoveryId, count);
    // change persisted copy
    instance.repository.setRank(discoveryId, count);
  }

  public static void incrementSessionCount(int discoveryId)
  {
    int count = getSessionCount(discoveryId) + 1;
    LeapLogger.contextManager("Incrementing FlowTerminationFrequency nSession for Discovery: " + discoveryId + " to: " + count);
    sessionCounts.put(discoveryId, count);
    instance.repository.setSelected(discoveryId, count);
  }

  public static void incrementPerAppCount(int discoveryId)
  {
    int count = getPerAppCount(discoveryId) + 1;
    LeapLogger.contextManager("Incrementing FlowTerminationFrequency perApp for Discovery " + discoveryId + " to: " + count);
    setPerAppCount(discoveryId, Integer.valueOf(count));
    instance.repository.setLimit(discoveryId, count);
  }

  /**
   * SparseBooleanArray.get returns false for ids that were never set.
   */
  public static boolean isFlowDiscovered(int flowId)
  {
    return flowDiscovered.get(flowId);
  }

  public static void resetPerAppCount(int discoveryId)
  {
    perAppCounts.delete(discoveryId);
    instance.repository.setLimit(discoveryId, -1);
  }

  /**
   * False for null or empty ids and before the disabled set has been loaded.
   */
  public static boolean isProjectDisabled(String deploymentId)
  {
    if (StringUtils.isNullOrEmpty(deploymentId))
    {
      return false;
    }

    return disabledProjectIds != null && disabledProjectIds.size() != 0 && disabledProjectIds.contains(deploymentId);
  }

  public static void removeDisabledProject(String deploymentId)
  {
    // Also skips the repository call when the in-memory set is empty or not loaded.
    if (disabledProjectIds == null || disabledProjectIds.isEmpty()) return;

    disabledProjectIds.remove(deploymentId);
    instance.repository.removeFlag(deploymentId);
  }

  public static void selectLanguage(String languageCode)
  {
    LeapCoreCache.setLanguageSelected(languageCode);
  }

  /**
   * Saves to shared preferences as well, so the locale outlives the process.
   */
  public static void setClientAppLocale(String appLocale)
  {
    clientAppLocale = appLocale;
    LeapSharedPref.getInstance().setClientAppLocale(appLocale);
  }

  /**
   * Linear scan by id over any LeapContext list. The list must be non-null.
   */
  public static LeapContext getLeapContext(int aliasId, List<? extends LeapContext> leapItems)
  {
    for (LeapContext leapItem : leapItems)
    {
      if (leapItem.id == aliasId)
      {
        return leapItem;
      }
    }
    return null;
  }

  /**
   * Clears both in-memory property maps and the persisted copy.
   */
  public static void clearCustomProperties()
  {
    LeapLogger.core("clearing custom properties: i.e., customUsrStrProperties:" + customUsrStrProperties.toString());
    LeapLogger.core("clearing custom properties: i.e., customUsrLongProperties:" + customUsrLongProperties.toString());
    customUsrStrProperties.clear();
    customUsrLongProperties.clear();
    LeapSharedPref.getInstance().clearCustomProperties();
  }

  /**
   * Merges the given properties into the stored custom properties and saves them as a JSON
   * String through SharedPreference
   */
  private static void saveLeapProperties(Map<String, Object> propMap)
  {
    //Merge retrieved properties with incoming updated properties
    String updatedProps = JsonUtils.mergeToJsonString(getLeapProperties(), propMap);

    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
    // Without shared preferences, the merged result is discarded and nothing is persisted.
    if (sharedPref == null)
    {
      return;
    }
    sharedPref.saveCustomProps(updatedProps);
  }

  private static String getAliasKey(int id, String prefix)
  {
    // Same key scheme as projectParams, which both getProjectParamById and setGoalVerified rely
    // on.
    return AppProject.concatPrefix(String.valueOf(id), prefix);
  }

  @SuppressLint("AddJavascriptInterface")
  private static void addJsEventInterface(WebView view)
  {
    AnchorTouchHandler jsInterface = AnchorTouchHandler.getInstance();
    // Exposes the handler to page JavaScript under this name. Only pages loaded after the call see
    // it.
    view.addJavascriptInterface(jsInterface, "LEAP_JS_EVENTINTERFACE");
    jsEventInterface = jsInterface;
  }

  /**
   * Inclusive comparison: with 3 sessions counted and a limit of 3, the limit counts as reached.
   */
  public static boolean isSessionLimitReached(int discoveryId, int sessionCount)
  {
    return getSessionCount(discoveryId) >= sessionCount;
  }

  /**
   * Keeps only collected URLs that have a local path, in collection order. Every collected URL is
   * removed from localPaths even without a match, so the caller's map is changed.
   */
  public static Map<String, String> getResolvedUrls(Map<String, String> localPaths, String baseUrl,
      List<Assist> assists, List<LeapFlowDiscovery> flowDiscoveries)
  {
    Map<String, String> urlMap = new LinkedHashMap<>();
    for (String url : collectResourceUrls(baseUrl, assists, flowDiscoveries))
    {
      String localPath = localPaths.get(url);
      if (localPath != null)
      {
        urlMap.put(url, localPath);
      }
      localPaths.remove(url);
    }
    return urlMap;
  }

  /**
   * First-time load. A null argument is ignored. For context items, metas and discoveries, null
   * fields keep the existing values. Assists, triggers and flows are replaced even when null;
   * sounds are replaced, by an empty map when the projects have none.
   */
  public static void initProjectData(AppProject projectMetaData)
  {
    if (projectMetaData == null)
    {
      return;
    }

    contextFlows = projectMetaData.assists;

    if (projectMetaData.nativeIdentifiers != null)
    {
      contextItems = projectMetaData.nativeIdentifiers;
    }

    if (projectMetaData.webIdentifiers != null)
    {
      contextMetas = projectMetaData.webIdentifiers;
    }

    if (projectMetaData.discoveries != null)
    {
      flowDiscoveries = projectMetaData.discoveries;
    }

    syncDisabledProjectIds();

    if (languages == null)
    {
      languages = new LinkedHashSet<>();
    }

    // projectMetaData.languages must be non-null here.
    languages.addAll(projectMetaData.languages);

    triggers = projectMetaData.webViews;

    flowItems = projectMetaData.flows;

    soundsMap = projectMetaData.localeSounds != null ? projectMetaData.localeSounds : new HashMap<>();

    if (projectMetaData.iconSettings != null)
    {
      iconSettingMap.putAll(projectMetaData.iconSettings);
    }

    if (appSettings == null)
    {
      appSettings = GeneralSettings.defaults();
    }

    // The counters and the default language are synced before URL collection, because
    // collectResourceUrls reads selectedLanguage.
    syncDiscoverySettings();
    syncDefaultLanguage();

    if (projectMetaData.auiViews != null)
    {
      // Local paths are added before resolution so that this load's cached files can match the
      // collected URLs.
      addCachedFiles(projectMetaData.auiViews);
    }

    resolvedUrls = getResolvedUrls(languageMap, projectMetaData.auiFolder, contextFlows, flowDiscoveries);

    // projectParams is assigned only after URL resolution, which reads each discovery's own
    // projectParam instead.
    projectParams = projectMetaData.projectParams;
    extraStrings = projectMetaData.defaultAccessibilityText;
    syncProjectCompletionStatus();
    updateDownloadStatus(flowDiscoveries, contextFlows, flowItems, iconSettingMap, soundsMap);
    isConfigured = true;

    // flowProjects is assigned after syncProjectCompletionStatus so that disableFlowProjects can
    // map config ids through the freshly built deploymentToProjectId.
    flowProjects = projectMetaData.connectedProjects;
    disableFlowProjects();
    collectFlowProjectIds();
  }

  /**
   * False when the id and type map to no ProjectParam.
   */
  public static boolean isProjectEnabled(int discoveryId, String projectType)
  {
    ProjectParam projectParam = getProjectParamById(discoveryId, projectType);
    return projectParam != null && projectParam.isEnabled();
  }

  /**
   * Merges assists and discoveries, sorts them by LeapContext's natural order, and collects URLs
   * into an insertion-ordered set, so URLs keep that order with duplicates dropped.
   */
  private static Set<String> collectResourceUrls(String baseUrl, List<Assist> assists,
      List<LeapFlowDiscovery> flowDiscoveries)
  {
    List<LeapContext> flowList = new ArrayList<>();

    if (assists != null)
    {
      flowList.addAll(assists);
    }
    if (flowDiscoveries != null)
    {
      flowList.addAll(flowDiscoveries);
    }

    // Sorting applied in flows
    Collections.sort(flowList);

    Set<String> resourceUrls = new LinkedHashSet<>();

    for (LeapContext item : flowList)
    {
      if (item instanceof Assist)
      {
        addInstructionUrls(baseUrl, resourceUrls, ((Assist) item).instruction);
      }
      if (item instanceof LeapFlowDiscovery)
      {
        LeapFlowDiscovery discovery = ((LeapFlowDiscovery) item);

        // Discoveries of disabled projects contribute no URLs at all.
        if (isProjectDisabled(discovery.projectParam.deploymentId))
        {
          continue;
        }
        // An auto-start discovery contributes its icon page, its language page when multilingual,
        // and the first stage of its single flow. The continue skips its own instruction URLs.
        if (discovery.autoStart)
        {
          IconSetting iconSetting = iconSettingMap.get(String.valueOf(discovery.id));
          if (iconSetting != null && iconSetting.htmlUrl != null)
          {
            resourceUrls.add(AppUtils.resolveUrl(iconSetting.baseUrl, iconSetting.htmlUrl));
          }
          if (discovery.isMultiLingual() && discovery.languageOption != null && discovery.languageOption.htmlUrl != null)
          {
            resourceUrls.add(AppUtils.resolveUrl(discovery.languageOption.baseUrl, discovery.languageOption.htmlUrl));
          }
          addFlowUrls(baseUrl, resourceUrls, getFlowById(discovery.getSingleFlowId()));
          continue;
        }
        else if (!discovery.isMultiLingual() && selectedLanguage != null)
        {
          // The sound for selectedLanguage is added even before the user has picked a language,
          // whereas addInstructionUrls requires a selection first.
          SoundInfo soundInfo = discovery.instruction.soundInfoMap.get(selectedLanguage);
          if (soundInfo != null) resourceUrls.add(soundInfo.fullUrl);
        }

        addInstructionUrls(baseUrl, resourceUrls, discovery.instruction);
      }
    }

    return resourceUrls;
  }

  /**
   * When the project is not embedded, all embedded projects are disabled. The null id is never
   * used, because the false condition in updateEmbeddedProjects short-circuits before the equals
   * call.
   */
  public static void disableEmbeddedProjects(String projectId)
  {
    Boolean embedded = embeddedProjects.get(projectId);
    if (embedded == null || !embedded)
    {
      updateEmbeddedProjects(null, true);
    }
  }

  /**
   * Returns false for a null WebView or the one already held; otherwise it swaps the weak
   * reference and returns true before the posted work has run.
   */
  public static boolean setWebView(final WebView webView)
  {
    if (webView == null)
    {
      return false;
    }

    if (webViewRef != null && webView.equals(webViewRef.get()))
    {
      return false;
    }

    if (webViewRef != null)
    {
      webViewRef.clear();
    }

    webViewRef = new WeakReference<>(webView);
    // WebView methods must run on the UI thread, so reading the scale and adding the JS interface
    // are posted there.
    LeapCoreInternal.getAppExecutors().mainThread().post(new Runnable()
    {
      @Override
      public void run()
      {
        LeapCoreCache.webViewScale = webView.getScale();
        LeapCoreCache.addJsEventInterface(webView);
      }
    });
    return true;
  }

  private static void collectFlowProjectIds()
  {
    // Accumulates ids; a project connected by several loads is stored once.
    if (flowProjects == null || flowProjects.isEmpty()) return;

    for (Dependency dependency : flowProjects)
    {
      flowProjectIds.add(dependency.configId);
    }
  }

  public static void selectSingleLanguage(List<String> languages)
  {
    // Auto-selects only when exactly one language is offered.
    if (languages != null && languages.size() == 1)
    {
      LeapCoreCache.setLanguageSelected(languages.get(0));
    }
  }

  private static void setPerAppCount(int flowId, Integer count)
  {
    perAppCounts.put(flowId, count);
  }

  /**
   * Merges each anchor into the map for its activity, creating that map on first use. Entries that
   * are null or have no activity name are skipped, and a repeated leap id overwrites the earlier
   * entry.
   */
  public static void groupContextItemsByActivity(Map<String, ActivityAnchor> contextItemList)
  {
    if (contextItemList == null || contextItemList.isEmpty()) return;

    for (Map.Entry<String, ActivityAnchor> entry : contextItemList.entrySet())
    {
      String leapId = entry.getKey();
      ActivityAnchor contextItem = entry.getValue();
      if (contextItem == null) continue;

      String OnActivityName = contextItem.activityName;

      if (StringUtils.isNullOrEmpty(OnActivityName)) continue;

      Map<String, ActivityAnchor> contextItems = contextItemsByType.get(OnActivityName);
      if (contextItems == null)
      {
        contextItems = new HashMap<>();
      }

      contextItems.put(leapId, contextItem);

      contextItemsByType.put(OnActivityName, contextItems);
    }
    LeapLogger.core(contextItemsByType.toString());
  }

  public static void setGoalVerified(int projectId, String projectType, boolean verifiedGoal)
  {
    ProjectParam projectParam = getProjectParamById(projectId, projectType);
    if (projectParam == null) return;

    // The ProjectParam is mutated in place. The following put stores the same object under the
    // same key.
    projectParam.flagged = verifiedGoal;
    String concatenatedId = getAliasKey(projectId, projectType);
    projectParams.put(concatenatedId, projectParam);
  }

  /**
   * Inclusive comparison, like the other limit checks.
   */
  public static boolean isDismissLimitReached(int discoveryId, int dismissCount)
  {
    return getDismissCount(discoveryId) >= dismissCount;
  }

  /**
   * The total is updated in memory and in timeMetrics before the shared-preferences check, so it
   * still grows when preferences are unavailable.
   */
  public static void addTimeSpentOnApp(long time)
  {
    totalTimeSpent += time;
    timeMetrics.put("totalTimeSpentOnApp", totalTimeSpent);

    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
    if (sharedPref == null)
    {
      return;
    }

    sharedPref.saveTotalTimeSpentOnApp(totalTimeSpent);
  }

  public static void formDeviceInfo(Context context)
  {
    deviceInfo = new DeviceInfo();
    deviceInfo.osVersion = String.valueOf(Build.VERSION.SDK_INT);
    deviceInfo.device = Build.DEVICE;
    deviceInfo.manufacturer = Build.MANUFACTURER;
    deviceInfo.product = Build.PRODUCT;
    deviceInfo.model = Build.MODEL;
    // Defaults to the SDK version; it is replaced by the host app's versionName when PackageInfo
    // is available.
    deviceInfo.versionName = "1.11.4";

    PackageInfo pInfo = AppUtils.getPackageInfo(context);
    // Without PackageInfo, the install and update dates stay unset and versionCode is not filled.
    if (pInfo == null)
    {
      return;
    }
    firstInstallDate = new Date(pInfo.firstInstallTime);
    sessionMeta.put("firstInstallTimeStamp", AppUtils.formatIsoDate(firstInstallDate));
    lastUpdateDate = new Date(pInfo.lastUpdateTime);
    sessionMeta.put("lastUpdateTimeStamp", AppUtils.formatIsoDate(lastUpdateDate));
    deviceInfo.versionCode = String.valueOf(AppUtils.getVersionCode(pInfo));
    deviceInfo.versionName = pInfo.versionName;
  }

  /**
   * Call once per session start. Without shared preferences, only appVersionCode is recorded;
   * otherwise the session count is incremented and device language, leap id and time metrics are
   * refreshed.
   */
  public static void updateSessionMetrics(PackageInfo pInfo)
  {
    timeMetrics.put("appVersionCode", AppUtils.getVersionCode(pInfo));

    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
    if (sharedPref == null)
    {
      return;
    }

    // Needs the install and update dates from formDeviceInfo.
    updateTimeMetrics(sharedPref);

    int count = ++sessionCount;
    timeMetrics.put("sessionCount", (long) count);
    sharedPref.saveSessionCount(sessionCount);

    Locale locale = AppUtils.getSystemLocale();
    deviceLanguage = locale.getLanguage();
    // Built from display names, for example English-United States for an English US locale.
    deviceLanguageCode = locale.getDisplayLanguage() + "-" + locale.getDisplayCountry();
    sessionMeta.put("deviceLanguage", deviceLanguage);
    sessionMeta.put("deviceLanguageCode", deviceLanguageCode);
    sharedPref.saveDeviceLanguage(deviceLanguage);
    sharedPref.saveDeviceLanguageCode(deviceLanguageCode);

    setLeapId(leapUid);
    sharedPref.saveLeapUniqueID(leapUid);

    // With no recorded pause, as on first launch, the elapsed-since-last-session metric is
    // omitted.
    if (lastSessionOnPauseTime == -1L)
    {
      return;
    }
    long elapsed = getCurrentTimeInMillis() - lastSessionOnPauseTime;
    timeMetrics.put("timeElapsedSinceLastSession", elapsed / 1000L);
  }

  public static void setScreenWidth(Point point)
  {
    screenWidth = point.x;
  }

  /**
   * Records each elapsed time in seconds. The first session time is set lazily the first time this
   * runs and is persisted.
   */
  private static void updateTimeMetrics(LeapSharedPref pref)
  {
    long sinceFirstInstall = getElapsedTime(firstInstallDate);
    timeMetrics.put("timeElapsedSinceFirstInstall", sinceFirstInstall);
    long sinceLastUpdate = getElapsedTime(lastUpdateDate);
    timeMetrics.put("timeElapsedSinceLastUpdate", sinceLastUpdate);

    long now = getCurrentTimeInMillis();
    if (firstSessionTime == -1L)
    {
      firstSessionTime = now;
      pref.saveFirstSessionTimeStamp(now);
    }
    long sinceFirstSession = (now - firstSessionTime) / 1000L;
    timeMetrics.put("timeElapsedSinceFirstSession", sinceFirstSession);
    timeMetrics.put("totalTimeSpentOnApp", totalTimeSpent);
  }

  /**
   * Disables every ProjectParam that shares this deployment id, not only the given instance.
   */
  public static void disableProject(ProjectParam projectParam)
  {
    if (projectParam == null) return;

    List<String> projectList = new ArrayList<>();
    projectList.add(projectParam.deploymentId);

    disableProjects(projectList);

    LeapLogger.leapContext("Disabled : " + projectParam);
  }

  public static void setCoreSettings(FilterOptions settings)
  {
    // A null settings object leaves the previous filters in place, so isConfigAvailable keeps its
    // earlier answer.
    if (settings == null)
    {
      return;
    }
    opaqueViewFilter = settings.opaqueViewFilter;
    noHideDescendantsFilter = settings.noHideDescendantsFilter;
    doNotFilterOptions = settings.doNotFilter;
    iconOptions = settings.iconOptions;
  }

  public static void addProjectData(AppProject projectMetaData)
  {
    if (projectMetaData == null)
    {
      return;
    }

    // The first load, and the first after a reset, take the full initialisation path.
    if (!isConfigured)
    {
      initProjectData(projectMetaData);
      return;
    }

    // For a merge, assists, webViews, flows, projectParams and connectedProjects must all be
    // non-null in the new data.
    contextFlows.addAll(projectMetaData.assists);

    if (projectMetaData.nativeIdentifiers != null)
    {
      contextItems.putAll(projectMetaData.nativeIdentifiers);
    }

    if (projectMetaData.webIdentifiers != null)
    {
      contextMetas.putAll(projectMetaData.webIdentifiers);
    }

    if (projectMetaData.discoveries != null)
    {
      flowDiscoveries.addAll(projectMetaData.discoveries);
    }

    triggers.addAll(projectMetaData.webViews);

    if (projectMetaData.localeSounds != null)
    {
      soundsMap.putAll(projectMetaData.localeSounds);
    }

    flowItems.addAll(projectMetaData.flows);

    if (projectMetaData.iconSettings != null)
    {
      iconSettingMap.putAll(projectMetaData.iconSettings);
    }

    if (projectMetaData.auiViews != null)
    {
      addCachedFiles(projectMetaData.auiViews);
    }

    // getResolvedUrls removed the earlier URLs from languageMap; they are put back before resolving
    // again.
    languageMap.putAll(resolvedUrls);
    resolvedUrls = getResolvedUrls(languageMap, projectMetaData.auiFolder, contextFlows, flowDiscoveries);

    // New entries overwrite existing ones with the same key.
    projectParams.putAll(projectMetaData.projectParams);
    syncProjectCompletionStatus();
    updateDownloadStatus(flowDiscoveries, contextFlows, flowItems, iconSettingMap, soundsMap);

    flowProjects.addAll(projectMetaData.connectedProjects);
    disableFlowProjects();
    collectFlowProjectIds();
  }

  /**
   * Synchronized, so concurrent first calls create one instance. Later calls, even with another
   * repository, are ignored.
   */
  public static synchronized void init(ConfigStore repository)
  {
    if (instance == null)
    {
      instance = new LeapCoreCache(repository);
      syncInternalState();
    }
  }

  public static void addEnabledProject(String projectId)
  {
    enabledProjects.add(projectId);
  }

  /**
   * Adds the sound URL for the selected language only after the user has chosen one, then resolves
   * content and HTML URLs against baseUrl.
   */
  private static void addInstructionUrls(String baseUrl, Set<String> resultSet, Instruction instruction)
  {
    if (instruction == null) return;

    if (!isLanguageNotSelected && selectedLanguage != null)
    {
      SoundInfo soundInfo = instruction.soundInfoMap.get(selectedLanguage);

      if (soundInfo != null) resultSet.add(soundInfo.fullUrl);
    }

    if (instruction.assistInfo == null) return;

    if (instruction.assistInfo.contentUrls != null)
    {
      for (String contentUrl : instruction.assistInfo.contentUrls)
      {
        resultSet.add(AppUtils.resolveUrl(baseUrl, contentUrl));
      }
    }

    if (instruction.assistInfo.htmlUrl != null)
    {
      resultSet.add(AppUtils.resolveUrl(baseUrl, instruction.assistInfo.htmlUrl));
    }
  }

  /**
   * Only the first stage of the first web page and of the first native page are prefetched.
   */
  private static void addFlowUrls(String url, Set<String> resultSet, LeapFlow leapFlow)
  {
    if (leapFlow != null && leapFlow.webPages != null && !leapFlow.webPages.isEmpty())
    {
      FlowPage webPage = leapFlow.webPages.get(0);

      if (webPage.stages != null && !webPage.stages.isEmpty())
      {
        Instruction instruction = webPage.stages.get(0).instruction;
        addInstructionUrls(url, resultSet, instruction);
      }
    }

    if (leapFlow != null && leapFlow.pages != null && !leapFlow.pages.isEmpty())
    {
      FlowPage webPage = leapFlow.pages.get(0);

      if (webPage.stages != null && !webPage.stages.isEmpty())
      {
        Instruction instruction = webPage.stages.get(0).instruction;
        addInstructionUrls(url, resultSet, instruction);
      }
    }
  }

  /**
   * Enables the embedded project whose deployment id matches {@code projectId} and disables the
   * other embedded projects; disables all embedded projects if {@code shouldStopNormalFlow} is true.
   */
  public static void updateEmbeddedProjects(String projectId, boolean shouldStopNormalFlow)
  {
    if (projectParams == null || projectParams.isEmpty()) return;

    for (String projectKey : projectParams.keySet())
    {
      ProjectParam projectParam = projectParams.get(projectKey);
      if (projectParam == null) continue;

      Boolean embedded = LeapCoreCache.embeddedProjects.get(projectParam.deploymentId);
      // Only embedded projects change. Each is enabled exactly when stopping is off and its id
      // matches; with stopping on, all of them are disabled.
      if (embedded != null && embedded)
      {
        projectParam.setEnabled(shouldStopNormalFlow == false
            && projectId.equals(projectParam.deploymentId));
      }
    }
  }

  /**
   * Each id is checked against every project, so duplicate deployment ids are all disabled.
   */
  public static void disableProjects(List<String> projectIds)
  {
    if (projectParams == null || projectParams.isEmpty()) return;

    for (String id : projectIds)
    {
      for (String projectKey : projectParams.keySet())
      {
        ProjectParam projectParam = projectParams.get(projectKey);
        if (projectParam == null) continue;

        if (id.equals(projectParam.deploymentId))
        {
          projectParam.setEnabled(false);
        }
      }
    }
  }

  /**
   * Refreshes discovery, assist and flow download status in that order from the current sounds and
   * icon settings.
   */
  public static void updateDownloadStatus(List<LeapFlowDiscovery> flowDiscoveries, List<Assist> contextFlows,
      List<LeapFlow> leapFlows, Map<String, IconSetting> iconSettingMap,
      Map<String, List<SoundInfo>> soundsMap)
  {

    DownloadStatusHelper.updateDiscoveryDownloadStatus(flowDiscoveries, iconSettingMap, soundsMap);

    DownloadStatusHelper.updateFlowDownloadStatus(contextFlows, soundsMap);

    DownloadStatusHelper.updateGroupDownloadStatus(leapFlows, soundsMap);

  }

  /**
   * Long values go to the long map; a Date becomes elapsed seconds plus an ISO entry under
   * timeStamp_<key>; any other value is stored as a String. A Date 90 seconds old stores 90 and
   * adds timeStamp_<key> to propMap.
   */
  public static void setCustomProperties(Map<String, Object> propMap)
  {
    if (propMap == null || propMap.isEmpty())
    {
      return;
    }

    Map<String, Object> timestamps = new HashMap<>();
    for (Map.Entry<String, Object> entry : propMap.entrySet())
    {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value != null && !value.toString().isEmpty())
      {
        if (value instanceof Long)
        {
          customUsrLongProperties.put(key, (Long) value);
        }
        else if (value instanceof Date)
        {
          Date date = (Date) value;
          customUsrLongProperties.put(key, getElapsedTime(date));
          timestamps.put("timeStamp_" + key, AppUtils.formatIsoDate(date));
        }
        else
        {
          customUsrStrProperties.put(key, String.valueOf(value));
        }
        continue;
      }
      // Null or empty-string values are recorded as null string properties.
      customUsrStrProperties.put(key, null);
    }
    // The caller's map is changed: the timestamp entries are added before it is merged and saved.
    propMap.putAll(timestamps);
    saveLeapProperties(propMap);
  }

  /**
   * Adds map of file's local path corresponding to key of project meta
   *
   * @param cachedFiles set of {@link CachedFile} object
   */
  public static void addCachedFiles(Set<CachedFile> cachedFiles)
  {
    // Fills languageMap so that later getResolvedUrls calls can match resource keys to local
    // files; null entries are skipped.
    if (cachedFiles == null || cachedFiles.isEmpty())
    {
      return;
    }

    for (CachedFile cachedFile : cachedFiles)
    {
      if (cachedFile == null)
      {
        continue;
      }
      languageMap.put(cachedFile.key, cachedFile.localPath);
    }
  }

  /**
   * When currently disabled, enables only the given embedded project; otherwise restores the
   * projects listed in enabledProjects.
   */
  public static void toggleLeap(boolean isCurrentlyDisabled, String projectGuid)
  {
    if (isCurrentlyDisabled)
    {
      enableEmbeddedProject(projectGuid);
    }
    else
    {
      restoreEnabledProjects();
    }
  }

  /**
   * Inclusive comparison, like the other limit checks.
   */
  public static boolean isPerAppLimitReached(int discoveryId, int perApp)
  {
    return getPerAppCount(discoveryId) >= perApp;
  }

  private LeapCoreCache(ConfigStore repository)
  {
    this.repository = repository;
  }

  public static boolean isConfigAvailable()
  {
    return opaqueViewFilter != null;
  }

  public static void saveLastSessionOnPauseTime()
  {
    // The in-memory time is updated even when shared preferences are unavailable.
    lastSessionOnPauseTime = getCurrentTimeInMillis();
    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
    if (sharedPref == null)
    {
      return;
    }
    sharedPref.saveLastSessionOnPauseTime(lastSessionOnPauseTime);
  }

  public static void refreshTimeMetrics()
  {
    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
    if (sharedPref == null)
    {
      return;
    }
    updateTimeMetrics(sharedPref);
  }

  /**
   * The client-set locale wins over the language chosen in the SDK.
   */
  public static String getAudioLocale()
  {
    if (clientAppLocale != null)
    {
      return clientAppLocale;
    }

    return selectedLanguage;
  }

  /**
   * Returns null when nothing is stored, when parsing fails or when the map is empty. Values are
   * converted with toString and null keys are skipped.
   */
  public static Map<String, String> getDevModeCustomProp()
  {
    String props = LeapSharedPref.getInstance().getDevModeCustomProperties();

    if (props == null)
    {
      return null;
    }

    JSONObject jsonObject = JsonUtils.parseJsonObject(props);
    if (jsonObject == null)
    {
      return null;
    }
    try
    {
      Map<String, Object> propMap = JsonUtils.toMap(jsonObject);
      if (propMap == null || propMap.isEmpty())
      {
        return null;
      }
      Map<String, String> stringProps = new HashMap<>();
      for (Map.Entry<String, Object> objectEntry : propMap.entrySet())
      {
        String key = objectEntry.getKey();
        if (key == null)
        {
          continue;
        }
        stringProps.put(key, objectEntry.getValue().toString());
      }
      return stringProps;
    }
    catch (JSONException exception)
    {
      // ignored, no dev mode properties are returned
    }
    return null;
  }

  public static SparseBooleanArray getFlowDiscoveredMap()
  {
    return instance.repository.getActiveFlags();
  }

  public static LeapElementActionCallbacks getLeapEventActionListener()
  {
    return elementActionCallbacks;
  }

  /**
   * Provides map of flow id where map contents control visibility of Mute & Unmute button
   */
  public static SparseBooleanArray getMutedMap()
  {
    return instance.repository.getEnabledFlags();
  }

  public static boolean isDevModeEnabled()
  {
    return AppUtils.isAlwaysTrue() && LeapSharedPref.getInstance().isDevModeEnabled();
  }

  /**
   * False for ids that were never flagged.
   */
  public static boolean isDiscoveryDismissedByUserOnce(int flowAliasId)
  {
    return dismissedOnce.get(flowAliasId);
  }

  public static boolean isFlowCompletedOnce(int flowId)
  {
    return completedOnce.get(flowId);
  }

  /**
   * True only when every id is known and marked complete. An empty set gives false.
   */
  public static boolean isFlowMenuCompleted(Set<String> deploymentIds)
  {
    if (deploymentIds == null || deploymentIds.isEmpty())
    {
      return false;
    }
    for (String deploymentId : deploymentIds)
    {
      Boolean isCompleted = projectCompletedMap.get(deploymentId);
      if (isCompleted == null || !isCompleted)
      {
        return false;
      }
    }
    return true;
  }

  public static boolean isProjectEmbedded(String deploymentId)
  {
    Boolean embed = embeddedProjects.get(deploymentId);
    return embed != null && embed;
  }

  public static boolean isStopDisabledFromIconOptions()
  {
    // False when no icon options have been received.
    return iconOptions != null && !iconOptions.stopEnabled;
  }

  public static void setFlowDiscovered(Integer flowId)
  {
    // Writes only to the repository. The in-memory flowDiscovered array is not updated here.
    instance.repository.removeRankAt(flowId.intValue());
  }

  public static void setLeapElementActionCallbacks(LeapElementActionCallbacks callbacks)
  {
    elementActionCallbacks = callbacks;
  }

  public static void setMuted(Integer key, boolean value)
  {
    instance.repository.setEnabled(key, value);
  }

  public static boolean shouldNotLogToConsole()
  {
    return !(isConsoleLoggingEnabled || isDevLogging);
  }

  public static boolean shouldShowLanguageButton()
  {
    // The language button is shown only while the host app has not set a locale.
    return clientAppLocale == null;
  }

  /**
   * Resets the runtime state held in memory by LeapCoreCache
   */
  public static void reset()
  {
    // Clears the UI, WebView and callback state, then the configuration state.
    screenWidth = -1;
    selectedLanguage = null;
    defaultLanguage = null;
    elementActionCallbacks = null;
    webViewRef = null;
    webViewScale = -1.0F;
    appToken = null;
    jsEventInterface = null;

    resetStateAndConfigCache();
  }

  public static void resetStateAndConfigCache()
  {
    // Memory only. projectParams, flowProjects, resolvedUrls, enabled, stopped and embedded
    // projects, and custom properties are kept.
    LeapLogger.core("Resetting previous saved Config properties from memory");
    isConfigLoaded = false;

    if (flowItems != null)
    {
      flowItems.clear();
    }
    contextFlows = null;
    appSettings = null;

    if (flowDiscoveries != null)
    {
      flowDiscoveries.clear();
    }

    if (soundsMap != null)
    {
      soundsMap.clear();
    }
    defaultLocale = "ang";

    if (fileDownloadStatusMap != null)
    {
      fileDownloadStatusMap.clear();
    }

    if (contextAliasDownloadStatus != null)
    {
      contextAliasDownloadStatus.clear();
    }
    if (languageMap != null)
    {
      languageMap.clear();
    }
    // Set to null rather than emptied; initProjectData creates a new set on the next load.
    languages = null;

    if (triggers != null)
    {
      triggers.clear();
    }

    if (iconSettingMap != null)
    {
      iconSettingMap.clear();
    }

    if (contextItems != null)
    {
      contextItems.clear();
    }

    if (contextItemsByType != null)
    {
      contextItemsByType.clear();
    }

    if (contextMetas != null)
    {
      contextMetas.clear();
    }

    if (viewWrappers != null)
    {
      viewWrappers.clear();
    }

    discoveryState = null;

    perAppCounts.clear();
    sessionCounts.clear();
    dismissCounts.clear();

    if (flowDiscovered != null)
    {
      flowDiscovered.clear();
    }
    if (dismissedOnce != null)
    {
      dismissedOnce.clear();
    }
    if (completedOnce != null)
    {
      completedOnce.clear();
    }

    if (projectCompletedMap != null)
    {
      projectCompletedMap.clear();
    }
    if (deploymentToProjectId != null)
    {
      deploymentToProjectId.clear();
    }
    if (disabledProjectIds != null)
    {
      // Emptied rather than nulled, so syncDisabledProjectIds does not reload it from the
      // repository afterwards.
      disabledProjectIds.clear();
    }

    if (flowProjectIds != null)
    {
      flowProjectIds.clear();
    }

    if (extraStrings != null)
    {
      extraStrings.clear();
    }

    isLanguageNotSelected = true;
    // Makes the next addProjectData call take the full initialisation path.
    isConfigured = false;
  }

  public static void resetGoalVerified()
  {
    if (projectParams == null || projectParams.isEmpty()) return;

    // Mutates each ProjectParam in place. Writing an existing key during entrySet iteration is not
    // a structural change, so the loop does not throw.
    for (Map.Entry<String, ProjectParam> entry : projectParams.entrySet())
    {
      ProjectParam projectParam = entry.getValue();
      projectParam.flagged = false;
      projectParams.put(entry.getKey(), projectParam);
    }
  }

  /**
   * Fills both property maps from the stored JSON. A JSONException is printed and whatever was
   * extracted before it is kept.
   */
  public static void loadCustomProperties()
  {
    JSONObject props = getLeapProperties();
    try
    {
      JsonUtils.extractTimestamps(props, customUsrLongProperties, customUsrStrProperties);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}
