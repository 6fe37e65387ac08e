package is.leap.android.creator.g.i.g;

import okhttp3.Response;

/**
 * Receives the non-2xx status together with its response, or the raw 2xx body.
 */
public interface PreviewConfigResponse {
    void onConfigFailure(int code, Response response);

    void onConfigSuccess(String body);
}
