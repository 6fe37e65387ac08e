/*
 * Holds one flow parsed from JSON. Its pages are split into native and web lists, and every page's
 * stages are indexed by uniqueID. The copy constructor gives a new object with its own page lists
 * and its own stage map.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.core.util.JsonUtils;

public class LeapFlow {

    /**
     * Keys checked before getInt and getString read them.
     */
    private static final String[] REQUIRED_KEYS = {"id", "name"};

    public final int flowId;
    public final String flowName;
    public final String flowType;
    public final Map<String, String>  flowTexts;
    public List<FlowPage> pages;
    public List<FlowPage> webPages;
    public final String firstStep;
    public final Map<String, Stage> contextsById;

    public LeapFlow(int flowId, String flowName, String flowType, Map<String, String>  flowTexts, List<FlowPage> pages, List<FlowPage> webPage, String firstStep, Map<String, Stage> contextsById) {
        this.flowId = flowId;
        this.flowName = flowName;
        this.flowType = flowType;
        this.flowTexts = flowTexts;
        this.pages = pages;
        this.webPages = webPage;
        this.firstStep = firstStep;
        this.contextsById = contextsById;
    }

    /**
     * Each non-null page is copied with new FlowPage, and null entries are dropped. flowTexts is
     * shared with the source, and the new stage map still holds the same Stage objects.
     * other.contextsById must be non-null; fromJson always sets it.
     */
    public LeapFlow(LeapFlow other) {
        this.flowId = other.flowId;
        this.flowName = other.flowName;
        this.flowType = other.flowType;
        this.flowTexts = other.flowTexts;
        this.firstStep = other.firstStep;

        if (other.pages != null) {
            this.pages = new ArrayList<>();
            for (FlowPage page : other.pages) {
                if (page != null) pages.add(new FlowPage(page));
            }
        }
        if (other.webPages != null) {
            this.webPages = new ArrayList<>();
            for (FlowPage page : other.webPages) {
                if (page != null) webPages.add(new FlowPage(page));
            }
        }

        this.contextsById = new HashMap<>(other.contextsById);
    }

    public static LeapFlow fromJson(JSONObject json, String auiFolder, String manifestFolder, String paramsFolder) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS);

        int flowId = json.getInt("id");
        String flowName = json.getString("name");
        // optString gives an empty string when type is absent, and so does firstStep below.
        String flowType = json.optString("type");

        JSONObject flowTextObject = json.optJSONObject("flowText");
        // flowTexts is an empty map rather than null when there is no flowText object.
        Map<String, String> flowTexts = new HashMap<>();
        if (flowTextObject != null) {
            Iterator<String> it = flowTextObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                flowTexts.put(key, flowTextObject.getString(key));
            }
        }

        List<FlowPage> pages = null;
        List<FlowPage> webPages = null;
        JSONArray pagesJArr = json.optJSONArray("pages");
        Map<String, Stage> contextsById = new HashMap<>();
        // pages and webPages stay null when there is no pages array and become empty lists when it
        // is empty; contextsById is never null.
        if (pagesJArr != null) {
            pages = new ArrayList<>();
            webPages = new ArrayList<>();
            for (int i = 0; i < pagesJArr.length(); i++) {
                JSONObject pageJson = pagesJArr.getJSONObject(i);
                FlowPage page = FlowPage.fromJson(pageJson, auiFolder, manifestFolder, paramsFolder);
                // A stage whose uniqueID is already indexed replaces the earlier entry.
                if (page.stages != null) {
                    for (Stage stage : page.stages) {
                        contextsById.put(stage.uniqueID, stage);
                    }
                }
                // Each page goes into exactly one list, chosen by whether it has web identifiers.
                if (page.hasWebIdentifiers) {
                    webPages.add(page);
                } else {
                    pages.add(page);
                }
            }
        }
        String firstStep = json.optString("firstStep");
        return new LeapFlow(flowId, flowName, flowType, flowTexts, pages, webPages, firstStep, contextsById);
    }


    @Override
    public String toString(){
        return "Flow: " + flowId;
    }
}
