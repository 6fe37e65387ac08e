/*
 * Settings for the floating icon, either parsed from JSON or taken from defaults. build uses
 * createDefault for null JSON; otherwise it reads each key with its own default and derives a
 * content file map. enabled and showLanguageOption are not part of the JSON: they start false and
 * are set later through their setters.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IconSetting {
  /**
   * Used when iconBottomMargin is missing from the JSON and by createDefault.
   */
  public static final int DEFAULT_ICON_BOTTOM_MARGIN = 40;
  public final boolean dismissible;
  public final boolean leftAlign;
  public final String bgColor;
  public final String htmlUrl;
  public final List<String> contentUrls;
  public final int iconBottomMargin;
  /**
   * Mutable runtime state, separate from the parsed settings; neither build nor createCopy sets
   * it.
   */
  private boolean enabled;
  private boolean showLanguageOption;
  public final Map<String, String> contentFileUriMap;
  public final String baseUrl;

  public IconSetting(boolean dismissible, boolean leftAlign, String bgColor, String htmlUrl, List<String> contentUrls, int iconBottomMargin, Map<String, String> contentFileUriMap, String baseUrl) {
    this.dismissible = dismissible;
    this.leftAlign = leftAlign;
    this.bgColor = bgColor;
    this.htmlUrl = htmlUrl;
    this.contentUrls = contentUrls;
    this.iconBottomMargin = iconBottomMargin;
    this.contentFileUriMap = contentFileUriMap;
    this.baseUrl = baseUrl;
  }

  public static IconSetting build(JSONObject jsonObject, String baseUrl, String filePrefix) throws JSONException {
    if (jsonObject == null)
      return createDefault();
    boolean dismissible = jsonObject.optBoolean("dismissible");
    // A JSON object without leftAlign gives false, whereas createDefault sets it to true.
    boolean leftAlign = jsonObject.optBoolean("leftAlign");
    // The fallback color is the same one createDefault uses.
    String bgColor = jsonObject.optString("bgColor", "#FF0000");

    String htmlUrl = jsonObject.optString("htmlUrl");
    List<String> contentUrls = JsonUtils.getStringList(jsonObject, "contentUrls", true);
    int iconBottomMargin = jsonObject.optInt("iconBottomMargin", DEFAULT_ICON_BOTTOM_MARGIN);
    final Map<String, String> contentFileUriMap = AppUtils.buildFileMap(baseUrl, filePrefix, htmlUrl, contentUrls);
    return new IconSetting(dismissible, leftAlign, bgColor, htmlUrl, contentUrls, iconBottomMargin, contentFileUriMap, baseUrl);
  }

  /**
   * The copy references the same contentUrls list and contentFileUriMap as the source. It starts
   * with enabled and showLanguageOption false, whatever the source had.
   */
  public static IconSetting createCopy(IconSetting origin) {
    if (origin == null)
      return null;
    return new IconSetting(origin.dismissible, origin.leftAlign, origin.bgColor, origin.htmlUrl, origin.contentUrls, origin.iconBottomMargin, origin.contentFileUriMap, origin.baseUrl);
  }

  public static IconSetting createDefault() {
    // No HTML, content URLs, file map or base URL, so a default icon has no content to load.
    return new IconSetting(false, true, "#FF0000", null, null, DEFAULT_ICON_BOTTOM_MARGIN, null, null);
  }

  public boolean isEnable() {
    return enabled;
  }

  public boolean isShowLanguageOption() {
    return showLanguageOption;
  }

  public void setEnable(boolean enabled) {
    this.enabled = enabled;
  }
  public void setShowLanguageOption(boolean showLanguageOption){this.showLanguageOption=showLanguageOption;}
}
