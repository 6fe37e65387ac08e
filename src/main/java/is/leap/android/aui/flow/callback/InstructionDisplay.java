/*
 * Receives an instruction presenter's outcomes: show, hide, user and automatic dismissal, audio
 * start, payloads submitted as a string or as JSON, events and web actions. Most calls carry the
 * flow type that produced them.
 */
package is.leap.android.aui.flow.callback;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

/**
 * Where an InstructionPresenter reports what happened to its instruction; flowType is "flow",
 * "assist" or "discovery".
 */
public interface InstructionDisplay {
    void show(String flowType, Instruction instruction);

    void hide();

    void dismiss(String flowType);

    void autoDismiss(String flowType);

    void onAudioStarted();

    void submit(String payload);

    void submit(JSONObject payload);

    void handleEvent(String flowType, Instruction instruction, String eventAction);

    void handleWebAction(String flowType, WebContentAction action);

    void endFlowWithAction(String flowType, WebContentAction action);
}
