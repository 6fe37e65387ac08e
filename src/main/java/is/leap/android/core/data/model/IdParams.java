/*
 * Parses Android view identification parameters (activity name, R_ID, AR_ID, TAG, class name and
 * url) and derives an identifier type from them with ElementIdentifier.identifierTypeOf. equals
 * compares only the fields that are set on this instance, so an instance works like a pattern that
 * other instances are checked against.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IdParams {
    public final String activityName;
    public final String rId;
    public final String arId;
    public final String tag;
    public final String className;
    public final String url;
    public final String identifier;

    public IdParams(
            String activityName,
            String rId,
            String arId,
            String tag,
            String className,
            String url,
            String identifier) {
        this.activityName = activityName;
        this.rId = rId;
        this.arId = arId;
        this.tag = tag;
        this.className = className;
        this.url = url;
        this.identifier = identifier;
    }

    public static IdParams fromJson(JSONObject data) throws JSONException {
        if (data == null) {
            return null;
        }
        // activityName is mandatory, so getString throws if it is absent; the other fields may be
        // null.
        String activityName = data.getString("activityName");
        String rId = JsonUtils.getStringOrNull(data, "R_ID");
        String arId = JsonUtils.getStringOrNull(data, "AR_ID");
        String tag = JsonUtils.getStringOrNull(data, "TAG");
        String className = JsonUtils.getStringOrNull(data, "className");
        String url = JsonUtils.getStringOrNull(data, "url");
        // A url alone is not enough; at least one of TAG, R_ID, AR_ID or className must be
        // present.
        if(tag == null && rId == null && arId == null && className == null) {
            throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or className");
        }
        // identifier is derived from the parsed ids rather than read from the JSON, and equals
        // does not compare it.
        String identifier = ElementIdentifier.identifierTypeOf(rId, arId, tag, null, className);
        return new IdParams(activityName, rId, arId, tag, className, url, identifier);
    }

    /**
     * Each non-null field on this instance must equal the other's, while null fields here match
     * anything. For example, {activity "Main", tag "x"} equals {activity "Main", tag "x", rId
     * "r1"}, but the reverse call returns false because "r1" is not null.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        IdParams idParams = (IdParams) obj;
        if (activityName != null && !activityName.equals(idParams.activityName))
            return false;
        if (className != null && !className.equals(idParams.className))
            return false;
        if (arId != null && !arId.equals(idParams.arId))
            return false;
        if (rId != null && !rId.equals(idParams.rId))
            return false;
        if (tag != null && !tag.equals(idParams.tag))
            return false;

        if (url != null && !url.equals(idParams.url))
            return false;
        return true;
    }
}
