/*
 * Applies per-project configuration and reports progress to a ProjectListener. A project config
 * can arrive as an HTTP response, an already parsed Config or raw JSON. Each path applies it to
 * LeapCoreCache, toggles the project's embedded state when a project id is present, and calls
 * onProjectLoaded. The static fetchedProjects map, shared by every instance, records which project
 * ids have been loaded, so that handleProjectRefresh can tell a first load from a repeat;
 * clearFetchedProjects resets that record.
 */
package is.leap.android.core.data.repository.config;

import com.newrelic.agent.android.instrumentation.Instrumented;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.Config;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.repository.CoreDataRepository;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ProjectConfigProcessor extends ConfigResponseHandler {

    /**
     * Static, so entries outlive any one processor until clearFetchedProjects runs; only true is
     * ever stored.
     */
    private static final Map<String, Boolean> fetchedProjects = new HashMap<>();
    private final CoreDataRepository.ProjectListener listener;

    public ProjectConfigProcessor(CoreDataRepository.ProjectListener listener) {
        this.listener = listener;
    }

    public String getProjectId(ProjectProps props) {
        // Null props give a null id, which callers treat as having no project and so skip the
        // toggle.
        return props == null ? null : props.getProjectID();
    }

    public static void clearFetchedProjects() {
        fetchedProjects.clear();
    }

    public void handleProjectConfig(Config config, ProjectProps props) {
        String projectId = getProjectId(props);
        applyProjectConfig(config, projectId, listener);
        if (StringUtils.isNotNullAndNotEmpty(projectId)) {
            LeapCoreCache.toggleLeap(this.isEmbedded(props), projectId);
        }
        listener.onProjectLoaded(props);
    }

    public void handleProjectConfigResponse(Http.Response response, ProjectProps props) {
        String projectId = getProjectId(props);
        try {
            Map<String, List<String>> headers = response.respHeaders;
            LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();

            // A project on the offline sync list only merges its last-updated timestamps into the
            // offline headers; any other project has its headers saved under its own id.
            if (StringUtils.isNotNullAndNotEmpty(projectId)) {
                List<String> offlineProjects = leapSharedPref == null ? null : leapSharedPref.getOfflineSyncList();
                if (offlineProjects != null && offlineProjects.contains(projectId)) {
                    mergeOfflineHeaders(headers);
                } else {
                    saveProjectHeaders(projectId, headers);
                }
                // The isFetched check keeps the put idempotent.
                if (!isFetched(projectId)) {
                    fetchedProjects.put(projectId, true);
                }
            }
            boolean isCompressed = isCompressed(headers);
            JSONObject responseJson = response.asJSONObject();
            responseJson.put("isCompressed", isCompressed);
            // With an id, the JSON is saved per project and the id is added to flowProjectIds;
            // without one, it replaces the main configuration.
            if (!StringUtils.isNullOrEmpty(projectId)) {
                if (leapSharedPref != null) {
                    leapSharedPref.saveLeapProjectConfiguration(projectId, responseJson.toString());
                }
                LeapCoreCache.flowProjectIds.add(projectId);
            } else if (leapSharedPref != null) {
                leapSharedPref.saveLeapConfiguration(responseJson.toString());
            }
            Config config = Config.fromJson(responseJson);
            applyProjectConfig(config, projectId, listener);
            AppProject selectedProject = config.selectConfig();
            if (selectedProject != null) {
                saveDeploymentProjectParams(selectedProject);
            }
            if (StringUtils.isNotNullAndNotEmpty(projectId)) {
                LeapCoreCache.toggleLeap(this.isEmbedded(props), projectId);
            }
            // Reached only if nothing threw; on an error the listener hears nothing.
            listener.onProjectLoaded(props);
        } catch (JSONException e) {
            LeapLogger.configWarning("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            LeapLogger.configError("handleConfigOkResponse() : Invalid config", e);
        }
    }

    public void handleProjectConfigJson(JSONObject projectJson, ProjectProps props) {
        String projectId = getProjectId(props);
        try {
            // Unlike handleProjectConfigResponse, nothing is saved here and fetchedProjects is
            // left unchanged.
            Config config = Config.fromJson(projectJson);
            applyProjectConfig(config, projectId, listener);
            if (StringUtils.isNotNullAndNotEmpty(projectId)) {
                LeapCoreCache.toggleLeap(this.isEmbedded(props), projectId);
            }
            listener.onProjectLoaded(props);
        } catch (JSONException e) {
            LeapLogger.configWarning("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            LeapLogger.configError("handleConfigOkResponse() : Invalid config", e);
        }
    }

    private void applyProjectConfig(Config config, String projectId, CoreDataRepository.ProjectListener onConfigFetched) {
        // Returns without calling onRetry when there is no config or no selected project.
        if (config == null) return;
        AppProject project = config.selectConfig();
        if (project == null) return;
        LeapCoreCache.appSettings = config.getParams();
        LeapCoreCache.setCoreSettings(config.feature);

        if (onConfigFetched != null) {
            onConfigFetched.onRetry();
        }
        LeapCoreCache.addProjectData(project);
        // projectId can be null here when props were null.
        LeapCoreCache.removeProjectCompletedOnce(projectId);
    }

    private boolean isFetched(String projectId) {
        // The null check comes before unboxing, so an unknown id reads as false.
        return fetchedProjects.get(projectId) != null && fetchedProjects.get(projectId);
    }

    public void onProjectLoaded(ProjectProps props) {
        String projectId = getProjectId(props);
        if (StringUtils.isNotNullAndNotEmpty(projectId)) {
            LeapCoreCache.toggleLeap(this.isEmbedded(props), projectId);
            LeapCoreCache.removeProjectCompletedOnce(projectId);
            // Marks the id as fetched but still reports onProjectLoaded, whatever the earlier
            // state was.
            if (!isFetched(projectId)) {
                fetchedProjects.put(projectId, true);
            }
        }
        if (listener != null) {
            listener.onProjectLoaded(props);
        }
    }

    public void handleProjectRefresh(ProjectProps props) {
        String projectId = getProjectId(props);
        if (StringUtils.isNotNullAndNotEmpty(projectId)) {
            LeapCoreCache.toggleLeap(this.isEmbedded(props), projectId);
            LeapCoreCache.removeProjectCompletedOnce(projectId);
            // The first refresh of "p1" marks it and falls through to onProjectLoaded; later
            // refreshes call onProjectUpdated until clearFetchedProjects runs. With no id, each
            // call reaches onProjectLoaded.
            if (isFetched(projectId)) {
                if (listener != null) {
                    listener.onProjectUpdated(props);
                }
                return;
            } else {
                fetchedProjects.put(projectId, true);
            }
        }
        if (listener != null) {
            listener.onProjectLoaded(props);
        }
    }

    public void onProjectDisabled(ProjectProps props) {
        String projectId = getProjectId(props);
        // Passes the id on even when it is null.
        listener.onProjectError(projectId);
    }

    public boolean isEmbedded(ProjectProps props) {
        // Null props count as not embedded.
        return props != null && props.isEmbed();
    }
}
