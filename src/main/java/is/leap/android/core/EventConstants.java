/*
 * Names the sources and user actions an event can report, as string constants. Fields of an
 * interface are implicitly public static final, so classes that implement it can use them without
 * qualification. Several values differ from their constant names; for example,
 * DISABLE_PANEL_VISIBLE holds disableAssistantVisible.
 */
package is.leap.android.core;

public interface EventConstants {
    String FROM_FLOW_MENU = "fromFlowMenu";
    String FROM_AUTO_DISCOVERY = "fromAutoDiscovery";
    String FROM_OPTIONS_MENU = "fromIconOptions";
    String FROM_ICON_CLICK = "fromIconClick";
    String ANCHOR_CLICK = "anchorClick";
    String OUTSIDE_CLICK = "outsideClick";
    String OUTSIDE_ANCHOR_CLICK = "outsideAnchorClick";
    String CROSS_CLICK = "crossClick";
    String DISABLE_PANEL_VISIBLE = "disableAssistantVisible";
    String DISABLE_PANEL_CLICK_EVENT = "disableAssistantClickEvent";
    String CHANGE_LANG_CLICKED_EVENT = "changeLangClickedEvent";
    String LANG_OPTION_DISMISSED = "langOptionDismissed";
    String LANG_SELECTED_FROM_SETTING_EVENT = "langSelectedFromSettingEvent";
    String ON_SWIPE_TO_DISMISS = "swipeToDismiss";
    String OPT_OUT_CLICK = "optOutClick";
}
