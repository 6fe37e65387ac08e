/*
 * Holds a set of class names and converts it to and from JSON under a "classNames" array, and
 * fromJson never leaves the set null.
 */
package is.leap.android.core.data.model.g0;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.core.util.JsonUtils;

public class DoNotFilterOptions {
    /**
     * Null input gives null, while a JSONException or a null result from reading "classNames"
     * falls back to an empty set, so the field is never null for a parsed instance.
     */
    public static DoNotFilterOptions fromJson(JSONObject doNotFilterJson) {
        if (doNotFilterJson == null) return null;

        Set<String> classNames = null;
        try {
            classNames = JsonUtils.getStringSet(doNotFilterJson, "classNames", true);
        } catch (JSONException e) {}

        if (classNames == null) classNames = new HashSet<>();

        return new DoNotFilterOptions(classNames);
    }

    static JSONObject toJson(DoNotFilterOptions doNotFilterOptions) throws JSONException {
        if (doNotFilterOptions == null) return null;

        JSONObject doNotFilterOptionsJson = new JSONObject();
        doNotFilterOptionsJson.put("classNames", JsonUtils.toJsonArray(doNotFilterOptions.classNames));

        return doNotFilterOptionsJson;
    }

    public final Set<String> classNames;

    public DoNotFilterOptions(Set<String> classNames) {
        this.classNames = classNames;
    }
}
