package is.leap.android.core;

import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.repository.CoreDataRepository;

/**
 * Internal interface that defines the ConfigFetcher operations used to configure the SDK.
 */
public interface ConfigFetcher {

	/**
	 * Fetches the config for the given segmentation key and project props.
	 *
	 * @param segmentationKey the key that identifies the segmentation
	 * @param props           the project props for which the config is to be fetched
	 * @param projectListener the listener that gets called when the config is fetched
	 * @param callback        callback for actionCallBacks
	 */
	void fetchConfig(String segmentationKey, ProjectProps props,
			CoreDataRepository.ProjectListener projectListener,
			CoreDataRepository.ActionCallback callback);

	/**
	 * Loads configs for offline use; the listener is released when segmentation is disabled.
	 */
	void fetchOfflineConfig(
			String segmentationKey,
			CoreDataRepository.StateListener listener,
			CoreDataRepository.ActionCallback callback
	);
}
