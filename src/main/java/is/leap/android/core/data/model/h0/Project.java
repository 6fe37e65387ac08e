/*
 * Immutable record of a project's id, config path and last-update marker parsed from JSON, where
 * any missing key throws JSONException.
 */
package is.leap.android.core.data.model.h0;

import org.json.JSONException;
import org.json.JSONObject;

public class Project {
    static Project fromJson(JSONObject jsonObject) throws JSONException {
        String projectId = jsonObject.getString("projectId");
        String configPath = jsonObject.getString("configPath");
        String lastUpdatedAt = jsonObject.getString("lastUpdatedAt");

        return new Project(projectId, configPath, lastUpdatedAt);
    }

    public final String projectId;
    public final String configPath;
    public final String lastUpdatedAt;

    private Project(String projectId, String configPath, String lastUpdatedAt) {
        this.projectId = projectId;
        this.configPath = configPath;
        this.lastUpdatedAt = lastUpdatedAt;
    }

    /**
     * Treats the markers as opaque text with no ordering: true only when this marker is non-null,
     * the other project is non-null and the two markers are unequal.
     */
    public boolean hasChangedSince(Project project) {
        return lastUpdatedAt != null
                && project != null
                && !lastUpdatedAt.equals(project.lastUpdatedAt);
    }
}
