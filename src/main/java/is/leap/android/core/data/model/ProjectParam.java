/*
 * Holds the identifying metadata of a deployed project (names, ids, version, deployment and
 * project type, config id, survey ids), read from JSON by build with optString, so absent keys
 * become empty strings. Most fields are final; priority, enabled and flagged can change after
 * construction. getDeploymentProjectParamJSON and getConfigIDFromDeploymentProjectParamJSON form a
 * round trip that carries only the configId.
 */
package is.leap.android.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectParam {

    public final String projectName;
    public final String deploymentName;
    public final String projectId;
    public final String deploymentId;
    public final String deploymentVersion;
    public final String deploymentType;
    public final String projectType;
    public final String configId;
    /**
     * Null when the JSON gave no priority; setPriority replaces it.
     */
    private Integer priority;
    public boolean flagged = false;
    /**
     * Starts true and changes only through setEnabled.
     */
    private boolean enabled = true;
    public final String appId;
    public final String surveyId;
    public final String surveyDeploymentId;
    public final String surveyDeploymentVersion;

    private ProjectParam(String projectName, String deploymentName, String projectId, String deploymentId, String deploymentVersion, String deploymentType, String projectType, String parentProjectId, String configId, Integer priority, String appId, String surveyId, String surveyDeploymentId, String surveyDeploymentVersion) {
        this.projectName = projectName;
        this.deploymentName = deploymentName;
        this.projectId = projectId;
        this.deploymentId = deploymentId;
        this.deploymentVersion = deploymentVersion;
        this.deploymentType = deploymentType;
        this.projectType = projectType;
        this.configId = configId;
        this.priority = priority;
        this.appId = appId;
        this.surveyId = surveyId;
        this.surveyDeploymentId = surveyDeploymentId;
        this.surveyDeploymentVersion = surveyDeploymentVersion;
    }

    /**
     * A missing value, or a JSON null whose text is "null", yields null; any other value is cast
     * to Integer.
     */
    private static Integer parsePriority(Object priority) {
        if (priority == null || priority.toString().equals("null")) {
            return null;
        } else {
            return (Integer) priority;
        }
    }

    public static ProjectParam build(JSONObject json) {
        if (json == null) return null;
        String projectName = json.optString("projectName");
        String deploymentName = json.optString("deploymentName");
        String projectId = json.optString("projectId");
        String configId = json.optString("configId");
        String deploymentId = json.optString("deploymentId");
        String deploymentVersion = json.optString("deploymentVersion");
        String deploymentType = json.optString("deploymentType");
        String projectType = json.optString("projectType");
        String parentProjectId = json.optString("parentProjectId");
        // Priority is the only field that can come out null here; the string fields default to
        // empty.
        Integer priority = parsePriority(json.opt("priority"));
        String appId = json.optString("appId");
        String surveyId = json.optString("surveyId");
        String surveyDeploymentId = json.optString("surveyDeploymentId");
        String surveyDeploymentVersion = json.optString("surveyDeploymentVersion");
        return new ProjectParam(projectName, deploymentName, projectId, deploymentId, deploymentVersion, deploymentType, projectType, parentProjectId, configId, priority, appId, surveyId, surveyDeploymentId, surveyDeploymentVersion);
    }

    /**
     * Reads back the configId written by getDeploymentProjectParamJSON. A null object or a missing
     * configId returns null.
     */
    public static String getConfigIDFromDeploymentProjectParamJSON(JSONObject json) {
        if (json == null) return null;
        try {
            return json.getString("configId");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds an object carrying only configId; if put throws, the object is returned empty.
     */
    public JSONObject getDeploymentProjectParamJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("configId", configId);
        } catch (JSONException e) {
        }
        return json;
    }

    public Integer getPriority() {
        return priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True only when deploymentType is exactly "LINK".
     */
    public boolean isLinkDeployment() {
        return "LINK".equals(deploymentType);
    }

    /**
     * Any of the four dynamic or static flow menu and checklist project types counts as a flow
     * menu.
     */
    public boolean isProjectTypeFlowMenu() {
        return "DYNAMIC_FLOW_MENU".equals(projectType) || "DYNAMIC_FLOW_CHECKLIST".equals(projectType) || "STATIC_FLOW_CHECKLIST".equals(projectType) || "STATIC_FLOW_MENU".equals(projectType);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Autoboxes into the nullable field, so getPriority stops returning null after this call.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "ProjectParam{" +
                "type: " + projectType +
                " id:" + deploymentId +
                " priority: " + priority +
                '}';
    }
}
