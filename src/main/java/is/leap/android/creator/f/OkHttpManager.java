/*
 * Runs HTTP requests synchronously on one OkHttpClient that is built lazily on the first execute
 * call. The client has 10-second connect, read and write timeouts and a logging interceptor set to
 * NONE. Each call is created through the New Relic wrapper and executed through the Firebase
 * Performance wrapper.
 */
package is.leap.android.creator.f;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

@Instrumented
public final class OkHttpManager {

  /**
   * LazyKt.lazy defaults to synchronized initialisation, so concurrent first callers share a
   * single client.
   */
  private final Lazy okHttpClientHolder = LazyKt.lazy(new OkHttpClientFactory());

  private OkHttpClient getOkHttpClient() {
    Object value = okHttpClientHolder.getValue();
    return (OkHttpClient) value;
  }

  /**
   * Blocks the calling thread until a response arrives, and network failures surface as
   * IOException. The caller owns the returned Response and must close it.
   */
  public final Response execute(Request request) throws IOException {
    OkHttpClient client = getOkHttpClient();
    return FirebasePerfOkHttpClient.execute(!(client instanceof OkHttpClient) ? client.newCall(request)
        : OkHttp3Instrumentation.newCall(client, request));
  }

  private final class OkHttpClientFactory extends Lambda<OkHttpClient>
      implements Function0<OkHttpClient> {

    OkHttpClientFactory() {
      super(0);
    }

    @Override
    public final OkHttpClient invoke() {
      // The interceptor logs nothing, so headers and request and response bodies stay out of the logs.
      return new OkHttpClient()
          .newBuilder()
          .addInterceptor(createLoggingInterceptor())
          .connectTimeout(10, TimeUnit.SECONDS)
          .readTimeout(10, TimeUnit.SECONDS)
          .writeTimeout(10, TimeUnit.SECONDS)
          .build();
    }
  }

  /**
   * The level is fixed at NONE.
   */
  private HttpLoggingInterceptor createLoggingInterceptor() {
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
        .setLevel(HttpLoggingInterceptor.Level.NONE);
    return logging;
  }
}
