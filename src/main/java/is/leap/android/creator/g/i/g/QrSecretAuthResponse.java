package is.leap.android.creator.g.i.g;

import okhttp3.Response;

/**
 * Receives the non-2xx status together with its response, or the raw 2xx body.
 */
public interface QrSecretAuthResponse {
    void onAuthFailure(int code, Response response);

    void onAuthSuccess(String body);
}
