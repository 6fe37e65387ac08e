/*
 * Extends the per-app and per-flow show limits with session and dismissal counts, and with a flag
 * to keep showing until every flow is completed.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class SessionLimit extends ShowLimit {

    public final int nSession;
    public final int nDismissedByUser;
    public final boolean untilAllFlowsAreCompleted;

    public SessionLimit(int perApp, int perFlow, int nSession, int nDismissedByUser, boolean untilAllFlowsAreCompleted) {
        super(perApp, perFlow);
        this.nSession = nSession;
        this.nDismissedByUser = nDismissedByUser;
        this.untilAllFlowsAreCompleted = untilAllFlowsAreCompleted;
    }

    /**
     * Returns null for null JSON. Missing counts become -1 and the flag becomes false, so
     * {"nSession":3} gives perApp -1, perFlow -1, nSession 3, nDismissedByUser -1.
     */
    public static SessionLimit fromJson2(JSONObject object) {
        if (object == null) return null;

        int nSession = object.optInt("nSession", -1);
        int nDismissedByUser = object.optInt("nDismissedByUser", -1);
        int nPerApp = object.optInt("perApp", -1);
        int nPerFlow = object.optInt("perFlow", -1);
        boolean untilAllFlowsAreCompleted = object.optBoolean("untilAllFlowsAreCompleted",false);

        return new SessionLimit(nPerApp, nPerFlow, nSession, nDismissedByUser, untilAllFlowsAreCompleted);
    }
}
