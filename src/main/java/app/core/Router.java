/*
 * Holds an ErrorHandler that is either injected or created by the no-argument constructor. The
 * static setupChannel ignores its arguments.
 */
package app.core;

import android.content.Context;

public class Router {
    private ErrorHandler logger;

    public Router(ErrorHandler logger) {
        this.logger = logger;
    }

    public static void setupChannel(Context context, String channelId, String channelName) {
        // No-op.
    }

    public Router() {
        logger = new ErrorHandler();
    }
}
