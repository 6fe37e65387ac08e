/*
 * Receives output from web content as JSON payloads, click tags, named events with string payloads
 * and typed actions, and supplies an action code.
 */
package is.leap.android.aui.assist.layout.callback;

import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

public interface WebActionListener {
  void onPayload(JSONObject event);

  void onClick(String tag);

  void onEvent(String event, String payloadStr);

  void onAction(WebContentAction action);

  int getActionCode();
}
