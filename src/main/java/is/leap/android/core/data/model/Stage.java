/*
 * Parses one step of a flow page into a LeapContext that also carries a type, show limit,
 * instruction, success flag and transition. fromJson requires id, name and type and at least one
 * identifier list. It then builds the instruction and adds the instruction's assist identifier to
 * the web or native list. Frequency, tagged events, trigger and transition are each parsed from
 * optional nested objects by their own fromJson methods. isDelayed, isSequence and
 * isManualSequence classify the stage by its type string.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for flow page stages.
 */
public class Stage extends LeapContext {
    private static final String[] requiredKeys = {"id", "name", "type"};
    public final String type;
    public final ShowLimit frequency;
    public final Instruction instruction;
    public final boolean success;
    public final Transition transition;

    public static Stage fromJson(JSONObject json, String flowType, String flowName, String setName) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, requiredKeys);
        int id = json.getInt("id");
        String name = json.getString("name");
        String type = json.getString("type");
        List<String> staticProps = JsonUtils.getStringList(json, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(json, "webIdentifiers", true);
        // This check runs before the assist identifier is added, so the stage JSON itself must
        // hold at least one list even when its assist has an identifier.
        if (staticProps == null && webIdentifiers == null) {
            throw new JSONException("Invalid Stage Object. Must have a native_identifiers or web_identifiers");
        }

        JSONObject instructionJo = json.optJSONObject("instruction");
        // The label combines the stage id, for example "Stage: 7", and is passed along with the
        // stage type and the flow and set names.
        Instruction instruction = Instruction.build(instructionJo, "Stage: " + id, type, flowType, flowName, setName, name);

        // The assist's identifier is added to the matching identifier list
        if (instruction != null) {
            AssistInfo info = instruction.assistInfo;
            if (info != null) {
                String value = info.identifier;
                if (StringUtils.isNotNullAndNotEmpty(value)) {
                    if (info.isWeb) {
                        if (webIdentifiers == null) {
                            webIdentifiers = new ArrayList<>();
                        }
                        if (!webIdentifiers.contains(value)) {
                            webIdentifiers.add(value);
                        }

                    } else {
                        if (staticProps == null) {
                            staticProps = new ArrayList<>();
                        }
                        if (!staticProps.contains(value)) {
                            staticProps.add(value);
                        }
                    }
                }
            }
        }

        // Both flags default to false when absent.
        boolean success = json.optBoolean("isSuccess");
        boolean optional = json.optBoolean("optional");
        int weight = json.optInt("weight", 1);
        // Same clamp as for pages: a missing, zero or negative weight becomes 1.
        weight = weight > 0 ? weight : 1;
        ShowLimit frequency = ShowLimit.fromJson(json.optJSONObject("frequency"));
        TaggedEvents taggedEvents = TaggedEvents
                .fromJson(json.optJSONObject("tagged_events"));
        boolean checkpoint = json.optBoolean("checkpoint", false);
        Trigger trigger = Trigger.fromJson(json.optJSONObject("trigger"));
        // A present transition object must hold both "next" and "prev", or Transition.fromJson
        // throws.
        Transition transition = Transition.fromJson(json.optJSONObject("transition"));
        String uniqueId = json.optString("uniqueID");
        return new Stage(id, name, type, frequency, staticProps, webIdentifiers,
                instruction, success, optional, weight, taggedEvents, checkpoint, trigger, transition, uniqueId);
    }

    public Stage(int id, String name, String type,
                 ShowLimit frequency, List<String> staticProps,
                 List<String> webIdentifiers, Instruction instruction,
                 boolean success, boolean optional, int weight,
                 final TaggedEvents taggedEvents, boolean checkpoint,
                 Trigger trigger, Transition transition, String nativeElementInfo) {
        // Unlike pages, stages pass their trigger to the superclass; uniqueID is passed as
        // nativeElementInfo.
        super(id, name, staticProps, webIdentifiers, weight, taggedEvents, checkpoint, trigger, nativeElementInfo, null);
        this.type = type;
        this.frequency = frequency;
        this.instruction = instruction;
        this.success = success;
        this.transition = transition;
    }

    /**
     * True only for SEQUENCE or MANUAL_SEQUENCE stages whose instruction exists and reports an
     * auto-dismiss delay; any other type is never delayed.
     */
    public boolean isDelayed() {
        if ((isSequence() || isManualSequence()) && instruction != null && instruction.hasAutoDismissDelay()) {
            return true;
        }
        return false;
    }

    public boolean isSequence() {
        // The constant is on the left, so a null type gives false instead of throwing.
        return "SEQUENCE".equals(type);
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }

    @Override
    public String toString() {
        return "Stage: " + id;
    }
}
