/*
 * Builds an anchor description from a JSON object: the element identifier, view criteria, an
 * optional target and a relation list. fromJson reads each part with lenient accessors and passes
 * the same static property list to every nested parser. It then hands the results to the
 * constructor along with the caller's source tag, and all fields are final once built.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for Activity Anchor.
 */
public class ActivityAnchor {

    public final ElementIdentifier idParams;
    public final String activityName;
    public final ViewCriteria viewProps;
    public final List<String> relationToTarget;
    public final boolean isAnchorSameAsTarget;
    public final ViewTarget target;
    public final String source;


    public static ActivityAnchor fromJson(JSONObject activityAnchorJo, List<String> staticProps, String source) throws JSONException {
        ElementIdentifier ei = ElementIdentifier.fromJson(activityAnchorJo.optJSONObject("idParams"), staticProps);
        // optString yields an empty string rather than null when "activityName" is absent.
        String activityName = activityAnchorJo.optString("activityName");
        String nesting = JsonUtils.getStringOrNull(activityAnchorJo, "nesting");
        // The flag defaults to true when the key is absent, so an anchor without it is treated as
        // its own target.
        boolean anchorSameAsTarget = activityAnchorJo.optBoolean("isAnchorSameAsTarget", true);
        List<String> relationToTarget = JsonUtils.getStringList(activityAnchorJo, "relationToTarget", true);
        ViewCriteria viewProps = ViewCriteria.fromJson(activityAnchorJo.optJSONObject("viewProps"), staticProps);
        // ViewTarget.fromJson returns null for a missing or empty "target" object, so target can
        // be null here.
        ViewTarget vt = ViewTarget.fromJson(activityAnchorJo.optJSONObject("target"), staticProps);
        return new ActivityAnchor(ei, activityName, nesting, viewProps, relationToTarget, anchorSameAsTarget, vt, source);

    }

    public ActivityAnchor(ElementIdentifier identifiers, String activityName, String nesting,
                          ViewCriteria viewProps, List<String> relationToTarget,
                          boolean anchorSameAsTarget, ViewTarget target, String source) {
        this.idParams = identifiers;
        this.activityName = activityName;
        this.viewProps = viewProps;
        this.relationToTarget = relationToTarget;
        this.isAnchorSameAsTarget = anchorSameAsTarget;
        this.target = target;
        this.source = source;
    }

}
