package is.leap.android.creator.f;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import is.leap.android.creator.model.data.ApiState;
import is.leap.android.creator.model.data.ValidationEndPoint;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <p>
 *   API Manager to send api requests in the background thread
 * </p>
 */
@Instrumented
public final class ApiManager {
  private final OkHttpClient client = new OkHttpClient();
  private final Handler handler;

  public interface ApiCallback {
    /**
     * <p>Callback to receive the api validation results</p>
     * @param position api list position which is set from the api call
     * @param result validation result
     * @param apiState {@link ApiState.Success} if success and {@link ApiState.Error} if there is
     * any error
     */
    void onResult(int position, String result, ApiState apiState);

    /**
     * <p>Callback will be called when all the network calls are completed</p>
     */
    void onComplete();
  }

  public ApiManager() {
    final HandlerThread handlerThread = new HandlerThread("ApiManagerThread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  /**
   * <p>Sends the network calls in the background thread</p>
   * @param networkApiList the list of URLs to be validated
   * @param apiCallback callback interface to deliver the result in a callback
   */
  public final void sendRequests(List<ValidationEndPoint> networkApiList,
      ApiCallback apiCallback) {
    handler.post(() -> {
      // The latch counts every entry, including those with no URL.
      CountDownLatch countDownLatch = new CountDownLatch(networkApiList.size());
      int length = networkApiList.size() - 1;
      int i = 0;
      if (0 <= length) {
        while (true) {
          int i2 = i + 1;
          String url = ((ValidationEndPoint) networkApiList.get(i)).getUrl();
          Request request;
          // An endpoint with a null URL gets no request; its latch count is released directly
          // so the await below can still return.
          if (url == null) {
            request = null;
          } else {
            Request.Builder builder = new Request.Builder().url(url);
            if (!(builder instanceof Request.Builder)) {
              request = builder.build();
            } else {
              request = OkHttp3Instrumentation.build(builder);
            }
          }
          if (request != null) {
            Call call = !(this.client instanceof OkHttpClient) ? this.client.newCall(request)
                : OkHttp3Instrumentation.newCall(this.client, request);
            // The index is captured per iteration so each callback reports the position it was
            // started for.
            final int currentIndex = i;
            // Calls are enqueued and run concurrently, so onResult can arrive in any order and on
            // OkHttp's threads.
            FirebasePerfOkHttpClient.enqueue(call,
                new Callback() {
                  @Override
                  public void onFailure(Call call, IOException iOException) {
                    int i = currentIndex;
                    String iOException2 = iOException.toString();
                    ApiState.Error instance = ApiState.Error.instance;
                    apiCallback.onResult(i, iOException2, instance);
                    countDownLatch.countDown();
                  }

                  @Override
                  public void onResponse(Call call, Response response) {
                    try {
                      // Only the status code and message are read; the response body is never
                      // consumed.
                      String describeResponse = ApiManager.this.buildErrorMessage(response);
                      if (response.isSuccessful()) {
                        int i = currentIndex;
                        ApiState.Success instance = ApiState.Success.instance;
                        apiCallback.onResult(i, describeResponse, instance);
                      } else {
                        int i2 = currentIndex;
                        ApiState.Error instance2 = ApiState.Error.instance;
                        apiCallback.onResult(i2, describeResponse, instance2);
                      }
                    } catch (Exception e) {
                      int i3 = currentIndex;
                      String exc = e.toString();
                      ApiState.Error kotlinErrorObject = ApiState.Error.instance;
                      apiCallback.onResult(i3, exc, kotlinErrorObject);
                    } finally {
                      // Counting down in finally keeps the latch moving even if onResult throws.
                      countDownLatch.countDown();
                    }
                  }
                });
          } else {
            countDownLatch.countDown();
          }
          if (i2 > length) {
            break;
          }
          i = i2;
        }
      }
      try {
        // This blocks the manager's thread until every enqueued call has finished, so a later
        // sendRequests waits behind it.
        countDownLatch.await();
        apiCallback.onComplete();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    });
  }

  /**
   * <p>This method will return the status of the api with error code and message</p>
   * @param response api response it gets here
   * @return the status of the api with error code and error message if there is any
   */
  private String buildErrorMessage(Response response) {
    int code = response.code();
    CharSequence description = response.message();
    // For example, code 404 with message Not Found gives "code=404, message=Not Found", and an
    // empty message gives "code=404".
    return description == null || description.length() == 0 ?
        "code=" + code : "code=" + code + ", message=" + description;
  }
}
