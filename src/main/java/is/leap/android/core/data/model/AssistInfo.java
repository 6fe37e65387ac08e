/*
 * Describes how one assist is displayed. build parses it from JSON, and
 * getLanguageOptionAssistInfo creates it directly for the language picker. build requires a type
 * key and fills every other field from an optional key with a default. It also derives a content
 * file map from the base URL, a file name, the HTML URL and the content URLs. The query methods
 * classify the type as anchored or not, detect inline HTML, and read the dismissal flags from the
 * layout's dismiss action.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistInfo {
  public final String type;
  public final boolean isWeb;
  /**
   * Filled from the JSON key highlightClickable, not from a key of the same name.
   */
  public boolean anchorClickable;
  public final String identifier;
  public final boolean highlightAnchor;
  public final String htmlUrl;
  public final List<String> contentUrls;
  /**
   * -1 when the JSON has no value; Instruction treats any value of 0 or more as an active
   * auto-dismiss delay.
   */
  public final long autoDismissDelay;
  public final Map<String, String> contentFileUriMap;
  public final LayoutInfo layoutInfo;
  public final ExtraProps extraProps;
  public final String baseUrl;
  public final String accessibilityText;
  public final boolean enableHardwareAcceleration;
  public final long postSubmitDelay;
  public final boolean isIFramePresent;
  public boolean autoFocus;
  private static final String[] requiredKeys = {"type"};

  /**
   * Only the four sheet or overlay types return false; any other string, including an unknown one,
   * counts as anchored. A null type makes the string switch throw NullPointerException.
   */
  public boolean isAnchoredType() {
    switch (type) {
      case "BOTTOMUP":
      case "FULLSCREEN":
      case "DRAWER":
      case "POPUP":
        return false;
      default:
        return true;
    }
  }

  public AssistInfo(String type, boolean anchorClickable, String identifier, boolean isWeb, boolean autoFocus, LayoutInfo layoutInfo,
                    boolean highlightAnchor, String htmlUrl, List<String> contentUrls, ExtraProps extraProps, long autoDismissDelay, String accessibilityText, boolean enableHardwareAcceleration,
                    boolean isIFramePresent, long postSubmitDelay, Map<String, String> contentFileUriMap, String baseUrl) {
    this.type = type;
    this.anchorClickable = anchorClickable;
    this.identifier = identifier;
    this.isWeb = isWeb;
    this.autoFocus = autoFocus;
    this.layoutInfo = layoutInfo;
    this.highlightAnchor = highlightAnchor;
    this.htmlUrl = htmlUrl;
    this.contentUrls = contentUrls;
    this.extraProps = extraProps;
    this.autoDismissDelay = autoDismissDelay;
    this.accessibilityText = accessibilityText;
    this.enableHardwareAcceleration = enableHardwareAcceleration;
    this.isIFramePresent = isIFramePresent;
    this.postSubmitDelay = postSubmitDelay;
    this.contentFileUriMap = contentFileUriMap;
    this.baseUrl = baseUrl;
  }

  /**
   * Returns null for null JSON. checkMandatoryKeys runs before getString, so a missing type is
   * reported by that check.
   */
  public static AssistInfo build(JSONObject jsonObject, String baseUrl, String contentFileName) throws JSONException {
    if (jsonObject == null)
      return null;
    String type;
    JsonUtils.checkMandatoryKeys(jsonObject, requiredKeys);
    type = jsonObject.getString("type");

    String identifier = jsonObject.optString("identifier");
    LayoutInfo layoutInfo;
    boolean anchorClickable = jsonObject.optBoolean("highlightClickable");
    boolean isWeb = jsonObject.optBoolean("isWeb", false);
    // The layout object may be absent, in which case null is passed to LayoutInfo.build.
    JSONObject layoutInfoJson = jsonObject.optJSONObject("layoutInfo");
    layoutInfo = (LayoutInfo.build(layoutInfoJson));

    // optString yields an empty string, never null, for a missing key, so a parsed assist never
    // has a null htmlUrl.
    String htmlUrl = jsonObject.optString("htmlUrl");
    List<String> contentUrls = JsonUtils.getStringList(jsonObject, "contentUrls", true);
    boolean highlightAnchor = jsonObject.optBoolean("highlightAnchor", false);
    ExtraProps extraProps = ExtraProps.build(jsonObject.optJSONObject("extraProps"));
    // Both delays default to -1, meaning not set.
    long autoDismissDelay = jsonObject.optLong("autoDismissDelay", -1);
    long postSubmitDelay = jsonObject.optLong("postSubmitDelay", -1);
    // The JSON key focus becomes autoFocus.
    boolean autoFocus = jsonObject.optBoolean("focus", false);
    String accParam = jsonObject.optString("accessibilityText");
    boolean enableHardwareAcceleration = jsonObject.optBoolean("enableHardwareAcceleration");
    boolean isIFramePresent = jsonObject.optBoolean("isIFramePresent");
    final Map<String, String> contentFileUriMap = AppUtils.buildFileMap(baseUrl, contentFileName, htmlUrl, contentUrls);
    return new AssistInfo(type, anchorClickable, identifier, isWeb, autoFocus, layoutInfo, highlightAnchor, htmlUrl, contentUrls, extraProps, autoDismissDelay, accParam, enableHardwareAcceleration, isIFramePresent,
        postSubmitDelay, contentFileUriMap, baseUrl);
  }

  /**
   * Builds a BOTTOMUP sheet anchored at the bottom, capped at 0.8 of the height, with a default
   * DismissAction. postSubmitDelay is 0 here, unlike the -1 that build uses, and there are no
   * content URLs, extra props or file map.
   */
  public static AssistInfo getLanguageOptionAssistInfo(String htmlUrl, String accessibilityText, String baseUrl) {
    Style style = new Style();
    style.maxHeight = 0.8f;
    LayoutInfo info = new LayoutInfo("bottom", style, new DismissAction());
    return new AssistInfo("BOTTOMUP", false, "", false, false, info, false, htmlUrl, null, null, -1, accessibilityText, false, false, 0, null, baseUrl);
  }

  /**
   * True for a null URL or one whose text starts with the base64: prefix.
   */
  public boolean isInlineHtml() {
    return this.htmlUrl == null || this.htmlUrl.startsWith("base64:");
  }

  /**
   * Null layout info or a null dismiss action gives false, the same as a false flag;
   * isOutsideDismissible below follows the same rule for outsideClick.
   */
  public boolean isDismissibleOnAnchorClick() {
    if (this.layoutInfo != null && this.layoutInfo.dismissAction != null && this.layoutInfo.dismissAction.onAnchorClick)
      return true;
    else return false;
  }

  public boolean isOutsideDismissible() {
    if (this.layoutInfo != null && this.layoutInfo.dismissAction != null && this.layoutInfo.dismissAction.outsideClick)
      return true;
    else return false;
  }
}
