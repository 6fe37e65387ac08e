package com.zennelio.heishopbrazil;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric, its host here. Each argument is one command
 * ("type <id> <text>", "click <id>", "link <id> <url>", "back", "dump"); with no arguments the commands are read
 * from standard input, one per line.
 */
public final class AppMain {
    private AppMain() {
    }

    public static void main(String[] args) {
        System.setProperty("app.commands", String.join("\n", args));
        Result result = new JUnitCore().run(AppSession.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
