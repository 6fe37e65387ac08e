/*
 * Processes an offline-sync config response. It saves the headers as offline headers, tags the
 * JSON with the compression flag, parses a Config and saves its deployment parameters. Next it
 * hands the selected project's sounds, view JSON and resolved resource locations to the listener.
 * It then stores, for each requested deployment id, a Config narrowed to that id's dependencies
 * for the given language. Last, it adds the project to LeapCoreCache and passes the id list to
 * disableProjects. notifyListener repeats only the listener step, for a Config already in hand.
 */
package is.leap.android.core.data.repository.config;

import com.newrelic.agent.android.instrumentation.Instrumented;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.Config;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.repository.CoreDataRepository;
import is.leap.android.core.networking.http.Http;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class OfflineConfigProcessor extends ConfigResponseHandler {

    private final CoreDataRepository.OfflineConfigListener listener;

    public OfflineConfigProcessor(CoreDataRepository.OfflineConfigListener listener) {
        this.listener = listener;
    }

    public void handleOfflineConfigResponse(Http.Response response, List<String> deploymentIds, String language) {
        try {
            Map<String, List<String>> headers = response.respHeaders;

            // Headers are saved before the body is parsed, so they are kept even when parsing
            // fails.
            saveOfflineHeaders(headers);
            boolean isCompressed = isCompressed(headers);
            JSONObject responseJson = response.asJSONObject();
            responseJson.put("isCompressed", isCompressed);

            Config config = Config.fromJson(responseJson);
            AppProject project = config.selectConfig();
            saveDeploymentProjectParams(project);

            Map<String, List<SoundInfo>> soundsInfoMap = project.localeSounds;
            Map<String, String> auiJsonMap = LeapCoreCache.getViewMap(project.auiViews);
            Map<String, String> resourceLocationMap = LeapCoreCache.getResolvedUrls(auiJsonMap, project.auiFolder, project.assists, project.discoveries);
            // The listener fires before the per-deployment configs are written and before the
            // cache is updated.
            listener.onOfflineConfigFetched(soundsInfoMap, auiJsonMap, resourceLocationMap);

            if (deploymentIds != null && !deploymentIds.isEmpty()) {
                for (String deploymentId : deploymentIds) {
                    // The narrowed Config keeps the full config's params, feature and compression
                    // flag.
                    List<String> deploymentProjects = config.collectDependencies(deploymentId, language);
                    Config selectedConfig = new Config(deploymentProjects, config.params, config.feature, null, -1);
                    selectedConfig.setCompressed(config.isCompressed());
                    LeapSharedPref leapSharedPreferences = LeapCoreInternal.getSharedPref();
                    // Each narrowed Config is saved under its deployment id.
                    leapSharedPreferences.saveLeapProjectConfiguration(deploymentId, Config.toJson(selectedConfig).toString());
                }
            }

            LeapCoreCache.addProjectData(project);
            LeapCoreCache.disableProjects(deploymentIds);
        } catch (JSONException e) {
            LeapLogger.configWarning("handleOfflineConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            LeapLogger.configError("handleOfflineConfigOkResponse() : Invalid config", e);
        }
    }

    public void notifyListener(Config config) {
        // Returns silently on a null config or when no project is selected, so the listener is not
        // called.
        if (config == null) return;
        AppProject project = config.selectConfig();
        if (project == null) return;
        Map<String, List<SoundInfo>> soundsInfoMap = project.localeSounds;
        Map<String, String> auiJsonMap = LeapCoreCache.getViewMap(project.auiViews);
        Map<String, String> resourceLocationMap = LeapCoreCache.getResolvedUrls(auiJsonMap, project.auiFolder, project.assists, project.discoveries);
        listener.onOfflineConfigFetched(soundsInfoMap, auiJsonMap, resourceLocationMap);
    }
}
