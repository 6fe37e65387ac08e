/*
 * Builds a device setup report from validated endpoints plus app and device metadata, then posts
 * it as JSON through the shared OkHttpManager on a dedicated HandlerThread. The JSON is assembled
 * on the caller's thread, so endpoint state is captured at call time, and only the network request
 * runs on the handler. The outcome reaches the caller as a boolean through onResponse, invoked on
 * the background thread.
 */
package is.leap.android.creator.f;

import kotlin.Unit;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.model.data.Report;
import is.leap.android.creator.model.data.ValidationEndPoint;
import is.leap.android.creator.model.data.ValidationEndpointResult;
import is.leap.android.creator.model.data.WfxSdkMetadata;

import kotlin.jvm.functions.Function1;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

@Instrumented
public final class ReportSender {
  private final OkHttpManager okhttpManager;
  private final Handler handler;

  /**
   * Each instance starts its own HandlerThread, and all reports from that instance run one at a
   * time in posting order.
   */
  public ReportSender(OkHttpManager okhttpManager) {
    this.okhttpManager = okhttpManager;
    HandlerThread handlerThread = new HandlerThread("SendReportApiThread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  public final OkHttpManager getOkhttpManager() {
    return okhttpManager;
  }

  /**
   * <p>Report sender to send validation report in the background thread.</p>
   *
   * @param validationEndPointList list of validated api endpoints
   * @param onResponse callback to receive the response is {@code true} if success and {@code false} if failed to process
   * in the calling class
   */
  public final void sendReports(List<ValidationEndPoint> validationEndPointList,
      Function1<? super Boolean, Unit> onResponse) {
    // Holds one result per endpoint, in list order, with its name, API state text and log; an
    // empty list gives an empty report.
    ArrayList<ValidationEndpointResult> apiReports = new ArrayList<>();
    for (ValidationEndPoint endPoint : validationEndPointList) {
      String endPointName = endPoint.getName();
      String state = endPoint.getApiState().toString();
      String result = endPoint.getApiLog();
      ValidationEndpointResult validationEndpointResult =
          new ValidationEndpointResult(endPointName, state, result);
      apiReports.add(validationEndpointResult);
    }
    String appVersionCode = CreatorSettings.INSTANCE.getVersionCode();
    String appVersionName = CreatorSettings.appVersionName;
    String DEVICE = Build.DEVICE;
    String MANUFACTURER = Build.MANUFACTURER;
    String SDK_INT = String.valueOf(Build.VERSION.SDK_INT);
    String MODEL = Build.MODEL;
    // A null version code becomes null, while a non-numeric one makes Integer.parseInt throw
    // NumberFormatException on the caller's thread before anything is posted.
    WfxSdkMetadata wfxSdkMetadata =
        new WfxSdkMetadata(appVersionCode == null ? null : Integer.parseInt(appVersionCode),
            appVersionName, DEVICE, MANUFACTURER, SDK_INT, "1.11.4", MODEL);
    JSONObject reportJSON =
        new Report(wfxSdkMetadata, apiReports).toJson();

    handler.post(() -> {
      try {
        ApiRequestFactory apiUtils = ApiRequestFactory.INSTANCE;
        RequestBody requestBody =
            apiUtils.createJsonBody(reportJSON);
        String apiKey = CreatorSdk.getUserId();
        Request.Builder builder =
            apiUtils.buildPostRequest(requestBody, "alfred/api/v1/device/setup-reports", apiKey).newBuilder();
        String leapUID = CreatorSettings.INSTANCE.getSessionLabel();
        // A null session label throws NullPointerException inside the posted task, where
        // sneakyThrow rethrows it on the handler thread and onResponse is never called.
        Objects.requireNonNull(leapUID);
        Request.Builder requestBuilder = builder.addHeader("x-leap-id", leapUID);
        Request request;
        if (!(requestBuilder instanceof Request.Builder)) {
          request = requestBuilder.build();
        } else {
          request = OkHttp3Instrumentation.build(requestBuilder);
        }
        // onResponse runs on the sender's background thread; an IOException reports false.
        try (Response response = getOkhttpManager().execute(request)) {
          // isSuccessful is true for status codes 200 to 299, and try-with-resources closes the
          // response afterwards.
          onResponse.invoke(response.isSuccessful());
        } catch (IOException e) {
          onResponse.invoke(false);
        }
      } catch (Throwable undeclared) {
        throw sneakyThrow(undeclared);
      }
    });
  }

  // Rethrows checked exceptions from the background task without wrapping them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T is erased, so the original Throwable is thrown unchanged and the
    // declared RuntimeException is never returned.
    throw (T) thrown;
  }
}
