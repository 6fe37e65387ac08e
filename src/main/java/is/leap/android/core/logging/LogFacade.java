/*
 * Static entry points that tie logging to a stored preference and write single entries right away,
 * without LogBuffer's batching or deduplication. A shared-preference listener follows the
 * recording flag and toggles LogDispatcher. startSession reads the same flag before opening a
 * session. The log methods build one entry each for config, user profile, SDK and app events, and
 * each reaches the database only if LogDispatcher is enabled at dispatch time.
 */
package is.leap.android.core.logging;

import android.app.Application;
import android.content.SharedPreferences;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.logging.model.WfxLogEntry;
import is.leap.android.logging.model.WfxLogEntryBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class LogFacade {
    /**
     * Kept in one static field so that register and unregister pass the same listener instance.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    static {
        prefListener = (s, key) -> {
            onPrefChanged(s, key);
        };
    }

    public static void registerPrefListener() {
        LeapSharedPref.getInstance().registerSharedPrefChangeListener(prefListener);
    }

    private static void onPrefChanged(SharedPreferences prefs, String changedKey) {
        // Changes to every other preference key are ignored.
        if (Intrinsics.areEqual(changedKey, "should_record_logs_in_db")) {
            // Falls back to false when the key is missing, which turns logging off.
            boolean recordingEnabled = prefs.getBoolean(changedKey, false);
            if (recordingEnabled) {
                // The session is inserted before the flag is set, through startCachedSession,
                // which skips the disabled check. Turning recording off starts nothing and only
                // clears the flag.
                LogDispatcher.INSTANCE.startCachedSession();
            }

            LogDispatcher.INSTANCE.setEnabled(recordingEnabled);
        }
    }

    public static void unregisterPrefListener() {
        LeapSharedPref.getInstance().unRegisterSharedPrefChangeListener(prefListener);
    }

    public static void startSession(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");

        final LogDispatcher logger = LogDispatcher.INSTANCE;
        // The flag is read from the stored preference here, so the state is correct even before
        // any preference change fires the listener.
        logger.setEnabled(LeapSharedPref.getInstance()
                .isLogRecordingEnabled());
        logger.startSession(sessionId);
    }

    public static void logConfig(String message) {
        Intrinsics.checkNotNullParameter(message, "message");

        String sessionId = LeapCoreCache.leapSessionId;
        Intrinsics.checkNotNullExpressionValue(sessionId, "sessionId");

        // No disabled check is made here; dispatchLog performs it after the entry is built.
        WfxLogEntry logEntry = new WfxLogEntryBuilder(sessionId, LogConstants.Network.TYPE, LogConstants.CORE_SDK)
                .setTitle("Config")
                .setMessage(message)
                .build();
        LogDispatcher logger = LogDispatcher.INSTANCE;

        Application app = LeapCoreInternal.getApp();
        Intrinsics.checkNotNullExpressionValue(app, "getApp()");

        logger.dispatchLog(app, logEntry);
    }

    public static void updateSessionInfo(String sessionId, Long duration) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");

        final LogDispatcher logger = LogDispatcher.INSTANCE;
        logger.updateSession(sessionId, duration);
    }

    public static void logSdkMessage(String sessionId, String message) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");

        // A null or empty message produces no entry.
        if (message != null && message.length() != 0) {
            // Tagged with AUI_SDK instead of CORE_SDK. The session id comes from the caller
            // instead of LeapCoreCache.
            WfxLogEntry logEntry = new WfxLogEntryBuilder(sessionId, LogConstants.Network.TYPE, LogConstants.AUI_SDK)
                    .setMessage(message)
                    .build();

            LogDispatcher logger = LogDispatcher.INSTANCE;

            Application app = LeapCoreInternal.getApp();
            Intrinsics.checkNotNullExpressionValue(app, "getApp()");

            logger.dispatchLog(app, logEntry);
        }
    }

    public static void logAppEvent(final String subType, final String message) {
        String sessionId = LeapCoreCache.leapSessionId;
        Intrinsics.checkNotNullExpressionValue(sessionId, "sessionId");
        // The message is stored as the title rather than the message field. Neither argument is
        // null-checked.
        WfxLogEntry log = new WfxLogEntryBuilder(sessionId, "App", LogConstants.CORE_SDK)
                .setSubType(subType)
                .setTitle(message)
                .build();

        LogDispatcher logger = LogDispatcher.INSTANCE;
        Application app = LeapCoreInternal.getApp();
        Intrinsics.checkNotNullExpressionValue(app, "getApp()");
        logger.dispatchLog(app, log);
    }

    public static void logUserProfile(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        String sessionId = LeapCoreCache.leapSessionId;
        Intrinsics.checkNotNullExpressionValue(sessionId, "sessionId");
        // Same shape as logConfig apart from the title.
        final WfxLogEntry logEntry = new WfxLogEntryBuilder(sessionId, LogConstants.Network.TYPE, LogConstants.CORE_SDK)
                .setTitle("UserProfile")
                .setMessage(message)
                .build();
        final LogDispatcher logger = LogDispatcher.INSTANCE;

        final Application app = LeapCoreInternal.getApp();
        Intrinsics.checkNotNullExpressionValue(app, "getApp()");
        logger.dispatchLog(app, logEntry);
    }

}
