package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.model.h0.Project;
import is.leap.android.core.data.model.h0.SegmentConfig;
import is.leap.android.core.data.repository.CoreDataRepository;
import is.leap.android.core.data.repository.SegmentationRepository;
import is.leap.android.core.data.repository.config.ConfigAggregator;
import is.leap.android.core.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ConfigManager class is responsible for managing the configuration of the application.
 * It provides methods for fetching configurations, applying offline configurations, and handling project listeners.
 *
 * <p> The class contains methods for fetching configurations based on the props or the state of the application.
 * It also provides methods for applying custom properties to the configuration.
 *
 *
 * @see ConfigFetcher
 */
public class ConfigManager implements ConfigFetcher {

	private final SegmentationRepository remoteRepository;
	private final CoreDataRepository localRepository;

	private Map<String, Long> getLongProperties() {
		Map<String, Long> customUserProperties = new HashMap<>();
		// Extra properties are added second, so they override custom user properties that share a
		// key.
		customUserProperties.putAll(LeapCoreCache.customUsrLongProperties);
		customUserProperties.putAll(LeapCoreCache.timeMetrics);
		return customUserProperties;
	}

	private Map<String, String> getStringProperties() {
		Map<String, String> customUserProperties = new HashMap<>();
		customUserProperties.putAll(LeapCoreCache.customUsrStrProperties);
		customUserProperties.putAll(LeapCoreCache.sessionMeta);
		return customUserProperties;
	}

	/**
	 * Collects the names of the configuration files from the segment config.
	 *
	 * @param segmentConfig The segment config from which the configuration files are to be collected.
	 * @return A set of configuration file names.
	 */
	private static Set<String> collectConfigKeys(SegmentConfig segmentConfig) {
		Set<String> configKeys = new HashSet<>();

		// Folder names are taken from the keys, which are URLs, and never from the values.
		Map<String, String> segmentUrls = segmentConfig.segmentLastUpdated;
		if (segmentUrls != null && !segmentUrls.keySet()
				.isEmpty()) {
			for (String url : segmentUrls.keySet()) {
				String name = ConfigAggregator.getNameFromUrl(url);
				configKeys.add(name);
			}
		}

		Map<String, String> projectUrls = segmentConfig.projectLastUpdated;
		if (projectUrls != null && !projectUrls.keySet()
				.isEmpty()) {
			for (String url : projectUrls.keySet()) {
				String name = ConfigAggregator.getNameFromUrl(url);
				configKeys.add(name);
			}
		}

		return configKeys;
	}

	/**
	 * Loads the project of the given props from the new config and notifies the project listener.
	 *
	 * @param props           The project props for which the config is to be fetched.
	 * @param newConfig       The new configuration which has been loaded.
	 * @param projectListener The listener that gets called when the config is fetched.
	 */
	private void notifyProjectConfig(
			ProjectProps props, SegmentConfig newConfig,
			CoreDataRepository.ProjectListener projectListener
	) {

		// The listener is registered with the new config before the lookup, even when the project
		// turns out to be absent.
		localRepository.addProjectListener(newConfig);

		Project project = newConfig.projects.get(props.getProjectID());
		if (project == null) {
			LeapLogger.config("ConfigRepository: Client trying to use the project but the project is not part of segment config");
			return;
		}
		localRepository.loadProjectWithCallback(projectListener, props, project);
	}

	/**
	 * Deletes the resource folders that are not part of the given segment config.
	 *
	 * @param newConfig The current segment config.
	 */
	private void cleanupResources(SegmentConfig newConfig) {
		Set<String> configKeys = collectConfigKeys(newConfig);

		// return early if no keys are passed
		if (configKeys.isEmpty()) return;

		File[] subdirectories = FileUtils.getResourcesFolderList();

		if (subdirectories == null || subdirectories.length == 0) return;

		for (File folder : subdirectories) {
			// Only directories whose name is not a current config key are removed; plain files are
			// left in place.
			if (!configKeys.contains(folder.getName()) && folder.isDirectory()) FileUtils.deleteDirectory(folder);
		}
	}

	/**
	 * Notifies the project listener when a project's configuration is updated.
	 *
	 * @param props           The project props for which the config is to be fetched.
	 * @param oldConfig       The configuration before the update.
	 * @param newConfig       The configuration after the update.
	 * @param projectListener The listener that gets called when the config is fetched.
	 */
	private void notifyProjectUpdate(SegmentConfig oldConfig,
			SegmentConfig newConfig, ProjectProps props,
			CoreDataRepository.ProjectListener projectListener) {
		localRepository.addProjectListener(newConfig);

		Project newProject = newConfig.projects.get(props.getProjectID());
		if (newProject == null) return;
		Project oldProject =
				(oldConfig == null) ? null : oldConfig.projects.get(props.getProjectID());
		// A project with no old version is still compared, using a null old project.
		boolean changed = newProject.hasChangedSince(oldProject);

		localRepository.loadProjectWithOptions(projectListener, props, changed, newProject);
	}

