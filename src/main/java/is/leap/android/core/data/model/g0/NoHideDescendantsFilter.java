/*
 * Carries a set of class names read from and written to a "classNames" JSON array, like
 * DoNotFilterOptions except that its constructor is private, so instances come only from fromJson.
 */
package is.leap.android.core.data.model.g0;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.core.util.JsonUtils;

public class NoHideDescendantsFilter {
    /**
     * Returns null only for null input; if reading "classNames" throws JSONException or gives
     * null, the set is empty rather than null.
     */
    public static NoHideDescendantsFilter fromJson(JSONObject filterJson) {
        if (filterJson == null) return null;

        Set<String> classNames = null;
        try {
            classNames = JsonUtils.getStringSet(filterJson, "classNames", true);
        } catch (JSONException e) {}

        if (classNames == null) classNames = new HashSet<>();

        return new NoHideDescendantsFilter(classNames);
    }

    static JSONObject toJson(NoHideDescendantsFilter noHideDescendantsFilter) throws JSONException {
        if (noHideDescendantsFilter == null) return null;

        JSONObject noHideDescendantsFilterJson = new JSONObject();
        noHideDescendantsFilterJson.put("classNames", JsonUtils.toJsonArray(noHideDescendantsFilter.classNames));

        return noHideDescendantsFilterJson;
    }

    public final Set<String> classNames;

    private NoHideDescendantsFilter(Set<String> classNames) {
        this.classNames = classNames;
    }
}
