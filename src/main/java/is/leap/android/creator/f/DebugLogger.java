/*
 * Passes a message to Logger.logApi only while CreatorSettings.isReady() is false; once settings
 * are ready, messages are dropped.
 */
package is.leap.android.creator.f;

import is.leap.android.creator.Logger;
import is.leap.android.creator.data.CreatorSettings;

import okhttp3.logging.HttpLoggingInterceptor;

public final class DebugLogger {

  static {
    // Touches HttpLoggingInterceptor.Logger so that it is initialised early.
    HttpLoggingInterceptor.Logger logger = HttpLoggingInterceptor.Logger.DEFAULT;
  }

  public static void log(String message) {
    if (!CreatorSettings.isReady()) {
      Logger.logApi(message);
    }
  }
}
