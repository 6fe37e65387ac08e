/*
 * Describes one sound clip for a locale: its name, optional text and TTS flag. When a URL is
 * given, it also holds a local file path and a full download URL derived from that URL.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundInfo {
    public final String url;
    public final String name;
    public final String text;
    public final boolean isTTSEnabled;
    public final String filePath;
    public final String fullUrl;
    public final String locale;

    public static final String URL_NOT_AVAILABLE = "URL_NOT_AVAILABLE";

    private SoundInfo(String url, String name, String text, boolean isTTSEnab, String filePath, String fullUrl, String locale) {
        this.url = url;
        this.name = name;
        this.text = text;
        this.isTTSEnabled = isTTSEnab;
        this.filePath = filePath;
        this.fullUrl = fullUrl;
        this.locale = locale;
    }

    public static SoundInfo build(String locale, JSONObject ob, String baseUrl, String filePathPrefix) throws JSONException {
        String name = ob.getString("name");
        String text = JsonUtils.getStringOrNull(ob, "text");
        boolean isTTSEnabled = ob.optBoolean("isTTSEnabled", false);
        // A missing url, a JSON null read back as the string "null", and the sentinel itself all
        // become null. That in turn leaves filePath and fullUrl null.
        String url = ob.optString("url", URL_NOT_AVAILABLE);
        if ("null".equals(url) || URL_NOT_AVAILABLE.equals(url)) {
            url = null;
        }
        String filePath, fullUrl;
        if (url == null) {
            filePath = fullUrl = null;
        } else {
            // The path is the prefix, then "wfxSoundFile_", the locale, "_" and the file name, so
            // locale "en" with file name "b.mp3" gives prefix + "wfxSoundFile_en_b.mp3".
            filePath = filePathPrefix + buildFileName(locale, AppUtils.getFileName(url));
            fullUrl = AppUtils.resolveUrl(baseUrl, url);
        }

        return new SoundInfo(url, name, text, isTTSEnabled, filePath, fullUrl, locale);
    }

    private static String buildFileName(String locale, String name) {
        return "wfxSoundFile_" + locale + "_" + name;
    }

}
