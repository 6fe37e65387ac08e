/*
 * Uploads a user profile JSON body as an HTTP PUT request. sendProfile builds the request with the
 * profile url for the current session, version headers, database logging turned on and a callback.
 * It then queues the request on the user profile executor, so the call returns before the upload
 * finishes. The callback writes the outcome to both LeapLogger and LogFacade.
 */
package is.leap.android.core.data.repository.preferences;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.logging.LogFacade;
import is.leap.android.core.networking.ApiRequestBuilder;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.networking.http.HttpRequestExecutor;

import java.util.Map;

import org.json.JSONObject;

public class UserProfileSender extends ApiRequestBuilder {

    private Http.Request buildRequest(JSONObject body, Http.HttpCb callback) {
        // Reads the session id here, so the url uses whatever session is current when the request
        // is built.
        return new Http.Request("PUT")
                .url(profileUrl(LeapCoreInternal.getInstance().getSessionId()))
                .addLogsInDb(true)
                .body(body)
                .setHttpCb(callback)
                .header(getHeaders());
    }

    void sendProfile(JSONObject body) {
        Http.HttpCb callback = new Http.HttpCb() {
            @Override public void onResponse(Http.Request originalRequest, Http.Response response) {
                // Only status 200 counts as success; for example a 204 is logged as "failed with
                // code : 204".
                int code = response.status;
                String reason = code == 200 ? "User profile data successfully sent" :
                        "User profile data sending failed with code : " + code;
                LeapLogger.analytics(reason);
                LogFacade.logUserProfile(reason);
            }

            // Called when the request gets no usable response; the exception's message is appended
            // to the log text.
            @Override public void onFailure(Http.Request originalRequest, Http.Response response, Exception ex) {
                String error = "User profile data sending failed"+ ": " + ex.getMessage();
                LeapLogger.analytics(error);
                LogFacade.logUserProfile(error);
            }
        };

        Http.Request request = buildRequest(body, callback);
        new HttpRequestExecutor()
                .setRequest(request)
                .sendInQueue(ThreadExecutor.getInstance().getUserProfileQueueExecutorService());
    }

    private Map<String,String> getHeaders() {
        // Needs LeapCoreCache.deviceInfo to be set, since its versionName is read directly.
        return versionHeaders(LeapCoreInternal.getInstance().getSessionId(), LeapCoreCache.deviceInfo.versionName);
    }
}
