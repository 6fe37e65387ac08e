package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for View Target.
 */
public class ViewTarget {

    public final ElementIdentifier idParams;
    public final ViewCriteria viewProps;

    private static final String[] requiredKeys = {"idParams"};

    /**
     * Method for generating the View Target object from JSONObject.
     * @param viewTraceJa JSONObject containing View Target.
     * @param staticProps list of static properties.
     * @return ViewTarget, or null if the JSONObject is null or empty.
     * @throws JSONException if idParams is missing or invalid.
     */
    public static ViewTarget fromJson(JSONObject viewTraceJa, List<String> staticProps) throws JSONException {
        // An empty object is treated like a missing one. Otherwise "idParams" must be present and
        // be an object.
        if (viewTraceJa == null || viewTraceJa.length() == 0) {
            return null;
        }
        JsonUtils.checkMandatoryKeys(viewTraceJa, requiredKeys);
        ElementIdentifier idenParms = ElementIdentifier.fromJson(viewTraceJa.getJSONObject("idParams"), staticProps);
        ViewCriteria viewProps = ViewCriteria.fromJson(viewTraceJa.optJSONObject("viewProps"), staticProps);
        return new ViewTarget(idenParms, viewProps);
    }

    private ViewTarget(ElementIdentifier idParams, ViewCriteria viewProps
    ) {
        this.idParams = idParams;
        this.viewProps = viewProps;
    }

}
