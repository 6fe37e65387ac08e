/*
 * String constants that label log entries. CORE_SDK and AUI_SDK fill the sdk field of entries
 * built in LogBuffer and LogFacade. Network.TYPE is the type used for network log entries.
 * PublicMethod groups one type string with subtype strings named after public entry points.
 * Companion has no members beyond its constructors.
 */
package is.leap.android.core.logging;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LogConstants {

    public static final Companion Companion = new Companion(null);
    /**
     * Passed as the sdk argument of WfxLogEntryBuilder for entries produced by this core module.
     */
    public static final String CORE_SDK = "CORE";
    /**
     * Used only by LogFacade.logSdkMessage among the methods shown here.
     */
    public static final String AUI_SDK = "DAP";

    public static final class Companion {
        private Companion() {}
        /**
         * Takes an ignored marker argument so the companion can be built through this path with
         * null.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker g) {
            this();
        }
    }

    public static final class Network {
        private Network() {}

        public static final Network INSTANCE = new Network();
        /**
         * Used as the entry type by LogFacade for config, user-profile and SDK messages.
         */
        public static final String TYPE = "Network";
    }

    public static final class PublicMethod {
        private PublicMethod() {}

        public static final PublicMethod INSTANCE = new PublicMethod();
        /**
         * The type shared by the subtype strings below.
         */
        public static final String TYPE = "Public";
        public static final String SUB_TYPE_LOGOUT = "logout";
        public static final String SUB_TYPE_SET_UNIQUE_USER_ID = "setUniqueUserId";
        public static final String SUB_TYPE_OFFLINE_SYNC = "offlineSync";
        public static final String SUB_TYPE_FLUSH = "flush";
        public static final String SUB_TYPE_UPDATE_WEB_VIEW_SCALE = "updateWebViewScale";
        public static final String SUB_TYPE_API_KEY = "apiKey";
        public static final String SUB_TYPE_ENABLE_WEB = "enableWeb";
        public static final String SUB_TYPE_SELF_HOSTING = "selfHosting";
        public static final String SUB_TYPE_SET_APP_LOCALE = "setAppLocale";
        public static final String SUB_TYPE_DISABLE = "disable";
        public static final String SUB_TYPE_EMBED_PROJECT = "embedProject";
        public static final String SUB_TYPE_START = "start";
        public static final String SUB_TYPE_START_PROJECT = "startProject";
        public static final String SUB_TYPE_LEAP_EVENT_CALLBACKS = "setLeapEventCallbacks";
        public static final String SUB_TYPE_LEAP_ELEMENT_ACTION_CALLBACKS = "addLeapElementActionCallbacks";
    }

}
