/*
 * Sends the SDK's debug, error and warning messages to Android's Log, with a fixed tag prefix for
 * each area so filtering by tag isolates one subsystem. Every public method goes through one of
 * two helpers, and both drop the message entirely when the core cache says console logging is off.
 */
package is.leap.android.core;

import android.util.Log;

import is.leap.android.core.data.LeapCoreCache;

public class LeapLogger {

    /* --------------------------------------- Debug logging ------------------------------------------------------- */

    public static void core(String message) {
        logDebug("Leap:Core:", message);
    }

    public static void init(String message) {
        logDebug("Leap:Core:Init:", message);
    }

    public static void analytics(String message) {
        logDebug("Leap:Core:Analytics:", message);
    }

    public static void http(String message) {
        logDebug("Leap:Core:Http:", message);
    }

    public static void leapContext(String message) {
        logDebug("Leap:Core:LeapContext:", message);
    }

    public static void contextManager(String message) {
        logDebug("Leap:Core:ContextManager:", message);
    }

    public static void viewFinder(String message) {
        logDebug("Leap:Core:ViewFinder:", message);
    }

    public static void config(String message) {
        logDebug("Leap:Core:Config:", message);
    }

    /* --------------------------------------- Error logging ------------------------------------------------------- */

    public static void coreError(String message, Exception e) {
        logError("Leap:Core:", message, e);
    }

    public static void configError(String message, Exception e) {
        logError("Leap:Core:Config:", message, e);
    }


    /* --------------------------------------- Warning logging ------------------------------------------------------- */

    public static void coreWarning(String message) {
        // Warnings go through the error path with a null exception, so they appear at error level
        // with no stack trace.
        logError("Leap:Core:", message, null);
    }

    public static void configWarning(String message) {
        logError("Leap:Core:Config:", message, null);
    }

    /* --------------------------------------- helper ------------------------------------------------------- */

    private static void logDebug(String tag, String message) {
        // The flag is read on every call, so changing it affects the very next message.
        if (LeapCoreCache.shouldNotLogToConsole()) return;
        Log.d(tag, message);
    }

    private static void logError(String tag, String message, Exception e) {
        if (LeapCoreCache.shouldNotLogToConsole()) return;
        // The stack trace is printed to standard error on its own, before the tagged message is
        // written.
        if (e != null) e.printStackTrace();
        Log.e(tag, message);
    }
}
