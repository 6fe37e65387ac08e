/*
 * Dagger factory for CallSupport. Each get() asks both providers again for a session and a context
 * and passes them to the constructor in that order. create builds the factory from providers, and
 * newInstance builds a CallSupport directly from values the caller already has.
 */
package app.login;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;
import app.core.UserSession;

public final class CallSupportFactory implements Factory<CallSupport> {

    private final Provider<UserSession> sessionProvider;

    private final Provider<Context> contextProvider;

    public CallSupportFactory(
            Provider<UserSession> sessionProvider, Provider<Context> contextProvider) {
        this.sessionProvider = sessionProvider;
        this.contextProvider = contextProvider;
    }

    public static CallSupportFactory create(
            Provider<UserSession> sessionProvider, Provider<Context> contextProvider) {
        return new CallSupportFactory(sessionProvider, contextProvider);
    }

    /**
     * Skips the providers, for callers that already hold both values.
     */
    public static CallSupport newInstance(UserSession session, Context context) {
        return new CallSupport(session, context);
    }

    @Override
    public CallSupport get() {
        return newInstance(sessionProvider.get(), contextProvider.get());
    }
}
