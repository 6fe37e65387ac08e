/*
 * Builds a set of class names from a JSON object's "classNames" array, keeping only usable
 * entries; ClassNameConfig reuses the same parser through the package-private parseClassNames.
 */
package is.leap.android.creator.model.config;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassNameFilter {
    public final Set<String> classNames;

    private ClassNameFilter(Set<String> classNames) {
        this.classNames = classNames;
    }

    public static ClassNameFilter fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        Set<String> classNames = parseClassNames(jsonObject);
        return new ClassNameFilter(classNames);
    }

    static Set<String> parseClassNames(JSONObject object) {
        JSONArray jsonArray = object.optJSONArray("classNames");
        Set<String> classNameSet = new HashSet<String>();
        // A missing or empty array yields an empty mutable set, never null, so callers can iterate
        // without a null check.
        if (jsonArray == null || jsonArray.length() == 0) return classNameSet;
        for (int i = 0; i < jsonArray.length(); i++) {
            String className = jsonArray.optString(i);
            // Null, empty and literal "null" strings are skipped, and duplicates collapse because
            // the result is a HashSet.
            if (!isInvalidName(className)) {
                classNameSet.add(className);
            }
        }
        return classNameSet;
    }

    private static boolean isInvalidName(String className) {
        return className == null || className.isEmpty() || "null".equals(className);
    }
}
