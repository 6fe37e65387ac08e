/*
 * Builds JavaScript source strings from the ElementSnapshots held in LeapCoreCache.contextMetas
 * under uuid keys. Each snapshot becomes a querySelector or querySelectorAll expression made from
 * its tag and its default-language attributes, plus an index when it has one. The builders fit
 * that selector into click-listener scripts, a getMatchedIds function that reports matching uuids,
 * and focus, click and bounds functions. An empty or unknown uuid yields null instead of a script.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ElementSnapshot;
import is.leap.android.core.util.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMaker {

    /**
     * For touchedWebViewId 7, the script first removes any listener held in jinyClickFunction_7.
     * When enabled, it then redefines that variable as a function calling
     * LEAP_JS_EVENTINTERFACE.onAnchorTouched(7) and attaches it as a click listener. Because
     * removal comes first, a repeated call replaces the earlier listener instead of adding a
     * second one, and passing false only removes it.
     */
    public static String buildClickListenerScript(String uuid, int touchedWebViewId, boolean enableListener) {

        if (uuid == null || uuid.isEmpty()) {
            return null;
        }

        ElementSnapshot snapshot = LeapCoreCache.contextMetas.get(uuid);
        if (snapshot == null) {
            return null;
        }

        String selector = buildSelector(snapshot).toString();
        String functionName = buildClickFunctionName(touchedWebViewId);
        String removeScript = buildRemoveListenerScript(selector, functionName);

        //Only add the LEAP_JS_EVENTINTERFACE.onAnchorTouched listener when enabled
        if (!enableListener) {
            return removeScript;
        }

        //Do not forget to remove the previous listener.
        return String.format("%s; var %s = %s; %s.addEventListener('click', %s);",
                removeScript,
                functionName, buildAnchorTouchFunction(touchedWebViewId),
                selector,
                functionName);
    }

    /**
     * Also rejects the text "null", so a script result of JSON null counts as no result.
     */
    public static boolean isValid(String value) {
        return (value != null) && !value.isEmpty() && !value.equals("null");
    }

    public static String buildMatchedIdsScript(Set<String> uuidSet) {

        if (uuidSet == null || uuidSet.isEmpty()) {
            return null;
        }

        // For one uuid "u1" whose snapshot is a div with id="x", no index and no text checks, the
        // result is: javascript:getMatchedIds = function(){var d={};var
        // ids=[];if(document.querySelector('div[id="x"]')){ids.push("u1")}d.ids=ids;return d;}.
        // The function returns an object whose "ids" key parseStringList can read.
        StringBuilder sb = new StringBuilder("javascript:getMatchedIds");
        sb.append(" = function(){");
        sb.append("var d={};");
        sb.append("var ids");sb.append("=[];");

        for (String uuid : uuidSet) {
            // Null, empty and unknown uuids add no test, so the function can still be built and
            // return an empty ids array.
            if (uuid == null || uuid.isEmpty()) continue;

            ElementSnapshot snapshot = LeapCoreCache.contextMetas.get(uuid);
            if (snapshot == null) continue;

            appendIf(sb);
            appendConditions(sb, snapshot);
            sb.append(")");//end if

            sb.append("{");
            sb.append("ids"); sb.append(".push("); sb.append("\""); sb.append(uuid); sb.append("\""); sb.append(")");
            sb.append("}");
        }

        sb.append("d.").append("ids").append("=").append("ids;");
        sb.append("return d;}");//end function
        return sb.toString();
    }

    /**
     * Turns a JSONException from the lookup into a null result.
     */
    public static List<String> parseStringList(JSONObject payload, String key) {
        try {
            return JsonUtils.getStringList(payload, key, false);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String buildRemoveListenerScript(String selector, String onClickFunction) {
        // The try lets the first call run when the function variable is not yet defined; the error
        // is logged to the console instead of stopping the script.
        return String.format("try { %s.removeEventListener('click',%s); } catch(ignored){ console.log('%s not defined. Ignored') }", selector, onClickFunction, onClickFunction);
    }

    private static String buildAttributeSelector(Map.Entry<String, String> entry) {
        // The value goes inside double quotes as given, so key id and value x give [id="x"].
        return "[" + entry.getKey() + "=\"" + entry.getValue() + "\"]";
    }

    @SuppressLint("DefaultLocale")
    private static String buildClickFunctionName(int touchedWebViewId) {
        return String.format("jinyClickFunction_%d", touchedWebViewId);
    }

    @SuppressLint("DefaultLocale")
    private static String buildAnchorTouchFunction(int touchedWebViewId) {
        return String.format("function (){ %s.onAnchorTouched(%d)}", "LEAP_JS_EVENTINTERFACE", touchedWebViewId);
    }

    private static void appendIf(StringBuilder sb) {
        sb.append("if(");
    }

    /**
     * The selector itself is the first condition, so a missing element fails the test before any
     * property is read. Each text test repeats the selector. When a has-flag is set but the
     * default-language text is empty, that test adds only a second presence check.
     */
    private static void appendConditions(StringBuilder sb, ElementSnapshot snapshot) {
        StringBuilder currentSelector = buildSelector(snapshot);

        sb.append(currentSelector);// document.querySelectorAll("div[id=\"some-id\"][class=\"viewport\"]")[index]

        if (snapshot.hasInnerHtml()) {
            sb.append("&&");
            sb.append(currentSelector);
            sb.append(buildInnerHtmlCondition(snapshot));
        }

        if (snapshot.hasInnerText()) {
            sb.append("&&");
            sb.append(currentSelector);
            sb.append(buildInnerTextCondition(snapshot));
        }

        if (snapshot.hasValue()) {
            sb.append("&&");
            sb.append(currentSelector);
            sb.append(buildValueCondition(snapshot));
        }
    }

    private static StringBuilder buildSelector(ElementSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }

        int index = snapshot.index;
        StringBuilder selectorScriptForCurrentSnapshot;
        // An index of -1 or lower means the selector picks one element; index 2 gives
        // document.querySelectorAll('...')[2].
        if (index > -1) {
            //If we have an indexed element, then we have multiple elements matching the selector.
            //This means that retrieve element by query selector will return multiple element.
            selectorScriptForCurrentSnapshot = new StringBuilder("document.querySelectorAll");
        } else {
            selectorScriptForCurrentSnapshot = new StringBuilder("document.querySelector");
        }

        selectorScriptForCurrentSnapshot.append("('");
        selectorScriptForCurrentSnapshot.append(snapshot.tagName);

        // Attribute order in the selector follows the map's iteration order.
        Map<String, String> attributes = snapshot.getAttributes(LeapCoreCache.defaultLanguage);
        if (attributes != null && !attributes.isEmpty()) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                selectorScriptForCurrentSnapshot.append(buildAttributeSelector(attribute));
            }
        }
        selectorScriptForCurrentSnapshot.append("')");
        if (index > -1) {
            selectorScriptForCurrentSnapshot.append("[");
            selectorScriptForCurrentSnapshot.append(index);
            selectorScriptForCurrentSnapshot.append("]");
        }
        return selectorScriptForCurrentSnapshot;
    }

    private static String buildInnerHtmlCondition(ElementSnapshot snapshot) {
        String innerHtml = snapshot.getInnerHtml(LeapCoreCache.defaultLanguage);
        if (innerHtml == null || innerHtml.isEmpty()) return "";
        return ".innerHTML===\"" + innerHtml + "\"";
    }

    private static String buildInnerTextCondition(ElementSnapshot snapshot) {
        String innerText = snapshot.getInnerText(LeapCoreCache.defaultLanguage);
        if (innerText == null || innerText.isEmpty()) return "";
        return ".innerText===\"" + innerText + "\"";
    }

    private static String buildValueCondition(ElementSnapshot snapshot) {
        String value = snapshot.getValue(LeapCoreCache.defaultLanguage);
        if (value == null || value.isEmpty()) return "";
        return ".value===\"" + value + "\"";
    }
    //Create a javascript function to perform the given action on the html element.
    //The click function returns {"click_performed":true}
    public static String getScript(String uuid, String function) {

        if (uuid == null || uuid.isEmpty()) {
            return null;
        }

        ElementSnapshot snapshot = LeapCoreCache.contextMetas.get(uuid);
        if (snapshot == null) {
            return null;
        }

        String tagName = snapshot.tagName;
        // The tag is required because every selector starts with it.
        if (tagName == null || tagName.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder(function);
        sb.append(" = function(){");

        switch (function) {
            case "javascript:focus":
                sb.append(buildSelector(snapshot).append(".").append("focus()").append(";"));
                break;
            case "javascript:click":
                sb.append(buildSelector(snapshot).append(".").append("click()").append(";"));
                sb.append("return {"); sb.append("\"click_performed\":true"); sb.append("};");
                break;
            case "javascript:getAssistBounds":
                // Uses the element's first client rect, whose sides are measured against the
                // viewport, while width and height report the screen size, not the element's.
                StringBuilder eleBounds = buildSelector(snapshot).append(".").append("getClientRects()").append("[0];");
                sb.append("var position=").append(eleBounds);
                sb.append("return {");
                sb.append("\"top\":position.top,");
                sb.append("\"left\":position.left,");
                sb.append("\"right\":position.right,");
                sb.append("\"bottom\":position.bottom,");
                sb.append("\"width\":screen.width,");
                sb.append("\"height\":screen.height");
                sb.append("};");
                break;
        }
        sb.append("}");
        return sb.toString();
    }
}
