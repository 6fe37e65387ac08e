/*
 * Dagger factory that builds an EncryptedPrefs around an ErrorHandler from its provider, creating
 * a new instance on every get. newInstance does the same from an ErrorHandler already in hand.
 */
package app.core;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class CryptoHelperFactory implements Factory<EncryptedPrefs> {
    private final Provider<ErrorHandler> provider;

    public CryptoHelperFactory(Provider<ErrorHandler> provider) {
        this.provider = provider;
    }

    public static CryptoHelperFactory create(Provider<ErrorHandler> provider) {
        return new CryptoHelperFactory(provider);
    }

    public static EncryptedPrefs newInstance(ErrorHandler errorHandler) {
        return new EncryptedPrefs(errorHandler);
    }

    @Override
    public EncryptedPrefs get() {
        return newInstance(provider.get());
    }
}
