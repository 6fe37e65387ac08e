package is.leap.android.creator.f;

import is.leap.android.creator.Logger;
import is.leap.android.creator.data.LeapCreatorCache;

public final class DebugLogger {

  static {
    // Touches HttpLoggingInterceptor.b_2 so that it is initialised early.
    HttpLoggingInterceptor.b_2 logger = HttpLoggingInterceptor.b_2.a;
  }

  public static void log(String message) {
    // Messages are logged only while the cache is not ready.
    if (!LeapCreatorCache.isReady()) {
      Logger.logApi(message);
    }
  }
}
