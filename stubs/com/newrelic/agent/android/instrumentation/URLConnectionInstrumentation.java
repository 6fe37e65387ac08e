/*
 * Stand-in for the New Relic Android agent, which no registry here serves: the connection is
 * handed back as it is.
 */
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class URLConnectionInstrumentation {
    private URLConnectionInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
