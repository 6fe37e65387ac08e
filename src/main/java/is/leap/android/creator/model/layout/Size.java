/*
 * Mutable width and height pair that toJson turns into an object with "width" and "height" keys;
 * ScreenLayoutPayload uses it for the viewport.
 */
package is.leap.android.creator.model.layout;

import org.json.JSONException;
import org.json.JSONObject;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.height = height;
        this.width = width;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject sizeJson =  new JSONObject();
        sizeJson.putOpt("width", width);
        sizeJson.putOpt("height", height);
        return sizeJson;
    }
}
