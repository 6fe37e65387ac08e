/*
 * Parses one element of a segment's block list into the Rule objects it contains, keeping their
 * JSON order.
 */
package is.leap.android.core.data.model.h0;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One block of a segment: its rules must all hold ("rules" in segmentation.json).
 */
class OrBlock {

    static OrBlock fromJson(JSONObject jsonObject) throws JSONException {
        // getJSONArray throws JSONException when "rules" is missing or not an array, and
        // getJSONObject throws on a non-object element, so a malformed block throws rather than
        // yielding an empty rule list.
        JSONArray rulesJson = jsonObject.getJSONArray("rules");
        List<Rule> rules = new ArrayList<>();
        for (int index = 0; index < rulesJson.length(); index++) {
            rules.add(Rule.fromJson(rulesJson.getJSONObject(index)));
        }
        return new OrBlock(rules);
    }

    final List<Rule> rules;

    private OrBlock(List<Rule> rules) {
        this.rules = rules;
    }
}
