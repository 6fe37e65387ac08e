/*
 * Primitives and strings pass straight through to the controller, and JSON text goes through
 * toJson, so malformed input reaches the controller as null instead of throwing on the script
 * thread. The bridge keeps no state besides its controller.
 */
package is.leap.android.aui.widget.views;

import android.webkit.JavascriptInterface;

import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object a presenter's page reaches as "JinyAndroid": each call goes on to the presenter's
 * WebContentController under the same name, with JSON text read into objects. Calls arrive on the
 * WebView's JavaScript thread.
 */
public class JavascriptBridge {

    private final WebContentController controller;

    public JavascriptBridge(WebContentController controller) {
        this.controller = controller;
    }

    @JavascriptInterface
    public String getTag() {
        return controller.getTag();
    }

    @JavascriptInterface
    public boolean resetInstructionUi() {
        return controller.resetInstructionUi();
    }

    @JavascriptInterface
    public void onAssistAction(String actionJson) {
        // A malformed or null action string reaches WebContentAction.build as null.
        controller.onAssistAction(WebContentAction.build(toJson(actionJson)));
    }

    @JavascriptInterface
    public String onActivityResume() {
        return controller.onActivityResume();
    }

    @JavascriptInterface
    public String onActivityPause() {
        return controller.onActivityPause();
    }

    @JavascriptInterface
    public void setDimensions(int width, int height) {
        controller.setDimensions(width, height);
    }

    @JavascriptInterface
    public void setOffset(int x, int y) {
        controller.setOffset(x, y);
    }

    @JavascriptInterface
    public int getPendingDiscovery() {
        return controller.getPendingDiscovery();
    }

    @JavascriptInterface
    public void setParameters(String parametersJson) {
        // As with actions, setParameters receives null when the text is not a JSON object.
        controller.setParameters(toJson(parametersJson));
    }

    @JavascriptInterface
    public String isIconEnabled() {
        return controller.isIconEnabled();
    }

    @JavascriptInterface
    public String hasFlowMenu() {
        return controller.hasFlowMenu();
    }

    /**
     * Text that is not a JSON object reads as null.
     */
    private static JSONObject toJson(String json) {
        try {
            // Null is returned without parsing; text such as "[1]" is valid JSON but not an
            // object, so the constructor throws and null comes back.
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
