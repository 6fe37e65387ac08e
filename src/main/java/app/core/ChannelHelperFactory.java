/*
 * Dagger factory that builds a Router around an ErrorHandler from its provider. get creates a new
 * Router on each call, and the static newInstance builds one from an ErrorHandler already in hand.
 */
package app.core;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ChannelHelperFactory implements Factory<Router> {
    private final Provider<ErrorHandler> provider;

    public ChannelHelperFactory(Provider<ErrorHandler> provider) {
        this.provider = provider;
    }

    public static ChannelHelperFactory create(Provider<ErrorHandler> provider) {
        return new ChannelHelperFactory(provider);
    }

    public static Router newInstance(ErrorHandler errorHandler) {
        return new Router(errorHandler);
    }

    @Override
    public Router get() {
        return newInstance(provider.get());
    }
}
