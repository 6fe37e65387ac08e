/*
 * Builds the in-memory model of one deployed project from its JSON config, and can fold several
 * such models into one. fromJsonWithFlag first checks the mandatory projectParameters object and
 * derives a per-project folder, which it creates on disk. It then hands each JSON section to a
 * helper parser, passing along the content base URL, that folder and the project parameters.
 * Afterwards it turns the language option of icon settings on or off per discovery, and records
 * which ProjectParam belongs to the first assist, discovery or flow. merge concatenates lists
 * across projects, unions maps so that later projects win on key clashes, and removes duplicate
 * languages and web views.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppProject {

    /**
     * Keys handed to JsonUtils.checkMandatoryKeys before any other part of the config is read.
     */
    private static final String[] PROJECT_KEYS = {"projectParameters"};

    public final List<Assist> assists;
    public final List<LeapFlow> flows;
    public final List<LeapLanguage> languages;
    public final List<String> supportedLocales;
    /**
     * Base URL of the parsed auiContent set, or null when the config has no content set; every
     * parser that needs content paths receives it.
     */
    public final String auiFolder;
    /**
     * Sound entries grouped under a locale key; an empty map when the config has no localeSounds
     * object.
     */
    public final Map<String, List<SoundInfo>> localeSounds;
    public final List<LeapFlowDiscovery> discoveries;
    /**
     * Native element anchors keyed by the key used in the nativeIdentifiers JSON object.
     */
    public final Map<String, ActivityAnchor> nativeIdentifiers;
    public final Map<String, ElementSnapshot> webIdentifiers;
    public final List<IdParams> webViews;
    public final Set<CachedFile> auiViews;
    public final Map<String, IconSetting> iconSettings;
    /**
     * Maps a prefixed id such as "assist_3" to the project's parameters; see buildProjectParams
     * for which ids get keys.
     */
    public final Map<String, ProjectParam> projectParams;
    public final Map<String, String> defaultAccessibilityText;
    public final List<Dependency> connectedProjects;

    /**
     * Returns null for a null or empty list; every element must be non-null, since its fields are
     * read without a check. Fields that are null or empty in a project are skipped, so a merged
     * list can come out empty but never null.
     */
    public static AppProject merge(List<AppProject> projects) {
        if (projects == null || projects.isEmpty()) return null;

        List<Assist> assists = new ArrayList<>();
        List<LeapFlow> flows = new ArrayList<>();
        List<LeapLanguage> languages = new ArrayList<>();
        List<String> supportedLocales = new ArrayList<>();
        List<Map<String, List<SoundInfo>>> localeSounds = new ArrayList<>();
        List<LeapFlowDiscovery> discoveries = new ArrayList<>();
        Map<String, ActivityAnchor> nativeIdentifiers = new HashMap<>();
        Map<String, ElementSnapshot> webIdentifiers = new HashMap<>();
        List<IdParams> webViews = new ArrayList<>();
        Set<CachedFile> auiViews = new HashSet<>();
        Map<String, IconSetting> iconSettings = new HashMap<>();
        Map<String, ProjectParam> projectParams = new HashMap<>();
        Map<String, String> defaultAccessibilityText = new HashMap<>();
        List<Dependency> connectedProjects = new ArrayList<>();
        String auiFolder = null;

        for (AppProject project : projects) {
            if (project.assists != null && !project.assists.isEmpty())
                assists.addAll(project.assists);

            if (project.flows != null && !project.flows.isEmpty())
                flows.addAll(project.flows);

            // Languages are deduplicated by locale. The first project's list is taken whole; later
            // entries are added only if no collected language has the same locale. For example,
            // collected [en, fr] plus [fr, de] gives [en, fr, de], keeping the first fr.
            if (project.languages != null && project.languages.size() != 0) {
                if (languages.isEmpty()) {
                    languages.addAll(project.languages);
                } else {
                    boolean exist;
                    for (LeapLanguage projectLanguage : project.languages) {
                        exist = false;
                        for (LeapLanguage language : languages) {
                            if (language.locale.equals(projectLanguage.locale)) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            languages.add(projectLanguage);
                        }
                    }
                }
            }

            // Locales are concatenated without deduplication, so a locale listed by two projects
            // appears twice.
            if (project.supportedLocales != null && !project.supportedLocales.isEmpty())
                supportedLocales.addAll(project.supportedLocales);


            if (project.discoveries != null && !project.discoveries.isEmpty())
                discoveries.addAll(project.discoveries);

            // Web views are deduplicated with IdParams.equals, the same way as languages, against
            // everything collected so far.
            if (project.webViews != null && !project.webViews.isEmpty()) {
                if (webViews.isEmpty()) {
                    webViews.addAll(project.webViews);
                } else {
                    boolean exist;
                    for (IdParams newProjectWebView: project.webViews) {
                        exist = false;
                        for (IdParams webView: webViews) {
                            if (webView.equals(newProjectWebView)) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            webViews.add(newProjectWebView);
                        }
                    }
                }
            }

            // putAll lets a later project replace an earlier project's anchor that has the same
            // key.
            if (project.nativeIdentifiers != null && !project.nativeIdentifiers.isEmpty())
                nativeIdentifiers.putAll(project.nativeIdentifiers);

            if (project.webIdentifiers != null && !project.webIdentifiers.isEmpty())
                webIdentifiers.putAll(project.webIdentifiers);

            // Each project's sound map is kept whole here and combined only once, after the loop,
            // by SoundConfig.mergeSounds.
            if (project.localeSounds != null && !project.localeSounds.isEmpty())
                localeSounds.add(project.localeSounds);

            if (project.auiViews != null && !project.auiViews.isEmpty())
                auiViews.addAll(project.auiViews);

            // Only null is checked here, so an empty map from a project is simply a no-op.
            if (project.iconSettings != null)
                iconSettings.putAll(project.iconSettings);

            if (project.projectParams != null)
                projectParams.putAll(project.projectParams);

            if (project.defaultAccessibilityText != null && !project.defaultAccessibilityText.isEmpty())
                defaultAccessibilityText.putAll(project.defaultAccessibilityText);

            if (project.connectedProjects != null && !project.connectedProjects.isEmpty())
                connectedProjects.addAll(project.connectedProjects);

            // The first project with a non-null content folder supplies it; later folders are
            // ignored.
            if (auiFolder == null) auiFolder = project.auiFolder;
        }

        Map<String, List<SoundInfo>> mergedLocaleSounds = SoundConfig.mergeSounds(localeSounds);
        return new AppProject(assists, flows, languages, supportedLocales, mergedLocaleSounds, discoveries, nativeIdentifiers, webIdentifiers, webViews, auiViews, iconSettings, projectParams, defaultAccessibilityText, connectedProjects, auiFolder);
    }

    /**
     * The prefix comes first in the result: concatPrefix("7", "flow_") gives "flow_7".
     */
    public static String concatPrefix(String id, String prefix) {
        return prefix + id;
    }

    /**
     * Same as fromJsonWithFlag with ignoreFlag set to false.
     */
    public static AppProject fromJson(JSONObject json, String auiSubFolder, String projId) throws JSONException {
        return fromJsonWithFlag(json, false, auiSubFolder, projId);
    }

    /**
     * Falls back to a one-item list holding the literal "ang" when supportedAppLocales is missing
     * or empty, so callers always get a non-empty list.
     */
    private static List<String> parseSupportedLocales(JSONObject json) throws JSONException {
        List<String> supportedLocales = JsonUtils.getStringList(json, "supportedAppLocales", true);

        if (supportedLocales == null || supportedLocales.isEmpty()) {
            supportedLocales = new ArrayList<>();
            supportedLocales.add("ang");
        }
        return supportedLocales;
    }
    /**
     * Returns null for null JSON. The order of steps matters: locales are parsed before the native
     * identifiers that filter by them, connected projects before the discoveries that take them,
     * and both discoveries and icon settings before they are linked.
     */
    public static AppProject fromJsonWithFlag(JSONObject json, boolean ignoreFlag, String auiSubFolder, String projId) throws JSONException {
        if (json == null) return null;

        JsonUtils.checkMandatoryKeys(json, PROJECT_KEYS);

        List<String> supportedLocales = parseSupportedLocales(json); // Used below to filter the language dependent data.

        // getJSONObject throws JSONException when the value is not an object.
        JSONObject parameterJson = json.getJSONObject("projectParameters");
        ProjectParam projectParam = ProjectParam.build(parameterJson);

        // When no project id is passed, the deploymentId from the project parameters names the
        // folder.
        projId = projId != null ? projId : projectParam.deploymentId;
        // For example, auiSubFolder "aui" with projId "42" gives "aui/42/".
        String projectFolder = joinFolder(auiSubFolder, projId);
        // The folder is created before any parser receives projectFolder.
        FileUtils.createFolderDirForProj(projectFolder);

        String auiFolder = null;

        FlowContentSet flowContentSet = FlowContentSet.build(json.optJSONObject("auiContent"), projectFolder);

        Set<CachedFile> auiViewPaths = new HashSet<>();
        // Without a content set, auiViewPaths stays an empty set and auiFolder stays null, and
        // that null is passed to every later parser.
        if (flowContentSet != null && flowContentSet.contents != null) {
            auiViewPaths = flowContentSet.contents;
            auiFolder = flowContentSet.baseUrl;
        }

        // assists is null when the key is absent and an empty list when the array is empty; an
        // element that is not an object makes the cast throw ClassCastException.
        JSONArray assistsJArr = json.optJSONArray("assists");
        List<Assist> assists = null;
        if (assistsJArr != null) {
            assists = new ArrayList<>();
            for (int i = 0; i < assistsJArr.length(); i++) {
                Assist assist = Assist.fromJson((JSONObject) assistsJArr.get(i), ignoreFlag, projectParam, auiFolder, projectFolder);
                assists.add(assist);
            }
        }

        // The projectId from the parameters is passed as the parser's last argument.
        List<LeapFlow> flows = parseFlows(json, auiFolder, projectFolder, projectParam.projectId);
        List<LeapLanguage> languages = parseLanguages(json);
        List<Dependency> connectedProjects = null;
        JSONArray connectedProjectJArray = json.optJSONArray("connectedProjects");
        // Unlike assists, connectedProjects stays null both when the array is absent and when it
        // is empty.
        if (connectedProjectJArray != null && connectedProjectJArray.length() > 0) {
            connectedProjects = new ArrayList<>();
            for (int i = 0; i < connectedProjectJArray.length(); i++) {
                Dependency connectedProj = Dependency.fromJson((JSONObject) connectedProjectJArray.get(i));
                connectedProjects.add(connectedProj);
            }
        }
        Map<String, ActivityAnchor> nativeIdentifiers = parseNativeIdentifiers(json, supportedLocales, projectParam.projectId);
        Map<String, ElementSnapshot> webIdentifiers = parseWebIdentifiers(json);
        JSONArray webViewJArray = json.optJSONArray("webViewList");
        List<IdParams> webViews = null;
        if (webViewJArray != null) {
            webViews = new ArrayList<>();
            for (int i = 0; i < webViewJArray.length(); i++) {
                IdParams webView = IdParams.fromJson((JSONObject) webViewJArray.get(i));
                webViews.add(webView);
            }
        }
        SoundConfig soundConfig = parseLocaleSounds(json, projectFolder);
        Map<String, List<SoundInfo>> localeSounds = new HashMap<>();
        // localeSounds stays an empty map rather than null when there is no localeSounds object.
        if (soundConfig != null) localeSounds = soundConfig.sounds;
        Map<String, IconSetting> iconSettings = parseIconSettings(json, auiFolder, projectFolder);
        List<LeapFlowDiscovery> discoveries = parseDiscoveries(json, connectedProjects, ignoreFlag, projectParam, auiFolder, projectFolder);

        //Enable language option
        if (discoveries != null && !discoveries.isEmpty() && iconSettings != null) {
            // Icon settings are keyed by the discovery id as a string, so discovery 15 looks up
            // "15". The language option is shown exactly when that discovery is multilingual.
            // Discoveries with no matching setting are skipped.
            for (LeapFlowDiscovery discovery : discoveries) {
                IconSetting iconSetting = iconSettings.get(String.valueOf(discovery.id));
                if (iconSetting == null) continue;
                iconSetting.setShowLanguageOption(discovery.isMultiLingual());
            }
        }
        // Built last, because it needs the parsed assists, discoveries and flows.
        Map<String, ProjectParam> projectParams = buildProjectParams(projectParam, assists, discoveries, flows);
        Map<String, String> defaultAccessibilityText = JsonUtils.toStringMap(json.optJSONObject("defaultAccessibilityText"));

        return new AppProject(assists, flows, languages, supportedLocales, localeSounds, discoveries, nativeIdentifiers, webIdentifiers, webViews, auiViewPaths, iconSettings, projectParams, defaultAccessibilityText, connectedProjects, auiFolder);
    }

    @SuppressWarnings("rawtypes")
    private static Map<String, IconSetting> parseIconSettings(JSONObject json, String projFolder, String assetFolder) throws JSONException {
        if (json == null) return null;
        Map<String, IconSetting> iconSettings = new HashMap<>();
        JSONObject iconSettingJson = json.optJSONObject("iconSetting");
        if (iconSettingJson == null) return null;
        Iterator iterator = iconSettingJson.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            JSONObject iconSettingOfDiscovery = iconSettingJson.getJSONObject(key);
            IconSetting iconSetting = IconSetting.build(iconSettingOfDiscovery, projFolder, assetFolder);

            iconSettings.put(key, iconSetting);
        }
        return iconSettings;
    }

    /**
     * Returns null when there is no localeSounds object; the caller turns that into an empty map.
     */
    private static SoundConfig parseLocaleSounds(JSONObject json, String assetFolder) throws JSONException {
        JSONObject localeSoundJson = json.optJSONObject("localeSounds");
        return localeSoundJson != null ? SoundConfig.fromJson(localeSoundJson, assetFolder) : null;
    }

    /**
     * subFolder must be non-null. A trailing slash is added only if missing, so "aui" and "aui/"
     * both give "aui/42/" for projId "42".
     */
    private static String joinFolder(String subFolder, String projId) {
        if (!subFolder.endsWith("/")) subFolder += "/";
        return subFolder + projId + "/";
    }

    /**
     * Returns null when the languages array is absent and an empty list when it is empty, keeping
     * the JSON order.
     */
    private static List<LeapLanguage> parseLanguages(JSONObject json) throws JSONException {
        List<LeapLanguage> languages = null;
        JSONArray languagesJArr = json.optJSONArray("languages");
        if (languagesJArr != null) {
            languages = new ArrayList<>();
            for (int i = 0; i < languagesJArr.length(); i++) {
                JSONObject languageJson = languagesJArr.getJSONObject(i);
                languages.add(LeapLanguage.build(languageJson));
            }
        }
        return languages;
    }

    /**
     * Returns null when there is no flows array; an element that is not an object makes the cast
     * throw ClassCastException.
     */
    private static List<LeapFlow> parseFlows(JSONObject json, String auiFolder, String projFolder, String paramsFolder) throws JSONException {
        List<LeapFlow> flows = null;
        JSONArray flowsJArr = json.optJSONArray("flows");
        if (flowsJArr != null) {
            flows = new ArrayList<>();
            for (int i = 0; i < flowsJArr.length(); i++) {
                JSONObject flowJson = (JSONObject) flowsJArr.get(i);
                LeapFlow flow = LeapFlow.fromJson(flowJson, auiFolder, projFolder, paramsFolder);
                flows.add(flow);
            }
        }
        return flows;
    }

    /**
     * Returns null when discoveryList is absent; the connected projects, flag, parameters and
     * folders are passed unchanged to each discovery.
     */
    private static List<LeapFlowDiscovery> parseDiscoveries(JSONObject json, List<Dependency> connectedProjects, boolean ignoreFlag, ProjectParam parameter, String auiFolder, String projFolder) throws JSONException {
        List<LeapFlowDiscovery> discoveries = null;
        JSONArray discoveriesJArr = json.optJSONArray("discoveryList");
        if (discoveriesJArr != null) {
            discoveries = new ArrayList<>();
            for (int i = 0; i < discoveriesJArr.length(); i++) {
                JSONObject discoveryJson = (JSONObject) discoveriesJArr.get(i);
                LeapFlowDiscovery discovery = LeapFlowDiscovery.build(discoveryJson, connectedProjects, ignoreFlag, parameter, auiFolder, projFolder);
                discoveries.add(discovery);
            }
        }
        return discoveries;
    }

    /**
     * If assists has a first element, the map holds only its key, for example {"assist_3": param}.
     * Otherwise it gets keys for the first discovery and the first flow, for example "discovery_8"
     * and "flow_11". Every entry points to the same ProjectParam, and the map is empty when all
     * three lists are null or empty.
     */
    private static Map<String, ProjectParam> buildProjectParams(ProjectParam projectParam,
                                                               List<Assist> assists,
                                                               List<LeapFlowDiscovery> discoveries,
                                                               List<LeapFlow> flows) {
        Map<String, ProjectParam> projectParams = new HashMap<>();
        putParam(projectParam, assists, projectParams, "assist_");

        if (!projectParams.isEmpty()) {
            return projectParams;
        }
        putParam(projectParam, discoveries, projectParams, "discovery_");
        putFlowParam(projectParam, flows, projectParams);
        return projectParams;
    }


    /**
     * Returns null when nativeIdentifiers is absent; each anchor receives the supported locales
     * and the projectId passed in as projFolder.
     */
    private static Map<String, ActivityAnchor> parseNativeIdentifiers(JSONObject json, List<String> supportedLocales, String projFolder) throws JSONException {
        Map<String, ActivityAnchor> idParams_byId = null;
        JSONObject nativeIdentifiersJson = json.optJSONObject("nativeIdentifiers");
        if (nativeIdentifiersJson != null) {
            idParams_byId = new HashMap<>();
            Iterator<String> it = nativeIdentifiersJson.keys();
            while (it.hasNext()) {
                String uniqueId = it.next();
                JSONObject idParamsJson = nativeIdentifiersJson.getJSONObject(uniqueId);
                ActivityAnchor idParams = ActivityAnchor.fromJson(idParamsJson, supportedLocales, projFolder);
                idParams_byId.put(uniqueId, idParams);
            }
        }
        return idParams_byId;
    }

    // Only the first flow's id is used as key
    private static void putFlowParam(ProjectParam projectParam, List<LeapFlow> flows, Map<String, ProjectParam> projectParams) {
        if (flows != null && !flows.isEmpty()) {
            LeapFlow flow = flows.get(0);
            String flowId = String.valueOf(flow.flowId);
            projectParams.put(concatPrefix(flowId, "flow_"), projectParam);
        }
    }

    /**
     * Adds nothing for a null or empty list; otherwise only the first context's id gets a key, for
     * example prefix "discovery_" with id 8 gives "discovery_8".
     */
    private static void putParam(ProjectParam projectParam, List<? extends LeapContext> data, Map<String, ProjectParam> projectParams, String prefix) {
        if (data != null && !data.isEmpty()) {
            LeapContext firstContext = data.get(0);
            String id = String.valueOf(firstContext.id);
            projectParams.put(concatPrefix(id, prefix), projectParam);
        }
    }

    /**
     * Stores each reference as given without copying, so later changes to a passed list or map
     * show through this object.
     */
    private AppProject(List<Assist> assists, List<LeapFlow> flows, List<LeapLanguage> languages, List<String> supportedLocales, Map<String, List<SoundInfo>> localeSounds,
                       List<LeapFlowDiscovery> discoveries, Map<String, ActivityAnchor> idParamsById, Map<String, ElementSnapshot> webIdentifiers,
                       List<IdParams> webViews, Set<CachedFile> auiViews, Map<String, IconSetting> iconSettings, Map<String, ProjectParam> projectParams, Map<String, String> defaultAccessibilityText, List<Dependency> connectedProjects, String auiSubFolder) {
        this.assists = assists;
        this.flows = flows;
        this.languages = languages;
        this.supportedLocales = supportedLocales;
        this.localeSounds = localeSounds;
        this.discoveries = discoveries;
        this.nativeIdentifiers = idParamsById;
        this.webIdentifiers = webIdentifiers;
        this.webViews = webViews;
        this.auiViews = auiViews;
        this.iconSettings = iconSettings;
        this.projectParams = projectParams;
        this.defaultAccessibilityText = defaultAccessibilityText;
        this.connectedProjects = connectedProjects;
        this.auiFolder = auiSubFolder;
    }

    /**
     * Returns null when webIdentifiers is absent; otherwise maps each JSON key to its parsed
     * snapshot.
     */
    private static Map<String, ElementSnapshot> parseWebIdentifiers(JSONObject json) throws JSONException {
        Map<String, ElementSnapshot> snapshotById = null;
        JSONObject webIdentifiersJson = json.optJSONObject("webIdentifiers");
        if (webIdentifiersJson != null) {
            snapshotById = new HashMap<>();
            Iterator<String> it = webIdentifiersJson.keys();
            while (it.hasNext()) {
                String uniqueId = it.next();
                JSONObject idParamsJson = webIdentifiersJson.getJSONObject(uniqueId);
                ElementSnapshot idParams = ElementSnapshot.fromJson(idParamsJson);
                snapshotById.put(uniqueId, idParams);
            }
        }
        return snapshotById;
    }
}
