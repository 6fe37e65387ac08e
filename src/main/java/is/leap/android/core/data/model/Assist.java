/*
 * Builds assist models from server JSON and answers questions about their type and trigger.
 * fromJson checks the mandatory keys, reads both identifier lists and parses the instruction. It
 * then adds the instruction's own identifier to the matching list before passing everything to the
 * ProjectContext superclass. Weight is raised to at least 1, and termination frequency is read
 * only when success-termination checking is off. The type predicates compare the stored type
 * string against fixed constants, and hasInstructionSequence combines them with the instruction's
 * auto-dismiss delay.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Assist extends ProjectContext {

    public static Assist fromJson(JSONObject data,
                                  boolean checkSuccessTermination,
                                  ProjectParam projectParam,
                                  String type,
                                  String url) throws JSONException {
        // Ensures id, name and type are present before the typed getters below read them.
        JsonUtils.checkMandatoryKeys(data, requiredKeys);
        int id = data.getInt("id");
        String name = data.getString("name");
        // The JSON "type" value becomes this assist's stored type, which isSequence,
        // isManualSequence and isNormal test; the method's own type argument is only forwarded to
        // Instruction.build.
        String category = data.getString("type");
        List<String> nativeIdentifiers = JsonUtils.getStringList(data, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(data, "webIdentifiers", true);
        // Either list may be absent on its own, but an assist with neither is rejected here.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid Assist Object. Must have a native_identifiers or web_identifiers");
        }
        JSONObject instructionJsonObject = data.optJSONObject("instruction");
        // The second argument is a label built from the id, e.g. "Assist: 42" for id 42; the
        // result may be null, which the block below allows for.
        Instruction instruction = Instruction.build(instructionJsonObject, "Assist: "+id,category,type,url, projectParam.projectId, null);
        if (instruction != null) {
            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo != null) {
                String identifier = assistInfo.identifier;
                // A non-empty instruction identifier goes into the web or native list according to
                // isWeb. The list is created if it was null and duplicates are skipped, e.g.
                // native ["a"] plus native instruction identifier "b" gives ["a","b"], and "a"
                // again leaves it unchanged.
                if (StringUtils.isNotNullAndNotEmpty(identifier)) {
                    if (assistInfo.isWeb) {
                        if (webIdentifiers == null) webIdentifiers = new ArrayList<>();
                        if (!webIdentifiers.contains(identifier)) webIdentifiers.add(identifier);
                    } else {
                        if (nativeIdentifiers == null) nativeIdentifiers = new ArrayList<>();
                        if (!nativeIdentifiers.contains(identifier)) nativeIdentifiers.add(identifier);
                    }
                }
            }
        }
        // Missing weight defaults to 1, and zero or negative values are also forced to 1, so -3
        // becomes 1 and the stored weight is at least 1.
        int weight = data.optInt("weight", 1);
        if (weight <= 0) weight = 1;
        Trigger trigger = Trigger.fromJson(data.optJSONObject("trigger"));
        TaggedEvents taggedEvents = TaggedEvents.fromJson(data.optJSONObject("tagged_events"));
        TerminationFrequency terminationFrequency = null;
        // When checkSuccessTermination is true the frequency stays null even if the JSON carries
        // one.
        if (!checkSuccessTermination) {
            terminationFrequency = TerminationFrequency.fromJson(data.optJSONObject("terminationFrequency"));
        }
        // Read with getString, so a missing localeCode throws JSONException even though it is not
        // among requiredKeys; uniqueID instead falls back to an empty string.
        String localeCode = data.getString("localeCode");
        String uniqueID = data.optString("uniqueID");
        return new Assist(id, name, category, nativeIdentifiers, webIdentifiers, instruction, weight, trigger, taggedEvents, terminationFrequency, localeCode, uniqueID, projectParam);
    }

    private static final String[] requiredKeys = {
            "id",
            "name",
            "type"
    };

    public Assist(int id, String name, String type, List<String> nativeIdentifiers, List<String> webIdentifiers, Instruction instruction,
                   int weight, Trigger trigger, TaggedEvents taggedEvents, TerminationFrequency terminationFrequency,
                   String localeCode, String uniqueID, ProjectParam projectParam) {
        // Shared context fields go to ProjectContext; only the four assist-specific fields are
        // kept in this class.
        super(id, name, nativeIdentifiers, webIdentifiers, weight, taggedEvents, false, trigger, uniqueID, projectParam);
        this.type = type;
        this.instruction = instruction;
        this.terminationFrequency = terminationFrequency;
        this.localeCode = localeCode;
    }
    public final String type;
    public Instruction instruction;
    public final TerminationFrequency terminationFrequency;
    public final String localeCode;

    @Override
    public boolean isTriggerSatisfied() {
        return trigger != null && trigger.isDelayOrInstant();
    }

    public boolean hasInstructionSequence() {
        // Only SEQUENCE or MANUAL_SEQUENCE assists can qualify, and only when their instruction
        // exists and reports an auto-dismiss delay; NORMAL assists always return false.
        return (isSequence() || isManualSequence()) && instruction != null && instruction.hasAutoDismissDelay();
    }

    public boolean isSequence() {
        // Putting the constant first makes a null type return false instead of throwing.
        return "SEQUENCE".equals(type);
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }

    public boolean isNormal() {
        return "NORMAL".equals(type);
    }

    @Override
    public String toString() {
        return "Assist{" + "ID-" + id + "," + "Type-" + type + '}';
    }

    public static void logAssists(String text, List<Assist> assists) {
        // A non-empty list logs as "text[Assist{ID-1,Type-NORMAL},]", with a comma after each
        // entry; a null or empty list logs "text[]".
        StringBuilder builder = new StringBuilder(text + "[");
        if (assists != null && !assists.isEmpty()) {
            for (LeapContext assist : assists) {
                builder.append(assist).append(",");
            }
            builder.append("]");
            LeapLogger.contextManager(builder.toString());
        } else {
            LeapLogger.contextManager(text + "[]");
        }
    }
}
