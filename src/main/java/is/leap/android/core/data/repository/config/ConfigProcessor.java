/*
 * Turns the main configuration HTTP response into stored data, cache state and listener callbacks.
 * handleConfigResponse saves the headers and tags the JSON with the compression header's value. It
 * then stores the raw JSON, parses it into a Config, applies it to LeapCoreCache and saves
 * deployment parameters before calling onLoadStarted. The configReceived field is shared with
 * setConfigReady and completeConfig, and only setConfigReady uses it to suppress a repeated
 * onLoadStarted.
 */
package is.leap.android.core.data.repository.config;

import com.newrelic.agent.android.instrumentation.Instrumented;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.Config;
import is.leap.android.core.data.model.FlowStatusInfo;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.repository.CoreDataRepository;
import is.leap.android.core.networking.http.Http;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ConfigProcessor extends ConfigResponseHandler {

    private final CoreDataRepository.StateListener listener;
    /**
     * Set by the first of setConfigReady, handleConfigResponse or completeConfig to run, and never
     * reset here.
     */
    private boolean configReceived;

    public ConfigProcessor(CoreDataRepository.StateListener listener) {
        this.listener = listener;
    }

    public int getConfigStatus2(Http.Response response) {
        try {
            // optInt yields 0 when the field is absent; -1 comes back only when the body isn't a
            // JSON object.
            return response.asJSONObject().optInt("configStatus");
        } catch (JSONException e) {
            LeapLogger.configWarning("ConfigProcessor: getConfigStatus() : " + e.getMessage());
            return -1;
        }
    }

    public FlowStatusInfo parseWfxProfile(Http.Response response) {
        try {
            return FlowStatusInfo.build(response.asJSONObject().optJSONObject("wfxProfile"));
        } catch (JSONException ignored) {
            return null;
        }
    }

    public void setConfigReady() {
        // Returns on any later call, including after handleConfigResponse or completeConfig has
        // run.
        if (configReceived) return;
        configReceived = true;
        if (listener != null) listener.onLoadStarted();
    }

    public void resetListener() {
        listener.onLoadFinished();
    }

    public void handleConfigResponse(Http.Response response) {
        try {
            Map<String, List<String>> headers = response.respHeaders;
            LeapSharedPref leapSharedPref = LeapCoreInternal.getSharedPref();
            saveConfigHeaders(headers);
            if (!configReceived) {
                configReceived = true;
            }
            boolean isCompressed = isCompressed(headers);
            JSONObject responseJson = response.asJSONObject();
            // The flag is added before saving, so the stored copy and the parsed Config both carry
            // it.
            responseJson.put("isCompressed", isCompressed);
            if (leapSharedPref != null) {
                // The raw JSON is stored before parsing, so a body that Config.fromJson rejects is
                // still saved.
                leapSharedPref.saveLeapConfiguration(responseJson.toString());
            }

            Config config = Config.fromJson(responseJson);
            // Runs before onLoadStarted, so the listener sees LeapCoreCache already populated.
            applyConfig(config, listener);
            AppProject selectedProject = config.selectConfig();
            if (selectedProject != null) {
                saveDeploymentProjectParams(selectedProject);
            }
            listener.onLoadStarted();
        } catch (JSONException e) {
            LeapLogger.configWarning("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            LeapLogger.configError("handleConfigOkResponse() : Invalid config", e);
        }
    }

    public void completeConfig() {
        if (!configReceived) {
            configReceived = true;
        }
        if (listener != null) {
            listener.onLoadStarted();
        }
    }

    private void applyConfig(Config config, CoreDataRepository.StateListener onConfigFetched) {
        // A null config or no selected project leaves the cache untouched and sends no
        // onStateChanged.
        if (config == null) return;
        AppProject project = config.selectConfig();
        if (project == null) return;
        LeapCoreCache.appSettings = config.getParams();
        LeapCoreCache.setCoreSettings(config.feature);
        boolean flag = hasFlaggedParam(project);

        if (onConfigFetched != null) {
            // Reports whether any project parameter is flagged before initProjectData runs.
            onConfigFetched.onStateChanged(flag);
        }
        LeapCoreCache.initProjectData(project);
    }

    private boolean hasFlaggedParam(AppProject project) {
        Map<String, ProjectParam> params = project.projectParams;
        if (params == null || params.isEmpty()) return false;

        // Returns at the first non-null flagged parameter: params {a: null, b: not flagged, c:
        // flagged} yields true at c.
        for (Map.Entry<String, ProjectParam> entry : project.projectParams.entrySet()) {
            ProjectParam projectParam = entry.getValue();
            if (projectParam == null || !projectParam.flagged) continue;

            return true;
        }

        return false;
    }
}
