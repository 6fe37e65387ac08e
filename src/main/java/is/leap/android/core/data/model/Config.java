/*
 * Holds a list of project configuration strings together with general settings and feature
 * options, and turns them into one AppProject. fromJson and fromString parse the server payload,
 * and merge folds a newer payload's strings into an existing config. selectConfig decodes the
 * strings, parses each into an AppProject, moves the project flagged in
 * LeapCoreCache.projectParams to the front and merges the list. collectDependencies follows
 * connected projects recursively by deployment id to gather the config strings a deployment needs.
 * toJson writes the compressed flag, data, params and feature back in the shape fromJson reads.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.g0.FilterOptions;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.FileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    public final GeneralSettings params;
    public final FilterOptions feature;
    /**
     * Starts true; fromJson overwrites it from "isCompressed", which also defaults to true when
     * absent.
     */
    private boolean compressed = true;
    private List<String> configData;
    /**
     * Passed as the key argument to AppProject.fromJson in selectConfig and collectDependencies.
     */
    public String projectKey;

    public Config(List<String> configData, GeneralSettings params, FilterOptions feature,
                  FlowStatusInfo flowStatusInfo, int configStatus) {
        this.configData = configData;
        this.params = params;
        this.feature = feature;
    }

    public GeneralSettings getParams() {
        return params;
    }

    public boolean isCompressed() {
        return compressed;
    }

    /**
     * With no existing config the new one is returned as is. An existing config with null or empty
     * data takes all new strings. Otherwise the new strings are appended only if none of them is
     * already present, e.g. [A,B] with [C,D] gives [A,B,C,D], while [A,B] with [B,C] stays
     * unchanged. The original config object is returned, keeping its own params and feature.
     */
    public static Config merge(Config config, Config newConfig) {
        if (config == null) {
            return newConfig;
        }

        List<String> data = config.configData;
        List<String> newData = newConfig.configData;

        if (data == null || data.isEmpty()) {
            if (data == null) {
                data = new ArrayList<>();
            }
            // When data was non-null it is the config's own list, so addAll already changes it;
            // setConfigData matters only for the freshly created list.
            data.addAll(newData);
            config.setConfigData(data);
        } else {
            boolean found = false;
            for (String s : newData) {
                if (data.contains(s)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                data.addAll(newData);
            }
        }
        return config;
    }

    public AppProject selectConfig() {
        List<String> configData;
        // Compressed strings pass through AppUtils.getFileNameList before parsing; uncompressed
        // ones are parsed as stored.
        if (isCompressed()) {
            configData = AppUtils.getFileNameList(getConfigData());
        } else {
            configData = getConfigData();
        }
        if (configData != null && !configData.isEmpty()) {
            List<AppProject> configs = parseProjects(configData, FileUtils.getResourcesFolder(), projectKey);
            // Empty data, or data in which no entry parses, yields null.
            if (configs.isEmpty()) return null;
            // Reordering happens before AppProject.merge, so the flagged project reaches merge at
            // index 0.
            configs = moveMatchToFront(configs);
            return AppProject.merge(configs);
        }
        return null;
    }

    /**
     * Any JSONException during parsing yields null instead of propagating.
     */
    public static Config fromString(String configDataString) {
        try {
            JSONObject jsonObject = new JSONObject(configDataString);
            return fromJson(jsonObject);
        } catch (JSONException ignore) {}
        return null;
    }

    public void setConfigData(List<String> configData) {
        this.configData = configData;
    }

    public static Config fromJson(JSONObject jsonObject) throws JSONException {
        int configStatus = jsonObject.optInt("configStatus");
        String data = jsonObject.optString("data");
        // "data" holds a JSON array encoded as a string, so it is parsed a second time; when the
        // key is missing optString returns "", which the JSONArray constructor rejects with a
        // JSONException.
        JSONArray jsonArray = new JSONArray(data);
        GeneralSettings params = GeneralSettings.fromJson(jsonObject.optJSONObject("params"));
        List<String> configData = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            configData.add(jsonArray.getString(i));
        }
        FilterOptions feature = FilterOptions.fromJson(jsonObject.optJSONObject("feature"));
        FlowStatusInfo flowStatusInfo = FlowStatusInfo.build(jsonObject.optJSONObject("wfxProfile"));
        Config config = new Config(configData, params, feature, flowStatusInfo, configStatus);
        config.setCompressed(jsonObject.optBoolean("isCompressed", true));
        return config;
    }

    /**
     * Returns the key of the first entry in the map's iteration order, or null for a null or empty
     * map.
     */
    public String getFirstKey(Map<String, ProjectParam> paramsMap) {
        if (paramsMap == null || paramsMap.isEmpty()) return null;
        for (Map.Entry<String, ProjectParam> entry : paramsMap.entrySet()) {
            return entry.getKey();
        }
        return null;
    }

    /**
     * If the cache has no project params the order is unchanged. Otherwise the first project whose
     * first param key is flagged in the cache moves to index 0 and the rest keep their relative
     * order, e.g. [P1,P2,P3] with P2 matching gives [P2,P1,P3]. The match is also removed from the
     * list that was passed in.
     */
    private List<AppProject> moveMatchToFront(List<AppProject> configs) {
        Map<String, ProjectParam> projectParamMap = LeapCoreCache.projectParams;
        if (projectParamMap == null || projectParamMap.isEmpty()) {
            LeapLogger.core("Project Param map not set Config pulled for the first time");
            return configs;
        }
        AppProject matchingProject = null;
        for (AppProject project : configs) {
            String key = getFirstKey(project.projectParams);
            // Projects without any params cannot match and are skipped.
            if (key == null) continue;
            if (applyProjectParam(project, key)) {
                matchingProject = project;
                break;
            }
        }
        if (matchingProject == null) return configs;
        configs.remove(matchingProject);
        List<AppProject> newModels = new ArrayList<>();
        newModels.add(matchingProject);
        newModels.addAll(configs);
        return newModels;
    }

    public List<String> getConfigData() {
        return configData;
    }

    /**
     * Each string is parsed on its own; a bad entry is logged with its index and skipped, so the
     * result can be shorter than the input but one invalid config does not discard the others.
     */
    private List<AppProject> parseProjects(List<String> configData, String path, String key) {
        List<AppProject> configs = new ArrayList<>();
        for (int i = 0; i < configData.size(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(configData.get(i));
                AppProject appProject = AppProject.fromJson(jsonObject,path,key);
                configs.add(appProject);
            } catch (JSONException e) {
                LeapLogger.core("Invalid Config at index " + i + " , check logs : " + e.getMessage());
            }
        }
        return configs;
    }

    public List<String> collectDependencies(String deploymentId, String resourcePath) {
        return collectDependencies(deploymentId, resourcePath, new HashSet<String>());
    }

    /**
     * Finds the first stored config whose project has a param with this deploymentId. The result
     * holds that raw string followed by the results for each connected project's configId,
     * depth-first, or null if nothing matches. visiting holds the ids on the current recursion
     * path, so a cycle A→B→A stops with null at the repeat. Each id is removed after its children,
     * so a dependency reached through two branches is included both times.
     */
    private List<String> collectDependencies(String deploymentId, String resourcePath, Set<String> visiting) {
        if (visiting.contains(deploymentId)) return null;
        List<String> result = null;
        List<String> configs = getConfigData();
        for (String content : configs) {
            // Compressed strings are Base64-decoded and then decompressed here, but the result
            // list collects the original encoded string, not decodedContent.
            String decodedContent = isCompressed() ? AppUtils.decompress2(AppUtils.decodeBase64(content)) : content;
            AppProject appProject = null;
            try {
                appProject = AppProject.fromJson(new JSONObject(decodedContent), resourcePath, projectKey);
            } catch (JSONException ignore) {
            }
            if (appProject != null) {
                for (String key : appProject.projectParams.keySet()) {
                    ProjectParam param = appProject.projectParams.get(key);
                    if (deploymentId.equals(param.deploymentId)) {
                        List<Dependency> connections = appProject.connectedProjects;
                        result = new ArrayList<>();
                        result.add(content);
                        if (connections != null && !connections.isEmpty()) {
                            visiting.add(deploymentId);
                            for (Dependency connection : connections) {
                                String configId = connection.configId;
                                List<String> deps = collectDependencies(configId, resourcePath, visiting);
                                if (deps != null) {
                                    result.addAll(deps);
                                }
                            }
                            visiting.remove(deploymentId);
                        }
                        // Returns on the first matching config; later configs are not examined.
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when the cache holds a flagged param under this key and the project also
     * has a param under the same key; that project param is then marked flagged as well.
     */
    private boolean applyProjectParam(AppProject project, String key) {
        if (!LeapCoreCache.projectParams.containsKey(key)) return false;
        boolean result = false;
        ProjectParam projectParam = LeapCoreCache.projectParams.get(key);
        if (projectParam != null && projectParam.flagged) {
            ProjectParam param = project.projectParams.get(key);
            if (param == null) return false;
            result = true;
            param.flagged = true;
            project.projectParams.put(key,param);
        }
        return result;
    }

    public static JSONObject toJson(Config config) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isCompressed", config.compressed);
        jsonObject.put("data", AppUtils.toJsonArrayString(config.configData));
        jsonObject.put("params", GeneralSettings.toJson(config.params));
        // putOpt leaves "feature" out when its value is null.
        jsonObject.putOpt("feature", FilterOptions.toJson(config.feature));
        return jsonObject;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
