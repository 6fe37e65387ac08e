package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for Transition.
 */
public class Transition {
    public final String next;
    public final List<String> nextSteps;

    /**
     * Method for generating Transition object from JSONObject.
     *
     * @param transitionJo JSONObject containing transition.
     * @return Transition object, or null if transitionJo is null.
     * @throws JSONException if next or prev is missing.
     */
    public static Transition fromJson(JSONObject transitionJo) throws JSONException {
        // "prev" is required even though it is not stored, so its absence still throws.
        if (transitionJo == null) {
            return null;
        }
        String next = transitionJo.getString("next");
        String prev = transitionJo.getString("prev");
        // The true flag is passed to the same list helper used by the other models.
        List<String> nextSteps = JsonUtils.getStringList(transitionJo, "nextSteps", true);
        return new Transition(next, prev, nextSteps);
    }

    private Transition(String next, String prev, List<String> nextSteps
    ) {
        this.next = next;
        this.nextSteps = nextSteps;
    }
}
