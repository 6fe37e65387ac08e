/*
 * Dagger factory that builds a UserSession from a PrefsBuilder provider, creating a new session
 * object on every get. newInstance builds one from a PrefsBuilder already in hand.
 */
package app.core;

import data.PrefsBuilder;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class UserPrefsFactory implements Factory<UserSession> {
    private final Provider<PrefsBuilder> provider;

    public UserPrefsFactory(Provider<PrefsBuilder> provider) {
        this.provider = provider;
    }

    public static UserPrefsFactory create(Provider<PrefsBuilder> provider) {
        return new UserPrefsFactory(provider);
    }

    public static UserSession newInstance(PrefsBuilder builder) {
        return new UserSession(builder);
    }

    @Override
    public UserSession get() {
        return newInstance(provider.get());
    }
}
