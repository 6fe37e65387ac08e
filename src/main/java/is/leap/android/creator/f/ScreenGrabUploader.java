/*
 * Uploads a screen grab file as a multipart part named data with a JSON media type. It uses the
 * same request builder as the log uploader and reports an ApiResult to the callback.
 */
package is.leap.android.creator.f;

import kotlin.Unit;

import java.io.File;

import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ScreenGrabUploader {

    static {
        new Companion();
    }

    @Deprecated
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpManager okhttpManager;

    public ScreenGrabUploader(OkHttpManager okhttpManager) {
        this.okhttpManager = okhttpManager;
    }

    /**
     * Success is reported with null data because the body is never read. An error passes the body
     * text or null, and an exception passes its message. A null file returns without calling back,
     * and the response is closed whenever one was received.
     */
    public final void uploadScreenGrab(File file, Function1<? super ApiResult, Unit> callback) {
        if (file == null) return;
        Request request = ApiRequestFactory.INSTANCE.buildUploadRequest(file, "alfred/api/v1/device/screen-grab", "data", JSON_MEDIA_TYPE);
        Response response = null;
        try {
            response = this.okhttpManager.execute(request);
            ResponseBody responseBody = response.body();
            if (response.isSuccessful()) {
                callback.invoke(new ApiResult.Success(null));
            } else {
                String string = responseBody == null ? null : responseBody.string();
                callback.invoke(new ApiResult.Error(string));
            }
            response.close();
        } catch (Exception e) {
            if (response != null) response.close();
            callback.invoke(new ApiResult.Error(e.getMessage()));
        }
    }

    private static final class Companion {
        private Companion() {
        }
    }
}
