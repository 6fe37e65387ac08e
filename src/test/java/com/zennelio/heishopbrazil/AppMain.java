/*
 * Command-line entry point: it passes the arguments to AppSession as one newline-joined property,
 * runs it with JUnit, prints any failure traces and exits with the result.
 */
package com.zennelio.heishopbrazil;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric, its host here. Each argument is one command; with no arguments
 * the commands are read from standard input, one per line. Commands (README, "Start"):
 * type <id> <text>, click <id>, link <id> <url>, download <id> <url>,
 * page <id or url part> [<function>] <json>, swipe <id>, finger [other], allow, deny, wait <ms>,
 * offline, online, launch, open <url>, creator <id>, icon [drop], camera <file>, store <version>,
 * back, dump.
 */
public final class AppMain {
    private AppMain() {
    }

    public static void main(String[] args) {
        // With no arguments this sets an empty string, which AppSession takes as the signal to
        // read standard input.
        System.setProperty("app.commands", String.join("\n", args));
        Result result = new JUnitCore().run(AppSession.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit status 0 only when the run threw nothing; otherwise 1, after the traces above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
