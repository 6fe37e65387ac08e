/*
 * Loads the app config and project configs, either from a PUT config endpoint or from local
 * caches, and applies them to LeapCoreCache. Each network fetch builds headers from stored
 * response headers and sends user, session and, optionally, device properties in the body. It
 * queues the request on the config executor and then acts on the HTTP status through a
 * ConfigProcessor, OfflineConfigProcessor or ProjectConfigProcessor, falling back on some statuses
 * to the config kept in shared preferences. Segment and project config files are downloaded into
 * the config folder and tracked in two maps from name to last-updated value; these maps are
 * persisted on each change and pruned against a SegmentConfig. Offline-sync project ids stored in
 * preferences decide which headers are sent, which project configs are merged into the cached
 * config, and which projects are disabled after loading.
 */
package is.leap.android.core.data.repository;

import android.util.Pair;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.DeviceInfo;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.Config;
import is.leap.android.core.data.model.FlowStatusInfo;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.model.g0.FilterOptions;
import is.leap.android.core.data.model.h0.Project;
import is.leap.android.core.data.model.h0.SegmentConfig;
import is.leap.android.core.data.repository.config.ConfigAggregator;
import is.leap.android.core.data.repository.config.ConfigProcessor;
import is.leap.android.core.data.repository.config.OfflineConfigProcessor;
import is.leap.android.core.data.repository.config.ProjectConfigProcessor;
import is.leap.android.core.logging.LogFacade;
import is.leap.android.core.networking.ApiRequestBuilder;
import is.leap.android.core.networking.NetworkHeaders;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.networking.connectivity.base.ConnectivityMonitor;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.HttpRequestExecutor;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repository for config loading, processing and file IO.
 */
public class ConfigRepository extends ApiRequestBuilder implements CoreDataRepository {

    /**
     * Only the fetched-project state of ProjectConfigProcessor is cleared; both path maps and
     * configStore keep their contents.
     */
    @Override
    public void onLogout() {
        ProjectConfigProcessor.clearFetchedProjects();
    }

    /**
     * Fetches config for the current user with useEtag true, so the body carries the wfxProfile
     * block and device fields; a 200 reply is read twice, first for the user profile status and
     * then for the config.
     */
    @Override
    public void addStateListener(StateListener stateListener) {
        LeapLogger.config("Fetching Config for User Id ");
        LogFacade.logConfig("Fetching Config for User Id ");
        Map<String, String> headers = getHeaders(getConfigResponseHeaders2());
        final ConfigProcessor processor = new ConfigProcessor(stateListener);
        Http.Request putRequest = buildPutRequest(headers, new Http.HttpCb() {
            // Failures are only logged; the processor is not told of them here.
            @Override
            public void onFailure(Http.Request request, Http.Response response, Exception e) {
                String message = "fetchConfigForUserId(): " + e.getMessage();
                LeapLogger.config(message);
                LogFacade.logConfig(message);
            }

            @Override
            public void onResponse(Http.Request request, Http.Response response) {
                String message = "Config URL HTTP Status fetchConfigForUserId(): " + response.status;
                LeapLogger.config(message);
                LogFacade.logConfig(message);
                // Only 200 is acted on; any other status is logged and dropped.
                if (response.status == 200) {
                    FlowStatusInfo statusInfo = processor.parseWfxProfile(response);
                    // The profile is applied to configStore before handleConfigResponse runs, so
                    // config processing sees the updated store.
                    handleUserProfileStatus(statusInfo);
                    handleConfigResponse(response, processor);
                }
            }
        }, true);
        sendRequest(putRequest);
    }

    private void handleUserProfileStatus(FlowStatusInfo statusInfo) {
        // A null status info leaves configStore untouched.
        if (statusInfo == null)
            return;
        String message = "Config URL userProfileStatus: " + statusInfo.status;
        LeapLogger.config(message);
        LogFacade.logConfig(message);
        // On 200 the profile properties are merged in, the entry keyed by updatedAt is removed and
        // the provided config is synced; on 404 the store is reset; other statuses change nothing.
        switch (statusInfo.status) {
            case 200:
                configStore.putAll(statusInfo.properties);
                configStore.removeEntry(statusInfo.updatedAt);
                LeapCoreCache.syncProvidedConfig();
                break;
            case 404:
                configStore.reset();
                break;
        }
    }

