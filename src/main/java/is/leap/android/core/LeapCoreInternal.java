/*
 * Runs the SDK core as a process-wide singleton. The constructor initializes only when no instance
 * exists or LeapCoreCache.isLeapEnabled is false, wiring preferences, executors, the config and
 * segmentation repositories, a ContextManager used as context detector, lifecycle and orientation
 * callbacks, and a connectivity monitor. Client calls such as dispatchCall and
 * flushCustomProperties move to the diskIO executor and update LeapCoreCache. They then reach
 * dispatchRequest, either directly or, in debuggable builds, through FlowStartDispatcher with this
 * object as callback. dispatchByType sends "normal" requests to the context detector and "offline"
 * ones to the config repository. Offline sync project IDs live in LeapSharedPref and are
 * re-checked whenever connectivity returns.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.webkit.WebView;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.LeapSharedPref;
import is.leap.android.core.contextdetection.ContextDetectionListener;
import is.leap.android.core.contextdetection.ContextManager;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.ApiKeyStore;
import is.leap.android.core.data.FlowStartDispatcher;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.Config;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.data.repository.ConfigStore;
import is.leap.android.core.data.repository.CoreDataRepository;
import is.leap.android.core.data.repository.FileRepositoryImpl;
import is.leap.android.core.data.repository.PriorityFileDownloadManager;
import is.leap.android.core.data.repository.SegmentationRepositoryImpl;
import is.leap.android.core.data.repository.UserStateRepositoryImpl;
import is.leap.android.core.data.repository.preferences.ProfileSyncPreferences;
import is.leap.android.core.data.repository.preferences.SharedPreferencesStorage;
import is.leap.android.core.data.repository.preferences.UserProfileSender;
import is.leap.android.core.reporting.EventReporter;
import is.leap.android.core.networking.connectivity.ConnectivityMonitorFactory;
import is.leap.android.core.networking.connectivity.base.ConnectivityMonitor;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Singleton class
public class LeapCoreInternal implements FlowStartDispatcher.FlowStartCallback, ConnectivityMonitor.ConnectivityListener {

	/**
	 * Assigned inside initialize; a later construction replaces it only while isLeapEnabled is
	 * false.
	 */
	private static LeapCoreInternal instance;

	/**
	 * Assigned a ContextManager; other methods cast it to StateListener, OfflineConfigListener and
	 * ContextManager, so any replacement must satisfy all of those casts.
	 */
	private ContextDetectionListener contextDetector;

	private Application app;

	/**
	 * Static and volatile so the double-checked lazy creation in getSharedPref sees a value
	 * written by another thread.
	 */
	private volatile static LeapSharedPref sharedPref;

	// for app events
	private LeapEventCallbacks eventCallbacks;

	/**
	 * Holds the key last stored by trackEvent; getSessionId returns that same key.
	 */
	private ApiKeyStore analytics;

	private LeapActivityCallbacks activityCallbacks;

	/**
	 * True until a dispatch runs with a known user ID, and set back to true by stop();
	 * dispatchByType uses it to decide whether a new user's "normal" request reaches the context
	 * detector.
	 */
	private boolean firstLaunch = true;

	private AppExecutors appExecutors;

	private CoreDataRepository configRepository;

	private ConnectivityMonitor networkManager;

	/**
	 * The cast requires the context detector to implement StateListener; it is then added as a
	 * state listener on the config repository.
	 */
	public void fetchConfig() {
		LeapLogger.init("Fetching config for user id: " + LeapCoreCache.leapUid);
		CoreDataRepository.StateListener
				listener = (CoreDataRepository.StateListener) contextDetector;
		configRepository.addStateListener(listener);
	}

	/**
	 * Does nothing before any instance exists; otherwise runs a "normal" dispatch with no project
	 * props on the disk IO executor.
	 */
	public void sendNormalAsync() {
		if (instance == null) return;
		appExecutors.diskIO().execute(this::sendNormal);
	}

	/**
	 * Clears the stored configs and deployment params of all offline sync projects
	 * and resets the offline sync list.
	 */
	public static void clearOfflineProjects() {
		// A null or empty list leaves everything untouched. Otherwise deployment params are
		// removed for the whole list first, then each project's stored config, and the list itself
		// is reset last, so it is still intact while the per-project entries are cleared.
		List<String> offlineSyncList = sharedPref.getOfflineSyncList();
		if (offlineSyncList == null || offlineSyncList.isEmpty()) return;
		else {
			// remove device params against the list
			sharedPref.removeDeploymentProjectParams(offlineSyncList);
			for (String projectID : offlineSyncList) {
				sharedPref.clearProjectIdConfig(projectID);
			}
			// remove projectIDs from offlineSyncList
			sharedPref.resetOfflineProjectList();
		}
	}

	/**
	 * Reads the user-profile preferences, so sharedPref must already be set; initialize assigns it
	 * before calling this.
	 */
	private ConfigStore buildConfigRepository() {
		UserProfileSender sender = new UserProfileSender();
		ProfileSyncPreferences syncPreferences = new ProfileSyncPreferences(sender);
		SharedPreferencesStorage storage = new SharedPreferencesStorage(sharedPref.getUserProfileSharedPref());
		return new UserStateRepositoryImpl(syncPreferences, storage);
	}

	/**
	 * Stops all projects in the app, clears all current state of the app.
	 * <p>
	 * Only called internally within the SDK.
	 * <p>
	 */
	void stop() {
		// Returns early when already disabled, so repeated calls do not notify the detector again.
		if (!LeapCoreCache.isLeapEnabled) {
			return;
		}

		// The detector hears about the background while the cache still holds the current state.
		// onNoDiscoveryDetected runs last, after discoveryState has been nulled.
		contextDetector.onAppBackground();

		// Reset so that the next new-user "normal" dispatch reaches the context detector again.
		firstLaunch = true;

		LeapCoreCache.reset();
		LeapCoreCache.isLeapEnabled = false;
		LeapCoreCache.viewWrappers.clear();
		LeapCoreCache.discoveryState = null;
		contextDetector.onNoDiscoveryDetected();
	}

	/**
	 * Sets the user id.
	 *
	 * @param userId the user id who's state is to be set
	 */
	public void setUserId(String userId) {
		// saveUniqueId already writes the ID to the cache and preferences. The preference is then
		// also marked as set by the client, and the detector is notified only if it exists.
		saveUniqueId(userId);
		if (LeapCoreInternal.getSharedPref() != null)
			getSharedPref().setUniqueIdByClient();

		if (contextDetector != null) {
			contextDetector.onSetUserIdCalledByClient();
		}
	}

	public void sendApiCall(String apiKey) {
		dispatchCall(apiKey, null, null);
	}

	private static void setWebViewScale(float scale) {
		LeapCoreCache.webViewScale = scale;
	}

	/**
	 * Posted to the main thread, so webViewScale is written there and not on the caller's thread.
	 */
	void postWebViewScale(float scale) {
		appExecutors.mainThread()
				.post(() -> {
					setWebViewScale(scale);
				});
	}

	public void setLanguage(String language) {
		LeapCoreCache.setClientAppLocale(language);
		LeapCoreCache.setLanguageSelected(language);
	}

	/**
	 * Derives the app ID suffix in the cache from the URL and persists the URL, which
	 * getSelfHostedBaseUrl reads back when the cache field is empty.
	 */
	void setBaseUrl(String baseUrl) {
		LeapLogger.init("Client initiated set baseUrl: " + baseUrl);
		LeapCoreCache.setAppIdSuffix(baseUrl);
		sharedPref.setSelfHostedBaseUrl(baseUrl);
	}

	// region: Initialization
	private void initialize(Application app) {
		// instance and app are set first because getSharedPref returns null while instance is null
		// and needs instance.app to create the preferences.
		instance = this;
		this.app = app;
		EventReporter.initialize(app);
		sharedPref = getSharedPref();
		appExecutors = new AppExecutors();
		ConfigStore configStore = buildConfigRepository();
		// LeapCoreCache, ConfigRepository and ContextManager all receive this same configStore
		// instance.
		LeapCoreCache.init(configStore);
		PriorityFileDownloadManager manager = new PriorityFileDownloadManager();
		FileRepositoryImpl fileRepository = new FileRepositoryImpl(manager);
		configRepository = new ConfigRepository(fileRepository, configStore);

		// This shares the single FileRepositoryImpl with the config repository.
		SegmentationRepositoryImpl segmentationRepository = new SegmentationRepositoryImpl(
				fileRepository);

		contextDetector = new ContextManager(appExecutors, configRepository,
				segmentationRepository, configStore);

		// Registered only after the detector exists, because every lifecycle pause and resume is
		// forwarded to it.
		activityCallbacks = new LeapActivityCallbacks((ContextDetectionListener) contextDetector);
		app.registerActivityLifecycleCallbacks(activityCallbacks);

		app.registerComponentCallbacks(
				new OrientationChangeCallbacks((ContextDetectionListener) contextDetector));

		LeapCoreCache.formDeviceInfo(getApp());
		LeapCoreCache.appTag = app.getPackageName();
		// Connectivity changes are delivered to onConnectivityChanged on this instance.
		networkManager = ConnectivityMonitorFactory.create(app);
		networkManager.addListener(this);
		analytics = new ApiKeyStore(sharedPref);
		LeapLogger.init("Leap Core SDK Version : 1.11.4");
		LeapLogger.init("Leap Core SDK Build Type : release");
		LeapLogger.init("App Version Name: " + AppUtils.getAppVersionName(app));
		LeapLogger.init(
				"App Version Code: " + AppUtils.getVersionCode(AppUtils.getPackageInfo(app)));

	}

	/**
	 * Applies the given custom properties to the Leap instance.
	 * <p>
	 * If the properties are the same as the previously saved properties, it returns without applying any changes.
	 *
	 * @param properties The custom properties to be applied.
	 */
	private void applyCustomProps(Map<String, Object> properties) {
		// Returns early only when the properties are non-null and every key matches the saved
		// value. For example, {"age": 30L} against saved {"age": 30} (an Integer) counts as the
		// same. Null properties are always stored and dispatched.
		if (properties != null && isSameProperties(properties,
				LeapCoreCache.getCustomProperties())) {
			LeapLogger.init("flush(): properties are same as savedCustomProps, returning!");
			return;
		}
		LeapCoreCache.setCustomProperties(properties);
		dispatchRequest("normal", null, null);
	}

	/**
	 * Stores the given key in the key store, ignoring null or empty keys.
	 */
	void trackEvent(String eventKey) {
		if (StringUtils.isNullOrEmpty(eventKey)) {
			return;
		}
		analytics.setApiKey(eventKey);
	}

	private void dispatchRequest(String apiCallType, ProjectProps projectProps,
			List<String> offlineSyncProjects) {

		// With a known ID, firstLaunch is cleared and the request goes out as an existing user.
		// Without one, the dispatch runs with isNewUser true before saveUniqueId stores the
		// generated ID, so leapUid is still null during that dispatch.
		if (LeapCoreCache.leapUid != null) {
			firstLaunch = false;
			dispatchByType(apiCallType, projectProps, offlineSyncProjects, false);
		} else {
			String uniqueId = AppUtils.generateLeapUid();
			dispatchByType(apiCallType, projectProps, offlineSyncProjects, true);
			saveUniqueId(uniqueId);
		}
	}

	/**
	 * Hands the given WebView to Leap and notifies the context detector with the current activity.
	 * <br><br>
	 * <b>NOTE</b>: Does nothing before Leap is enabled or when the WebView couldn't be set.
	 *
	 * @param webView the WebView to be used by Leap.
	 */
	void enableWeb2(WebView webView) {
		if (!LeapCoreCache.isLeapEnabled) {
			LeapLogger.init("enableWeb() called before start(), please check!");
			return;
		}

		// setWebView returning false stops here, and no activity is passed to the detector.
		boolean skipReloading = !LeapCoreCache.setWebView(webView);
		if (skipReloading) {
			LeapLogger.init("enableWeb(), couldn't set WebView returning!");
			return;
		}

		// The current activity can be null if no activity has been tracked yet.
		Activity activity = getCurrentActivity();
		contextDetector.onActivityCreated(activity);
	}

	private void fetchOfflineConfigs(LeapSharedPref sharedPref, List<String> offlineSyncProjects) {
		// Projects with no stored JSON are skipped, and a parse failure hands null to merge for
		// that project. applyOfflineConfig runs only if the merged result is non-null.
		Config updatedConfig = null;

		for (String projectId : offlineSyncProjects) {
			// get config of each project from sharedPref and save it to single model
			JSONObject jsonObject = sharedPref.getLeapProjectConfiguration(projectId);
			if (jsonObject == null) continue;
			Config config = null;
			try {
				config = Config.fromJson(jsonObject);
			} catch (JSONException ignored) {
			}
			updatedConfig = Config.merge(updatedConfig, config);
		}

		if (updatedConfig != null) {
			applyOfflineConfig(updatedConfig);
		}
	}

	/**
	 * Starts the sync of the given offline projects.
	 * <p>
	 * A null or empty list clears all offline sync projects instead.
	 *
	 * @param offlineSyncProjects List of offline projects to apply.
	 */
	public void syncOfflineProjects(List<String> offlineSyncProjects) {
		// A null or empty list clears every offline project instead of syncing.
		if (offlineSyncProjects == null || offlineSyncProjects.isEmpty()) {
			LeapLogger.init("offlineSyncList is null or empty, clearOfflineSyncProjects() initiated");
			clearOfflineProjects();
			return;
		}

		// Remove duplicates and ensure only unique items
		HashSet<String> uniqueElements = new HashSet<>(offlineSyncProjects);

		// Convert the HashSet back to a List
		List<String> uniqueList = new ArrayList<>(uniqueElements);

		// uniqueList holds each ID once, in HashSet order; for example, [a, b, a] gives two
		// entries. Debuggable apps go through FlowStartDispatcher, while others dispatch the
		// "offline" request directly.
		if (AppUtils.isDebuggable(instance.app)) {
			FlowStartDispatcher.dispatchFlowStart(app, appExecutors, this, "offline", null, uniqueList);
		} else {
			dispatchRequest("offline", null, uniqueList);
		}
	}

	private void applyOfflineConfig(Config config) {

		// Only the AppProject chosen by selectConfig is used. Its sounds, view map and URLs
		// resolved from its folder, assists and discoveries go to the detector, which is cast to
		// OfflineConfigListener.
		AppProject appProject = config.selectConfig();
		Map<String, List<SoundInfo>> soundInfo = appProject.localeSounds;
		Map<String, String> viewMap = LeapCoreCache.getViewMap(appProject.auiViews);
		((CoreDataRepository.OfflineConfigListener) contextDetector).onOfflineConfigFetched(soundInfo, viewMap,
				LeapCoreCache.getResolvedUrls(viewMap, appProject.auiFolder, appProject.assists, appProject.discoveries));
	}

	/**
	 * Flushes / applies custom properties for the Leap instance.
	 *
	 * @param properties The custom properties to be applied.
	 */
	public void flushCustomProperties(Map<String, Object> properties) {
		// Silently ignored before initialization; the comparison and dispatch run on the disk IO
		// executor.
		if (instance == null) return;
		appExecutors.diskIO().execute(() -> {
			applyCustomProps(properties);
		});
	}
	// endregion

	// region: Class access
	private void saveUniqueId(String leapUid) {
		// Writes the ID to the static field, the cache setter and, once preferences exist,
		// persistent storage.
		LeapLogger.init("Saving uniqueId: " + leapUid);
		LeapCoreCache.leapUid = leapUid;
		LeapCoreCache.setLeapId(leapUid);
		if (getSharedPref() != null)
			getSharedPref().saveLeapUniqueID(leapUid);
	}

	private void flushCustomPropsAsync(Map<String, Object> userproperties,
			ProjectProps projectProps) {
		appExecutors.diskIO().execute(() -> flushCustomProps(userproperties, projectProps));
	}

	@Override
	public void onFlowStart(String apiType, ProjectProps projectProps,
			List<String> offlineSyncList) {
		LeapLogger.init("LeapCoreInternal: onRouterReady(): apiCallType: " + apiType
				+ " ,with projectProps: " + projectProps + " ,offlineSyncList: "
				+ offlineSyncList);

		// In offline mode, the dispatcher's locale is stored through trackEvent, which ignores
		// null or empty values.
		if (FlowStartDispatcher.offlineMode) {
			trackEvent(FlowStartDispatcher.locale);
		}
		dispatchRequest(apiType, projectProps, offlineSyncList);
		contextDetector.onUserEvent(getSessionId(), LeapCoreCache.leapUid,
				LeapCoreCache.leapSessionId);
	}

	private void dispatchByType(String apiCallType, ProjectProps projectProps,
			List<String> offlineSyncProjects, boolean isNewUser) {
		// Check apiCallType
		if (("normal").equals(apiCallType)) {
			// Existing users always reach the detector; new users reach it only while firstLaunch
			// is true. Types other than "normal" and "offline" do nothing.
			if (!isNewUser) {
				contextDetector.onProjectPropsUpdated(projectProps);
			} else {
				if (firstLaunch) {
					contextDetector.onProjectPropsUpdated(projectProps);
				}
			}

		} else if (("offline").equals(apiCallType)) {
			sendOfflineRequest(offlineSyncProjects);
		}
	}

	/**
	 * The key is stored synchronously, while properties and props are applied on the disk IO
	 * executor.
	 */
	public void dispatchCall(String apiKey, Map<String, Object> userProperties, ProjectProps projectProps) {
		// check for valid eventKey
		trackEvent(apiKey);
		flushCustomPropsAsync(userProperties, projectProps);
	}

	// endregion

	// region: Normal flow
	private void sendOfflineRequest(List<String> offlineSyncProjects) {
		CoreDataRepository.OfflineConfigListener
				listener = (CoreDataRepository.OfflineConfigListener) contextDetector;
		// The cast requires the context detector to implement OfflineConfigListener; the config
		// repository reports results to it.
		configRepository.fetchOfflineConfig(listener, offlineSyncProjects);
	}

	private void setCustomProps(Map<String, Object> userproperties) {
		LeapCoreCache.setCustomProperties(userproperties);
	}

	private void flushCustomProps(Map userProperties, ProjectProps projectProps) {
		// Reads the static singleton and returns early if it or its app is not set up yet.
		LeapCoreInternal instance = LeapCoreInternal.instance;
		if (instance == null || instance.app == null) return;

		setCustomProps(userProperties);
		if (projectProps != null) {
			String projectID = projectProps.getProjectID();
			if (StringUtils.isNotNullAndNotEmpty(projectID)) {

				// Any non-empty project ID is first added to the stopped projects. Embedded
				// projects are marked embedded and removed from the disabled set. Other projects
				// are added to enabled, removed from disabled when isResetProject is set, and if
				// still disabled the method returns before loading properties or dispatching.
				LeapCoreCache.addStoppedProject(projectID);

				if (projectProps.isEmbed()) {
					LeapCoreCache.setProjectEmbedded(projectID);
					LeapCoreCache.removeDisabledProject(projectID);
				} else {
					LeapCoreCache.addEnabledProject(projectID);
					if (projectProps.isResetProject())
						LeapCoreCache.removeDisabledProject(projectID);
					if (LeapCoreCache.isProjectDisabled(projectID)) return;
					LeapCoreCache.disableEmbeddedProjects(projectID);
				}
			}
		}

		// Reached with null props, with an empty ID, or with a project that passed the checks
		// above.
		LeapCoreCache.loadCustomProperties();
		LeapCoreCache.updateSessionMetrics(AppUtils.getPackageInfo(getApp()));

		// Debuggable apps hand off to FlowStartDispatcher and return, so onUserEvent is not called
		// here; onFlowStart calls it instead.
		if (AppUtils.isDebuggable(LeapCoreInternal.instance.app)) {
			FlowStartDispatcher.dispatchFlowStart(app, appExecutors, this, "normal", projectProps, null);
			return;
		}
		dispatchRequest("normal", projectProps, null);
		contextDetector.onUserEvent(getSessionId(), LeapCoreCache.leapUid,
				LeapCoreCache.leapSessionId);
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
		LeapLogger.init("onNetworkStateChanged: isConnected: " + isConnected);
		// Only a transition to connected triggers any work.
		if (!isConnected) return;

		// Reads the preferences singleton directly instead of the cached static field.
		LeapSharedPref pref = LeapSharedPref.getInstance();
		List<String> offlineSyncList = pref.getOfflineSyncList();
		List<String> newOfflineSyncList = new ArrayList<>();
		if (offlineSyncList != null && !offlineSyncList.isEmpty()) {
			LeapLogger.init("onNetworkStateChanged: Checking offlineSyncList");
			// collect projects whose config is not stored yet
			for (String projectId : offlineSyncList) {
				// For example, with list [a, b] where only a has a stored config,
				// syncOfflineProjects([b]) runs and the method returns. With both stored, their
				// configs are merged and applied, then onAppForeground runs. A null or empty list
				// goes straight to onAppForeground.
				if (pref.getLeapProjectConfiguration(projectId) == null) {
					newOfflineSyncList.add(projectId);
				}
			}
			// If any project still lacks a config, all missing ones are downloaded and the stored
			// ones are not applied on this pass; onAppForeground is also skipped.
			if (!newOfflineSyncList.isEmpty()) {
				LeapLogger.init("onNetworkStateChanged: downloading all config for newOfflineSyncList: " + newOfflineSyncList);
				syncOfflineProjects(newOfflineSyncList);
				return;
			}
			fetchOfflineConfigs(pref, offlineSyncList);
		}
		contextDetector.onAppForeground();
	}

	// Checks whether every given property matches the saved value.
	private static boolean isSameProperties(Map<String, Object> properties, Map<String, Object> savedProperties) {
		// Returns false if any value is a Date, because dates are never treated as equal. A Long
		// matches a saved Integer by numeric value. Other non-null values must equal the saved one.
		if (savedProperties == null) return false;
		for (String key : properties.keySet()) {
			Object value = properties.get(key);
			Object savedValue = savedProperties.get(key);
			if (value instanceof Date) {
				return false;
			}
			// A null value passes whenever the saved value is null. A null value with a non-null
			// saved value also passes, because the final check needs value to be non-null; for
			// example, {"x": null} against saved {"x": "a"} counts as the same.
			if (value == null && savedValue == null) continue;
			if (value instanceof String) {
				String stringValue = (String) value;
				// An empty string matches a missing or null saved value. Keys present only in the
				// saved map are never checked.
				if (stringValue.isEmpty() && savedValue == null || stringValue.equals(savedValue)) continue;
				return false;
			}
			if (value instanceof Long) {
				long longValue = (Long) value;
				if (savedValue instanceof Long && longValue == ((Long) savedValue).longValue()) {
					continue;
				}
				if (savedValue instanceof Integer && longValue == ((Integer) savedValue).intValue()) {
					continue;
				}
				return false;
			}
			if (value != null && !value.equals(savedValue)) return false;
		}
		return true;
	}

	// endregion

	// region: Utilities
	public static Application getApp() {
		if (instance == null) return null;
		return instance.app;
	}

	public static AppExecutors getAppExecutors() {
		// No null check, so this is only usable after construction.
		return instance.appExecutors;
	}

	public static Resources getResources() {
		if (instance != null && instance.app != null)
			return instance.app.getResources();
		else
			return null;
	}

	public static LeapSharedPref getSharedPref() {
		if (instance == null) return null;
		// Double-checked locking: the field is read into a local, then re-read under the class
		// lock. Preferences are created only when the app is known; otherwise this returns null.
		LeapSharedPref local = sharedPref;
		if (local == null) {
			synchronized (LeapCoreInternal.class) {
				local = sharedPref;
				if (local == null) {
					if (instance.app != null) {
						LeapSharedPref.init(instance.app); // This is the singleton instance
						sharedPref = LeapSharedPref.getInstance(); // this will be the one created in init()
					}
				}
			}
		}
		return sharedPref;
	}

	public static ContextManager getContextDetector() {
		if (instance == null) return null;
		return (ContextManager) instance.contextDetector;
	}

	public static Activity getCurrentActivity() {
		if (instance == null) return null;
		// Null until the lifecycle callbacks have recorded an activity.
		return instance.activityCallbacks.getActivity();
	}

	public static LeapCoreInternal getInstance() {

		return instance;
	}

	public static LeapEventCallbacks getEventCallbacks() {
		if (instance == null) return null;
		return instance.eventCallbacks;
	}

	public static ConnectivityMonitor getNetworkManager() {
		return (instance != null && instance.networkManager != null) ? instance.networkManager
				: null;
	}
	// endregion

	// region: Class / public API

	public LeapCoreInternal(Application app) {

		// If an instance exists and the flag is on, this object is built but not initialized, and
		// the static instance keeps pointing to the earlier one.
		if (LeapCoreInternal.instance == null || !LeapCoreCache.isLeapEnabled) {
			initialize(app);
		}
	}

	private void sendNormal() {
		dispatchRequest("normal", null, null);
	}

	public static void setLeapEventCallbacks(LeapEventCallbacks eventCallbacks) {
		if (LeapCoreInternal.getInstance() == null) {
			return;
		}

		LeapCoreInternal.getInstance().eventCallbacks = eventCallbacks;
	}

	public String getSessionId() {
		// Returns the key stored by trackEvent.
		return analytics.getApiKey();
	}

	public String getSelfHostedBaseUrl() {
		String baseUrl = LeapCoreCache.selfHostedBaseUrl;

		// An empty cache falls back to preferences and caches whatever comes back, so an empty
		// result is read from preferences again on the next call.
		if (baseUrl == null || baseUrl.isEmpty()) {
			baseUrl = sharedPref.getSelfHostedBaseUrl();
			LeapCoreCache.selfHostedBaseUrl = baseUrl;
		}

		return baseUrl;
	}

	public void logout2() {
		LeapCoreCache.clearSessionData();

		if (contextDetector != null)
			contextDetector.onLogout();

		LeapCoreCache.clearCustomProperties();
		LeapCoreCache.clearDiscoveryData();
		// Offline projects are cleared while the preference list still exists, before the
		// preferences logout. A fresh generated ID is saved last, so a user ID exists again right
		// after logout.
		LeapCoreInternal.clearOfflineProjects();
		LeapSharedPref.getInstance().logout();
		LeapCoreCache.clearStoredData();
		LeapSharedPref.getInstance().clearLeapID();
		saveUniqueId(AppUtils.generateLeapUid());

	}

	// endregion

	public static class Injector {

		public static UIContextContract.UIListener getUIListener(
				UIContextContract.ContextListener listener) {
			// Returns null before initialization. Otherwise the listener is registered on the
			// ContextManager, which is returned as the UIListener.
			if (LeapCoreInternal.getInstance() == null) {
				LeapLogger.init("getUIListener(): SDK is not Initialised");
				return null;
			}
			ContextManager contextManager = LeapCoreInternal.getContextDetector();
			if (contextManager != null) contextManager.setContextListener(listener);
			return contextManager;
		}
	}

}
