package app.login;

import android.app.Activity;
import android.content.Context;

import dagger.internal.Factory;
import util.ErrorHandler;

public final class WebViewDownloaderFactory implements Factory<WebViewDownloader> {
  private final z9.a_2<Activity> activityProvider;

  private final z9.a_2<Context> contextProvider;

  private final z9.a_2<ErrorHandler> preferenceStoreProvider;

  public WebViewDownloaderFactory(z9.a_2<Activity> activityProvider,
      z9.a_2<Context> contextProvider, z9.a_2<ErrorHandler> preferenceStoreProvider2) {
    this.activityProvider = activityProvider;
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider2;
  }

  @Override
  public WebViewDownloader get() {
    return newDownloader(activityProvider.get(), contextProvider.get(), preferenceStoreProvider.get());
  }

  public static WebViewDownloaderFactory create(
      z9.a_2<Activity> activityProvider, z9.a_2<Context> contextProvider,
      z9.a_2<ErrorHandler> preferenceStoreProvider) {
    return new WebViewDownloaderFactory(activityProvider, contextProvider, preferenceStoreProvider);
  }

  public static WebViewDownloader newDownloader(Activity activity, Context context,
      ErrorHandler preferenceStore) {
    return new WebViewDownloader(activity, context, preferenceStore);
  }
}
