/*
 * Fetches the creator app config with a blocking request through OkHttpManager and reports the
 * outcome to a callback as a Result. The request carries the API key and leap id as headers. A
 * successful body is parsed into a JSONObject, an HTTP failure becomes an ErrorResult with the
 * status code, and an IOException becomes an ExceptionResult with its message.
 */
package is.leap.android.creator.f;

import kotlin.Unit;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import is.leap.android.creator.model.network.Result;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

@Instrumented
public final class ConfigFetcher {

    private final OkHttpManager okhttpManager;

    public ConfigFetcher(OkHttpManager okhttpManager) {
        this.okhttpManager = okhttpManager;
    }

    private final Response executeConfigRequest(String leapUID, String apiKey) throws IOException {
        Request request = buildConfigRequest(leapUID, apiKey);
        return this.okhttpManager.execute(request);
    }

    /**
     * Runs on the calling thread. A successful response with no body invokes no callback. Any
     * non-IO throwable, such as a JSONException from parsing, escapes to the caller unchecked
     * through sneakyThrow.
     */
    public final void fetchConfig(String leapUID, String apiKey, Function1<? super Result, Unit> callback) {
        try {
            try {
                Response response = executeConfigRequest(leapUID, apiKey);
                // This is the Response's own string form, not its body, and it is what ErrorResult
                // receives.
                String responseBody = response.toString();
                if (response.isSuccessful()) {
                    ResponseBody responseBodyBuilder = response.body();
                    if (responseBodyBuilder != null) {
                        String string = responseBodyBuilder.string();
                        callback.invoke(new Result.SuccessResult(new JSONObject(string)));
                    }
                } else {
                    callback.invoke(new Result.ErrorResult(responseBody, response.code()));
                }
            } catch (IOException e) {
                String message = "fetchConfig(): IOException: " + e.getMessage();
                callback.invoke(new Result.ExceptionResult(message));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * No method is set on the builder, so OkHttp sends a GET.
     */
    private final Request buildConfigRequest(String leapUID, String apiKey) {
        Request.Builder builder = new Request.Builder().url(ApiRequestFactory.INSTANCE.getBaseUrl() + "alfred/api/v1/apps/creator").addHeader("x-auth-id", apiKey).addHeader("x-leap-id", leapUID);
        Request request = !(builder instanceof Request.Builder) ? builder.build() : OkHttp3Instrumentation.build(builder);
        return request;
    }

    // Rethrows any throwable (including checked ones like JSONException) without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