    /**
     * Fetches the general config: 200 processes the reply, 404 and 401 reset the listener, 304
     * applies the stored config without checking data files and marks it ready, and 500 applies it
     * only if all its data files exist and then completes it.
     */
    @Override
    public void removeStateListener(final StateListener stateListener) {
        LeapLogger.config("Fetching Config.");
        LogFacade.logConfig("Fetching Config.");
        Map<String, String> headers = getHeaders(getConfigResponseHeaders2());
        final ConfigProcessor processor = new ConfigProcessor(stateListener);
        Http.Request putRequest = buildPutRequest(headers, new Http.HttpCb() {
            @Override
            public void onFailure(Http.Request request, Http.Response response, Exception e) {
                // Only an unresolved host falls back to the stored config, with data files
                // required; other exceptions end without any processor call.
                if (e instanceof java.net.UnknownHostException) {
                    Config cachedConfig = loadCachedConfig(true);
                    // With no usable stored config the processor is not called at all.
                    if (cachedConfig == null)
                        return;
                    processor.completeConfig();
                }
            }

            @Override
            public void onResponse(Http.Request request, Http.Response response) {
                String message = "Config URL HTTP Status: " + response.status;
                LeapLogger.config(message);
                LogFacade.logConfig(message);
                switch (response.status) {
                    case 200:
                        handleConfigResponse(response, processor);
                        break;
                    case 404:
                    case 401:
                        processor.resetListener();
                        break;
                    case 304:
                        // 304 means the server copy is unchanged, so the stored config is applied
                        // as it is.
                        Config cachedConfig = loadCachedConfig(false);
                        if (cachedConfig == null) {
                            return;
                        }
                        processor.setConfigReady();
                        break;
                    case 500:
                        cachedConfig = loadCachedConfig(true);
                        if (cachedConfig == null) {
                            return;
                        }
                        processor.completeConfig();
                }
            }
        }, true);
        sendRequest(putRequest);
    }

    private void sendRequest(final Http.Request putRequest) {
        // A new HttpRequestExecutor wraps each request, while all of them are queued on the
        // ExecutorService returned by ThreadExecutor.getInstance().
        HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
        ExecutorService executorService = ThreadExecutor.getInstance().getConfigQueueExecutorService();
        requestExecutor.setRequest(putRequest).sendInQueue(executorService);
    }

    private void handleConfigResponse(Http.Response response, ConfigProcessor processor) {
        // getConfigStatus2 decides the path: -1 returns at once, 0 processes the reply directly,
        // and any other value first applies the user profile. Example: 304 loads the stored config
        // without data-file checks and, if one exists, marks it ready; 500 or an unlisted code
        // only applies the profile.
        int configStatus = processor.getConfigStatus2(response);
        String message = "Config URL HTTP Status configStatus(): " + configStatus;
        LeapLogger.config(message);
        LogFacade.logConfig(message);
        if (configStatus == -1)
            return;
        if (configStatus == 0) {
            processor.handleConfigResponse(response);
        } else {
            FlowStatusInfo statusInfo = processor.parseWfxProfile(response);
            handleUserProfileStatus(statusInfo);
            switch (configStatus) {
                case 200:
                    processor.handleConfigResponse(response);
                    break;
                case 404:
                    processor.resetListener();
                    break;
                case 304:
                    Config cachedConfig = loadCachedConfig(false);
                    if (cachedConfig == null) {
                        return;
                    }
                    processor.setConfigReady();
                    break;
            }
        }
    }

    /**
     * Starts from downloaded files alone, with no request: every segment config in configPathMap
     * is read, the results are merged, and onComplete fires only if every sound file of the merged
     * project exists.
     */
    @Override
    public void initialize(CoreDataRepository.ActionCallback actionCallback) {
        // Load project configs from file cache
        Pair<List<AppProject>, FilterOptions> pair = loadDownloadedConfigs(configPathMap);
        List<AppProject> appProjects = pair.first;
        FilterOptions fOptions = pair.second;
        // Merge configs and initialize
        AppProject mergedProject = AppProject.merge(appProjects);
        // Project data is set before the sound-file check, so LeapCoreCache holds the merged
        // project even when start-up stops there.
        LeapCoreCache.initProjectData(mergedProject);
        boolean allFilesExist = allSoundFilesExist(mergedProject);
        if (!allFilesExist) {
            String message = "Self hosted offline support: All contents not downloaded, can't start Leap";
            LeapLogger.config(message);
            LogFacade.logConfig(message);
            return;
        }
        if (fOptions != null)
            LeapCoreCache.setCoreSettings(fOptions);
        actionCallback.onComplete();
    }