	/**
	 * Updates the configuration and notifies the callback with the actionCallback.
	 *
	 * @param oldConfig the old configuration
	 * @param newConfig the new configuration
	 * @param callback  the actionCallback to be notified
	 */
	private synchronized void updateConfig(
			SegmentConfig oldConfig, SegmentConfig newConfig,
			CoreDataRepository.ActionCallback callback
	) {

		Map<String, Long> customNumericProps = getLongProperties();
		Map<String, String> customStrProps = getStringProperties();
		// Segments that do not match the current custom properties are dropped before the changed
		// segments are computed.
		newConfig.removeInvalidSegments(customNumericProps, customStrProps);
		localRepository.removeProjectListener(newConfig);
		Map<String, String> updatedSegments = newConfig.getUpdatedSegments(
				oldConfig,
				localRepository.getStoredValues(),
				customNumericProps,
				customStrProps
		);
		localRepository.initializeWithParams(callback, updatedSegments);
	}

	/**
	 * Handles offline configuration by removing invalid segments and initializing the project listener.
	 *
	 * @param newConfig     the new configuration
	 * @param actionCallback the callback for action callbacks
	 */
	private void handleOfflineConfig(SegmentConfig newConfig,
			CoreDataRepository.ActionCallback actionCallback) {
		Map<String, Long> customProps = getLongProperties();
		Map<String, String> customStrProps = getStringProperties();
		newConfig.removeInvalidSegments(customProps, customStrProps);
		localRepository.removeProjectListener(newConfig);

		// The config is compared with itself, so only the stored values can make a segment count
		// as updated.
		Map<String, String> updatedSegments = newConfig.getUpdatedSegments(
				newConfig,
				localRepository.getStoredValues(),
				customProps,
				customStrProps
		);

		// Any segment still pending means its files are not yet downloaded, so init is skipped.
		if (!updatedSegments.isEmpty()) {
			LeapLogger.config("Self hosted offline support: All configs not downloaded, can't start Leap");
			return;
		}
		localRepository.initialize(actionCallback);
	}

	/**
	 * Fetches the project configuration based on the given props.
	 * @param segmentationKey the key for the segmentation
	 * @param props the project props
	 * @param projectListener the project listener
	 */
	@Override
	public void fetchConfig(
			String segmentationKey,
			ProjectProps props,
			CoreDataRepository.ProjectListener projectListener,
			CoreDataRepository.ActionCallback callback) {
		if (LeapCoreCache.isAppIdSuffixed) {
			remoteRepository.fetchSegmentation(segmentationKey,
					new SegmentationRepository.SegmentationCallback() {

						@Override
						public void onUnavailable() {
						}

						@Override
						public void onLocalLoaded(SegmentConfig newConfig) {
							notifyProjectConfig(props, newConfig, projectListener);
						}

						@Override
						public void onLoaded(
								SegmentConfig oldConfig,
								SegmentConfig newConfig
						) {
							notifyProjectUpdate(oldConfig, newConfig, props, projectListener);
						}
					});
		} else {
			localRepository.loadProject(projectListener, props);
		}
	}

	/**
	 * Fetches and initializes the offline configuration with the actionCallback and state listener.
	 *
	 * @param segmentationId the id of the segmentation
	 * @param listener       the state listener
	 * @param callback       the actionCallback for action callbacks
	 */
	@Override
	public synchronized void fetchOfflineConfig(String segmentationId,
			CoreDataRepository.StateListener listener,
			CoreDataRepository.ActionCallback callback) {

		if (LeapCoreCache.isAppIdSuffixed) {
			remoteRepository.fetchSegmentation(segmentationId,
					new SegmentationRepository.SegmentationCallback() {

						@Override
						public void onUnavailable() {
						}

						@Override
						public void onLocalLoaded(SegmentConfig newConfig) {
							handleOfflineConfig(newConfig, callback);
						}

						@Override
						public void onLoaded(
								SegmentConfig oldConfig,
								SegmentConfig newConfig
						) {
							updateConfig(oldConfig, newConfig, callback);
							// Cleanup runs after updateConfig so folders for the new config's keys
							// are kept.
							cleanupResources(newConfig);
						}
					});
		} else {
			localRepository.removeStateListener(listener);
		}
	}

	/**
	 * Constructs a new ConfigManager with the given repositories.
	 *
	 * @param segmentationRepository the repository used to fetch segmentation data
	 * @param localRepository    the repository used to manage project configurations locally
	 */
	public ConfigManager(SegmentationRepository segmentationRepository,
			CoreDataRepository localRepository) {
		this.remoteRepository = segmentationRepository;
		this.localRepository = localRepository;
	}
}
