/*
 * Builds a WebViewDownloader for Dagger by asking the Activity, Context and ErrorHandler providers
 * afresh on each get, so every call returns a new downloader. Nothing is set on it afterwards, so
 * setFragment still has to be called on the result before use. create wraps the providers in a
 * factory, and newDownloader builds a downloader without them.
 */
package app.login;

import android.app.Activity;
import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;
import app.core.ErrorHandler;

public final class WebViewDownloaderFactory implements Factory<WebViewDownloader> {
  private final Provider<Activity> activityProvider;

  private final Provider<Context> contextProvider;

  private final Provider<ErrorHandler> preferenceStoreProvider;

  public WebViewDownloaderFactory(Provider<Activity> activityProvider,
      Provider<Context> contextProvider, Provider<ErrorHandler> preferenceStoreProvider2) {
    this.activityProvider = activityProvider;
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider2;
  }

  @Override
  public WebViewDownloader get() {
    return newDownloader(activityProvider.get(), contextProvider.get(), preferenceStoreProvider.get());
  }

  public static WebViewDownloaderFactory create(
      Provider<Activity> activityProvider, Provider<Context> contextProvider,
      Provider<ErrorHandler> preferenceStoreProvider) {
    return new WebViewDownloaderFactory(activityProvider, contextProvider, preferenceStoreProvider);
  }

  public static WebViewDownloader newDownloader(Activity activity, Context context,
      ErrorHandler preferenceStore) {
    return new WebViewDownloader(activity, context, preferenceStore);
  }
}