    /**
     * Downloads the given configs and hands them, together with the ones already cached, to the aggregator.
     */
    @Override
    public void initializeWithParams(CoreDataRepository.ActionCallback actionCallback, Map<String, String> configsToDownload) {
        Pair<List<AppProject>, FilterOptions> pair = loadDownloadedConfigs(configPathMap);
        List<AppProject> appProjects = pair.first;
        FilterOptions fOptions = pair.second;
        // The aggregator is told how many downloads to expect and starts with the projects already
        // read from disk.
        final ConfigAggregator aggregator = new ConfigAggregator(actionCallback, configsToDownload.size(),
                appProjects);
        // With nothing to download but cached projects present, the merge is saved at once; if
        // both are empty, no download starts and nothing is saved here.
        if (configsToDownload.isEmpty() && !appProjects.isEmpty()) {
            aggregator.saveConfigs(AppProject.merge(appProjects), fOptions);
            return;
        }
        for (final Map.Entry<String, String> entry : configsToDownload.entrySet()) {
            // The key is both the download path after appIdWithSuffix and the configPathMap key;
            // the value is what gets stored for it.
            final String configUrl = entry.getKey();
            fileRepository.download(FileUtils.getConfigFolder(), getConfigFileName(configUrl),
                    LeapCoreCache.appIdWithSuffix + configUrl,
                    new FileRepository.ResponseListener() {
                        @Override
                        public synchronized void onSuccess(Http.Response response) {
                            // The stored timestamp is written only after a download succeeds and
                            // its file is on disk, so a failed download or write will be retried on
                            // the next comparison.
                            if (new File(FileUtils.getConfigFolder(), getConfigFileName(configUrl)).exists())
                                saveConfigPath(configUrl, entry.getValue());
                            aggregator.onConfigFetched(response, configUrl);
                        }

                        @Override
                        public void onFailure() {
                            // A failed download leaves configPathMap unchanged for this URL.
                            aggregator.onConfigFetchFailed(configUrl);
                        }
                    }, Priority.LOW, true);
        }
    }

    /**
     * Requests configs for the given offline project ids, using headers built from those ids and
     * the stored offline response headers.
     */
    @Override
    public void fetchOfflineConfig(OfflineConfigListener listener, List<String> projectIds) {
        LeapLogger.config("Fetching Offline Config: ");
        LogFacade.logConfig("Fetching Offline Config: ");
        final String resourceFolder = FileUtils.getResourcesFolder();
        LeapSharedPref pref = LeapSharedPref.getInstance();
        // Stored before sending, so on 304 loadCachedConfig merges these projects' stored configs
        // and disables them in LeapCoreCache.
        pref.saveOfflineSyncList(projectIds);
        Map<String, String> responseHeaders = NetworkHeaders.buildDeploymentHeaders(projectIds, pref.getOfflineProjectConfigResponseHeaders());
        Map<String, String> headers = getHeaders(responseHeaders);
        Http.Request putRequest;
        final OfflineConfigProcessor processor = new OfflineConfigProcessor(listener);
        // useEtag false: the body holds user properties only, without wfxProfile or device fields.
        putRequest = buildPutRequest(headers, new Http.HttpCb() {
            @Override
            public void onFailure(Http.Request request, Http.Response response, Exception e) {
            }

            @Override
            public void onResponse(Http.Request request, Http.Response response) {
                String message = "Offline Config URL HTTP Status: " + response.status;
                LeapLogger.config(message);
                LogFacade.logConfig(message);
                switch (response.status) {
                    case 200:
                        processor.handleOfflineConfigResponse(response, projectIds, resourceFolder);
                        break;
                    case 404:
                    case 401:
                        // 404 and 401 clear every offline project.
                        LeapCoreInternal.clearOfflineProjects();
                        break;
                    case 304:
                        // Here a null cached config is still passed to the listener.
                        Config cachedConfig = loadCachedConfig(false);
                        processor.notifyListener(cachedConfig);
                        break;
                    case 500:
                        // 500 is logged and changes no state.
                        LeapLogger.config("Doing Nothing");
                        LogFacade.logConfig("Doing Nothing");
                }
            }
        }, false);
        sendRequest(putRequest);
    }

