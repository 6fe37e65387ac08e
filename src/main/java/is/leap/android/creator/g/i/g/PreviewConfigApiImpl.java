/*
 * Performs the preview-config HTTP GET synchronously on the calling thread and hands the outcome
 * to a PreviewConfigResponse. fetchPreviewConfig puts the key, app version and preview id into
 * headers, and executeRequest runs the request and calls one of the two callbacks.
 */
package is.leap.android.creator.g.i.g;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import kotlin.Lazy;
import kotlin.LazyKt;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.f.ApiRequestFactory;
import is.leap.android.creator.f.OkHttpManager;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Instrumented
public final class PreviewConfigApiImpl implements PreviewConfigApi {
    private final PreviewConfigResponse responseHandler;
    /**
     * The OkHttpManager is created on first use, which is the first executeRequest call.
     */
    private final Lazy okHttpManagerLazy;

    public PreviewConfigApiImpl(PreviewConfigResponse previewConfigResponse) {
        Intrinsics.checkNotNullParameter(previewConfigResponse, "previewConfigResponse");
        this.responseHandler = previewConfigResponse;
        this.okHttpManagerLazy = LazyKt.lazy(() -> new OkHttpManager());
    }

    private final OkHttpManager getOkHttpManager() {
        return (OkHttpManager) this.okHttpManagerLazy.getValue();
    }

    @Override
    public void fetchPreviewConfig(String apiKey, String appVersionName, String previewId) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intrinsics.checkNotNullParameter(appVersionName, "appVersionName");
        Intrinsics.checkNotNullParameter(previewId, "previewId");
        // Targets the base URL plus "alfred/api/v1/device/preview" with the x-auth-id,
        // x-app-version-name and x-preview-id headers; the GET carries no body.
        Request.Builder builder = new Request.Builder().url(Intrinsics.stringPlus(ApiRequestFactory.INSTANCE.getBaseUrl(), "alfred/api/v1/device/preview")).addHeader("x-auth-id", apiKey).addHeader("x-app-version-name", appVersionName).addHeader("x-preview-id", previewId).get();
        // builder is a Request.Builder, so the request is built through New Relic's
        // OkHttp3Instrumentation.
        executeRequest(!(builder instanceof Request.Builder) ? builder.build() : OkHttp3Instrumentation.build(builder));
    }

    private final void executeRequest(Request request) {
        // A 2xx with no body and an IOException both end with a failure callback.
        try {
            // This is a blocking call; the response code is checked for success before the body is
            // passed on.
            Response response = getOkHttpManager().execute(request);
            ResponseBody body = response.body();
            if (response.isSuccessful()) {
                if (body != null) {
                    PreviewConfigResponse previewConfigResponse = this.responseHandler;
                    // Reading the body can itself throw IOException, which then leads to the -1
                    // failure below.
                    String string = body.string();
                    Intrinsics.checkNotNullExpressionValue(string, "body.string()");
                    previewConfigResponse.onConfigSuccess(string);
                } else {
                    this.responseHandler.onConfigFailure(response.code(), response);
                }
            } else {
                this.responseHandler.onConfigFailure(response.code(), response);
            }
        } catch (IOException e) {
            String stringPlus = Intrinsics.stringPlus("PreviewConfig: executeApiRequest(): IOException: ", e.getMessage());
            Logger.logConfig(stringPlus);
            CreatorSdk.getInstance().sendErrorMessage(stringPlus);
            // -1 with a null response marks a transport failure, distinct from any HTTP status.
            this.responseHandler.onConfigFailure(-1, null);
        }
    }
}
