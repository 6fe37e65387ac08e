/*
 * Builds OkHttp requests for the creator backend. It offers a JSON body helper, a POST with a
 * caller-supplied auth header, and a multipart file upload authenticated with the creator user id.
 * Each URL is getBaseUrl() followed by a relative path with no leading slash. Building goes
 * through the OkHttp3 instrumentation helper.
 */
package is.leap.android.creator.f;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.SdkInitializer;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.h.AndroidUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

@Instrumented
public final class ApiRequestFactory {

    public static final ApiRequestFactory INSTANCE = new ApiRequestFactory();

    private ApiRequestFactory() {
    }

    public final RequestBody createJsonBody(JSONObject jsonObject) {
        // Any non-null JSONObject passes the instanceof test, so serialisation goes through the
        // instrumentation helper's toString.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), !(jsonObject instanceof JSONObject) ? jsonObject.toString() : JSONObjectInstrumentation.toString(jsonObject));

        return requestBody;
    }

    public final Request buildPostRequest(RequestBody body, String urlPath, String apiKey) {
        Request.Builder builder = new Request.Builder().url(getBaseUrl() + urlPath).addHeader("x-auth-id", apiKey).post(body);

        Request request = !(builder instanceof Request.Builder) ? builder.build() : OkHttp3Instrumentation.build(builder);

        return request;
    }

    public final String getBaseUrl() {
        if (SdkInitializer.initialized && SdkInitializer.enabled) {
            String alfredBaseUrl = SdkInitializer.alfredBaseUrl;
            return alfredBaseUrl;
        }

        return isProdBuild() && AndroidUtils.hasPort(CreatorSdk.getUserId())
                ? "https://service-" + AndroidUtils.getHost(CreatorSdk.getUserId()) + ".example/"
                : CreatorSettings.INSTANCE.getBaseUrl();
    }

    /**
     * The SDK version is sent both as a header and as a form part, next to the file part named by
     * headerKey.
     */
    public final Request buildUploadRequest(File file, String apiPath, String headerKey, MediaType mediaType) {
        Request.Builder builder = new Request.Builder().url(getBaseUrl() + apiPath)
                .addHeader("x-auth-id", CreatorSdk.getUserId())
                .addHeader("x-sdk-version", "1.11.4")
                .post(buildMultipartBody(file, headerKey, mediaType));

        Request request = !(builder instanceof Request.Builder) ? builder.build() : OkHttp3Instrumentation.build(builder);

        return request;
    }

    private final MultipartBody buildMultipartBody(File file, String headerKey, MediaType mediaType) {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(headerKey, file.getName(), RequestBody.create(mediaType, file)).addFormDataPart("x-sdk-version", "1.11.4").build();

        return body;
    }

    private final boolean isProdBuild() {
        return "prod".equals("prod");
    }
}
