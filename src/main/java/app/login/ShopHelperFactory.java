package app.login;

import android.content.Context;

import dagger.internal.Factory;
import model.AnalyticsTracker;
import util.EncryptedPrefs;
import util.UserSession;

public final class ShopHelperFactory implements Factory<ShopHelper> {
  private final z9.a_2<UserSession> appSettingsProvider;

  private final z9.a_2<Context> contextProvider;

  private final z9.a_2<EncryptedPrefs> encryptedPrefsProvider;

  private final z9.a_2<AnalyticsTracker> trackerProvider;

  public ShopHelperFactory(
      z9.a_2<UserSession> appSettingsProvider,
      z9.a_2<Context> contextProvider,
      z9.a_2<EncryptedPrefs> encryptedPrefsProvider,
      z9.a_2<AnalyticsTracker> trackerProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.contextProvider = contextProvider;
    this.encryptedPrefsProvider = encryptedPrefsProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public ShopHelper get() {
    ShopHelper instance = newHelper(appSettingsProvider.get(), contextProvider.get(), encryptedPrefsProvider.get());
    ShopHelperInjector.setHelper(instance, trackerProvider.get());
    return instance;
  }

  public static ShopHelperFactory create(
      z9.a_2<UserSession> appSettingsProvider, z9.a_2<Context> contextProvider,
      z9.a_2<EncryptedPrefs> encryptedPrefsProvider, z9.a_2<AnalyticsTracker> trackerProvider) {
    return new ShopHelperFactory(appSettingsProvider, contextProvider, encryptedPrefsProvider, trackerProvider);
  }

  public static ShopHelper newHelper(UserSession appSettings, Context context,
      EncryptedPrefs encryptedPrefs) {
    return new ShopHelper(appSettings, context, encryptedPrefs);
  }
}
