package app.login;

import util.Router;
import v9.c_2;
import z9.a_2;

/**
 * Factory that builds a new ProfileRefresher on every get, pulling a fresh router from the
 * provider each time.
 */
public final class PresenterFactory implements c_2 {
    private final a_2<Router> provider;

    public PresenterFactory(a_2<Router> provider) {
        this.provider = provider;
    }

    public static PresenterFactory of(a_2<Router> provider) {
        return new PresenterFactory(provider);
    }

    /**
     * Static so the same construction can be used without a factory instance.
     */
    public static ProfileRefresher createBinder(Router router) {
        return new ProfileRefresher(router);
    }

    @Override
    public ProfileRefresher get() {
        return createBinder(provider.get());
    }
}
