/*
 * Gates log persistence and runs it off the calling thread. isDisabled requires both the enabled
 * flag and the lazily computed debug value. Every database write through LogUtils is posted to the
 * background executor from LeapCoreInternal. Session inserts first trim old sessions. Single
 * entries, entry lists and session updates each have their own posting method. The debug value is
 * computed once per process, while enabled can change at any time.
 */
package is.leap.android.core.logging;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.app.Application;
import android.content.Context;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;
import is.leap.android.logging.LogUtils;
import is.leap.android.logging.model.WfxLogEntry;
import is.leap.android.logging.model.WfxLogSession;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LogDispatcher {

    private LogDispatcher() {}

    public static final LogDispatcher INSTANCE = new LogDispatcher();

    /**
     * Starts false, so every gated method does nothing until setEnabled(true) is called.
     */
    private static boolean enabled;
    /**
     * Evaluated on the first isDisabled call and then reused.
     */
    private static final Lazy<Object> debugEnabled = LazyKt.lazy(DebugEnabledInitializer.INSTANCE);

    private void trimOldSessions() {
        Application app = LeapCoreInternal.getApp();

        LogUtils logUtils = LogUtils.INSTANCE;
        Intrinsics.checkNotNullExpressionValue(app, "context");
        int sessionCount = logUtils.getSessionCount(app);
        // Runs before each insert, so one oldest-session deletion is requested whenever more than
        // two sessions are already stored.
        if (sessionCount > 2) {
            logUtils.deleteOldestSession(app);
        }
    }

    public final void dispatchLog(final Context context, final WfxLogEntry wfxLogEntry) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(wfxLogEntry, "wfxLogEntry");

        if (this.isDisabled()) return;

        // The disabled check runs on the caller's thread when the task is posted. A task posted
        // just before logging is disabled still writes.
        LeapCoreInternal.getAppExecutors().bgThread().post(() -> insertLog(context, wfxLogEntry));
    }

    /**
     * Unlike startSession, this does not check isDisabled. LogFacade relies on that to insert the
     * session before it turns enabled on.
     */
    public void startCachedSession() {
        String sessionId = LeapCoreCache.leapSessionId;
        Intrinsics.checkNotNullExpressionValue(sessionId, "sessionId");

        insertSessionAsync(sessionId);
    }

    private static void insertLog(Context context, WfxLogEntry wfxLogEntry) {
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(wfxLogEntry, "$wfxLogEntry");

        LogUtils.insertLog(context, wfxLogEntry);
    }

    public final void startSession(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");

        if (this.isDisabled()) return;

        insertSessionAsync(sessionId);
    }

    public boolean isDisabled() {
        // Logging is active only when both conditions hold, so enabling has no effect while the
        // lazy debug value is false.
        return !enabled || !isDebugBuild();
    }

    private void insertSessionAsync(final String sessionId) {
        LeapCoreInternal.getAppExecutors().bgThread().post(() -> insertSession(sessionId));
    }

    private static void insertSession(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "$sessionId");

        // Trimming and inserting happen in the same background task, so they run one after the
        // other for each new session.
        LogDispatcher.INSTANCE.trimOldSessions();
        long startedAt = System.currentTimeMillis();

        // The SDK version is a fixed literal stored with each session row.
        String sdkVersion = "1.11.4";
        String myAppVersion = AppUtils.getAppVersionName(LeapCoreInternal.getApp());
        Intrinsics.checkNotNullExpressionValue(myAppVersion, "getAppVersionName(LeapCoreInternal.getApp())");

        // startedAt is wall-clock milliseconds taken on the background thread, not at the moment
        // the call was made.
        final WfxLogSession wfxLogSession = new WfxLogSession(sessionId, startedAt, null, null, sdkVersion, myAppVersion);
        final Application application = LeapCoreInternal.getApp();
        Intrinsics.checkNotNullExpressionValue(application, "getApp()");
        LogUtils.insertLogSessionInfo(application, wfxLogSession);
    }

    public void updateSession(String sessionId, Long duration) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");

        if (this.isDisabled()) return;

        // A null duration is forwarded unchanged to LogUtils.
        LeapCoreInternal.getAppExecutors().bgThread().post(() -> updateSessionInfo(sessionId, duration));
    }

    private static void updateSessionInfo(String sessionId, Long duration) {
        Intrinsics.checkNotNullParameter(sessionId, "$sessionId");

        final Application application = LeapCoreInternal.getApp();
        Intrinsics.checkNotNullExpressionValue(application, "getApp()");
        LogUtils.updateLogSessionInfo(application, sessionId, duration, null);
    }

    public void dispatchLogList(List<WfxLogEntry> wfxLogList) {
        Intrinsics.checkNotNullParameter(wfxLogList, "wfxLogList");

        if (this.isDisabled()) return;

        // The list is read later on the background thread, so callers should not mutate it
        // afterwards. LogBuffer passes a fresh copy for this reason.
        LeapCoreInternal.getAppExecutors().bgThread().post(() -> insertLogList(wfxLogList));
    }

    private static void insertLogList(List<WfxLogEntry> wfxLogList) {
        Intrinsics.checkNotNullParameter(wfxLogList, "$wfxLogList");

        final Application application = LeapCoreInternal.getApp();
        Intrinsics.checkNotNullExpressionValue(application, "getApp()");
        LogUtils.insertLogList(application, wfxLogList);
    }

    public void setEnabled(boolean enabled) {
        // careful: ensure we only respect "enabled" if isDebugBuild() is true
        LogDispatcher.enabled = enabled;
    }

    // lazily cached result of AppUtils.isAlwaysTrue()
    private boolean isDebugBuild() {
        // The first call triggers DebugEnabledInitializer.invoke, and later calls return the
        // cached Boolean.
        return ((Boolean) debugEnabled.getValue()).booleanValue();
    }
}
