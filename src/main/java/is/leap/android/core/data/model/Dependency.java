/*
 * Parses one connected-project entry into an alias, a label and the config id that
 * Config.collectDependencies follows to reach the linked project.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Dependency {
    public String alias;
    public final String configId;
    public String label;

    public Dependency(String alias, String configId, String label) {
        this.alias = alias;
        this.configId = configId;
        this.label = label;
    }

    /**
     * Null input yields null. The config id is mandatory, so a missing one makes getString throw,
     * while alias and label fall back to empty strings.
     */
    public static Dependency fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return null;
        String alias = jsonObject.optString(Constants.ProjectExtraKeys.flowTitleKey);
        String configId = jsonObject.getString(Constants.ProjectExtraKeys.projectIdKey);
        String label = jsonObject.optString(Constants.ProjectExtraKeys.deepLinkUrlKey);
        return new Dependency(alias, configId, label);
    }
}
