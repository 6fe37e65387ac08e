/*
 * Writes debug lines under the UI layer's tag, checking the core's cached console-logging switch
 * on every call.
 */
package is.leap.android.aui;

import android.util.Log;

import is.leap.android.core.data.LeapCoreCache;

/**
 * Console logging for the UI layer, silent whenever the core's console logging is off.
 */
public class Logger {

    public static void d(String message) {
        if (LeapCoreCache.shouldNotLogToConsole()) return;
        Log.d("Leap:AUI:", message);
    }
}
