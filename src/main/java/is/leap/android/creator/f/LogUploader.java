/*
 * Uploads a log file through OkHttpManager as a multipart octet-stream part named log-file, and
 * reports an ApiResult to the callback. Success carries the response body text, and failure
 * carries the error body or the exception message.
 */
package is.leap.android.creator.f;

import kotlin.Unit;

import java.io.File;

import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class LogUploader {

    static {
        new Companion();
    }

    @Deprecated
    private static final MediaType OCTET_STREAM_MEDIA_TYPE = MediaType.parse("application/octet-stream");

    private final OkHttpManager okhttpManager;

    public LogUploader(OkHttpManager okhttpManager) {
        this.okhttpManager = okhttpManager;
    }

    /**
     * A null file returns without calling back, and the response is closed on each path that
     * obtained one. A successful response with a null body throws inside the try and is reported
     * as an Error with that exception's message.
     */
    public final void uploadLogFile(File file, Function1<? super ApiResult, Unit> callback) {
        if (file == null) return;
        Request request = ApiRequestFactory.INSTANCE.buildUploadRequest(file, "alfred/api/v1/device/logs", "log-file", OCTET_STREAM_MEDIA_TYPE);
        Response response = null;
        try {
            response = this.okhttpManager.execute(request);
            ResponseBody responseBody = response.body();
            if (response.isSuccessful()) {
                String string = responseBody.string();
                callback.invoke(new ApiResult.Success(string));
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
