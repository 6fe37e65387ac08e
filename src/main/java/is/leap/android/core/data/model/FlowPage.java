/*
 * Parses a flow page, a LeapContext that adds an optional previous-page id, an optional
 * must-have-previous-page flag and an ordered list of stages. fromJson checks the required keys
 * and demands at least one identifier list. It parses each stage with the flow type, flow name and
 * set name passed through, and clamps the weight before calling the constructor. A copy
 * constructor gives the new page its own stage list.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for flow page.
 */
public class FlowPage extends LeapContext {

    public final Integer prevId;
    public final Boolean mustHavePrevPage;
    public final List<Stage> stages;

    /**
     * Both keys are checked up front because getInt and getString below throw when a key is
     * missing.
     */
    private static final String[] requiredKeys = {"id", "name"};

    public static FlowPage fromJson(JSONObject json, String flowType, String flowName, String setName) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, requiredKeys);
        int id = json.getInt("id");
        String name = json.getString("name");
        // These stay null when absent, so the boxed types keep "not given" apart from 0 or false.
        Integer prevId = JsonUtils.getIntegerOrNull(json, "prevId");
        Boolean mustHavePrevPage = JsonUtils.getBooleanOrNull(json, "mustHavePrevPage");

        List<String> webIdentifiers = JsonUtils.getStringList(json, "webIdentifiers", true);
        List<String> staticProps = JsonUtils.getStringList(json, "nativeIdentifiers", true);
        // A page may carry only web identifiers or only native ones, but never neither.
        if (staticProps == null && webIdentifiers == null) {
            throw new JSONException("Invalid Page Object. Must have a native_identifiers or web_identifiers");
        }
        String uniqueId = json.optString("uniqueID");

        // stages stays null when "stages" is absent, while an empty array gives an empty list;
        // stage order follows the array.
        List<Stage> stages = null;
        JSONArray stagesJa = json.optJSONArray("stages");
        if (stagesJa != null) {
            stages = new ArrayList<>();
            for (int i = 0; i < stagesJa.length(); i++) {
                stages.add(Stage.fromJson(stagesJa.getJSONObject(i), flowType, flowName, setName));
            }
        }
        int weight = json.optInt("weight", 1);
        // Weight defaults to 1 and any zero or negative value is raised to 1, so -3 becomes 1
        // while 5 stays 5.
        weight = weight > 0 ? weight : 1;
        boolean checkpoint = json.optBoolean("checkpoint", false);
        // Pages are built with no tagged events, and the "uniqueID" string goes in as
        // nativeElementInfo.
        return new FlowPage(
                id, name, prevId, mustHavePrevPage,
                webIdentifiers, staticProps, stages,
                weight, null, checkpoint, uniqueId
        );
    }

    public FlowPage(int id, String name, Integer prevId,
                    Boolean mustHavePrevPage, List<String> webIdentifiers,
                    List<String> staticProps, List<Stage> stages, int weight,
                    final TaggedEvents taggedEvents, boolean checkpoint, String nativeElementInfo) {
        // Pages pass no trigger to the superclass, unlike stages.
        super(id, name, staticProps, webIdentifiers, weight, taggedEvents, checkpoint, null, nativeElementInfo, null);
        this.prevId = prevId;
        this.mustHavePrevPage = mustHavePrevPage;
        this.stages = stages;
    }

    public FlowPage(FlowPage from) {
        super(from);
        this.prevId = from.prevId;
        this.mustHavePrevPage = from.mustHavePrevPage;
        // The copy gets its own list, so adding or removing stages on it leaves the source page's
        // list unchanged; the Stage objects themselves are shared.
        this.stages = new ArrayList<>(from.stages);
    }

    @Override
    public String toString() {
        return "Page: " + id;
    }

}
