/*
 * Contract through which a host drives a web content controller: lifecycle, size, offset, actions
 * and parameters, with queries that report state as strings.
 */
package is.leap.android.aui.widget.views;

import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

public interface WebContentController {

    /**
     * Gets the tag for this web content's controller
     */
    String getTag();

    /**
     * The boolean result reports whether the instruction UI was reset.
     */
    boolean resetInstructionUi();

    void onAssistAction(WebContentAction assistAction);

    String onActivityResume();
    String onActivityPause();

    void setDimensions(int width, int height);

    void setOffset(int x, int y);

    int getPendingDiscovery();

    void setParameters(JSONObject parameters);

    String isIconEnabled();

    String hasFlowMenu();
}
