/*
 * Holds per-app and per-flow display counts read from JSON.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class ShowLimit {

    public final int perApp;
    public final int perFlow;

    public ShowLimit(int perApp, int perFlow) {
        this.perApp = perApp;
        this.perFlow = perFlow;
    }

    /**
     * Returns null for null JSON; a missing count becomes -1.
     */
    public static ShowLimit fromJson(JSONObject object) {
        if (object == null ) return null;
        int perApp = object.optInt("perApp", -1);
        int perFlow = object.optInt("perFlow", -1);

        return new ShowLimit(perApp, perFlow);
    }
}
