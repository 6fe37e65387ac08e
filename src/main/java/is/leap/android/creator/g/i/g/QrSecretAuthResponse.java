package is.leap.android.creator.g.i.g;

import okhttp3.Response;

/**
 * Receives the non-2xx status (or a 2xx without body) together with its response, -1 and a null
 * response when the request failed, or the raw 2xx body.
 */
public interface QrSecretAuthResponse {
    void onAuthFailure(int code, Response response);

    void onAuthSuccess(String body);
}
