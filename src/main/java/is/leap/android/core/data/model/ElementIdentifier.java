/*
 * Describes how one on-screen element is matched, built from a JSON object with several optional
 * keys. fromJson picks one primary identifier type by a fixed priority and drops text entries for
 * locales the app does not support. It rejects an object that has no usable key and defaults the
 * text-matching mode. toString prints only the value of the primary type.
 */
package is.leap.android.core.data.model;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.core.util.JsonUtils;

public class ElementIdentifier {

    public final String identifierType;
    public final String className;
    public final String contentDesc;
    public final String tag;
    public final String rId;
    public final String arId;
    public final Map<String, String> texts;
    public final Map<String, String> hints;
    public final String textRegex;


    /**
     * Returns null for null JSON and throws JSONException when none of the listed keys is present;
     * className alone is not enough to pass that check.
     */
    public static ElementIdentifier fromJson(JSONObject json, List<String> supportedLocales) throws JSONException {
        if (json == null) return null;

        String resPkgName = JsonUtils.getStringOrNull(json, "resPkgName");
        String contentDesc = JsonUtils.getStringOrNull(json, "CONTENT_DESC");
        String tag = JsonUtils.getStringOrNull(json, "TAG");
        String rId = JsonUtils.getStringOrNull(json, "R_ID");
        String arId = JsonUtils.getStringOrNull(json, "AR_ID");
        String className = JsonUtils.getStringOrNull(json, "className");
        String identifierType = identifierTypeOf(rId, arId, tag, contentDesc, className);

        Map<String, String> texts = JsonUtils.getStringMap(json, "text");
        Map<String, String> hints = JsonUtils.getStringMap(json, "hint");
        //Filter texts
        if (texts != null && supportedLocales != null) {
            // Removal goes through the iterator so the map is not changed under the loop. For
            // example, texts {"en":"Pay","fr":"Payer"} with supported ["en"] keep only "en". When
            // supportedLocales is null, nothing is filtered.
            Iterator<String> it = texts.keySet().iterator();
            while (it.hasNext()) {
                if (!supportedLocales.contains(it.next())) it.remove();
            }
        }

        // A text map emptied by the filter is still non-null, so it still passes this check.
        if (tag == null && rId == null && arId == null && contentDesc == null && texts == null && hints == null) {
            throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or CONTENT_DESC or text or hint");
        }
        String textRegex = JsonUtils.getStringOrNull(json, "textRegex");
        // A missing or empty textRegex becomes "textEquals".
        if (textRegex == null || textRegex.isEmpty()) textRegex = "textEquals";

        return new ElementIdentifier(identifierType, className, contentDesc, tag, rId, arId, resPkgName, texts, hints, textRegex);
    }

    /**
     * Priority is R_ID, then AR_ID, TAG, CONTENT_DESC and className, so an element with both a tag
     * and an R_ID gets "R_ID". Returns null when only text or hint is present.
     */
    public static String identifierTypeOf(String rId, String arId, String tag, String contentDesc, String className) {
        if (rId != null) return "R_ID";
        if (arId != null) return "AR_ID";
        if (tag != null) return "TAG";
        if (contentDesc != null) return "CONTENT_DESC";
        if (className != null) return "className";
        return null;
    }

    /**
     * True for the five types that identifierTypeOf can return; false for null or any other string
     * passed to the public constructor.
     */
    public boolean isSupportedType() {
        return "R_ID".equals(identifierType) || "AR_ID".equals(identifierType) || "TAG".equals(identifierType)|| "CONTENT_DESC".equals(identifierType) || "className".equals(identifierType);
    }

    public ElementIdentifier(String identifierType, String className, String contentDesc, String tag, String rId, String arId, String packageName, Map<String, String> texts,  Map<String, String> hints, String textRegex) {
        this.identifierType = identifierType;
        this.className = className;
        this.contentDesc = contentDesc;
        this.tag = tag;
        this.rId = rId;
        this.arId = arId;
        this.texts = texts;
        this.hints = hints;
        this.textRegex = textRegex;
    }

    @Override
    public String toString() {
        StringBuilder sbResult = new StringBuilder();
        // Appends nothing when identifierType is null. That happens when the
        // identifier was built only from text or hint.
        if (identifierType != null) switch (identifierType) {
            case "TAG":
                sbResult.append("TAG: ").append(tag);
                break;
            case "CONTENT_DESC":
                sbResult.append("CONTENT_DESC: ").append(contentDesc);
                break;
            case "R_ID":
                sbResult.append("R_ID: ").append(rId);
                break;
            case "AR_ID":
                sbResult.append("AR_ID: ").append(arId);
                break;
            // The printed label is CLASS_NAME even though the stored type value is "className".
            case "className":
                sbResult.append("CLASS_NAME: ").append(className);
                break;
        }
        return sbResult.toString();
    }
}
