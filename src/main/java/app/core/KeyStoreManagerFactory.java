/*
 * Dagger factory that builds a Crypto from a Context provider and an ErrorHandler provider. Each
 * get pulls fresh values from both providers and returns a new Crypto, and newInstance builds one
 * directly from given values.
 */
package app.core;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class KeyStoreManagerFactory implements Factory<Crypto> {
    private final Provider<Context> contextProvider;
    private final Provider<ErrorHandler> loggerProvider;

    public KeyStoreManagerFactory(Provider<Context> contextProvider, Provider<ErrorHandler> loggerProvider) {
        this.contextProvider = contextProvider;
        this.loggerProvider = loggerProvider;
    }

    public static KeyStoreManagerFactory create(Provider<Context> contextProvider, Provider<ErrorHandler> loggerProvider) {
        return new KeyStoreManagerFactory(contextProvider, loggerProvider);
    }

    public static Crypto newInstance(Context context, ErrorHandler errorHandler) {
        return new Crypto(context, errorHandler);
    }

    @Override
    public Crypto get() {
        return newInstance(contextProvider.get(), loggerProvider.get());
    }
}
