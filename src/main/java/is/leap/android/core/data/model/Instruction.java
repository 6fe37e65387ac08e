/*
 * One step's instruction. It holds the parsed assist display info, a sound name, a per-locale
 * sound map and dismissal flags derived from the step type, plus weak references to views found at
 * runtime. build derives the flags from defaultType and the assist's autoDismissDelay, and assigns
 * a fresh random unique id on every call. toString returns a description prefixed with the assist
 * type.
 */
package is.leap.android.core.data.model;

import android.view.View;

import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Instruction {
  /**
   * Weak references keep the instruction from holding views alive; the getters resolve them
   * through AppUtils.getView.
   */
  private WeakReference<View> scrollView;
  private WeakReference<View> pointerView;
  private WeakReference<View> appBarLayoutView;
  private boolean trackTouchOnAUI;

  private final String description;

  public final String soundName;

  public final AssistInfo assistInfo;

  /**
   * Public, mutable and initially empty; putSoundInfo replaces any existing entry for the same
   * locale.
   */
  public Map<String, SoundInfo> soundInfoMap = new HashMap<>();

  public final boolean dismissible;
  public final boolean dismissibleOnUserInput;
  public final String uniqueId;
  public final String projectName, stepName;

  public static Instruction build(JSONObject jsonObject, String description, String defaultType, String baseUrl, String contentFileName, String projectName, String stageName) throws JSONException {
    if (jsonObject == null)
      return null;

    String soundName = jsonObject.optString("soundName");

    AssistInfo assistInfo = AssistInfo.build(jsonObject.optJSONObject("assistInfo"), baseUrl, contentFileName);

    boolean manualSeq = "MANUAL_SEQUENCE".equals(defaultType);
    // && binds tighter than ||. With "SEQUENCE", dismissible is true and dismissibleOnUserInput is
    // false. With "MANUAL_SEQUENCE" and a delay of 3000, both are true. With "MANUAL_SEQUENCE" and
    // a delay of -1, both are false.
    boolean dismissible = "SEQUENCE".equals(defaultType) || assistInfo != null && manualSeq && assistInfo.autoDismissDelay >= 0;
    boolean dismissibleInput = manualSeq && assistInfo != null && assistInfo.autoDismissDelay >= 0;
    // For example, a TOOLTIP assist with description "step" gives "TOOLTIP step"; without an
    // assist the description is kept as is.
    String description1 = (assistInfo == null ? "" : assistInfo.type + ' ') + description;
    String uniqueId = StringUtils.getRandomUUID();
    return new Instruction(soundName, description1, assistInfo, dismissible, dismissibleInput, uniqueId, projectName, stageName);
  }

  /**
   * True for a null instruction, a null assist, or any anchored type; only BOTTOMUP, FULLSCREEN,
   * DRAWER and POPUP give false.
   */
  public static boolean isAssistNotDailogType(final Instruction instruction) {
    return instruction == null || instruction.assistInfo == null || instruction.assistInfo.isAnchoredType();
  }

  public void setScrollView(View scrollView) {
    this.scrollView = new WeakReference<>(scrollView);
  }

  public void setPointerView(View pointerView) {
    this.pointerView = new WeakReference<>(pointerView);
  }

  public void setAppBarLayoutView(View appBarLayout) {
    this.appBarLayoutView = new WeakReference<>(appBarLayout);
  }

  public View getAppBarLayoutView() {
    return AppUtils.getView(appBarLayoutView);
  }

  /**
   * Returns 0 when there is no assist, although hasAutoDismissDelay reports false in that case;
   * parsed assists without a delay return -1.
   */
  public long getAutoDismissDelay() {
    return assistInfo != null ? assistInfo.autoDismissDelay : 0;
  }

  public boolean hasAutoDismissDelay() {
    return assistInfo != null && assistInfo.autoDismissDelay >= 0;
  }

  public View getPointerView() {
    return AppUtils.getView(pointerView);
  }

  public View getScrollView() {
    return AppUtils.getView(scrollView);
  }

  public void putSoundInfo(String locale, SoundInfo soundInfo){
    soundInfoMap.put(locale, soundInfo);
  }

  /**
   * Null when the map is empty or has no entry for the locale.
   */
  public SoundInfo getSoundInfoByLocale(String locale) {
    if (soundInfoMap == null || soundInfoMap.isEmpty()) return null;
    return soundInfoMap.get(locale);
  }

  public boolean isAssistClickType() {
    return assistInfo != null && "CLICK".equals(assistInfo.type);
  }

  public void setTrackTouchOnAUI(boolean trackTouchOnAUI) {
    this.trackTouchOnAUI = trackTouchOnAUI;
  }

  public boolean shouldTrackTouchOnAUI() {
    return trackTouchOnAUI;
  }

  /**
   * Nine assist types count as highlights; a null assist or any other type gives false.
   */
  public boolean isHighlightType() {
    if (assistInfo == null) return false;
    final String type = assistInfo.type;
    return "HIGHLIGHT_WITH_DESC".equals(type) ||
        "TOOLTIP".equals(type) ||
        "BEACON".equals(type) ||
        "LABEL".equals(type) ||
        "FINGER_RIPPLE".equals(type) ||
        "SWIPE_LEFT".equals(type) ||
        "SWIPE_RIGHT".equals(type) ||
        "SWIPE_UP".equals(type) ||
        "SWIPE_DOWN".equals(type);
  }

  public Instruction(String soundName, String description, AssistInfo assistInfo, boolean dismissible, boolean dismissibleOnUserInput, String uniqueId, String projectName, String stepName) {
    this.soundName = soundName;
    this.description = description;
    this.assistInfo = assistInfo;
    this.dismissible = dismissible;
    this.dismissibleOnUserInput = dismissibleOnUserInput;
    this.uniqueId = uniqueId;
    this.projectName = projectName;
    this.stepName = stepName;
  }
  @Override
  public String toString() {
    return description;
  }
}
