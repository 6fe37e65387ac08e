/*
 * Parses and holds one flow discovery, a ProjectContext that also records how the flow is
 * triggered (triggerMode, triggerFrequency, autoStart), its optional instruction, its locale list
 * and the config ids of its dependencies. build validates the JSON, applies defaults and
 * adjustments (icon forced on for PING instructions, anchor made clickable for opt-in triggers,
 * weight at least 1) and passes everything to the constructor. A Dependency can be attached later
 * with setDependency. The sub-flow getters read from it, and resetFlowMenuData clears it.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.util.JsonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapFlowDiscovery extends ProjectContext {

    private static final String[] REQUIRED_KEYS = {
            "id",
            "name",
            "triggerMode"
    };

    public static final String FLOW_MENU_TRIGGER = "FLOW_MENU_TRIGGER";
    public final String triggerMode;
    public final boolean autoStart;
    public Instruction instruction;
    public final SessionLimit flowTerminationFrequency;
    public final Integer flowId;
    public final TriggerFrequency triggerFrequency;
    public final boolean enableIcon;
    public final List<String> localeCodes;
    public final boolean hideKeyboard;
    public final LanguageOption languageOption;
    public final Set<String> flowProjectIds;

    private Dependency dependency;

    /**
     * getInt and getString throw JSONException when id, name or triggerMode is absent or of the
     * wrong type, and a second check rejects the case where both identifier lists are null.
     * projectParam must be non-null whenever an "instruction" object is present, because its
     * projectName is read.
     */
    public static LeapFlowDiscovery build(JSONObject json, List<Dependency> dependencies, boolean isSubFlow, ProjectParam projectParam, String baseUrl, String appIdWithSuffix) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS);
        int id = json.getInt("id");
        String name = json.getString("name");
        String triggerMode = json.getString("triggerMode");
        List<String> nativeIdentifiers = JsonUtils.getStringList(json, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(json, "webIdentifiers", true);

        // Only the case where both lists are null is rejected; one list is enough.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid LeapFlowDiscovery Object. Must have native identifiers or web identifiers");
        }

        boolean autoStart = json.optBoolean("autoStart", false);
        boolean enableIcon = json.optBoolean("enableIcon", false);

        JSONObject ins = json.optJSONObject("instruction");
        Instruction instruction = null;
        if (ins != null) {
            // The instruction is labelled with the discovery id, e.g. "FlowDiscovery: 42", and
            // built in MANUAL_SEQUENCE mode. It may come back null, which the checks below allow
            // for.
            instruction = Instruction.build(ins, "FlowDiscovery: " + id, "MANUAL_SEQUENCE", baseUrl, appIdWithSuffix, projectParam.projectName, null);

            // A ping-type instruction always shows the icon
            if (instruction != null &&
                    instruction.assistInfo != null && "PING".equals(instruction.assistInfo.type)) {
                enableIcon = true;
            }
        }

        // Sub flows get no trigger frequency and no termination limit. Both stay null, so
        // getTriggerFrequencyType returns null for them.
        TriggerFrequency triggerFrequency = !isSubFlow ? TriggerFrequency.build(json.optJSONObject("triggerFrequency")) : null;
        SessionLimit flowTerminationFrequency = !isSubFlow ? SessionLimit.fromJson2(json.optJSONObject("flowTerminationFrequency")) : null;
        // flowId stays null when absent or null, so getSingleFlowId then yields -1.
        Integer flowId = json.isNull("flowId") ? null : json.optInt("flowId");
        Trigger trigger = Trigger.fromJson(json.optJSONObject("trigger"));
        // Weight falls back to 1 when absent, and zero or negative values are raised to 1: a
        // weight of -3 becomes 1, while a weight of 5 stays 5.
        int weight = json.optInt("weight", 1);
        weight = weight <= 0 ? 1 : weight;
        TaggedEvents tagEvents = TaggedEvents.fromJson(json.optJSONObject("tagged_events"));
        List<String> localeCodes = JsonUtils.getStringList(json, "localeCodes", true);

        // For an opt-in trigger, the anchor of the instruction built above is made clickable by
        // mutating its AssistInfo in place.
        if (trigger != null && trigger.isOptIn() && instruction != null && instruction.assistInfo != null) {
            (instruction.assistInfo).anchorClickable = true;
        }

        boolean hideKeyboard = json.optBoolean("hideKeyboard", false);
        LanguageOption languageOption = LanguageOption.build(json.optJSONObject("languageOption"), baseUrl, appIdWithSuffix);
        String uniqueID = json.optString("uniqueID");
        // Collects each dependency's configId. Duplicates collapse in the set, and a null or empty
        // list leaves the set empty but non-null.
        Set<String> flowProjectIds = new HashSet<>();
        if (dependencies != null && !dependencies.isEmpty()) {
            for (Dependency dependency : dependencies) {
                flowProjectIds.add(dependency.configId);
            }
        }

        return new LeapFlowDiscovery(id, name, triggerMode, nativeIdentifiers, webIdentifiers,
                autoStart, instruction, flowTerminationFrequency, trigger, flowId, weight, tagEvents, triggerFrequency, enableIcon, localeCodes,
                hideKeyboard, languageOption, flowProjectIds, uniqueID, projectParam);
    }

    /**
     * Writes one context-manager log line such as "p[Discovery{ID-1,name-a,Priority-2},]". Every
     * entry is followed by a comma, including the last. A null or empty list logs "p[]".
     */
    public static void logDiscoveries(String prefix, List<LeapFlowDiscovery> discoveries) {
        String message;
        if (discoveries == null || discoveries.isEmpty()) {
            message = prefix + "[]";
        } else {
            StringBuilder stringBuilder = new StringBuilder(prefix + "[");
            for (LeapFlowDiscovery discovery : discoveries) {
                stringBuilder.append(discovery);
                stringBuilder.append(",");
            }
            stringBuilder.append("]");
            message = stringBuilder.toString();
        }
        LeapLogger.contextManager(message);
    }

    public LeapFlowDiscovery(int id, String name, String triggerMode, List<String> nativeIdentifiers, List<String> webIdentifiers,
                             boolean autoStart, Instruction instruction, SessionLimit flowTerminationFrequency, Trigger trigger, Integer flowId,
                             int weight, TaggedEvents tagEvents, TriggerFrequency triggerFrequency, boolean enableIcon,
                             List<String> localeCodes, boolean hideKeyboard, LanguageOption languageOption, Set<String> flowProjectIds,
                             String uniqueID, ProjectParam projectParam) {
        super(id, name, nativeIdentifiers, webIdentifiers, weight, tagEvents, false, trigger, uniqueID, projectParam);
        this.triggerMode = triggerMode;
        this.autoStart = autoStart;
        this.instruction = instruction;
        this.flowTerminationFrequency = flowTerminationFrequency;
        this.flowId = flowId;
        this.triggerFrequency = triggerFrequency;
        this.enableIcon = enableIcon;
        this.localeCodes = localeCodes;
        this.hideKeyboard = hideKeyboard;
        this.languageOption = languageOption;
        this.flowProjectIds = flowProjectIds;

    }

    @Override
    public boolean isTriggerSatisfied() {
        // Only a trigger whose isDelayOrInstant is true counts; a discovery without a trigger is
        // never satisfied.
        return trigger != null && trigger.isDelayOrInstant();
    }

    @Override
    public boolean hasNativeIdentifiers() {
        return nativeIdentifiers != null && !nativeIdentifiers.isEmpty();
    }

    /**
     * The sub-flow getters here and below read from the Dependency passed to setDependency. They
     * return null until one is set, and again after resetFlowMenuData.
     */
    public String getSubFlowAlias() {
        return dependency == null ? null : dependency.alias;
    }

    public Map<String, String> getContentAUIFileUriMap() {
        Instruction instruction = this.instruction;
        if (instruction != null && instruction.assistInfo != null) {
            return instruction.assistInfo.contentFileUriMap;
        }
        return null;
    }

    public int getSingleFlowId() {
        return flowId == null ? -1 : flowId;
    }

    public String getSubFlowDeeplinkUrl() {
        return dependency == null ? null : dependency.label;
    }

    public String getSubFlowProjectId() {
        return dependency == null ? null : dependency.configId;
    }

    public String getTriggerFrequencyType() {
        return triggerFrequency == null ? null : triggerFrequency.type;
    }

    public boolean isFlowMenu() {
        return FLOW_MENU_TRIGGER.equals(triggerMode);
    }

    /**
     * Needs more than one locale code; a null list or a single entry is not multilingual.
     */
    public boolean isMultiLingual() {
        return localeCodes != null && localeCodes.size() > 1;
    }

    public boolean isStartSubFlowWithoutDiscovery() {
        return dependency != null;
    }

    /**
     * Clears only the dependency, so the sub-flow getters return null and
     * isStartSubFlowWithoutDiscovery returns false again.
     */
    public void resetFlowMenuData() {
        dependency = null;
    }

    public void setDependency(Dependency dependency) {
        this.dependency = dependency;
    }

    @Override
    public String toString() {
        // Priority shows getOrder() inherited from ProjectContext.
        return "Discovery{" +
                "ID-" + id +
                ",name-" + name +
                ",Priority-" + getOrder() +
                '}';
    }
}
