/*
 * Buffers finder log entries in memory and writes them out in batches through LogDispatcher. Each
 * log method builds an entry for the current session and enqueues it into pendingLogs. Enqueueing
 * drops any entry that matches one already pending on seven fields. flush copies pending into
 * sentLogs and dispatches that copy, unless the pending batch matches the last sent batch entry
 * for entry. Both lists are static, so all callers share one buffer.
 */
package is.leap.android.core.logging;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.logging.model.WfxLogEntry;
import is.leap.android.logging.model.WfxLogEntryBuilder;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LogBuffer {

    private LogBuffer() {}

    public static final LogBuffer INSTANCE = new LogBuffer();

    // the last batch handed to the dispatcher
    private static final List<WfxLogEntry> sentLogs = new ArrayList<>();
    // the entries collected since the last flush
    private static final List<WfxLogEntry> pendingLogs = new ArrayList<>();

    public static void flush() {
        final LogDispatcher logger = LogDispatcher.INSTANCE;
        // While logging is disabled, flush returns without clearing pendingLogs, so entries
        // already queued stay there.
        if (logger.isDisabled()) return;

        // nothing collected and nothing sent yet
        if (pendingLogs.isEmpty() && sentLogs.isEmpty()) return;

        // Skip dispatch when the pending batch repeats the last sent one
        if (!INSTANCE.sameAsSent()) {
            // dispatchLogList gets a copy of sentLogs, so the background insert reads a list
            // the next flush does not clear.
            INSTANCE.moveQueueToSent();
            // An empty pending list with a non-empty sent list also reaches this branch: sizes
            // differ, sentLogs becomes empty, and an empty list is dispatched.
            logger.dispatchLogList(new ArrayList<>(sentLogs));
        } else pendingLogs.clear();
    }

    private void enqueue(final WfxLogEntry newEntry) {
        // An empty queue accepts the entry directly, which matches what the loop would do.
        if (pendingLogs.isEmpty()) {
            pendingLogs.add(newEntry);
            return;
        }

        for (int i = 0, size = pendingLogs.size(); i < size; ++i) {
            // A match anywhere in the queue drops the new entry, so a repeated message is stored
            // once per flush interval.
            if (isDuplicate(pendingLogs.get(i), newEntry)) return;
        }

        pendingLogs.add(newEntry);
    }

    private boolean isDuplicate(final WfxLogEntry w0, final WfxLogEntry w1) {
        // Type, subtype, sdk, title, subtitle, message and extras are compared. Whatever else an
        // entry holds plays no part.
        return Intrinsics.areEqual(w0.getType(), w1.getType())
                && Intrinsics.areEqual(w0.getSubType(), w1.getSubType())
                && Intrinsics.areEqual(w0.getSdk(), w1.getSdk())
                && Intrinsics.areEqual(w0.getTitle(), w1.getTitle())
                && Intrinsics.areEqual(w0.getSubTitle(), w1.getSubTitle())
                && Intrinsics.areEqual(w0.getMessage(), w1.getMessage())
                && Intrinsics.areEqual(w0.getExtras(), w1.getExtras());
    }

    // region sub-logs

    public static void logFinderMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Checked before building the entry, so nothing is allocated while logging is off.
        if (LogDispatcher.INSTANCE.isDisabled()) return;

        String sessionId = LeapCoreCache.leapSessionId;
        // A null session id makes this check throw instead of producing an entry.
        Intrinsics.checkNotNullExpressionValue(sessionId, "sessionId");
        final WfxLogEntry logEntry = new WfxLogEntryBuilder(sessionId, "Finder", LogConstants.CORE_SDK)
                .setMessage(message)
                .build();
        INSTANCE.enqueue(logEntry);
    }

    public static void logFinderEntry(final String projectName, final String identifier, final String msg) {
        Intrinsics.checkNotNullParameter(projectName, "projectName");
        Intrinsics.checkNotNullParameter(identifier, "identifier");
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (LogDispatcher.INSTANCE.isDisabled()) return;

        final String sessionId = LeapCoreCache.leapSessionId;
        Intrinsics.checkNotNullExpressionValue(sessionId, "sessionId");
        // The project name becomes the subtype and the identifier the title, so entries for
        // different projects are never treated as duplicates.
        final WfxLogEntry logEntry = new WfxLogEntryBuilder(sessionId, "Finder", LogConstants.CORE_SDK)
                .setSubType(projectName)
                .setTitle(identifier)
                .setMessage(msg)
                .build();
        INSTANCE.enqueue(logEntry);
    }

    public static void logFinderResult(final String urlType, final boolean passed) {
        if (LogDispatcher.INSTANCE.isDisabled()) return;

        // Only the status tag becomes the message. The URL type is recorded as the subtype.
        final String status = passed ? "[PASS]" : "[FAIL]";

        String sessionId = LeapCoreCache.leapSessionId;
        Intrinsics.checkNotNullExpressionValue(sessionId, "sessionId");
        final WfxLogEntry logEntry = new WfxLogEntryBuilder(sessionId, "Finder", LogConstants.CORE_SDK)
                .setSubType(urlType)
                .setMessage(status)
                .build();
        INSTANCE.enqueue(logEntry);
    }

    public static void logDetectedContexts(final List<? extends LeapContext> leapContexts, boolean isFeed) {
        if (LogDispatcher.INSTANCE.isDisabled()) return;

        // A null or empty list produces no log entry.
        if (leapContexts == null || leapContexts.isEmpty()) return;

        StringBuilder msg = new StringBuilder();
        // For a non-feed call with one context named Home holding one native identifier id1, the
        // final text is "Detecting: Projects: \nHome: [id1] \n".
        msg.append("Detecting: " + (isFeed ? "Next Steps" : "Projects") + ": \n");

        for (int i = 0, size = leapContexts.size(); i < size; ++i) {
            List<String> merge = new ArrayList<>();
            // Web identifiers are added only when the flag is set. Native ones are added whenever
            // the list is non-empty, with web identifiers first.
            if (leapContexts.get(i).hasWebIdentifiers)
                merge.addAll(leapContexts.get(i).webIdentifiers);
            if (leapContexts.get(i).nativeIdentifiers != null && !leapContexts.get(i).nativeIdentifiers.isEmpty())
                merge.addAll(leapContexts.get(i).nativeIdentifiers);

            msg.append(leapContexts.get(i).name + ": " + merge + " \n");
        }

        String finderMsg = msg.toString();
        Intrinsics.checkNotNullExpressionValue(finderMsg, "msg.toString()");
        // Sent through logFinderMessage, so it is enqueued and deduplicated like any other finder
        // message.
        logFinderMessage(finderMsg);
    }

    // endregion

    private boolean sameAsSent() {
        // The comparison is ordered: the same entries in a different order count as a different
        // batch.
        if (sentLogs.size() != pendingLogs.size()) return false;

        for (int i = 0, size = sentLogs.size(); i < size; ++i) {
            if (!isDuplicate(sentLogs.get(i), pendingLogs.get(i))) return false;
        }

        return true;
    }

    private void moveQueueToSent() {
        // sentLogs is cleared and refilled rather than replaced, so the field keeps referring to
        // the same list object.
        sentLogs.clear();
        sentLogs.addAll(pendingLogs);
        pendingLogs.clear();
    }
}
