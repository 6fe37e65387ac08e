/*
 * Declares two callback contracts that keep UI events apart from context detection. UIListener
 * receives events raised from rendered content: flow selection from a menu, language choice,
 * actions and completion on steps, survey submission, flow start and end, and commands sent from
 * the creator. ContextListener receives host lifecycle and detection events: activity resume and
 * pause, detected web views and windows, page context, matched instructions, orientation, and
 * fetched configuration.
 */
package is.leap.android.core.contract;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface UIContextContract {
  interface UIListener {
    void onAutoFlowStart();

    void onFlowSelectedFromMenu(String flowId);

    /**
     * Same event as the single-argument overload, but it also carries an analytics id.
     */
    void onFlowSelectedFromMenu(String flowId, String analyticsId);

    void onLanguageSelected(String locale, String screenPath);

    void onPreviewConfigReceived(JSONArray previewFlows, JSONObject previewPreviewData);

    void onActionTaken(String stepId, WebContentAction contentAction);

    void onInstructionComplete(String stepId);

    void onEndFlow(String stepId, WebContentAction contentAction);

    void onFlowStopFromIcon();

    void onSurveyDataSubmitClicked(JSONObject surveyJson);

    void onFlowStarted(int autoDismissTimeMS);

    void onAction(String action, Object data);

    void onLeapDisabled(int reason);

    void verifyApiKeyFromCreator(String apiKey);

    void enableLogsFromCreator(boolean enabled);
    void onDiscoveryOptOut();

    void onDevModeFlushProp();

    void onInstructionVisible(String stepId, Instruction instruction);

    void onAssistActionTaken(String projectId, Instruction instruction, String instructionId);
  }
  interface ContextListener
  {
    void onActivityResume(Activity activity);

    void onActivityPause();

    void onWebViewDetected(WebView webView);

    void onWindowDetected(View view);

    void onPageContext(String pageKey, Map<String, String> context);

    void onLeapContextEvent(String event);

    /**
     * Delivers a matched instruction for a page key, together with the text, match type and a
     * timestamp in long form.
     */
    void onInstruction(String pageKey, Instruction instruction, String text, String matchType, long timestamp);

    void onOrientationChange(int orientation);

    void downloadConfigSounds(Map<String, List<SoundInfo>> langSoundsMap);

    /**
     * The online config result adds languages, language strings and the set of config keys to the
     * three maps that the offline variant also carries.
     */
    void onConfigFetched(Map<String, List<SoundInfo>> langSoundsMap, Map<String, String> contentFilesMap, Map<String, String> langLayoutMap, List<LeapLanguage> languages, Map<String, String> languageStringMap, Set<String> configKeys);

    /**
     * Carries only the per-language sounds, the content file map and the layout map.
     */
    void onOfflineConfigFetched(Map<String, List<SoundInfo>> langSoundsMap, Map<String, String> contentFilesMap, Map<String, String> langLayoutMap);

    /**
     * Unlike every other method in this listener, which returns void, this one answers a query.
     */
    boolean isInDiscovery();

    void onSubFlowAutoStart(LeapFlowDiscovery discovery);

    void onClientLocaleNotSupportedForFlow();

    void resetUiComponents();

    void onAnchorViewChanged(View anchorView);

    void onLogout();

    void onLeapFlowDiscovery(LeapFlowDiscovery discovery);

    void resetPastUserExpForProject(int flowshown_value);
    
    void onSetUserIdCalledByClient();
  }
}
