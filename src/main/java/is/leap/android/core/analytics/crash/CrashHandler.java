/*
 * Installs an uncaught-exception handler for the whole process and chains to the handler that was
 * installed before it. Every uncaught throwable is moved to the main thread, if it is not already
 * there, and then checked for stack frames from the "is.leap.android" package. When such a frame
 * is found, a text report is built and passed to the CrashReporter before the previous handler is
 * called. Other throwables go straight to the previous handler. Reporting happens first because
 * the previous handler may end the process.
 */
package is.leap.android.core.analytics.crash;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CrashHandler {
    /**
     * Single shared formatter; it has no state, so one instance serves every CrashHandler.
     */
    public static final ExceptionFormatter companion = new ExceptionFormatter((DefaultConstructorMarker) null);
    private final CrashReporter reporter;
    /**
     * The handler that was the default when this object was built; it is null if none was set.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public interface CrashReporter {
        void sendReport(String str);
    }

    /**
     * Reporting happens only for throwables with an SDK frame; the previous handler, if any, is
     * called in both branches. A null reporter skips the report but still delegates.
     */
    private final void reportCrash(Thread thread, Throwable th) {
        ExceptionFormatter exceptionFormatter = companion;
        if (ExceptionFormatter.isSdkException(exceptionFormatter, th)) {
            String formatException = ExceptionFormatter.formatException(exceptionFormatter, th);
            CrashReporter crashReporter = this.reporter;
            if (crashReporter != null) {
                crashReporter.sendReport(formatException);
            }
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(thread, th);
                return;
            }
            return;
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler2 = this.defaultHandler;
        if (uncaughtExceptionHandler2 != null) {
            uncaughtExceptionHandler2.uncaughtException(thread, th);
        }
    }

    /**
     * Replaces the process default handler as a side effect of construction. A second CrashHandler
     * would capture the first one's lambda as its defaultHandler, so both would run for each
     * crash.
     */
    public CrashHandler(CrashReporter crashReporter) {
        this.reporter = crashReporter;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable th) {
                CrashHandler.handleUncaught(CrashHandler.this, thread, th);
            }
        });
    }

    private static final void handleUncaught(CrashHandler crashHandler, Thread thread, Throwable th) {
        Intrinsics.checkNotNullParameter(crashHandler, "this$0");
        Intrinsics.checkNotNullParameter(thread, "thread");
        Intrinsics.checkNotNullParameter(th, "throwable");
        // Off the main thread the report is posted to the main looper. The crashing thread returns
        // right after posting, and reporting and delegation run later on the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            crashHandler.reportCrash(thread, th);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> reportOnMainThread(crashHandler, thread, th));
        }
    }

    private static final void reportOnMainThread(CrashHandler crashHandler, Thread thread, Throwable th) {
        Intrinsics.checkNotNullParameter(crashHandler, "this$0");
        Intrinsics.checkNotNullParameter(thread, "$thread");
        Intrinsics.checkNotNullParameter(th, "$throwable");
        crashHandler.reportCrash(thread, th);
    }

    public static final class ExceptionFormatter {
        private ExceptionFormatter() {
        }

        public static final String formatException(ExceptionFormatter formatter, Throwable th) {
            return formatter.buildReport(th);
        }

        public static final boolean isSdkException(ExceptionFormatter formatter, Throwable th) {
            return formatter.hasSdkFrame(th);
        }

        // True when the throwable's cause or the throwable itself has a frame from the SDK
        private final boolean hasSdkFrame(Throwable th) {
            boolean foundInCause;
            boolean foundInTrace = false;
            if (th != null) {
                StackTraceElement[] stackTrace = th.getStackTrace();
                Intrinsics.checkNotNullExpressionValue(stackTrace, "e.stackTrace");
                // An empty stack trace on the throwable returns false, even if its cause has SDK
                // frames. Only the direct cause is checked, not deeper links in the chain. The
                // package prefix match is case-sensitive.
                if (stackTrace.length != 0) {
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        StackTraceElement[] causeTrace = cause.getStackTrace();
                        Intrinsics.checkNotNullExpressionValue(causeTrace, "cause.stackTrace");
                        int length = causeTrace.length;
                        int i = 0;
                        while (true) {
                            foundInTrace = false;
                            if (i >= length) {
                                foundInCause = false;
                                break;
                            }
                            StackTraceElement stackTraceElement = causeTrace[i];
                            i++;
                            String className = stackTraceElement.getClassName();
                            Intrinsics.checkNotNullExpressionValue(className, "stEle.className");
                            if (StringsKt.startsWith(className, "is.leap.android", false)) {
                                foundInCause = true;
                                break;
                            }
                        }
                        // The cause is checked before the throwable's own frames; either one
                        // matching is enough.
                        if (foundInCause) {
                            return true;
                        }
                    }
                    StackTraceElement[] ownTrace = th.getStackTrace();
                    Intrinsics.checkNotNullExpressionValue(ownTrace, "e.stackTrace");
                    int ownLength = ownTrace.length;
                    int j = 0;
                    while (true) {
                        if (j >= ownLength) {
                            break;
                        }
                        StackTraceElement ownElement = ownTrace[j];
                        j++;
                        String ownClassName = ownElement.getClassName();
                        Intrinsics.checkNotNullExpressionValue(ownClassName, "stEle.className");
                        if (StringsKt.startsWith(ownClassName, "is.leap.android", false)) {
                            foundInTrace = true;
                            break;
                        }
                    }
                    if (foundInTrace) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Writes one "at <frame>" line per stack element; an empty trace writes nothing.
         */
        private final void appendStackTrace(Throwable th, StringBuilder sb) {
            StackTraceElement[] stackTrace = th.getStackTrace();
            Intrinsics.checkNotNullExpressionValue(stackTrace, "stackTrace");
            if (stackTrace.length != 0) {
                int length = stackTrace.length;
                int i = 0;
                while (i < length) {
                    StackTraceElement stackTraceElement = stackTrace[i];
                    i++;
                    sb.append("at ");
                    sb.append(stackTraceElement.toString());
                    sb.append("\n");
                }
            }
        }

        /**
         * Public constructor that takes the Kotlin marker; it is used to create the shared
         * companion instance.
         */
        public ExceptionFormatter(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds the report as "Exception:", the throwable's toString(), "StackTrace:", and its
         * frames. When a cause exists, "Cause:" follows with only the cause's frames, not its
         * message. For example, an IllegalStateException("x") with no cause yields its toString
         * line followed by its "at ..." lines.
         */
        private final String buildReport(Throwable th) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception: ");
            sb.append("\n");
            sb.append(th.toString());
            sb.append("\n");
            sb.append("StackTrace: ");
            sb.append("\n");
            appendStackTrace(th, sb);
            Throwable cause = th.getCause();
            if (cause != null) {
                sb.append("Cause: ");
                sb.append("\n");
                appendStackTrace(cause, sb);
            }
            String report = sb.toString();
            Intrinsics.checkNotNullExpressionValue(report, "exceptionData.toString()");
            return report;
        }
    }
}
