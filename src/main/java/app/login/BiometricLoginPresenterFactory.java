/*
 * Builds BiometricLoginPresenter instances for Dagger in two steps. newInstance runs the
 * four-argument constructor, whose init() already tries to create the key pair, and only then does
 * get() hand the reporter to LoginPresenterInjector. The reporter is therefore absent while the
 * constructor runs, which is why init() checks it for null. Each get() returns a new presenter.
 */
package app.login;

import android.content.Context;

import app.core.Crypto;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.UserSession;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class BiometricLoginPresenterFactory implements Factory<BiometricLoginPresenter> {
    private final Provider<UserSession> sessionProvider;

    private final Provider<Context> contextProvider;

    private final Provider<Crypto> tokenManagerProvider;

    private final Provider<EncryptedPrefs> preferencesProvider;

    private final Provider<ErrorHandler> reporterProvider;

    public BiometricLoginPresenterFactory(Provider<UserSession> sessionProvider, Provider<Context> contextProvider, Provider<Crypto> tokenManagerProvider, Provider<EncryptedPrefs> preferencesProvider, Provider<ErrorHandler> reporterProvider) {
        this.sessionProvider = sessionProvider;
        this.contextProvider = contextProvider;
        this.tokenManagerProvider = tokenManagerProvider;
        this.preferencesProvider = preferencesProvider;
        this.reporterProvider = reporterProvider;
    }

    @Override
    public BiometricLoginPresenter get() {
        // The reporter is not a constructor argument, so it can only be set on the finished
        // instance.
        BiometricLoginPresenter instance = newInstance(sessionProvider.get(), contextProvider.get(), tokenManagerProvider.get(), preferencesProvider.get());
        LoginPresenterInjector.injectReporter(instance, reporterProvider.get());
        return instance;
    }

    public static BiometricLoginPresenterFactory create(Provider<UserSession> sessionProvider, Provider<Context> contextProvider, Provider<Crypto> tokenManagerProvider, Provider<EncryptedPrefs> preferencesProvider, Provider<ErrorHandler> reporterProvider) {
        return new BiometricLoginPresenterFactory(sessionProvider, contextProvider, tokenManagerProvider, preferencesProvider, reporterProvider);
    }

    /**
     * newInstance does no reporter injection, so a presenter built directly through it keeps a
     * null reporter unless the caller injects one.
     */
    public static BiometricLoginPresenter newInstance(UserSession session, Context context, Crypto tokenManager, EncryptedPrefs preferences) {
        return new BiometricLoginPresenter(session, context, tokenManager, preferences);
    }
}
