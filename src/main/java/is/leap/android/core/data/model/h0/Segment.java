/*
 * Describes an audience as a list of OR blocks, each holding rules that must all hold.
 * matchesProperties evaluates these against user property maps, and hasChangedSince lets
 * SegmentConfig detect updates by comparing lastUpdatedAt.
 */
package is.leap.android.core.data.model.h0;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.core.LeapLogger;

public class Segment {
    /**
     * segmentId, lastUpdatedAt and configPath are required, while a missing orBlocks array gives
     * an empty list, which later matches every user.
     */
    static Segment fromJson(JSONObject jsonObject) throws JSONException {
        String segmentId = jsonObject.getString("segmentId");
        JSONArray orBlocksJson = jsonObject.optJSONArray("orBlocks");
        List<OrBlock> orBlocks = new ArrayList<>();
        if(orBlocksJson != null) {
            for (int index = 0; index < orBlocksJson.length(); index++) {
                orBlocks.add(OrBlock.fromJson((JSONObject) orBlocksJson.get(index)));
            }
        }
        String lastUpdatedAt = jsonObject.getString("lastUpdatedAt");
        String configPath = jsonObject.getString("configPath");

        return new Segment(segmentId, orBlocks, configPath, lastUpdatedAt);
    }

    final String segmentId;
    final String configPath;
    public final String lastUpdatedAt;

    private final List<OrBlock> orBlocks;

    private Segment(String segmentId, List<OrBlock> orBlocks, String configPath, String lastUpdatedAt) {
        this.segmentId = segmentId;
        this.orBlocks = orBlocks;
        this.configPath = configPath;
        this.lastUpdatedAt = lastUpdatedAt;
    }

    /**
     * False when the other segment is null, so a segment absent from the old config is not
     * reported as changed here.
     */
    boolean hasChangedSince(Segment segment) {
        return segment != null
               && lastUpdatedAt != null
               && !lastUpdatedAt.equals(segment.lastUpdatedAt);
    }

    /**
     * Succeeds on the first block whose rules all pass, leaving each block at its first violated
     * rule. Example: blocks [A, B] and [C], with B violated and C satisfied, skip the first block
     * and return true on the second.
     */
    boolean matchesProperties(Map<String, Long> userLongModelProperty, Map<String, String> userStringModelProperty) {
        if (orBlocks == null || orBlocks.isEmpty()) {
            return true;
        }
        for (OrBlock orBlock : orBlocks) {

            boolean segmentFound = true;
            for (Rule rule : orBlock.rules) {
                if (rule.isViolated(userLongModelProperty, userStringModelProperty)) {
                    segmentFound = false;
                    LeapLogger.config("Invalid Segment : ID : " + segmentId + " : Wrong rule : " + rule);
                    break;
                }
            }

            if (segmentFound) {
                LeapLogger.config("Valid Segment : ID : " + segmentId);
                return true;
            }
        }
        return false;
    }
}
