/*
 * Gathers screen size, device type, package and activity names, a viewport Size and a NodeInfo
 * tree, and serializes them into one JSON payload with fixed zIndexMultiBounds and sdkVersion
 * fields.
 */
package is.leap.android.creator.model.layout;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenLayoutPayload {
    private final int screenWidth;
    private final int screenHeight;
    private final String deviceType;
    private final String clientPackageName;
    private final Size viewport;
    private final String activityName;
    private NodeInfo layout;

    /**
     * Height is taken before width, the reverse of the field order, so swapping the arguments
     * silently flips the reported dimensions.
     */
    public ScreenLayoutPayload(
        int screenHeight,
        int screenWidth,
        String deviceType,
        Size viewport,
        String activityName,
        String clientPackageName
    ) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.deviceType = deviceType;
        this.viewport = viewport;
        this.activityName = activityName;
        this.clientPackageName = clientPackageName;
    }

    /**
     * Must be called before toJson, because a null layout makes this.layout.toJson() throw a
     * NullPointerException that the JSONException handler does not catch.
     */
    public void setLayout(NodeInfo layout) {
        this.layout = layout;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("client_package_name", this.clientPackageName);
            json.put("activity_name", this.activityName);
            json.put("deviceType", this.deviceType);
            json.put("screen_width", this.screenWidth);
            json.put("screen_height", this.screenHeight);
            json.put("layout", this.layout.toJson());
            json.put("viewport", this.viewport.toJson());
            json.put("zIndexMultiBounds", true);
            json.put("sdkVersion", "1.11.4");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
