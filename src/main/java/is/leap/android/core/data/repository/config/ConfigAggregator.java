/*
 * Gathers the results of several config downloads into one saved configuration. The constructor is
 * given how many downloads are pending and an optional list of preloaded projects. Each successful
 * fetch parses the response, selects an AppProject, records the url as done and decrements the
 * count. When the count reaches zero with no recorded failure, the fetched and preloaded projects
 * are merged, stored through LeapCoreCache, and the repository callback is told it is complete.
 * Both fetch callbacks synchronize on one lock, so they may be called from different threads.
 */
package is.leap.android.core.data.repository.config;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.Config;
import is.leap.android.core.data.model.g0.FilterOptions;
import is.leap.android.core.data.repository.CoreDataRepository;
import is.leap.android.core.networking.http.Http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ConfigAggregator {
    private int pendingCount;
    private final List<AppProject> preloadedConfigs;
    private final List<AppProject> configs = new ArrayList<>();
    private FilterOptions configMeta;
    private final Map<String, Boolean> downloadStatus = new HashMap<>();
    private final CoreDataRepository.ActionCallback repository;
    private final Object lock = new Object();

    public static String getNameFromUrl(String url) {
        // Returns the text between the last '/' and the last '.', for example "configs/abc.json"
        // gives "abc"; the url must have a '.' after its last '/'.
        return url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
    }

    public void saveConfigs(AppProject config, FilterOptions meta) {
        LeapCoreCache.initProjectData(config);
        if(meta != null)
            LeapCoreCache.setCoreSettings(meta);

        repository.onComplete();
    }

    public void onConfigFetched(Http.Response res, String url) {
        synchronized (lock) {
            Config configWrapper = null;

            try {
                configWrapper = Config.fromJson(res.asJSONObject());
            } catch (JSONException e) {
                LeapLogger.config(e.getMessage());
            }

            // A parse failure returns here without decrementing pendingCount or recording a status
            // for the url.
            if (configWrapper == null) {
                LeapLogger.config("configWrapper null, returning");
                return;
            }

            configWrapper.projectKey = getNameFromUrl(url);

            AppProject config = configWrapper.selectConfig();

            configs.add(config);
            downloadStatus.put(url, true);
            // Only the first fetched wrapper's feature settings are kept; later ones are ignored.
            if (configMeta == null)
                configMeta = configWrapper.feature;

            pendingCount--;

            // Once every download has finished, merge and save only if none of them failed
            if (pendingCount == 0) {
                // Any url marked false by onConfigFetchFailed stops the merge, even when every
                // other download succeeded.
                if (downloadStatus.containsValue(false)) {
                    LeapLogger.config("Some configs not downloaded, returning");
                    return;
                }
                if (preloadedConfigs != null && !preloadedConfigs.isEmpty())
                    configs.addAll(preloadedConfigs);
                AppProject result = AppProject.merge(configs);
                saveConfigs(result, configMeta);
            }
        }
    }

    public void onConfigFetchFailed(String url) {
        synchronized (lock) {
            // This path does not run the zero-count check, so a failure that brings the count to
            // zero ends without saving anything.
            pendingCount--;
            downloadStatus.put(url, false);
            LeapLogger.config("Config Fetch Failed for: " + url);
        }
    }

    public ConfigAggregator(CoreDataRepository.ActionCallback repository, int pendingCount, List<AppProject> preloadedConfigs) {
        this.repository = repository;
        this.pendingCount = pendingCount;
        this.preloadedConfigs = preloadedConfigs;
    }
}
