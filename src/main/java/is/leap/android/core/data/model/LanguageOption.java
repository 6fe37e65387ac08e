/*
 * Parsed content for the language picker: HTML URL, accessibility text and base URL. Its URL map
 * is built from the HTML URL alone through AppUtils.buildUrlMap. build returns null for null JSON,
 * and missing keys become empty strings through optString.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.AppUtils;

import java.util.Map;

import org.json.JSONObject;

public class LanguageOption {
  public final String htmlUrl;
  public final Map<String, String> contentFileUriMap;
  public final String accessibilityText;
  public final String baseUrl;

  public LanguageOption(String htmlUrl, String accessibilityText, String baseUrl, Map<String, String> contentFileUriMap) {
    this.htmlUrl = htmlUrl;
    this.contentFileUriMap = contentFileUriMap;
    this.accessibilityText = accessibilityText;
    this.baseUrl = baseUrl;
  }

  public static LanguageOption build(JSONObject jsonObject, String baseUrl, String contentFileName) {
    if (jsonObject == null)
      return null;
    String htmlUrl = jsonObject.optString("htmlUrl");
    String accessibilityText = jsonObject.optString("accessibilityText");
    Map<String, String> contentFileUriMap = AppUtils.buildUrlMap(baseUrl, contentFileName, htmlUrl);
    return new LanguageOption(htmlUrl, accessibilityText, baseUrl, contentFileUriMap);
  }
}
