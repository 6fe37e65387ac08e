/*
 * Describes the HTTP requests and responses of the networking layer. A Request is built fluently
 * with method, URL, query, headers and body, and it carries the callbacks. HttpRequestTask sends
 * it, reports download progress through fireProgress and delivers the outcome through
 * sendResponse. A Response wraps the status, message, headers and raw body bytes, with helpers
 * that read the body as UTF-8 text or JSON.
 */
package is.leap.android.core.networking.http;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import is.leap.android.core.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Http {

    public static final String UTF_8 = "UTF-8";

    /**
     * Source-only marker that restricts the Request constructor's method argument to these string
     * constants; it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Method {

        String GET = "GET";
        String POST = "POST";
        String PUT = "PUT";
        String DELETE = "DELETE";
    }

    @Instrumented
    public static class Request {
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> header = new HashMap<>();
        final public String method;
        public byte[] body;
        public String uri;
        public HttpCb httpCb;
        public ProgressCb progressCb;
        /**
         * When true, HttpRequestTask also writes its method, URL, header and status log lines to
         * the SDK message log under the current session id.
         */
        public boolean addLogsInDb;

        public Request addLogsInDb(boolean addLogs) {
            this.addLogsInDb = addLogs;
            return this;
        }

        public void fireProgress(int progress, int total) {
            if (progressCb == null) {
                return;
            }
            // Percent uses float division so it is not truncated to zero: 1024 of 4096 gives 0.25
            // * 100 = 25. A total of zero makes 0/0 NaN, which the int cast turns into 0.
            progressCb.progress(this, progress, total, (int) ((float) progress / total * 100));
        }

        public Request(@Method String method) {
            this.method = method;
        }

        public Map<String, String> getHeader() {
            return header;
        }

        public String getQueryString() {
            if (query.isEmpty()) {
                return "";
            }
            // Starts with '?' and adds '&' before every pair after the first. Keys and values are
            // URL-encoded as UTF-8, so {q: "a b"} becomes "?q=a+b". Pair order follows HashMap
            // iteration and is not fixed.
            StringBuilder queryString = new StringBuilder("?");
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (queryString.length() > 1) {
                    queryString.append("&");
                }
                try {
                    queryString.append(URLEncoder.encode(entry.getKey(), UTF_8));
                    queryString.append("=");
                    queryString.append(URLEncoder.encode(entry.getValue(), UTF_8));
                } catch (Exception ignore) {
                }
            }
            return queryString.toString();
        }

        public void onProgress(ProgressCb progressCb) {
            this.progressCb = progressCb;
        }

        public Request query(Map<String, String> query) {
            this.query.putAll(query);
            return this;
        }

        /**
         * An exception takes precedence over the response. With no callback set, a failure is only
         * printed and a success is dropped.
         */
        void sendResponse(Response response, Exception exception) {
            if (httpCb != null) {
                if (exception != null) {
                    httpCb.onFailure(this, response, exception);
                } else {
                    httpCb.onResponse(this, response);
                }
            } else {
                if (exception != null) {
                    exception.printStackTrace();
                }
            }
        }

        public Request setHttpCb(HttpCb httpCb) {
            this.httpCb = httpCb;
            return this;
        }

        public Request url(String uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Encodes the text as UTF-8 and marks it text/plain; a null body clears the bytes but
         * leaves any Content-Type header that is already set.
         */
        public Request body(String body) {
            if (body == null) {
                this.body = null;
                return this;
            }
            header("Content-Type", "text/plain");
            try {
                this.body = body.getBytes(UTF_8);
            } catch (UnsupportedEncodingException ignore) {
            }
            return this;
        }

        /**
         * Uses the array as given and sets no Content-Type, so callers choose that header
         * themselves.
         */
        public Request body(byte[] body) {
            if (body == null) {
                this.body = null;
                return this;
            }
            this.body = body;
            return this;
        }

        public Request body(JSONObject body) {
            String bodyString;
            if (body instanceof JSONObject) {
                bodyString = JSONObjectInstrumentation.toString(body);
            } else {
                bodyString = body.toString();
            }
            // body(String) sets text/plain first, so application/json has to be set after it to
            // replace that value.
            body(bodyString);
            header("Content-Type", "application/json");
            return this;
        }

        public Request body(List<JSONObject> body) {
            // The list's toString joins the JSON text of each object inside brackets, which yields
            // a JSON array.
            String bodyString = body.toString();
            body(bodyString);
            header("Content-Type", "application/json");
            return this;
        }

        public Request header(Map<String, String> header) {
            this.header.putAll(header);
            return this;
        }

        /**
         * Replaces any earlier value for the same key; keys are compared case-sensitively here.
         */
        public Request header(String key, String value) {
            this.header.put(key, value);
            return this;
        }
    }

    public static class Response {
        final public byte[] data;
        final public int status;
        final public String message;
        public final Map<String, List<String>> respHeaders;

        public Response(byte[] data, int status, String message, Map<String, List<String>> respHeaders) {
            this.data = data;
            this.status = status;
            this.message = message;
            this.respHeaders = respHeaders;
        }

        /**
         * An empty body gives an empty JSONObject instead of a parse error; text that is not JSON
         * still throws JSONException.
         */
        public JSONObject asJSONObject() throws JSONException {
            String result = asString();
            if (result.isEmpty()) {
                return new JSONObject();
            }
            return new JSONObject(result);
        }

        public String asString() {
            return AppUtils.bytesToUtf8String(data);
        }
    }


    /**
     * HttpRequestTask calls onFailure with a null response when the connection fails with an
     * IOException; HTTP error statuses arrive through onResponse.
     */
    public interface HttpCb {

        void onResponse(Request request, Response response);

        void onFailure(Request request, Response response, Exception e);

    }

    /**
     * Callback interface for reporting download progress.
     * <p/>
     * Progress is only reported when the response carries a Content-Length header. The
     * <code>now</code> parameter indicates the number of bytes read so far, while the
     * <code>max</code> parameter indicates the total number of bytes to be read.
     */
    public interface ProgressCb {

        /**
         * Progress values have been received.
         *
         * @param now number of bytes moved so far.
         * @param max total number of bytes to be moved, taken from the Content-Length header.
         * @param percent <code>now</code> as a percentage of <code>max</code>.
         */
        void progress(Request request, int now, int max, int percent);
    }

}
