/*
 * Records a captured page element: its tag name, its index, and per-language maps of attributes,
 * inner HTML, inner text and value. fromJson requires tagName and builds the nested attribute map
 * one language at a time. The other three maps are converted with JsonUtils.toStringMap. Each
 * getter looks up its map by language code and returns null when the map is null or empty or the
 * code is null or empty; the has methods treat a null map and an empty one the same way.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementSnapshot {
    public final String tagName;
    /**
     * Outer key is a language code and inner map is attribute name to value, e.g. {"en": {"class":
     * "btn"}} makes getAttributes("en") return {"class": "btn"}.
     */
    public final Map<String,Map<String, String>> attributes;
    public final Map<String,String> innerHtml;
    public final Map<String,String> innerText;
    public final Map<String,String> value;
    /**
     * -1 when the JSON has no "index".
     */
    public final int index;
    public String getInnerHtml(String languageCode) {
        // Null is returned both for a missing language entry and for an unusable language code, so
        // callers cannot tell the two apart.
        if (!hasInnerHtml() || languageCode == null || languageCode.isEmpty()) return null;
        return innerHtml.get(languageCode);
    }
    public String getInnerText(String languageCode) {
        if (!hasInnerText() || languageCode == null || languageCode.isEmpty()) return null;
        return innerText.get(languageCode);
    }
    public String getValue(String languageCode) {
        if (!hasValue() || languageCode == null || languageCode.isEmpty()) return null;
        return value.get(languageCode);
    }
    public Map<String,String> getAttributes(String languageCode) {
        if (!hasAttributes() || languageCode == null || languageCode.isEmpty()) return null;
        return attributes.get(languageCode);
    }
    public boolean hasInnerHtml() {
        return innerHtml!=null && !innerHtml.isEmpty();
    }
    public boolean hasInnerText() {
        return innerText!=null && !innerText.isEmpty();
    }
    public boolean hasValue() {
        return value!=null && !value.isEmpty();
    }
    public boolean hasAttributes() {
        return attributes!=null && !attributes.isEmpty();
    }

    public ElementSnapshot(String tagName,
                           Map<String,Map<String,String>> attributes,
                           boolean activeElement,
                           Map<String,String> innerHtml,
                           Map<String,String> innerText,
                           Map<String,String> value,
                           String pageUrl,
                           int index) {
        this.tagName = tagName;
        this.attributes = attributes;
        this.innerHtml = innerHtml;
        this.innerText = innerText;
        this.value = value;
        this.index = index;
    }

    public static ElementSnapshot fromJson(JSONObject data) throws JSONException {
        JsonUtils.checkMandatoryKeys(data, requiredKeys);
        String tagName = data.getString("tagName");
        JSONObject attributesJson = data.optJSONObject("attributes");
        Map<String,Map<String,String>> attributes = new HashMap<>();
        // A missing or non-object "attributes" leaves the map empty rather than null, so
        // hasAttributes returns false.
        if (attributesJson != null) {
            Iterator<String> keys = attributesJson.keys();
            while (keys.hasNext()) {
                String langCode = keys.next();
                // getJSONObject throws if a language entry is not an object, which fails the whole
                // snapshot.
                Map<String,String> attrsMap = JsonUtils.toStringMap(attributesJson.getJSONObject(langCode));
                attributes.put(langCode, attrsMap);
            }
        }
        boolean activeElement = data.optBoolean("activeElement",false);
        Map<String,String> innerHtml = JsonUtils.toStringMap(data.optJSONObject("innerHtml"));
        Map<String,String> innerText = JsonUtils.toStringMap(data.optJSONObject("innerText"));
        Map<String,String> value = JsonUtils.toStringMap(data.optJSONObject("value"));
        String pageUrl = data.optString("url");
        int index = data.optInt("index",-1);
        return new ElementSnapshot(tagName,attributes,activeElement,innerHtml,innerText,value,pageUrl,index);
    }

    private static final String[] requiredKeys = {
            "tagName",
    };
}
