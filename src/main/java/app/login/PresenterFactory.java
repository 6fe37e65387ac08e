/*
 * Dagger factory whose get() pulls a Router from the provider each time and passes it to
 * createBinder, so every call yields a new ProfileRefresher.
 */
package app.login;

import app.core.Router;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class PresenterFactory implements Factory<ProfileRefresher> {
    private final Provider<Router> provider;

    public PresenterFactory(Provider<Router> provider) {
        this.provider = provider;
    }

    public static PresenterFactory of(Provider<Router> provider) {
        return new PresenterFactory(provider);
    }

    public static ProfileRefresher createBinder(Router router) {
        return new ProfileRefresher(router);
    }

    @Override
    public ProfileRefresher get() {
        return createBinder(provider.get());
    }
}