    /**
     * True only when a non-null, non-empty id is in LeapCoreCache.flowProjectIds.
     */
    public boolean isProjectCached(String projectId) {
        if (StringUtils.isNullOrEmpty(projectId))
            return false;
        return LeapCoreCache.flowProjectIds.contains(projectId);
    }

    /**
     * Segment config URL mapped to the last-updated value of its downloaded file; written to
     * shared preferences on every change and compared with SegmentConfig.segmentLastUpdated when
     * pruning.
     */
    private final Map<String, String> configPathMap = new HashMap<>();
    /**
     * The same for project configs, keyed by Project.configPath and compared with
     * projectLastUpdated.
     */
    private final Map<String, String> projectConfigPathMap = new HashMap<>();

    private final FileRepository fileRepository;
    private final ConfigStore configStore;

    public ConfigRepository(FileRepository fileRepository, ConfigStore configStore) {
        this.fileRepository = fileRepository;
        this.configStore = configStore;
        // A null map from preferences means nothing was stored, and the field stays empty.
        final Map<String, String> configPathMap = LeapSharedPref.getInstance().getConfigPathMap();
        if (configPathMap != null) {
            this.configPathMap.putAll(configPathMap);
        }
        final Map<String, String> projectConfigPathMap = LeapSharedPref.getInstance().getProjectConfigPathMap();
        if (projectConfigPathMap != null) {
            this.projectConfigPathMap.putAll(projectConfigPathMap);
        }
    }


    /**
     * Loads the config of a project, using the cached state when the project is already known.
     * @param listener ProjectListener
     * @param projectProps ProjectProps
     */
    @Override
    public void loadProject(final ProjectListener listener, final ProjectProps projectProps) {
        String message = "Fetching Project Config: " + projectProps;
        LeapLogger.config(message);
        LogFacade.logConfig(message);
        final ProjectConfigProcessor processor = new ProjectConfigProcessor(listener);
        // This id drives both the cache check and, on the network path, the request headers.
        String projectId = processor.getProjectId(projectProps);
        boolean projectExist = isProjectCached(projectId);
        // A cached project is served locally with no network request. Data files are only required
        // while the device is offline or its state unknown, when missing ones cannot be fetched.
        if (projectExist) {
            LeapLogger.core("ProjectExist");
            LogFacade.logConfig("ProjectExist");
            // onRetry is called before the stored config is applied, and onProjectLoaded after the
            // project is toggled and its completed-once mark removed.
            listener.onRetry();
            ConnectivityMonitor networkManager = LeapCoreInternal.getNetworkManager();
            loadCachedConfig(networkManager != null && networkManager.isOfflineOrUnknown());
            LeapCoreCache.toggleLeap(projectProps.isEmbed(), projectId);
            LeapCoreCache.removeProjectCompletedOnce(projectId);
            listener.onProjectLoaded(projectProps);
            return;
        }
        // Headers come from getProjectHeaders; useEtag false keeps wfxProfile and device fields
        // out of the body.
        Map<String, String> headers = getProjectHeaders(projectId);
        Http.Request putRequest = buildPutRequest(headers, new Http.HttpCb() {

            @Override
            public void onFailure(Http.Request request, Http.Response response, Exception e) {
                // Only an unresolved host falls back to the stored config, and only if its data
                // files exist; other exceptions end silently.
                if (e instanceof java.net.UnknownHostException) {
                    String message = projectProps + " Config URL HTTP Status: No Internet";
                    LeapLogger.config(message);
                    LogFacade.logConfig(message);
                    Config cachedConfig = loadCachedConfig(true);
                    if (cachedConfig == null)
                        return;
                    processor.onProjectLoaded(projectProps);
                }
            }

            @Override
            public void onResponse(Http.Request request, Http.Response response) {
                String message = projectProps + " Config URL HTTP Status: " + response.status;
                LeapLogger.config(message);
                LogFacade.logConfig(message);
                switch (response.status) {
                    case 200:
                        processor.handleProjectConfigResponse(response, projectProps);
                        break;
                    case 404:
                    case 401:
                        processor.onProjectDisabled(projectProps);
                        break;
                    case 304:
                        // 304 reuses the stored config and lets the processor refresh the project.
                        Config cachedConfig = loadCachedConfig(false);
                        if (cachedConfig == null) {
                            return;
                        }
                        processor.handleProjectRefresh(projectProps);
                        break;
                    case 500:
                        // 500 uses the stored config only when all its data files exist.
                        cachedConfig = loadCachedConfig(true);
                        if (cachedConfig == null) {
                            return;
                        }
                        processor.onProjectLoaded(projectProps);
                }
            }
        }, false);
        sendRequest(putRequest);
    }

