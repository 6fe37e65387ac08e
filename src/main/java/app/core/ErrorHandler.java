/*
 * Thin wrapper over android.util.Log that writes debug and error lines under one fixed tag.
 */
package app.core;

import android.util.Log;

public class ErrorHandler {
    private String tag = "ETRADELOG";
    public void debug(String message) {
        Log.d(tag, message);
    }
    public void logError(Exception e) {
        // Falls back to toString when the exception has no message.
        Log.e(tag, e.getMessage() != null ? e.getMessage() : e.toString());
    }
    public void error(String message) {
        Log.e(tag, message);
    }
}
