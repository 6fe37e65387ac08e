/*
 * Builds FingerprintAuthenticator objects for Dagger. get() first constructs the object from the
 * session provider, then sets its fingerprint helper through AuthenticatorInjector, and returns it
 * only after both steps are done. create and newInstance are static shortcuts for building the
 * factory or a bare object.
 */
package app.login;

import dagger.internal.Factory;
import fingerprint.FingerprintHelper;
import javax.inject.Provider;
import app.core.UserSession;

public final class AuthenticatorFactory implements Factory<FingerprintAuthenticator> {

    private final Provider<UserSession> sessionProvider;
    private final Provider<FingerprintHelper> fingerprintHelperProvider;

    public AuthenticatorFactory(
            Provider<UserSession> sessionProvider, Provider<FingerprintHelper> fingerprintHelperProvider) {
        this.sessionProvider = sessionProvider;
        this.fingerprintHelperProvider = fingerprintHelperProvider;
    }

    public static AuthenticatorFactory create(
            Provider<UserSession> sessionProvider, Provider<FingerprintHelper> fingerprintHelperProvider) {
        return new AuthenticatorFactory(sessionProvider, fingerprintHelperProvider);
    }

    public static FingerprintAuthenticator newInstance(UserSession session) {
        return new FingerprintAuthenticator(session);
    }

    @Override
    public FingerprintAuthenticator get() {
        // The constructor takes only the session, so the helper has to be injected right after
        // construction.
        FingerprintAuthenticator instance = newInstance(sessionProvider.get());
        // Without this step fingerprintHelper stays null, and startAuthentication would throw a
        // NullPointerException when it asks for the fingerprint manager.
        AuthenticatorInjector.injectHelper(instance, fingerprintHelperProvider.get());
        return instance;
    }
}
