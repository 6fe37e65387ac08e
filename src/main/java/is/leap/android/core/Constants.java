/*
 * Holds the fixed string and int values the core shares as keys and values, grouped into nested
 * classes: keys for project extras, context event names, experience types, download states,
 * alignment tokens, JavaScript function names, visual and animation types, and keys and values for
 * extra visual properties. No method runs here. Other code compares or looks up these literals, so
 * a changed value must still match any data or script that produces the same string.
 */
package is.leap.android.core;

public class  Constants {

    public static final String ID = "id";
    public static final String LEAP_VIEW = "LeapView";

    /**
     * These three fields are static but not final, so any code may reassign them and every later
     * reader sees the new key. Because they are not compile-time constants, they are read at run
     * time rather than inlined.
     */
    public static class ProjectExtraKeys {
        public static String flowTitleKey = "flowTitle";
        public static String projectIdKey = "projectId";
        public static String deepLinkUrlKey = "deepLinkURL";
    }

    /**
     * Several events come in pairs, such as ON_ASSIST_DETECTED with ON_ASSIST_NOT_DETECTED.
     * ON_LEAP_CONTEXT_NOT_DETECTED has no detected partner in this class.
     */
    public static class LeapContextEvent {
        public static final String CONFIG_UPDATE = "configUpdate";
        public static final String  ON_ASSIST_DETECTED = "onAssistDetected";
        public static final String  ON_ASSIST_NOT_DETECTED = "onAssistNotDetected";
        public static final String  ON_FLOW_MENU_START_SCREEN_DETECTED = "onFlowMenuStartScreenDetected";
        public static final String  ON_FLOW_MENU_START_SCREEN_NOT_DETECTED = "onFlowMenuStartScreenNotDetected";
        public static final String  ON_PLATFORM_INJECTION_CHANGED = "onPlatformInjectionChanged";
        public static final String  ON_LEAP_CONTEXT_NOT_DETECTED = "onLeapContextNotDetected";
        public static final String  RESET = "reset";
        public static final String  SUCCESS = "onSuccess";
    }

    public static class AUIExperienceType {
        public static final String ASSIST = "assist";
        public static final String FLOW = "flow";
        public static final String DISCOVERY = "discovery";
    }

    /**
     * Static but not final, so the value 240 can be reassigned at run time and every reader sees
     * the change.
     */
    public static int DEFAULT_SIZE = 240;

    /**
     * Only the values 0 and 2 are defined here; a status held as any other int matches neither
     * constant.
     */
    public static class DownloadStatus {
        public static final int STATUS_NOT_DOWNLOADED = 0;
        public static final int STATUS_DOWNLOADED = 2;
    }

    /**
     * All tokens are lower-case with underscores, and String equality is case-sensitive, so
     * incoming values must match these spellings exactly.
     */
    public static class Alignment {
        public static final String TOP = "top";
        public static final String BOTTOM = "bottom";
        public static final String LEFT = "left";
        public static final String RIGHT = "right";
        public static final String VERTICAL = "vertical";
        public static final String TOP_CENTER = "top_center";
        public static final String TOP_LEFT = "top_left";
        public static final String TOP_RIGHT = "top_right";
        public static final String BOTTOM_CENTER = "bottom_center";
        public static final String BOTTOM_LEFT = "bottom_left";
        public static final String BOTTOM_RIGHT = "bottom_right";
        public static final String LEFT_CENTER = "left_center";
        public static final String RIGHT_CENTER = "right_center";
        public static final String START = "start";
        public static final String END = "end";
        public static final String CENTER = "center";
    }

    public static class JSMaker {
        /**
         * Each value starts with the javascript: scheme, which a WebView treats as script to run
         * rather than as a page address when such a string is loaded as a URL.
         */
        public static final String JS_FUNCTION_FOCUS_ELEMENT = "javascript:focus";
        public static final String JS_FUNCTION_PERFORM_CLICK = "javascript:click";
        public static final String JS_FUNCTION_GET_ASSIST_BOUNDS = "javascript:getAssistBounds";
    }

