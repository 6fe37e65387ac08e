/*
 * Sends the QR secret as a JSON POST and reports the result to a QrSecretAuthResponse.
 * authenticateQrSecret builds a body holding a qrSecret field and adds the x-auth-id header when
 * an API key is given. It then passes the request to executeRequest, which runs it synchronously
 * on the calling thread through the injected OkHttpManager. executeRequest calls onAuthSuccess
 * with the body, or onAuthFailure with a status code or -1.
 */
package is.leap.android.creator.g.i.g;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.f.ApiRequestFactory;
import is.leap.android.creator.f.OkHttpManager;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public final class QrSecretAuthApiImpl implements QrSecretAuthApi {
    private final QrSecretAuthResponse authResponse;
    /**
     * Supplied by the caller, unlike the preview API, which creates its own lazily.
     */
    private final OkHttpManager okhttpManager;

    public QrSecretAuthApiImpl(QrSecretAuthResponse qrSecretAuthResponse, OkHttpManager okHttpManager) {
        Intrinsics.checkNotNullParameter(qrSecretAuthResponse, "qrSecretAuthResponse");
        Intrinsics.checkNotNullParameter(okHttpManager, "okhttpManager");
        this.authResponse = qrSecretAuthResponse;
        this.okhttpManager = okHttpManager;
    }

    /**
     * As with the preview call, an empty 2xx body or an IOException ends with a failure callback.
     */
    private final void executeRequest(Request request) {
        try {
            // This is a blocking call; the callback below runs on this same thread before the
            // method returns.
            Response response = this.okhttpManager.execute(request);
            ResponseBody body = response.body();
            if (response.isSuccessful()) {
                if (body != null) {
                    QrSecretAuthResponse qrSecretAuthResponse = this.authResponse;
                    // body.string() can throw IOException, which turns a 2xx into the -1 failure.
                    String string = body.string();
                    Intrinsics.checkNotNullExpressionValue(string, "body.string()");
                    qrSecretAuthResponse.onAuthSuccess(string);
                } else {
                    this.authResponse.onAuthFailure(response.code(), response);
                }
            } else {
                this.authResponse.onAuthFailure(response.code(), response);
            }
        } catch (IOException e) {
            String stringPlus = Intrinsics.stringPlus("executeApiRequest(): IOException: ", e.getMessage());
            Logger.logQrSecret(stringPlus);
            CreatorSdk.getInstance().sendErrorMessage(stringPlus);
            // -1 with a null response tells the receiver that no HTTP answer was read.
            this.authResponse.onAuthFailure(-1, null);
        }
    }

    /**
     * Wraps the secret in a one-field JSON object, such as {"qrSecret": <secret>}.
     */
    private final RequestBody buildRequestBody(String qrSecret) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("qrSecret", qrSecret);
            return ApiRequestFactory.INSTANCE.createJsonBody(jSONObject);
        } catch (JSONException e) {
            // If put throws, the body is built from the object as it stands.
            return ApiRequestFactory.INSTANCE.createJsonBody(jSONObject);
        }
    }

    @Override
    public void authenticateQrSecret(String qrSecret, String apiKey) {
        Intrinsics.checkNotNullParameter(qrSecret, "qrSecret");
        RequestBody buildRequestBody = buildRequestBody(qrSecret);
        Request.Builder builder = new Request.Builder();
        // A null apiKey leaves out the x-auth-id header instead of failing.
        if (apiKey != null) {
            builder.addHeader("x-auth-id", apiKey);
        }
        // POSTs to the base URL plus "alfred/api/v1/device/qr".
        Request.Builder post = builder.url(Intrinsics.stringPlus(ApiRequestFactory.INSTANCE.getBaseUrl(), "alfred/api/v1/device/qr")).post(buildRequestBody);
        // post is a Request.Builder, so the request is built through New Relic's
        // OkHttp3Instrumentation.
        executeRequest(!(post instanceof Request.Builder) ? post.build() : OkHttp3Instrumentation.build(post));
    }
}
