package is.leap.android.creator.f;

import android.os.Handler;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.util.Objects;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.h.AndroidUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * <p>
 *   WFX error api manager to initiate {@link ExceptionReporter} to send error details to the
 *   server
 * </p>
 */
@Instrumented
public final class ExceptionReporter {
  private final Handler handler;
  private final OkHttpManager okhttpManager;

  static {
    // Runs once when the class is loaded; the instance is not kept.
    new Companion(null);
  }

  /**
   * @param okhttpManager WFX SDK Http client provider
   */
  public ExceptionReporter(OkHttpManager okhttpManager) {
    // Each reporter owns its own background thread, so calls are sent one at a time in posting
    // order.
    this.handler = AndroidUtils.createHandler(AndroidUtils.startHandlerThread("wfx_error_bg_thread"));
    this.okhttpManager = okhttpManager;
  }

  /**
   * <p>
   *   Initiate background thread to save the error logs in the server.
   * </p>
   *
   * @param jsonObject the exception details to send
   */
  public final void reportException(final JSONObject jsonObject) {
    // Returns at once; sending and any failure happen on the background thread.
    handler.post(() -> postException(jsonObject));
  }

  private void postException(JSONObject jsonObject) {
    ApiRequestFactory apiUtils = ApiRequestFactory.INSTANCE;
    Request.Builder builder = new Request.Builder()
        .post(apiUtils.createJsonBody(jsonObject))
        .url(apiUtils.getBaseUrl() + "odin/api/v1/exception")
        .addHeader("x-jiny-client-id", CreatorSdk.getUserId());
    String leapUID = CreatorSettings.INSTANCE.getSessionLabel();
    // A null leap id throws here on the background thread, and the exception is not reported.
    Objects.requireNonNull(leapUID);
    Request.Builder requestBuilder = builder.addHeader("x-leap-id", leapUID);
    Request request;
    if (!(requestBuilder instanceof Request.Builder)) {
      request = requestBuilder.build();
    } else {
      request = OkHttp3Instrumentation.build(requestBuilder);
    }

    try (Response response = okhttpManager.execute(request)) {
      // The response is ignored, so error statuses go unnoticed; only an IOException is logged.
    } catch (IOException e) {
      Logger.logInit(
          "WfxErrorApi: IOException: " + e.getMessage());
    }
  }

  /**
   * <p>ExceptionReporter companion object</p>
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }
}