    public static class Visual {
        public static final String VISUAL_TYPE_NONE = "NONE";
        public static final String VISUAL_TYPE_BEACON = "BEACON";
        public static final String VISUAL_TYPE_PING = "PING";
        public static final String VISUAL_TYPE_LABEL = "LABEL";
        public static final String VISUAL_TYPE_POPUP = "POPUP";
        public static final String VISUAL_TYPE_TOOLTIP = "TOOLTIP";
        public static final String VISUAL_TYPE_DRAWER = "DRAWER";
        public static final String VISUAL_TYPE_BOTTOMUP = "BOTTOMUP";
        public static final String VISUAL_TYPE_SWIPE_LEFT = "SWIPE_LEFT";
        public static final String VISUAL_TYPE_SWIPE_RIGHT = "SWIPE_RIGHT";
        public static final String VISUAL_TYPE_FINGER_RIPPLE = "FINGER_RIPPLE";
        public static final String VISUAL_TYPE_CAROUSEL = "CAROUSEL";
        public static final String VISUAL_TYPE_SWIPE_UP = "SWIPE_UP";
        public static final String VISUAL_TYPE_SWIPE_DOWN = "SWIPE_DOWN";
        public static final String VISUAL_TYPE_DELIGHT = "DELIGHT";
        public static final String VISUAL_TYPE_FULLSCREEN = "FULLSCREEN";
        public static final String VISUAL_TYPE_HIGHLIGHT_WITH_DESC = "HIGHLIGHT_WITH_DESC";

        public static final String ACTION_TYPE_CLICK = "CLICK";

        /**
         * These animation names repeat the exact strings of VISUAL_TYPE_SWIPE_LEFT, _RIGHT, _UP
         * and _DOWN, so an equality test cannot tell an animation value from the visual type of
         * the same direction.
         */
        public static final String ANIMATION_SWIPE_LEFT = "SWIPE_LEFT";
        public static final String ANIMATION_SWIPE_RIGHT = "SWIPE_RIGHT";
        public static final String ANIMATION_SWIPE_UP = "SWIPE_UP";
        public static final String ANIMATION_SWIPE_DOWN = "SWIPE_DOWN";
    }

    public static class ExtraProps {
        /**
         * WRAP is the only upper-case value among these; the rest are lower-case, so an exact
         * match needs the case as listed.
         */
        public static final String WRAP_TOOLTIP_TYPE = "WRAP";
        public static final String SOLID = "solid";
        public static final String SOLID_WITH_CIRCLE = "solid_with_circle";
        public static final String DASH_GAP = "dash_gap";
        public static final String DASH_GAP_WITH_CIRCLE = "dash_gap_with_circle";
        public static final String NONE = "none";

        public static final String TOOLTIP_TYPE = "tooltipType";
        public static final String HIGHLIGHT_CONNECTOR_LENGTH = "highlightConnectorLength";
        public static final String HIGHLIGHT_CONNECTOR_TYPE = "highlightConnectorType";
        public static final String HIGHLIGHT_CONNECTOR_COLOR = "highlightConnectorColor";

        public static final String BEACON_RIPPLE_SIZE = "beaconRippleSize";
        public static final String ANIMATE_HIGHLIGHT = "animateHighlight";

        public static final String HIGHLIGHT_TYPE = "highlightType";
        public static final String HIGHLIGHT_RECT_TYPE = "rect";
        public static final String HIGHLIGHT_CIRCLE_TYPE = "circle";
        public static final String HIGHLIGHT_CAPSULE_TYPE = "capsule";
        public static final String HIGHLIGHT_CORNER_RADIUS = "highlightCornerRadius";
        public static final String HIGHLIGHT_BG_SHAPE = "highlightBgShape";
    }
}
