/*
 * Dagger factory for StatusChecker. get() resolves the session, context and error handler
 * providers and hands the three values to the constructor in that order. create builds the factory
 * from providers, and newInstance builds a checker from ready values without going through them.
 */
package app.login;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;
import app.core.ErrorHandler;
import app.core.UserSession;

public final class StatusCheckerFactory implements Factory<StatusChecker> {

    private final Provider<UserSession> sessionProvider;

    private final Provider<Context> contextProvider;

    private final Provider<ErrorHandler> errorHandlerProvider;

    public StatusCheckerFactory(
            Provider<UserSession> sessionProvider,
            Provider<Context> contextProvider,
            Provider<ErrorHandler> errorHandlerProvider) {
        this.sessionProvider = sessionProvider;
        this.contextProvider = contextProvider;
        this.errorHandlerProvider = errorHandlerProvider;
    }

    public static StatusCheckerFactory create(
            Provider<UserSession> sessionProvider,
            Provider<Context> contextProvider,
            Provider<ErrorHandler> errorHandlerProvider) {
        return new StatusCheckerFactory(sessionProvider, contextProvider, errorHandlerProvider);
    }

    public static StatusChecker newInstance(
            UserSession session, Context context, ErrorHandler errorLogger) {
        return new StatusChecker(session, context, errorLogger);
    }

    @Override
    public StatusChecker get() {
        // Every call asks each provider again, so whether the same objects come back depends on
        // how those providers are scoped.
        return newInstance(
                sessionProvider.get(), contextProvider.get(), errorHandlerProvider.get());
    }
}
