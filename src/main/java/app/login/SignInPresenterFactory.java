/*
 * Builds SignInPresenter instances for Dagger: get() resolves the session and
 * encrypted-preferences providers and passes them through newInstance to the two-argument
 * constructor, so each call returns a new presenter with no view attached.
 */
package app.login;

import app.core.EncryptedPrefs;
import app.core.UserSession;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class SignInPresenterFactory implements Factory<SignInPresenter> {
    private final Provider<UserSession> sessionProvider;

    private final Provider<EncryptedPrefs> preferencesProvider;

    public SignInPresenterFactory(Provider<UserSession> sessionProvider, Provider<EncryptedPrefs> preferencesProvider) {
        this.sessionProvider = sessionProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public SignInPresenter get() {
        return newInstance(sessionProvider.get(), preferencesProvider.get());
    }

    /**
     * Stores the providers only; nothing is resolved until get() runs.
     */
    public static SignInPresenterFactory create(Provider<UserSession> sessionProvider, Provider<EncryptedPrefs> preferencesProvider) {
        return new SignInPresenterFactory(sessionProvider, preferencesProvider);
    }

    public static SignInPresenter newInstance(UserSession session, EncryptedPrefs preferences) {
        return new SignInPresenter(session, preferences);
    }
}
