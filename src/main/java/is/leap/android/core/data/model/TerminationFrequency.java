/*
 * Holds session and dismissal counts read from JSON; each count defaults to -1 when its key is
 * missing, and null JSON yields null.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

public class TerminationFrequency {

    public final int session;
    public final int dismissedByUser;

    public TerminationFrequency(int session, int dismissedByUser) {
        this.session = session;
        this.dismissedByUser = dismissedByUser;
    }

    public static TerminationFrequency fromJson(JSONObject json) {
        if (json == null) return null;
        int session = json.optInt("nSession",-1);
        int dismissedByUser = json.optInt("nDismissedByUser",-1);
        return new TerminationFrequency(session, dismissedByUser);
    }
}
