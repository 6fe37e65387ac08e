/*
 * Stateless Dagger factory for ErrorHandler. One shared factory instance, created lazily by the
 * holder class, hands out a new ErrorHandler on every get.
 */
package app.core;

import dagger.internal.Factory;

public final class LoggerProvider implements Factory<ErrorHandler> {
    private static final class SingletonHolder {
        private static final LoggerProvider INSTANCE = new LoggerProvider();
    }

    public static LoggerProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static ErrorHandler createLogger() {
        return new ErrorHandler();
    }

    @Override
    public ErrorHandler get() {
        return createLogger();
    }
}
