/*
 * Builds an EtradeController for Dagger: get asks the UserSession, Context and EncryptedPrefs
 * providers afresh, passes them to the controller's constructor, then sets its errorLogger from
 * the ErrorHandler provider through SessionHelperInjector. Every get returns a new instance.
 * create wraps four providers in a factory, and newSessionHelper builds a controller without
 * providers and without setting errorLogger.
 */
package app.login;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.UserSession;

public final class SessionHelperFactory implements Factory<EtradeController> {
  private final Provider<UserSession> appSettingsProvider;

  private final Provider<Context> contextProvider;

  private final Provider<EncryptedPrefs> encryptedPrefsProvider;

  /**
   * Supplies the ErrorHandler that goes to errorLogger rather than to the constructor.
   */
  private final Provider<ErrorHandler> preferenceStoreProvider;

  public SessionHelperFactory(
      Provider<UserSession> appSettingsProvider,
      Provider<Context> contextProvider,
      Provider<EncryptedPrefs> encryptedPrefsProvider,
      Provider<ErrorHandler> preferenceStoreProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.contextProvider = contextProvider;
    this.encryptedPrefsProvider = encryptedPrefsProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  @Override
  public EtradeController get() {
    EtradeController instance = newSessionHelper(appSettingsProvider.get(), contextProvider.get(), encryptedPrefsProvider.get());
    // Field injection follows construction, so errorLogger is not yet set while the constructor
    // runs.
    SessionHelperInjector.setPresenter(instance, preferenceStoreProvider.get());
    return instance;
  }

  public static SessionHelperFactory create(
      Provider<UserSession> appSettingsProvider, Provider<Context> contextProvider,
      Provider<EncryptedPrefs> encryptedPrefsProvider,
      Provider<ErrorHandler> preferenceStoreProvider) {
    return new SessionHelperFactory(appSettingsProvider, contextProvider, encryptedPrefsProvider, preferenceStoreProvider);
  }

  public static EtradeController newSessionHelper(UserSession appSettings, Context context,
      EncryptedPrefs encryptedPrefs) {
    return new EtradeController(appSettings, context, encryptedPrefs);
  }
}