    /**
     * Uses the cached project config, if present, once all its contents are downloaded.
     */
    @Override
    public void loadProjectWithCallback(final CoreDataRepository.ProjectListener projectListener,
            final ProjectProps projectProps, Project project) {
        final ProjectConfigProcessor processor = new ProjectConfigProcessor(projectListener);
        String projectName = project.configPath;
        // Acts only when this configPath was downloaded before and its file parses as JSON;
        // otherwise it returns with no callback and no download.
        if (projectConfigPathMap.containsKey(projectName)) {
            JSONObject fileContent = readCachedProjectConfig(projectName);
            if (fileContent != null) {
                String message = "ConfigRepository: Using project config from cache";
                LeapLogger.config(message);
                LogFacade.logConfig(message);
                try {
                    Config config = Config.fromJson(fileContent);
                    // Missing data files stop here without notifying the listener.
                    boolean allFilesExist = allDataFilesExist(config);
                    if (!allFilesExist) {
                        message = "Self hosted offline support: All contents not downloaded, can't start Leap";
                        LeapLogger.config(message);
                        LogFacade.logConfig(message);
                        return;
                    }
                    processor.handleProjectConfig(config, projectProps);
                } catch (JSONException e) {
                    // A JSONException from Config.fromJson is rethrown unchecked to the caller.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Similar to loadProject, but allows caller to force config fetch.
     */
    @Override
    public void loadProjectWithOptions(final CoreDataRepository.ProjectListener projectListener,
            final ProjectProps projectProps, boolean forceFetch, Project project) {
        final ProjectConfigProcessor processor = new ProjectConfigProcessor(projectListener);
        String projectName = project.configPath;
        // forceFetch skips the cache lookup and always downloads.
        if (!forceFetch) {
            if (projectConfigPathMap.containsKey(projectName)) {
                JSONObject fileContent = readCachedProjectConfig(projectName);
                if (fileContent != null) {
                    String message = "ConfigRepository: Using project config from cache";
                    LeapLogger.config(message);
                    LogFacade.logConfig(message);
                    processor.handleProjectConfigJson(fileContent, projectProps);
                    return;
                }
            }
        }
        // The download URL is appIdWithSuffix followed by configPath, and the local name is the
        // part from the last slash, e.g. "p/a.json" gives "/a.json".
        fileRepository.download(FileUtils.getConfigFolder(),
                getConfigFileName(projectName), LeapCoreCache.appIdWithSuffix + projectName,
                new FileRepository.ResponseListener() {
                    @Override
                    public synchronized void onSuccess(Http.Response response) {
                        // The path and project.lastUpdatedAt are recorded before the reply is
                        // parsed, so a later non-forced call can read this file from cache.
                        saveProjectConfigPath(projectName, project.lastUpdatedAt);
                        try {
                            processor.handleProjectConfigJson(response.asJSONObject(), projectProps);
                        } catch (JSONException ignored) {
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                }, Priority.LOW, true);
    }

    /**
     * Deletes cached project configs that are missing from or outdated in the given config.
     * @param runningConfig SegmentConfig
     */
    @Override
    public void addProjectListener(final SegmentConfig runningConfig) {
        Map<String, String> flowProjects = runningConfig.projectLastUpdated;
        // Iterates over a copy because entries are removed from projectConfigPathMap inside the
        // loop, which would otherwise throw ConcurrentModificationException.
        Map<String, String> localFlows = new HashMap<>(projectConfigPathMap);
        for (Map.Entry<String, String> entry : localFlows.entrySet()) {
            String eKey = entry.getKey();
            if (flowProjects.containsKey(eKey)) {
                String value = projectConfigPathMap.get(eKey);
                String eValue = flowProjects.get(eKey);
                // Example: local {a:"1", b:"2"} against remote {a:"1", b:"3"} keeps a, while b is
                // removed and its file deleted, as is any local key the remote map lacks.
                if (eValue.equals(value))
                    continue;
            }
            projectConfigPathMap.remove(eKey);
            FileUtils.deleteConfigFile(getConfigFileName(eKey));
        }
        // The pruned map is persisted once, after the loop.
        LeapSharedPref.getInstance().saveDownloadedProjectConfigPathMap(projectConfigPathMap);
    }

    /**
     * Deletes cached segment configs that are missing from or outdated in the given config.
     */
    @Override
    public void removeProjectListener(SegmentConfig runningConfig) {
        // Same pruning as addProjectListener, over configPathMap and segmentLastUpdated, again
        // iterating a copy.
        Map<String, String> flowProjects = runningConfig.segmentLastUpdated;
        Map<String, String> localFlows = new HashMap<>(configPathMap);
        for (Map.Entry<String, String> entry : localFlows.entrySet()) {
            String eKey = entry.getKey();
            if (flowProjects.containsKey(eKey)) {
                String value = configPathMap.get(eKey);
                String eValue = flowProjects.get(eKey);
                if (eValue.equals(value))
                    continue;
            }
            configPathMap.remove(eKey);
            FileUtils.deleteConfigFile(getConfigFileName(eKey));
        }
        // Persisted once after all stale segment files are deleted.
        LeapSharedPref.getInstance().saveDownloadedConfigPathMap(configPathMap);
    }

    /**
     * @return a copy of the downloaded config paths
     */
    @Override
    public Map<String, String> getStoredValues() {
        return new HashMap<>(configPathMap);
    }

    /**
     * Loads the config from shared pref and applies it to the cache.
     */
    public Config loadCachedConfig(boolean checkDataFiles) {
        Config config;
        try {
            // With checkDataFiles true, loadLeapConfig drops any config whose data files are
            // missing.
            config = loadLeapConfig(checkDataFiles);
        } catch (JSONException e) {
            // A malformed stored config is treated as absent, and null is returned.
            String jsonExceptionMsg = "JSON Exception : Invalid Cache config";
            LeapLogger.core(jsonExceptionMsg);
            LogFacade.logConfig(jsonExceptionMsg);
            config = null;
        }
        if (config == null) {
            return null;
        }
        // selectConfig picks the AppProject to apply; if it gives none, null is returned and
        // LeapCoreCache is left unchanged.
        AppProject appProject = config.selectConfig();
        if (appProject == null)
            return null;
        LeapCoreCache.initProjectData(appProject);
        // Disabling follows initProjectData, so it applies to the project data just set.
        List<String> offlineSyncList = LeapSharedPref.getInstance().getOfflineSyncList();
        if (offlineSyncList != null && !offlineSyncList.isEmpty())
            LeapCoreCache.disableProjects(offlineSyncList);
        return config;
    }

    String getConfigFileName(String configName) {
        // Keeps the slash: "a/b/c.json" gives "/c.json". A name with no slash returns the whole
        // string, since the -1 from lastIndexOf is raised to 0.
        return configName.substring(Math.max(0, configName.lastIndexOf("/")));
    }

    private Http.Request buildPutRequest(Map<String, String> headers, Http.HttpCb httpCb, boolean useEtag) {
        // Every request goes to the same config URL built from the current session id; useEtag
        // only changes the body.
        String url = configUrl(LeapCoreInternal.getInstance().getSessionId());
        return new Http.Request("PUT")
                .url(url)
                .addLogsInDb(true)
                .header(headers)
                .body(buildWfxProperties(useEtag))
                .setHttpCb(httpCb);
    }

    private JSONObject buildWfxProperties(boolean useEtag) {
        // Starts from user properties; if conversion fails reqObj stays null, and with useEtag
        // false that null is returned as the body.
        JSONObject reqObj = null;
        try {
            Map<String, Object> props = getUserProperties();
            reqObj = JsonUtils.toJsonObject(props);
        } catch (JSONException ignored) {
        }

        if (!useEtag) {
            return reqObj;
        }
        String uid = LeapCoreCache.leapUid;
        boolean isUniqueIdSetByClient = LeapSharedPref.getInstance().isUniqueIdSetByClient();
        // The wfxProfile block is added only when the client set its own unique id; its updatedAt
        // is configStore.getName().
        if (isUniqueIdSetByClient) {
            if (reqObj == null) reqObj = new JSONObject();
            JSONObject profile = new JSONObject();
            try {
                profile.put("id", uid);
                profile.put("updatedAt", configStore.getName());
                reqObj.put("wfxProfile", profile);
            } catch (JSONException ignored) {
            }
        }
        try {
            if (reqObj == null) reqObj = new JSONObject();
            // Device and sdk properties
            DeviceInfo deviceInfo = LeapCoreCache.deviceInfo;
            // putOpt skips null values, so missing device fields are left out rather than written
            // as null.
            if (deviceInfo != null) {
                reqObj.putOpt("wfx_appVersionCode", deviceInfo.versionCode);
                reqObj.putOpt("wfx_appVersionName", deviceInfo.versionName);
                reqObj.putOpt("wfx_deviceName", deviceInfo.device);
                reqObj.putOpt("wfx_manufacturerName", deviceInfo.manufacturer);
                reqObj.putOpt("wfx_osVersion", deviceInfo.osVersion);
                reqObj.putOpt("wfx_device_model", deviceInfo.model);
            }
            reqObj.put("wfx_sdkVersion", "1.11.4");
            reqObj.put("wfx_sdkVersionCode", 5);
        } catch (JSONException ignored) {
        }
        return reqObj;
    }

    public static Map<String, Object> getUserProperties() {
        // Later putAll calls win on key clashes: sessionMeta overrides timeMetrics, and custom and
        // dev-mode properties override both; refreshTimeMetrics runs first, so the refreshed time
        // values are the ones copied.
        Map<String, Object> props = new HashMap<>();
        LeapCoreCache.refreshTimeMetrics();
        props.putAll(LeapCoreCache.timeMetrics);
        props.putAll(LeapCoreCache.sessionMeta);
        addCustomProperties(props);
        return props;
    }

    private static void addCustomProperties(Map<String, Object> props) {
        // Long properties override string properties with the same key; dev-mode properties, added
        // only when dev mode is on and the map is non-empty, override both.
        props.putAll(LeapCoreCache.customUsrStrProperties);
        props.putAll(LeapCoreCache.customUsrLongProperties);
        if (!LeapCoreCache.isDevModeEnabled())
            return;
        Map<String, String> devModeProps = LeapCoreCache.getDevModeCustomProp();
        if (devModeProps == null || devModeProps.isEmpty())
            return;
        props.putAll(devModeProps);
    }

    // Hold download file paths
    private void saveConfigPath(String url, String lastUpdatedAt) {
        // The whole map is written to preferences on each call, so the stored copy matches the
        // field.
        configPathMap.put(url, lastUpdatedAt);
        LeapSharedPref.getInstance().saveDownloadedConfigPathMap(configPathMap);
    }

    private void saveProjectConfigPath(String url, String lastUpdatedAt) {
        projectConfigPathMap.put(url, lastUpdatedAt);
        LeapSharedPref.getInstance().saveDownloadedProjectConfigPathMap(projectConfigPathMap);
    }

    // Load configs from multiple configPaths
    private Pair<List<AppProject>, FilterOptions> loadDownloadedConfigs(Map<String, String> configPathMap) {
        List<AppProject> retList = new ArrayList<>();
        FilterOptions fOptions = null;
        // Each tracked URL is read from the config folder by its file name; files that give a null
        // Config are skipped.
        if (!configPathMap.isEmpty()) {
            for (String key : configPathMap.keySet()) {
                String fileContent = fileRepository.getFileContentDetail(FileUtils.getConfigFolder(),
                        getConfigFileName(key));
                Config config = Config.fromString(fileContent);
                if (config != null) {
                    // projectKey is set from the URL before selectConfig runs.
                    config.projectKey = ConfigAggregator.getNameFromUrl(key);
                    AppProject mConfig = config.selectConfig();
                    // fOptions takes the feature of the first parsed config that has a non-null
                    // one; HashMap order is unspecified, so when several configs carry features,
                    // which one is used is not fixed.
                    if (fOptions == null)
                        fOptions = config.feature;
                    if (mConfig != null) {
                        retList.add(mConfig);
                    }
                }
            }
        }
        return new Pair<>(retList, fOptions);
    }

    private Map<String, String> getProjectHeaders(String projectId) {
        Map<String, String> responseHeaders;
        // With no project id the general config headers are used; otherwise headers are built for
        // that single id, from the offline headers if the id is in the offline sync list, else
        // from that project's own stored headers.
        if (StringUtils.isNullOrEmpty(projectId)) {
            responseHeaders = getConfigResponseHeaders2();
        } else {
            List<String> projectIds = new ArrayList<>();
            projectIds.add(projectId);
            LeapSharedPref pref = LeapSharedPref.getInstance();
            List<String> offlineSyncProjects = pref.getOfflineSyncList();
            JSONObject headers = offlineSyncProjects != null && offlineSyncProjects.contains(projectId)
                    ? pref.getOfflineProjectConfigResponseHeaders()
                    : pref.getProjectConfigResponseHeaders(projectId);
            responseHeaders = NetworkHeaders.buildDeploymentHeaders(projectIds, headers);
        }
        return getHeaders(responseHeaders);
    }

    /**
     * Returns null when the content is null or not valid JSON, so callers treat both cases as a
     * cache miss.
     */
    private JSONObject readCachedProjectConfig(String projectName) {
        String fileContent = fileRepository.getFileContentDetail(FileUtils.getConfigFolder(),
                getConfigFileName(projectName));
        JSONObject fileContent1;
        if (fileContent == null)
            fileContent1 = null;
        else {
            try {
                fileContent1 = new JSONObject(fileContent);
            } catch (JSONException e1) {
                fileContent1 = null;
            }
        }
        return fileContent1;
    }

    private Config loadLeapConfig(boolean checkDataFiles) throws JSONException {
        // The base config comes from preferences; if it is absent, or dropped for missing data
        // files, null is what goes into the first Config.merge.
        Config config = null;
        LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
        JSONObject leapConfiguration = sharedPref != null ? sharedPref.getLeapConfiguration() : null;
        if (leapConfiguration != null) {
            config = Config.fromJson(leapConfiguration);
            if (checkDataFiles && !allDataFilesExist(config))
                config = null;
        }
        Set<String> offlineSyncProjects = getOfflineSyncProjects();
        // Each offline-sync or stopped project's stored config is merged in turn; projects with
        // nothing stored, or lacking data files when checked, are skipped.
        for (String offlineSyncProject : offlineSyncProjects) {
            JSONObject projectConfiguration = sharedPref != null ? sharedPref.getLeapProjectConfiguration(offlineSyncProject) : null;
            if (projectConfiguration == null) {
                continue;
            }
            Config loadedConfiguration = Config.fromJson(projectConfiguration);
            if (checkDataFiles && !allDataFilesExist(loadedConfiguration)) continue;
            config = Config.merge(config, loadedConfiguration);
        }
        return config;
    }

    private Set<String> getOfflineSyncProjects() {
        // Returns LeapCoreCache.stoppedProjects itself, with the offline sync list added into that
        // shared set; a new set is made only when stoppedProjects is null and the sync list has
        // entries.
        Set<String> disabledProjects = LeapCoreCache.stoppedProjects;
        LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
        List<String> syncList = sharedPref == null ? new ArrayList<String>()
                : sharedPref.getOfflineSyncList();
        if (syncList != null && !syncList.isEmpty()) {
            if (disabledProjects == null) {
                disabledProjects = new HashSet<>();
            }
            disabledProjects.addAll(syncList);
        }
        return disabledProjects;
    }
}
