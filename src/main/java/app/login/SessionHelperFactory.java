package app.login;

import android.content.Context;

import dagger.internal.Factory;
import util.EncryptedPrefs;
import util.ErrorHandler;
import util.UserSession;

public final class SessionHelperFactory implements Factory<SessionHelper> {
  private final z9.a_2<UserSession> appSettingsProvider;

  private final z9.a_2<Context> contextProvider;

  private final z9.a_2<EncryptedPrefs> encryptedPrefsProvider;

  private final z9.a_2<ErrorHandler> preferenceStoreProvider;

  public SessionHelperFactory(
      z9.a_2<UserSession> appSettingsProvider,
      z9.a_2<Context> contextProvider,
      z9.a_2<EncryptedPrefs> encryptedPrefsProvider,
      z9.a_2<ErrorHandler> preferenceStoreProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.contextProvider = contextProvider;
    this.encryptedPrefsProvider = encryptedPrefsProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  @Override
  public SessionHelper get() {
    SessionHelper instance = newSessionHelper(appSettingsProvider.get(), contextProvider.get(), encryptedPrefsProvider.get());
    SessionHelperInjector.setPresenter(instance, preferenceStoreProvider.get());
    return instance;
  }

  public static SessionHelperFactory create(
      z9.a_2<UserSession> appSettingsProvider, z9.a_2<Context> contextProvider,
      z9.a_2<EncryptedPrefs> encryptedPrefsProvider,
      z9.a_2<ErrorHandler> preferenceStoreProvider) {
    return new SessionHelperFactory(appSettingsProvider, contextProvider, encryptedPrefsProvider, preferenceStoreProvider);
  }

  public static SessionHelper newSessionHelper(UserSession appSettings, Context context,
      EncryptedPrefs encryptedPrefs) {
    return new SessionHelper(appSettings, context, encryptedPrefs);
  }
}
