/*
 * Routes the SDK's debug logging through one shared instance. Each static helper adds a fixed tag
 * for its area, such as Api, Init or Capture, and hands the message to printLog. printLog rejects
 * null arguments through the Kotlin checks and then consults CreatorSettings before writing to
 * Logcat at debug level, so that one setting governs output for every tag.
 */
package is.leap.android.creator;

import android.util.Log;

import is.leap.android.creator.data.CreatorSettings;

import kotlin.jvm.internal.Intrinsics;

public final class Logger {

    /**
     * Eagerly created singleton. The private constructor keeps it the only instance.
     */
    public static final Logger instance = new Logger();

    private Logger() {
    }

    public final void printLog(final String tag, final String str) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(str, "message");
        if (CreatorSettings.isReady()) return;
        Log.d(tag, str);
    }

    public static final void logApi(final String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.instance.printLog("Leap:Creator:Api:", message);
    }

    public static final void logConfig(final String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.instance.printLog("Leap:Creator:Config:", message);
    }

    public static final void logInit(final String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.instance.printLog("Leap:Creator:Init:", message);
    }

    public static final void logQrSecret(final String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.instance.printLog("Leap:Creator:QrSecret:", message);
    }

    public static final void logQrScanner(final String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.instance.printLog("Leap:Creator:QrScanner:", message);
    }

    public static final void logBeacon(final String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.instance.printLog("Leap:Creator:Beacon:", message);
    }

    public static final void logBroadcast(final String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.instance.printLog("Leap:Creator:Broadcast:", message);
    }

    public static final void logCapture(final String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Logger.instance.printLog("Leap:Creator:Capture:", message);
    }
}
