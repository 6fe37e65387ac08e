/*
 * Holds one supported language with its UI strings and text-to-speech settings, parsed from JSON
 * by build. Equality and hash code depend only on the locale id, so entries with the same locale
 * collapse in sets and match in lists. getLanguageJSONArray serialises just the id, name and
 * script of each entry.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeapLanguage {

    public final String locale;
    public final String localeName;
    public final String localeScript;
    public final String assistText;
    public final String muteText;
    public final String repeatText;
    public final String changeLanguageText;
    public final String ttsLocale;
    public final String ttsRegion;
    public final String disablePanelTitle;
    public final String yesText;
    public final String noText;

    public LeapLanguage(String locale, String localeName, String localeScript, String assistText, String muteText, String repeatText, String changeLanguageText, String ttsLocale, String ttsRegion, String disablePanelTitle, String yesText, String noText) {
        this.locale = locale;
        this.localeName = localeName;
        this.localeScript = localeScript;
        this.assistText = assistText;
        this.muteText = muteText;
        this.repeatText = repeatText;
        this.changeLanguageText = changeLanguageText;
        this.ttsLocale = ttsLocale;
        this.ttsRegion = ttsRegion;
        this.disablePanelTitle = disablePanelTitle;
        this.yesText = yesText;
        this.noText = noText;
    }

    /**
     * localeId, localeName, localeScript, muteText, repeatText and changeLanguageText are
     * required, and JSONException is thrown if any is missing. assistText defaults to empty, and
     * the panel texts fall back to the English defaults below.
     */
    public static LeapLanguage build(JSONObject json) throws JSONException {
        String locale = json.getString("localeId");
        String localeName = json.getString("localeName");
        String localeScript = json.getString("localeScript");
        String muteText = json.getString("muteText");
        String repeatText = json.getString("repeatText");
        String changeLanguageText = json.getString("changeLanguageText");
        String assistText = json.optString("assistText");

        Map<String, String> ttsInfo = JsonUtils.toStringMap(json.optJSONObject("ttsInfo"));
        // ttsLocale stays null and ttsRegion stays empty unless the ttsInfo map supplies them.
        // getTTSLocaleId treats a missing locale as having no TTS id.
        String ttsLocale = null;
        String ttsRegion = "";
        if (ttsInfo != null) {
            if (ttsInfo.containsKey("ttsLocale")) {
                ttsLocale = ttsInfo.get("ttsLocale");
            }
            if (ttsInfo.containsKey("ttsRegion")) {
                ttsRegion = ttsInfo.get("ttsRegion");
            }
        }

        String disablePanelTitle = json.optString("disablePanelTitle", "Do you want to permanently disable the assistance?");
        String yesText = json.optString("yesText", "Yes");
        String noText = json.optString("noText", "No");

        return new LeapLanguage(locale, localeName, localeScript, assistText, muteText, repeatText, changeLanguageText, ttsLocale, ttsRegion, disablePanelTitle, yesText, noText);
    }

    /**
     * Two languages are equal when their locale ids match, whatever their texts; hashCode uses the
     * same field.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        LeapLanguage other = (LeapLanguage) obj;
        return locale.equals(other.locale);
    }

    /**
     * Serialises only localeId, localeName and localeScript for each language, in list order. A
     * JSONException returns null rather than a partial array.
     */
    public static JSONArray getLanguageJSONArray(List<LeapLanguage> languages) {
        try {
            JSONArray arr = new JSONArray();
            for (LeapLanguage language : languages) {
                JSONObject json = new JSONObject();
                json.put("localeId", language.locale);
                json.put("localeName", language.localeName);
                json.put("localeScript", language.localeScript);
                arr.put(json);
            }
            return arr;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Joins locale and region with an underscore: ttsLocale "en" and ttsRegion "IN" give "en_IN",
     * and an empty region gives "en_". Returns null when ttsLocale is null or empty.
     */
    public String getTTSLocaleId() {
        if (StringUtils.isNullOrEmpty(ttsLocale)) {
            return null;
        }

        return ttsLocale + "_" + ttsRegion;
    }

    @Override
    public int hashCode() {
        return locale.hashCode();
    }
}
