/*
 * Parses an action message sent from web content into an immutable WebContentAction. It reads the
 * outer "type" and, from the "body" object, the flags (close, optIn, endFlow), link targets,
 * locale, project and carousel slide details. A message without a body becomes an empty action
 * that keeps only its name, while one with a body is always named "actionTaken".
 * getActionEventAndValuePair then maps the action to an event name plus the button label, and the
 * is* methods classify it.
 */
package is.leap.android.core.data.model;

import android.util.Pair;

import is.leap.android.core.util.StringUtils;

import org.json.JSONObject;

public class WebContentAction {

    public final String actionName;
    /**
     * isDismissed comes from the body's "close" key.
     */
    public final boolean isDismissed, isOptIn, endFlow;
    public final String externalUrl;
    private final String actionType;
    public final String actionTag;
    public final String localeCode;
    private final String buttonLabel;
    public final String projectId;
    public final String deepLink;
    public final String flowTitle;
    private final String clickType;
    public final String direction, previousSlideId, slideId;
    /**
     * Both slide indexes are -1 when absent or when the message has no body.
     */
    public final int slideIndex, previousSlideIndex;
    public final boolean completed;

    private WebContentAction(String actionName, boolean isDismissed, boolean isOptIn, boolean endFlow, String externalUrl, String actionType, String actionTag, String localeCode,
                             String buttonLabel, String projectId, String deepLink, String flowTitle, String clickType, String direction, String previousSlideId, String slideId, int slideIndex, int previousSlideIndex, boolean completed) {

        this.actionName = actionName;
        this.isDismissed = isDismissed;
        this.isOptIn = isOptIn;
        this.endFlow = endFlow;
        this.externalUrl = externalUrl;
        this.actionType = actionType;
        this.actionTag = actionTag;
        this.localeCode = localeCode;
        this.buttonLabel = buttonLabel;
        this.projectId = projectId;
        this.deepLink = deepLink;
        this.flowTitle = flowTitle;
        this.clickType = clickType;
        this.direction = direction;
        this.previousSlideId = previousSlideId;
        this.slideId = slideId;
        this.slideIndex = slideIndex;
        this.previousSlideIndex = previousSlideIndex;
        this.completed = completed;
    }

    /**
     * All flags are false, all strings null and both slide indexes -1; only the name is kept.
     */
    private static WebContentAction createEmpty(String actionName) {
        return new WebContentAction(actionName, false, false, false,
                null, null, null, null, null, null, null, null, null, null, null, null, -1, -1, false);
    }

    /**
     * Returns null for null input. String fields read with optString default to empty rather than
     * null, so a null check alone does not tell whether a key was sent.
     */
    public static WebContentAction build(JSONObject json) {

        if (json == null) return null;
        // The outer type is kept as the name only for messages without a body. With a body the
        // name becomes "actionTaken", and the body's own type becomes actionType.
        String actionName = json.optString("type");
        JSONObject bodyJson = json.optJSONObject("body");
        if (bodyJson == null) {
            return createEmpty(actionName);
        }

        boolean isDismissed = bodyJson.optBoolean("close", false);
        boolean isOptIn = bodyJson.optBoolean("optIn", false);
        boolean endFlow = bodyJson.optBoolean("endFlow", false);
        String actionType = bodyJson.optString("type");
        String actionTag = bodyJson.optString("actionTag");
        String externalUrl = bodyJson.optString("externalLink");
        // Only non-empty links are trimmed, and empty strings pass through, so the redirection
        // checks stay false for them. A link made only of spaces trims to empty and also counts as
        // no link.
        externalUrl = StringUtils.isNotNullAndNotEmpty(externalUrl) ? externalUrl.trim() : externalUrl;
        String localeCode = bodyJson.optString("localeCode");
        String buttonLabel = bodyJson.optString("buttonLabel");
        String projectId = bodyJson.optString("projectId");
        String deepLink = bodyJson.optString("deepLink");
        deepLink = StringUtils.isNotNullAndNotEmpty(deepLink) ? deepLink.trim() : deepLink;
        String flowTitle = bodyJson.optString("flowTitle");
        String clickType = bodyJson.optString("clickType");

        String direction = bodyJson.optString("carouselDirection");
        String previousSlideId = bodyJson.optString("carouselPreviousSlideId");
        String slideId = bodyJson.optString("carouselSlideId");
        int slideIndex = bodyJson.optInt("carouselSlideIndex", -1);
        int previousSlideIndex = bodyJson.optInt("carouselPreviousSlideIndex", -1);
        boolean completed = bodyJson.optBoolean("carouselCompleted", false);

        return new WebContentAction("actionTaken", isDismissed, isOptIn, endFlow, externalUrl, actionType, actionTag, localeCode,
                buttonLabel, projectId, deepLink, flowTitle, clickType, direction, previousSlideId, slideId, slideIndex, previousSlideIndex, completed);
    }

    /**
     * Checks run in a fixed order: an external link wins over a deep link, which wins over
     * endFlow. For a body with externalLink "x" and deepLink "y", the event is "external_link"; if
     * none apply, the body's type is the event. The value is always buttonLabel, which is empty
     * when not sent and null for an action without a body.
     */
    public Pair<String, String> getActionEventAndValuePair() {
        if (isExternalRedirection()) {
            return new Pair<>("external_link", buttonLabel);
        } else if (isDeepLinkRedirection()) {
            return new Pair<>("deep_link", buttonLabel);
        } else if (endFlow) {
            return new Pair<>("end_flow", buttonLabel);
        } else {
            return new Pair<>(actionType, buttonLabel);
        }
    }

    public boolean isDeepLinkRedirection() {
        return StringUtils.isNotNullAndNotEmpty(deepLink);
    }

    public boolean isExternalRedirection() {
        return StringUtils.isNotNullAndNotEmpty(externalUrl);
    }

    /**
     * Language clicks are recognised by clickType, and a language choice by the body type.
     */
    public boolean isLanguageButtonClicked() {
        return "languageButton".equals(clickType);
    }

    public boolean isLanguageSelected() {
        return "onLanguageSelected".equals(actionType);
    }

    @Override
    public String toString() {
        return "WebContentAction{" + "actionName='" + actionName + '\'' + ", externalUrl='" + externalUrl + '\'' +
                          ", actionTag='" + actionTag + '\'' + ", localeCode='" + localeCode + '\'' + ", projectId='" + projectId + '\'' +
                          ", deepLink='" + deepLink + '\'' + ", flowTitle='" + flowTitle + '\'' + ", isDismissed=" + isDismissed +
                          ", isOptIn=" + isOptIn + ", endFlow=" + endFlow + ", buttonLabel='" + buttonLabel + '\'' + ", actionType='" +
                          actionType + '\'' + ", clickType='" + clickType + '\'' + ", direction='" + direction + '\'' +
                          ", previousSlideId='" + previousSlideId + '\'' + ", slideId='" + slideId + '\'' + ", slideIndex=" +
                          slideIndex + ", previousSlideIndex=" + previousSlideIndex + ", completed=" + completed + '}';
    }

}
