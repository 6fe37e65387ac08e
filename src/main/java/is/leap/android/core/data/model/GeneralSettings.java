/*
 * Holds app-wide locale defaults and a view alpha limit, read from and written to JSON. fromJson
 * falls back to the same values as defaults() for null JSON or any missing key, and toJson writes
 * the same three keys that fromJson reads.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettings {

    public final String defaultAppLocale;
    public final String defaultAudioLocale;
    public final int viewAlphaIgnoreLimit;

    /**
     * Both locales are the literal "ang" and the limit is Constants.DEFAULT_SIZE.
     */
    public static GeneralSettings defaults() {
        return new GeneralSettings("ang", "ang", Constants.DEFAULT_SIZE);
    }

    public static GeneralSettings fromJson(JSONObject json) {
        if (json == null) return defaults();

        String defaultAppLocale = json.optString("defaultAppLocale", "ang");
        String defaultAudioLocale = json.optString("defaultAudioLocale", "ang");
        // optInt also falls back to the default when the value cannot be read as a number.
        int viewAlphaIgnoreLimit = json.optInt("viewAlphaIgnoreLimit", Constants.DEFAULT_SIZE);

        return new GeneralSettings(defaultAppLocale, defaultAudioLocale, viewAlphaIgnoreLimit);
    }

    /**
     * generalSettings must be non-null, since its fields are read without a check.
     */
    public static JSONObject toJson(GeneralSettings generalSettings) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("defaultAppLocale", generalSettings.defaultAppLocale);
        json.put("defaultAudioLocale", generalSettings.defaultAudioLocale);
        json.put("viewAlphaIgnoreLimit", generalSettings.viewAlphaIgnoreLimit);

        return json;
    }

    public GeneralSettings(String defaultAppLocale, String defaultAudioLocale, int viewAlphaIgnoreLimit) {
        this.defaultAppLocale = defaultAppLocale;
        this.defaultAudioLocale = defaultAudioLocale;
        this.viewAlphaIgnoreLimit = viewAlphaIgnoreLimit;
    }
}
