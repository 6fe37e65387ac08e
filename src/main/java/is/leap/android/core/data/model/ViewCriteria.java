/*
 * Describes the conditions a view is matched against: optional state flags, per-language text and
 * hint, a text match mode, a background colour and a class name. fromJson reads each flag as
 * nullable so absent keys stay null, and fills in the default match mode. It then drops text
 * entries for languages outside the supplied list.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewCriteria {
    /**
     * Boxed Booleans: null means the state is not part of the criteria, which differs from an
     * explicit false.
     */
    public final Boolean selected;
    public final Boolean enabled;
    public final Boolean focused;
    public final Boolean checked;
    public final Boolean checkError;
    public final Map<String, String> text;
    public final Map<String, String> hint;
    public final String textRegex; // default "textEquals"
    public final Color2 bgColor;
    public final String className;

    public ViewCriteria(Boolean selected, Boolean enabled, Boolean focused, Boolean checked,
                        Boolean checkError, Map<String, String> text, Map<String, String> hint,
                        String textRegex, Integer alphaGte, Color2 bgColor, String className) {
        this.selected = selected;
        this.enabled = enabled;
        this.focused = focused;
        this.checked = checked;
        this.checkError = checkError;
        this.text = text;
        this.hint = hint;
        this.textRegex = textRegex;
        this.bgColor = bgColor;
        this.className = className;
    }

    public static ViewCriteria fromJson(JSONObject json, List<String> languages) throws JSONException {
        if (json == null) return null;
        Boolean selected = JsonUtils.getBooleanOrNull(json, "isSelected");
        Boolean enabled = JsonUtils.getBooleanOrNull(json, "isEnabled");
        Boolean focused = JsonUtils.getBooleanOrNull(json, "isFocused");
        Boolean checked = JsonUtils.getBooleanOrNull(json, "isChecked");
        Boolean checkError = JsonUtils.getBooleanOrNull(json, "checkError");
        String textRegex = JsonUtils.getStringOrNull(json, "textRegex");
        // An empty textRegex is treated the same as a missing one.
        if (textRegex == null || textRegex.isEmpty()) {
            textRegex = "textEquals";
        }
        // Parsed with Color2.fromJson from the "bgColor" object.
        Color2 bgColor = Color2.fromJson(json.optJSONObject("bgColor"));
        String className = JsonUtils.getStringOrNull(json, "className");
        Integer alphaGte = JsonUtils.getIntegerOrNull(json, "alphaGte");
        Map<String, String> text = JsonUtils.getStringMap(json, "text");
        Map<String, String> hint = JsonUtils.getStringMap(json, "hint");
        // Only text is filtered; hint keeps every language, and a null languages list skips
        // filtering. Keys are collected first and removed afterwards so the keySet is not changed
        // while it is being iterated, e.g. text {en, hi, fr} with languages [en, hi] loses fr.
        if (text != null && languages != null) {
            Set<String> keysToRemove = new HashSet<>();
            for (String lang : text.keySet()) {
                if (!languages.contains(lang)) {
                    keysToRemove.add(lang);
                }
            }
            for (String lang : keysToRemove) {
                text.remove(lang);
            }
        }
        return new ViewCriteria(selected, enabled, focused, checked, checkError, text, hint, textRegex, alphaGte, bgColor, className);
    }
}
