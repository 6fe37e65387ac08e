/*
 * Builds a SettingsPresenter for Dagger: get asks the UserSession, Context and EncryptedPrefs
 * providers afresh, constructs the presenter from them, then sets its analytics field from the
 * AnalyticsTracker provider through ShopHelperInjector. Every get returns a new instance. create
 * wraps four providers in a factory, and newHelper builds a presenter directly without setting
 * analytics.
 */
package app.login;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;
import model.AnalyticsTracker;
import app.core.EncryptedPrefs;
import app.core.UserSession;

public final class ShopHelperFactory implements Factory<SettingsPresenter> {
  private final Provider<UserSession> appSettingsProvider;

  private final Provider<Context> contextProvider;

  private final Provider<EncryptedPrefs> encryptedPrefsProvider;

  /**
   * Supplies only the analytics field; the constructor never sees it.
   */
  private final Provider<AnalyticsTracker> trackerProvider;

  public ShopHelperFactory(
      Provider<UserSession> appSettingsProvider,
      Provider<Context> contextProvider,
      Provider<EncryptedPrefs> encryptedPrefsProvider,
      Provider<AnalyticsTracker> trackerProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.contextProvider = contextProvider;
    this.encryptedPrefsProvider = encryptedPrefsProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public SettingsPresenter get() {
    SettingsPresenter instance = newHelper(appSettingsProvider.get(), contextProvider.get(), encryptedPrefsProvider.get());
    // The tracker is set after construction, so the presenter's constructor runs without it.
    ShopHelperInjector.setHelper(instance, trackerProvider.get());
    return instance;
  }

  public static ShopHelperFactory create(
      Provider<UserSession> appSettingsProvider, Provider<Context> contextProvider,
      Provider<EncryptedPrefs> encryptedPrefsProvider, Provider<AnalyticsTracker> trackerProvider) {
    return new ShopHelperFactory(appSettingsProvider, contextProvider, encryptedPrefsProvider, trackerProvider);
  }

  public static SettingsPresenter newHelper(UserSession appSettings, Context context,
      EncryptedPrefs encryptedPrefs) {
    return new SettingsPresenter(appSettings, context, encryptedPrefs);
  }
}
