/*
 * Builds AuthManager instances for Dagger. get() takes one value from each of the five providers,
 * in the order session, context, crypto, prefs, error handler, and passes them to newInstance,
 * which calls the AuthManager constructor with the same order. create() only wraps the providers.
 * Every get() builds a new AuthManager, though the dependencies it receives are whatever the
 * providers return.
 */
package app.login;

import android.content.Context;

import app.core.Crypto;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.UserSession;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AlternateLoginPresenterFactory implements Factory<AuthManager> {
    /**
     * Providers are stored unresolved; each is asked for a value only when get() runs.
     */
    private final Provider<UserSession> sessionProvider;

    private final Provider<Context> contextProvider;

    private final Provider<Crypto> tokenManagerProvider;

    private final Provider<EncryptedPrefs> preferencesProvider;

    private final Provider<ErrorHandler> reporterProvider;

    public AlternateLoginPresenterFactory(Provider<UserSession> sessionProvider, Provider<Context> contextProvider, Provider<Crypto> tokenManagerProvider, Provider<EncryptedPrefs> preferencesProvider, Provider<ErrorHandler> reporterProvider) {
        this.sessionProvider = sessionProvider;
        this.contextProvider = contextProvider;
        this.tokenManagerProvider = tokenManagerProvider;
        this.preferencesProvider = preferencesProvider;
        this.reporterProvider = reporterProvider;
    }

    @Override
    public AuthManager get() {
        return newInstance(sessionProvider.get(), contextProvider.get(), tokenManagerProvider.get(), preferencesProvider.get(), reporterProvider.get());
    }

    public static AlternateLoginPresenterFactory create(Provider<UserSession> sessionProvider, Provider<Context> contextProvider, Provider<Crypto> tokenManagerProvider, Provider<EncryptedPrefs> preferencesProvider, Provider<ErrorHandler> reporterProvider) {
        return new AlternateLoginPresenterFactory(sessionProvider, contextProvider, tokenManagerProvider, preferencesProvider, reporterProvider);
    }

    /**
     * Static, so code that already holds the five values can build an AuthManager without a
     * factory instance.
     */
    public static AuthManager newInstance(UserSession session, Context context, Crypto tokenManager, EncryptedPrefs preferences, ErrorHandler reporter) {
        return new AuthManager(session, context, tokenManager, preferences, reporter);
    }
}
