/*
 * Wraps the set of class names that ClassNameFilter's shared parser takes from a JSON object's
 * "classNames" array; a null object gives null.
 */
package is.leap.android.creator.model.config;

import java.util.Set;

import org.json.JSONObject;

public class ClassNameConfig {
    public final Set<String> classNames;

    private ClassNameConfig(Set<String> classNames) {
        this.classNames = classNames;
    }

    public static ClassNameConfig fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        Set<String> classNames = ClassNameFilter.parseClassNames(jsonObject);
        return new ClassNameConfig(classNames);
    }
}
